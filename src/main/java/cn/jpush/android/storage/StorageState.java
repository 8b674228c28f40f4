/*
 * Assorted helpers: checks for external and internal storage, a jump to the home screen, and the
 * WebView settings and view setup that FullScreenView applies.
 */
package cn.jpush.android.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 存储状态，以及推送页面的网页设置
 */
public final class StorageState {

    private StorageState() {
    }

    public static boolean hasExternalStorage() {
        // Only fully mounted media counts, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 应用的数据目录可写 */
    public static boolean isAvailable(Context context) {
        // A null files directory also gives false.
        return context.getFilesDir() != null && context.getFilesDir().canWrite();
    }

    /** 回到桌面 */
    public static void backToHome(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the home activity start as its own task.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    public static void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        // Pages run JavaScript, but the WebView's file access is switched off.
        settings.setAllowFileAccess(false);
    }

    public static void configureWebView(WebView webView) {
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
    }
}
