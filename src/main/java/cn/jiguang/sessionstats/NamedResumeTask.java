/*
 * Behaves exactly like ResumeTask, reporting a session start through SessionTracker.
 */
package cn.jiguang.sessionstats;

import android.content.Context;

/**
 * 按名称恢复的页面，与 ResumeTask 同样处理
 */
final class NamedResumeTask extends ResumeTask {
    NamedResumeTask(SessionTracker tracker, Context context) {
        super(tracker, context);
    }
}
