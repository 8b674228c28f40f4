/*
 * Keeps the analytics module's values in a private SharedPreferences file of its own, reached
 * through one eagerly built instance. Each call looks the file up again from the given Context, so
 * callers need no setup step or call order. Writes go through commit, which blocks until the value
 * is stored.
 */
package cn.jiguang.analytics.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 统计模块自己的偏好存储
 */
public final class AnalyticsPrefs {
    private static final String NAME = "analytics_prefs";
    private static final AnalyticsPrefs INSTANCE = new AnalyticsPrefs();

    private AnalyticsPrefs() {
    }

    public static AnalyticsPrefs getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * Returns defValue when the key is absent; if the key holds a value of another type,
     * SharedPreferences throws ClassCastException.
     */
    public long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }
}
