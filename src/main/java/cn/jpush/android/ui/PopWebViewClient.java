/*
 * WebView client for the popup that sends clicked links to PopWinActivity, which opens them in
 * PushActivity.
 */
package cn.jpush.android.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.data.PushData;

/**
 * 弹窗中点开的链接交给 PushActivity 打开
 */
final class PopWebViewClient extends WebViewClient {
    private final PushData pushData;

    PopWebViewClient(PushData pushData) {
        this.pushData = pushData;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only a link clicked inside PopWinActivity with a push attached is redirected; true keeps
        // the popup from loading it, and false lets the WebView load it normally.
        if (pushData != null && view.getContext() instanceof PopWinActivity) {
            ((PopWinActivity) view.getContext()).launchPushActivity(url);
            return true;
        }
        return false;
    }
}
