/*
 * Static facade that gives other modules the app key from AppConfig, the debug flag set by the
 * app, and request IDs taken from SequenceStore's sequence.
 */
package cn.jiguang.api;

import cn.jiguang.core.AppConfig;
import cn.jiguang.storage.SequenceStore;

/**
 * 核心模块对其他模块开放的接口
 */
public final class JCoreInterface {
    /** 调试模式，由应用设置 */
    public static volatile boolean debugMode;

    private JCoreInterface() {
    }

    public static String getAppKey() {
        return AppConfig.appKey;
    }

    public static boolean getDebugMode() {
        return debugMode;
    }

    /** 下一个请求 ID */
    public static long getNextRid() {
        return SequenceStore.nextSequence();
    }
}
