/*
 * Process-wide settings held in public static mutable fields, with no locking. Other classes read
 * them directly; DeviceInfo and JCoreInterface, for example, read appKey and appContext.
 */
package cn.jiguang.core;

import android.content.Context;

/**
 * 全局运行配置
 */
public final class AppConfig {

    public static final String SDK_NAME = "core";

    public static Context appContext;
    public static String appKey = "";
    public static String appName = "";
    public static String channel;
    public static String configValue;
    public static String tagPrefix = "";
    public static boolean jobSchedulerEnabled;
    public static boolean serviceInAppProcess;
    public static long userId;
    public static String sessionToken;

    private AppConfig() {
    }
}
