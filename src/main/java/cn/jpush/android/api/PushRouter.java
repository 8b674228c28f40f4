/*
 * Starts the app's own launch activity with a push attached as a serializable extra.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.PushData;

/**
 * 把非富媒体推送交给应用：打开应用的启动页并带上推送
 */
public final class PushRouter {
    public static final String EXTRA_PUSH = "push_data";

    private PushRouter() {
    }

    public static void route(Context context, PushData pushData, int flags) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A package with no launchable activity gets no routing, and the push is dropped without
        // error.
        if (intent == null) {
            return;
        }
        intent.putExtra(EXTRA_PUSH, pushData);
        // NEW_TASK is needed because the context may be a service or receiver rather than an
        // activity; the caller's flags are OR-ed in on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);
        context.startActivity(intent);
    }
}
