/*
 * Runnable that redraws PushActivity's full-screen view.
 */
package cn.jpush.android.ui;

/**
 * 在界面线程上重绘全屏推送
 */
final class UiRefreshTask implements Runnable {
    private final PushActivity activity;

    UiRefreshTask(PushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Does nothing while the full-screen view has not been built.
        if (activity.fullScreenView != null) {
            activity.fullScreenView.invalidate();
        }
    }
}
