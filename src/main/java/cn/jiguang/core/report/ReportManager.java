/*
 * Singleton that builds small JSON reports and hands them to ReportCache.
 */
package cn.jiguang.core.report;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.storage.CoreInfo;
import cn.jiguang.upload.ReportCache;

public final class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    /**
     * 上报设备变更
     */
    public void reportDeviceChange(Context context) {
        // Records the type and CoreInfo's stored timestamp. If building the JSON throws, the
        // report is dropped silently and nothing is queued.
        try {
            JSONObject report = new JSONObject();
            report.put("type", "device_change");
            report.put("itime", CoreInfo.getTimestamp());
            ReportCache.reportObject(context, report);
        } catch (JSONException ignored) {
        }
    }
}
