/*
 * Collects the device model, Android release, SDK level and the app's package name into a map of
 * strings.
 */
package cn.jiguang.crash.report;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 随异常上报的设备信息
 */
final class ExtraInfo {

    private ExtraInfo() {
    }

    static Map<String, String> collect(Context context) {
        // A LinkedHashMap keeps the keys in the order they are put.
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("model", Build.MODEL);
        extras.put("os_version", Build.VERSION.RELEASE);
        extras.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        extras.put("package", context.getPackageName());
        return extras;
    }
}
