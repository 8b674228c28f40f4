/*
 * Entry points the app calls into the push service: reading the stopped flag from preferences, and
 * submitting an alias and tags request to TagAliasHelper with a PacketSender bound to the request
 * id.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import cn.jiguang.storage.PrefsHelper;
import cn.jpush.android.tagalias.PacketSender;
import cn.jpush.android.tagalias.TagAliasHelper;

/**
 * 应用一侧对推送服务的调用
 */
public final class ServiceInterface {
    /** 推送已停止的标记 */
    public static final String KEY_PUSH_STOPPED = "push_stopped";
    /** TagAliasHelper 读取请求所用的键 (其字符串表已清空，故为空串) */
    private static final String REQUEST_KEY = "";

    private ServiceInterface() {
    }

    public static boolean isPushStopped(Context context) {
        // An absent flag reads as false, so push counts as running until the flag is written.
        return PrefsHelper.getBoolean(context, KEY_PUSH_STOPPED, false);
    }

    /**
     * 把请求交给 TagAliasHelper 检查并发出；请求包的结果按 rid 回到 TagAliasManager
     */
    public static void setAliasAndTags(Context context, String alias, ArrayList<String> tags, long rid) {
        Bundle bundle = new Bundle();
        // A null tag list or alias is left out of the bundle rather than stored as null.
        if (tags != null) {
            bundle.putStringArrayList(REQUEST_KEY, tags);
        }
        if (alias != null) {
            bundle.putString(REQUEST_KEY, alias);
        }
        // The rid given to PacketSender is the key TagAliasManager uses to find the stored request
        // when the result comes back.
        TagAliasHelper.handleRequest(context, bundle, new PacketSender(context, rid));
    }
}
