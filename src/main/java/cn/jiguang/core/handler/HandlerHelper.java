/*
 * Turns the AlarmReceiver and PushReceiver broadcast components on or off in the package manager,
 * a setting that persists across restarts.
 */
package cn.jiguang.core.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushReceiver;

public final class HandlerHelper {

    private HandlerHelper() {
    }

    /**
     * 启用或停用推送的广播接收组件
     */
    public static void setEnabled(Context context, boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = context.getPackageManager();
        for (Class<?> clazz : new Class<?>[]{AlarmReceiver.class, PushReceiver.class}) {
            try {
                // DONT_KILL_APP keeps the running process alive. A failure on one receiver is
                // swallowed, so the other receiver is still tried.
                pm.setComponentEnabledSetting(new ComponentName(context, clazz), state, PackageManager.DONT_KILL_APP);
            } catch (Exception ignored) {
            }
        }
    }
}
