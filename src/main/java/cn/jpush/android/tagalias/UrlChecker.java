/*
 * Checks whether a URL can be opened by the push pages.
 */
package cn.jpush.android.tagalias;

import android.webkit.URLUtil;

public final class UrlChecker {

    private UrlChecker() {
    }

    /** 可打开的网页或本地地址 */
    public static boolean isValidUrl(String url) {
        // Null is rejected first; only http, https and file URLs pass.
        return url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) || URLUtil.isFileUrl(url));
    }
}
