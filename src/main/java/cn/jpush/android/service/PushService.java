/*
 * Long-lived service that starts the push stack. It records the app context, the app name and the
 * app_key from manifest metadata, then sets the broadcast category. After that it initialises
 * storage and crash reporting, registers the push components and the keep-alive alarm, and starts
 * the connection. Configuration is written before any of those initialisers run. The service is
 * sticky so the system recreates it after a kill, and onDestroy stops the connection.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import cn.jiguang.core.AppConfig;
import cn.jiguang.crash.report.CrashHandler;
import cn.jiguang.device.PushHelper;
import cn.jiguang.handler.ConnectionManager;
import cn.jiguang.storage.SequenceStore;
import cn.jpush.android.PushRuntime;

/**
 * 推送服务：设定运行配置，检查推送组件，安排保活闹钟，建立推送长连接
 */
public class PushService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.appContext = getApplicationContext();
        AppConfig.appName = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // A missing key gives an empty string; missing metadata or a missing package
                // leaves appKey unchanged.
                AppConfig.appKey = info.metaData.getString("app_key", "");
                AppConfig.configValue = AppConfig.appKey;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Push broadcasts carry the package name as their category, so they can be filtered to
        // this app.
        PushRuntime.category = getPackageName();
        SequenceStore.init(this);
        CrashHandler.getInstance().install(getApplicationContext());
        PushHelper.initPushComponents(this);
        PushHelper.scheduleAlarm(this);
        ConnectionManager.getInstance(this).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: after a kill the system recreates the service, which reruns onCreate, and may
        // pass a null intent, which nothing here reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ConnectionManager.getInstance(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
