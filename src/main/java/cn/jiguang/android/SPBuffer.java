/*
 * Copies a map of preference values when constructed and later writes them all through a single
 * editor, in the map's insertion order. Each value's runtime class picks the SharedPreferences
 * type. The caller chooses a blocking commit or an asynchronous apply.
 */
package cn.jiguang.android;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一批待写入 SharedPreferences 的值
 */
public final class SPBuffer {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public SPBuffer(Map<String, ?> values) {
        this.values.putAll(values);
    }

    public void writeTo(SharedPreferences prefs, boolean commit) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object v = entry.getValue();
            // A null value removes the key, so one buffer can both set and delete entries.
            if (v == null) {
                editor.remove(entry.getKey());
            } else if (v instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                editor.putLong(entry.getKey(), (Long) v);
            } else if (v instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) v);
            } else if (v instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) v);
            } else {
                // Any other type is stored as its toString() text; for example, a Double 1.5 can
                // only be read back with getString, as "1.5".
                editor.putString(entry.getKey(), v.toString());
            }
        }
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
