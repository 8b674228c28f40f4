/*
 * Copies the manifest's "channel" meta-data string into AppConfig.channel, the only state it
 * touches.
 */
package cn.jiguang.service.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.jiguang.core.AppConfig;

/**
 * 读取清单中 meta-data "channel" 给出的发布渠道
 */
public final class ChannelHelper {

    private ChannelHelper() {
    }

    public static void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data, and then
            // AppConfig.channel keeps its previous value.
            if (info.metaData != null) {
                // Bundle.getString gives null when the key is absent or holds a non-string value
                // such as a number, and that null overwrites the field.
                AppConfig.channel = info.metaData.getString("channel");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
