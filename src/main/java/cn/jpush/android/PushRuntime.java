/*
 * Holds push runtime state: the broadcast category, which PushService.onCreate sets to the package
 * name, and an initialization check that asks CoreInfo.
 */
package cn.jpush.android;

import android.content.Context;

import cn.jiguang.storage.CoreInfo;

/**
 * 推送模块的运行状态
 */
public final class PushRuntime {
    /** 推送广播的类别：应用的包名，由推送服务启动时设定 */
    public static String category = "";

    private PushRuntime() {
    }

    public static boolean isInitialized(Context context) {
        return CoreInfo.isInitialized();
    }
}
