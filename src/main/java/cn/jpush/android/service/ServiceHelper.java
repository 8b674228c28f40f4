/*
 * Forwards the extras of an intent received by the UI to PushService by starting the service with
 * a copy of them.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

/**
 * 把界面收到的推送操作转交推送服务
 */
public final class ServiceHelper {
    private static final ServiceHelper INSTANCE = new ServiceHelper();

    private ServiceHelper() {
    }

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    public static void handleIntent(Context context, Intent intent) {
        Intent service = new Intent(context, PushService.class);
        // An intent without extras still starts the service, only with a bare intent.
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
