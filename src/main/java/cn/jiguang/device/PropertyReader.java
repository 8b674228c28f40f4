/*
 * Reads a system property by reflection, since SystemProperties is hidden from the public SDK. Any
 * failure, including a missing class or method, returns the default; the one-argument form uses ""
 * as its default.
 */
package cn.jiguang.device;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * 读取系统属性 (android.os.SystemProperties)
 */
public final class PropertyReader {

    private PropertyReader() {
    }

    public static String get(Context context, String key) {
        return get(context, key, "");
    }

    public static String get(Context context, String key, String defValue) {
        try {
            Class<?> clazz = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            return (String) method.invoke(null, key, defValue);
        } catch (Throwable e) {
            return defValue;
        }
    }
}
