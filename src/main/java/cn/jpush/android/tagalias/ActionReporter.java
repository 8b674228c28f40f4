/*
 * Builds a JSON message action report with the message id, the action code, an optional extra and
 * a timestamp, and hands it to ReportCache.
 */
package cn.jpush.android.tagalias;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.storage.CoreInfo;
import cn.jiguang.upload.ReportCache;

/**
 * 上报用户对推送的操作 (1000 已显示，1006 返回关闭)
 */
public final class ActionReporter {

    private ActionReporter() {
    }

    public static void report(String msgId, int action, String extra, Context context) {
        // If a JSONException occurs while building, the report is skipped and the caller is not
        // told.
        try {
            JSONObject report = new JSONObject();
            report.put("type", "msg_action");
            report.put("msg_id", msgId);
            report.put("action", action);
            // A null extra leaves the key out instead of writing a JSON null.
            if (extra != null) {
                report.put("extra", extra);
            }
            report.put("itime", CoreInfo.getTimestamp());
            ReportCache.reportObject(context, report);
        } catch (JSONException ignored) {
        }
    }
}
