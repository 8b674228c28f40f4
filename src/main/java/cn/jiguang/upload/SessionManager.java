/*
 * Keeps a map from module name to version and turns it into report fields, and forwards module
 * messages as broadcasts. The map is filled once in the private constructor of the single
 * instance.
 */
package cn.jiguang.upload;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.api.SdkType;
import cn.jiguang.device.PushHelper;
import cn.jiguang.storage.CoreInfo;

/**
 * 各子模块的版本与消息分发
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private final Map<String, String> versions = new ConcurrentHashMap<>();

    private SessionManager() {
        // Both core and push entries carry the same CoreInfo SDK version.
        versions.put(SdkType.JCORE.name(), CoreInfo.getSdkVersion());
        versions.put(SdkType.JPUSH.name(), CoreInfo.getSdkVersion());
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public String getSdkVersion(String sdkName, String defValue) {
        String version = versions.get(sdkName);
        // Unknown module names return defValue, which may be null.
        return version == null ? defValue : version;
    }

    /**
     * 在报告中写入各模块的版本
     */
    public void addSessionInfo(JSONObject json) throws JSONException {
        for (Map.Entry<String, String> entry : versions.entrySet()) {
            // Key names are lower-cased, so JCORE becomes "jcore_version"; the order of fields
            // follows the map and is not fixed.
            json.put(entry.getKey().toLowerCase() + "_version", entry.getValue());
        }
    }

    /**
     * 把属于某个模块的消息以广播交给应用
     */
    public static void dispatch(Context context, String session, Bundle bundle) {
        // Delegates to PushHelper.sendPushBroadcast, passing the session string through unchanged.
        PushHelper.sendPushBroadcast(context, session, bundle);
    }
}
