/*
 * Singleton that supplies the device fields for register and login packets, passing
 * AppConfig.appContext on to PushHelper. Each string getter turns null into "", so packet builders
 * never get null.
 */
package cn.jiguang.core.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jiguang.core.AppConfig;
import cn.jiguang.device.PushHelper;
import cn.jiguang.device.StringUtils;

/**
 * 注册与登录包中的设备字段
 */
public final class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public String getAppKey() {
        return StringUtils.emptyIfNull(AppConfig.appKey);
    }

    public String getImei() {
        return StringUtils.emptyIfNull(PushHelper.getImei(AppConfig.appContext, ""));
    }

    public String getAndroidId() {
        return StringUtils.emptyIfNull(PushHelper.getAndroidId(AppConfig.appContext));
    }

    public String getMacAddress() {
        return StringUtils.emptyIfNull(PushHelper.getMacOrDefault(AppConfig.appContext, ""));
    }

    /** @return 0 无网络，1 WIFI，2 移动网络，3 其他 */
    public byte getNetworkType(Context context) {
        // A network that exists but is not connected counts as no network, the same as having no
        // active network.
        NetworkInfo info = PushHelper.getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // For example, connected mobile data gives 2, and a connected Ethernet link falls to the
        // default and gives 3.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                return 3;
        }
    }
}
