/*
 * Runs PauseTask's session save unchanged, as a separate type.
 */
package cn.jiguang.sessionstats;

import android.content.Context;

/**
 * 立即保存当前页面的会话
 */
final class FlushTask extends PauseTask {
    FlushTask(SessionTracker tracker, Context context) {
        super(tracker, context);
    }
}
