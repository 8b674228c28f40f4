/*
 * Saves the tracker's session when run on a background executor. It passes its stored tracker and
 * context to SessionTracker.saveSession, and subclasses inherit this unchanged.
 */
package cn.jiguang.sessionstats;

import android.content.Context;

/**
 * 页面暂停后在后台保存会话
 */
class PauseTask implements Runnable {
    final SessionTracker tracker;
    final Context context;

    PauseTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        SessionTracker.saveSession(tracker, context);
    }
}
