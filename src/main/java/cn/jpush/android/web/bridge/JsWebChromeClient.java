/*
 * Chrome client that keeps a JavaScript bridge name and class and mirrors page load progress and
 * title into optional views.
 */
package cn.jpush.android.web.bridge;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 以给定的名称向网页提供 JS 桥，并显示加载进度与标题
 */
public final class JsWebChromeClient extends WebChromeClient {
    private final String name;
    private final Class<?> bridge;
    private final ProgressBar progressBar;
    private final TextView titleView;

    public JsWebChromeClient(String name, Class<?> bridge, ProgressBar progressBar, TextView titleView) {
        this.name = name;
        this.bridge = bridge;
        this.progressBar = progressBar;
        this.titleView = titleView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The progress bar and title view are optional, and a null one is skipped.
        if (progressBar != null) {
            // newProgress is the page load percentage from 0 to 100 that WebView reports.
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
