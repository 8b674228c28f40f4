/*
 * Holds the WebHelper that the page's JavaScript calls use.
 */
package cn.jpush.android.web.bridge;

/**
 * 网页 JS 调用所用的当前 WebHelper
 */
public final class JsBridge {
    /**
     * Volatile, so a helper set on one thread is visible to calls running on another.
     */
    private static volatile WebHelper webHelper;

    private JsBridge() {
    }

    public static void setWebViewHelper(WebHelper helper) {
        webHelper = helper;
    }
}
