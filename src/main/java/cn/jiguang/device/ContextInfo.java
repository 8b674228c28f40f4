/*
 * Describes the current connection using system services: a generation label for a cellular
 * subtype, an identifier built from the active network, and a key that pairs the package name with
 * that identifier. If the lookup fails, the identifier is empty rather than an exception.
 */
package cn.jiguang.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class ContextInfo {

    private ContextInfo() {
    }

    /**
     * 蜂窝网络类型的代数名称
     */
    public static String getNetworkTypeName(Context context, int type) {
        // The context argument is not read; only the subtype constant decides. NETWORK_TYPE_LTE
        // gives "4G", IWLAN also counts as "4G", and an unlisted value such as
        // NETWORK_TYPE_UNKNOWN gives "unknown".
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "unknown";
        }
    }

    /**
     * 当前连接的标识：网络类型、子类型与附加信息
     */
    public static String getNetworkId(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "";
        }
        // Builds "type:subtype:extra"; a Wi-Fi link (type 1) with subtype 0 and no extra info
        // gives "1:0:".
        return info.getType() + ":" + info.getSubtype() + ":" + StringUtils.emptyIfNull(info.getExtraInfo());
    }

    /**
     * 记录所属的上下文：包名与当前网络
     */
    public static String getContextKey(Context context) {
        // The key changes whenever the network does: package p on that Wi-Fi link gives "p|1:0:".
        return context.getPackageName() + "|" + getNetworkId(context);
    }

    private static NetworkInfo activeNetwork(Context context) {
        // Any exception, such as a SecurityException without network-state permission, is treated
        // the same as having no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }
}
