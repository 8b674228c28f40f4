/*
 * Fronts the SDK's persistent and in-memory core state. Registration, device identifiers, server
 * address, discovery cache, network id and switches go through PrefsHelper, using
 * AppConfig.appContext as context. Connection state, the active flag and session id live only in
 * static volatile fields, so they reset with the process. Server time is derived from TimeOffset
 * samples taken in setServerTime. Default server addresses come from JVM system properties.
 */
package cn.jiguang.storage;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import cn.jiguang.core.AppConfig;
import cn.jiguang.core.state.ConnectionState;
import cn.jiguang.device.PushHelper;

/**
 * SDK 核心状态：注册信息、设备标识、服务器地址与会话，保存在 PrefsHelper 中
 */
public final class CoreInfo {

    private static final String KEY_UID = "core_uid";
    private static final String KEY_TOKEN = "core_token";
    private static final String KEY_REG_ID = "core_registration_id";
    private static final String KEY_DEVICE_KEY = "core_device_key";
    private static final String KEY_REGISTER_CODE = "core_register_code";
    private static final String KEY_DEVICE_ID = "core_device_id";
    private static final String KEY_UDID = "core_udid";
    private static final String KEY_UUID = "core_uuid";
    private static final String KEY_IMEI = "core_imei";
    private static final String KEY_ANDROID_ID = "core_android_id";
    private static final String KEY_MAC = "core_mac";
    private static final String KEY_HASHED_MAC = "core_hashed_mac";
    private static final String KEY_HOST = "core_server_host";
    private static final String KEY_PORT = "core_server_port";
    private static final String KEY_NETWORK_ID = "core_network_id";
    private static final String KEY_DISCOVERY = "core_discovery";
    private static final String KEY_DISCOVERY_TIME = "core_discovery_time";
    private static final String KEY_CRASH_REPORT = "core_crash_report";
    private static final String KEY_SID = "core_sid";

    /**
     * Reported for both core and push modules by SessionManager.
     */
    private static final String SDK_VERSION = "1.0.0";
    /** 心跳闹钟间隔，秒 */
    private static final long ALARM_INTERVAL = 290L;
    /** 发现结果的有效期，毫秒 */
    private static final long DISCOVERY_TTL = 10 * 60 * 1000L;

    /**
     * In memory only; a new process starts DISCONNECTED whatever was saved before.
     */
    private static volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private static volatile boolean active;
    private static volatile long sessionId;

    private CoreInfo() {
    }

    /**
     * Null until AppConfig.appContext is set, which is also what isInitialized and
     * isServiceEnabled test.
     */
    private static Context ctx() {
        return AppConfig.appContext;
    }

    public static boolean isInitialized() {
        return AppConfig.appContext != null;
    }

    public static String getAppKey() {
        return AppConfig.appKey;
    }

    public static String getPackageName() {
        // Guards the null context case by returning an empty string.
        return ctx() == null ? "" : ctx().getPackageName();
    }

    public static String getProcessName() {
        // Application.getProcessName exists only from API level 28; older devices get null.
        return Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    // ---- 注册与登录 ----

    public static long getUid() {
        return PrefsHelper.getLong(ctx(), KEY_UID, 0L);
    }

    /**
     * Same stored value as getUid.
     */
    public static long getJuid() {
        return getUid();
    }

    public static String getSecret() {
        return PrefsHelper.getString(ctx(), KEY_TOKEN, "");
    }

    public static String getDeviceKey() {
        return PrefsHelper.getString(ctx(), KEY_DEVICE_KEY, null);
    }

    /**
     * Returns the stored registration id, empty when none is saved.
     */
    public static String getBroadcastExtra() {
        return PrefsHelper.getString(ctx(), KEY_REG_ID, "");
    }

    public static void saveRegisterCode(Context context, int code) {
        PrefsHelper.putInt(context, KEY_REGISTER_CODE, code);
    }

    /**
     * The four values are persisted, but appKey is only set in memory on AppConfig, so it does not
     * survive a restart through this call.
     */
    public static void saveRegistration(long uid, String token, String registrationId, String deviceKey, String appKey) {
        PrefsHelper.putLong(ctx(), KEY_UID, uid);
        PrefsHelper.putString(ctx(), KEY_TOKEN, token);
        PrefsHelper.putString(ctx(), KEY_REG_ID, registrationId);
        PrefsHelper.putString(ctx(), KEY_DEVICE_KEY, deviceKey);
        AppConfig.appKey = appKey;
    }

    public static void setSid(int sid) {
        PrefsHelper.putInt(ctx(), KEY_SID, sid);
    }

    public static void setServerTime(long serverTime) {
        TimeOffset.set(System.currentTimeMillis(), serverTime);
    }

    public static long getTimeOffset() {
        // Negates TimeOffset's stored offset and falls back to 0 before any server time has been
        // seen, leaving the local clock uncorrected.
        return TimeOffset.hasSample() ? -TimeOffset.getOffset() : 0L;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis() + getTimeOffset();
    }

    public static long getTimestamp() {
        // Integer division truncates: a corrected time of 12999 ms gives 12 s.
        return getCurrentTime() / 1000L;
    }

    // ---- 会话与连接 ----

    public static void startSession() {
        // Session id is the local clock in milliseconds at start, without the server offset.
        sessionId = System.currentTimeMillis();
        active = true;
    }

    public static void stopSession() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static long getSessionId() {
        return sessionId;
    }

    /**
     * The context argument is ignored; state is process memory only.
     */
    public static ConnectionState getConnectionState(Context context) {
        return connectionState;
    }

    public static void setConnectionState(Context context, ConnectionState state) {
        connectionState = state;
    }

    public static long getAlarmInterval() {
        return ALARM_INTERVAL;
    }

    // ---- 服务器地址 ----

    /** 推送服务器默认地址，由设置 push.server.host 给出，缺省为本机 */
    public static String getDefaultHost() {
        return System.getProperty("push.server.host", "localhost");
    }

    /** 推送服务器默认端口，由设置 push.server.port 给出 */
    public static int getDefaultPort() {
        // Integer.getInteger yields 0 when the property is absent or not a valid integer.
        return Integer.getInteger("push.server.port", 0);
    }

    /** 统计上报地址，由设置 report.server.url 给出 */
    public static String getReportUrl() {
        // Empty when the property is unset.
        return System.getProperty("report.server.url", "");
    }

    public static String getServerHost() {
        return PrefsHelper.getString(ctx(), KEY_HOST, null);
    }

    public static int getServerPort() {
        // 0 when no address has been saved, matching getDefaultPort's fallback.
        return PrefsHelper.getInt(ctx(), KEY_PORT, 0);
    }

    public static void saveServerAddress(String host, int port) {
        PrefsHelper.putString(ctx(), KEY_HOST, host);
        PrefsHelper.putInt(ctx(), KEY_PORT, port);
    }

    public static String getDiscoveryResponse() {
        return PrefsHelper.getString(ctx(), KEY_DISCOVERY, "");
    }

    public static void saveDiscoveryResponse(String response) {
        PrefsHelper.putString(ctx(), KEY_DISCOVERY, response);
    }

    public static void updateDiscoveryTime() {
        PrefsHelper.putLong(ctx(), KEY_DISCOVERY_TIME, System.currentTimeMillis());
    }

    public static boolean isDiscoveryExpired() {
        long last = PrefsHelper.getLong(ctx(), KEY_DISCOVERY_TIME, 0L);
        // Expired when no response is cached or the saved time is more than 600000 ms old; a check
        // exactly 600000 ms after saving is still fresh because the test is strict. With no saved
        // time, last is 0, so a cached response still counts as expired.
        return getDiscoveryResponse().length() == 0 || System.currentTimeMillis() - last > DISCOVERY_TTL;
    }

    /** 与上次记下的网络比较，并记下当前网络 */
    public static boolean isNetworkChanged(String networkId) {
        String last = PrefsHelper.getString(ctx(), KEY_NETWORK_ID, null);
        // The new id is stored before returning, so a second call with the same id reports false.
        PrefsHelper.putString(ctx(), KEY_NETWORK_ID, networkId);
        // The first call ever reports a change because nothing was stored yet.
        return last == null || !last.equals(networkId);
    }

    // ---- 设备标识 ----

    public static String getDeviceId(Context context) {
        return PrefsHelper.getString(context, KEY_DEVICE_ID, null);
    }

    public static void setDeviceId(Context context, String deviceId) {
        PrefsHelper.putString(context, KEY_DEVICE_ID, deviceId);
    }

    public static String getUdid() {
        return PrefsHelper.getString(ctx(), KEY_UDID, null);
    }

    public static void setUdid(String udid) {
        PrefsHelper.putString(ctx(), KEY_UDID, udid);
    }

    public static String getUuid(Context context) {
        return PrefsHelper.getString(context, KEY_UUID, null);
    }

    public static void setUuid(Context context, String uuid) {
        PrefsHelper.putString(context, KEY_UUID, uuid);
    }

    public static String getStoredImei() {
        return PrefsHelper.getString(ctx(), KEY_IMEI, "");
    }

    public static String getHashedWifiMac() {
        return PrefsHelper.getString(ctx(), KEY_HASHED_MAC, "");
    }

    public static String getCpuInfo() {
        return PushHelper.readCpuSerial();
    }

    public static boolean isSameImeiAndAndroidId(String imei, String androidId) {
        // Non-short-circuit & makes both comparisons run, so both values are recorded on first
        // sight even if the first one differs.
        return isSame(KEY_IMEI, imei) & isSame(KEY_ANDROID_ID, androidId);
    }

    public static boolean isSameAndroidIdAndMac(String androidId, String mac) {
        return isSame(KEY_ANDROID_ID, androidId) & isSame(KEY_MAC, mac);
    }

    /** 首次见到的值被记下并视为相同 */
    private static boolean isSame(String key, String value) {
        // A key never seen before stores value and reports a match, so only later calls can detect
        // a change.
        String stored = PrefsHelper.getString(ctx(), key, null);
        if (stored == null) {
            PrefsHelper.putString(ctx(), key, value);
            return true;
        }
        return stored.equals(value);
    }

    /** 设备变更后清除全部标识与注册信息 */
    public static void clearIds() {
        // Register code, server address, discovery cache, network id, crash switch and sid are not
        // in this list and survive the clear.
        String[] keys = {KEY_UID, KEY_TOKEN, KEY_REG_ID, KEY_DEVICE_KEY, KEY_DEVICE_ID, KEY_UDID, KEY_UUID,
                KEY_IMEI, KEY_ANDROID_ID, KEY_MAC, KEY_HASHED_MAC};
        for (String key : keys) {
            PrefsHelper.putString(ctx(), key, null);
        }
    }

    // ---- 开关 ----

    public static boolean isIdCheckDisabled() {
        // Fixed switches: id and receiver checks are never disabled, and reporting is always on.
        return false;
    }

    public static boolean isReceiverCheckDisabled(Context context) {
        return false;
    }

    public static boolean isReportEnabled() {
        return true;
    }

    public static boolean isServiceEnabled() {
        return isInitialized();
    }

    public static boolean isCrashReportEnabled() {
        // Defaults to enabled until setCrashReportEnabled stores false.
        return PrefsHelper.getBoolean(ctx(), KEY_CRASH_REPORT, true);
    }

    public static void setCrashReportEnabled(boolean enabled) {
        PrefsHelper.putBoolean(ctx(), KEY_CRASH_REPORT, enabled);
    }
}
