/*
 * Behaves exactly like PauseTask, saving the session through SessionTracker.
 */
package cn.jiguang.sessionstats;

import android.content.Context;

/**
 * 按名称暂停的页面，与 PauseTask 同样处理
 */
final class NamedPauseTask extends PauseTask {
    NamedPauseTask(SessionTracker tracker, Context context) {
        super(tracker, context);
    }
}
