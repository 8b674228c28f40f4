/*
 * Runs on a background executor and asks SessionTracker.reportSessionStart to decide on and report
 * a new session. Subclasses reuse this unchanged.
 */
package cn.jiguang.sessionstats;

import android.content.Context;

/**
 * 页面恢复后在后台判断并上报新会话
 */
class ResumeTask implements Runnable {
    final SessionTracker tracker;
    final Context context;

    ResumeTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        SessionTracker.reportSessionStart(tracker, context);
    }
}
