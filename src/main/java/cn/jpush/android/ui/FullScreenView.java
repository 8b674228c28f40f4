/*
 * Layout that hosts one WebView for full-screen rich pushes and passes lifecycle and navigation
 * calls on to it. initModule must run before loadUrl or webviewGoBack, because those two use the
 * WebView without a null check. resume, pause, destroy and webviewCanGoBack handle a missing view.
 * After destroy there is no view until initModule runs again.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.jpush.android.data.PushData;
import cn.jpush.android.storage.StorageState;

/**
 * 全屏显示富媒体推送的网页
 */
public class FullScreenView extends LinearLayout {
    /**
     * Created in initModule and cleared in destroy.
     */
    private WebView webView;

    public FullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initModule(Activity activity, PushData pushData) {
        webView = new WebView(activity);
        StorageState.configureSettings(webView.getSettings());
        StorageState.configureWebView(webView);
        // The WebView fills the whole layout in both directions.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public boolean webviewCanGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void webviewGoBack() {
        webView.goBack();
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void destroy() {
        if (webView != null) {
            // The view is detached before it is destroyed so the layout never holds a destroyed
            // WebView; setting the field to null turns later calls into no-ops.
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
