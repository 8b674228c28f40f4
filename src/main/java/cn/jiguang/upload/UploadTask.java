/*
 * Carries upload arguments into a background thread for ReportCache.uploadPending.
 */
package cn.jiguang.upload;

import android.content.Context;

import org.json.JSONArray;

/**
 * 在上报线程中合并缓存并上传
 */
final class UploadTask implements Runnable {
    private final Context context;
    private final JSONArray array;
    private final String tag;

    UploadTask(Context context, JSONArray array, String tag) {
        this.context = context;
        this.array = array;
        this.tag = tag;
    }

    @Override
    public void run() {
        // Passes the stored array, which may be null, and the tag straight through.
        ReportCache.uploadPending(context, array, tag);
    }
}
