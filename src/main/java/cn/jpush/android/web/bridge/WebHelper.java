/*
 * Pairs the activity showing a push page with that push, for the page's JavaScript to use.
 */
package cn.jpush.android.web.bridge;

import android.app.Activity;

import cn.jpush.android.data.PushData;

/**
 * 推送网页与其所在界面的联系，交给网页的 JS 使用
 */
public final class WebHelper {
    /**
     * Package-private, so bridge classes in this package can reach the page's activity and push.
     */
    final Activity activity;
    final PushData pushData;

    public WebHelper(Activity activity, PushData pushData) {
        this.activity = activity;
        this.pushData = pushData;
    }
}
