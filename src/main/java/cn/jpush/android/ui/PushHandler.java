/*
 * Main-thread handler for PushActivity that shows a rich push or refreshes the screen, depending
 * on the message code.
 */
package cn.jpush.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.data.PushData;

/**
 * PushActivity 的延迟任务：1 显示富媒体推送，2 刷新界面
 */
final class PushHandler extends Handler {
    private final PushActivity activity;

    PushHandler(PushActivity activity) {
        // Bound to the main looper, so both tasks run on the UI thread whichever thread posts
        // them.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // For what 1, msg.obj must be a PushData; other what values are ignored.
        if (msg.what == 1) {
            PushActivity.showRichPush(activity, (PushData) msg.obj);
        } else if (msg.what == 2) {
            activity.postUiUpdate();
        }
    }
}
