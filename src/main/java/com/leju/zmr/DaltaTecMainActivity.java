/*
 * Launcher activity that publishes itself and the application context through static getters,
 * passes a QdSdk to PlatformHelper, and starts PushService.
 */
package com.leju.zmr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.PlatformHelper;

import cn.jpush.android.service.PushService;
import standin.QdSdk;

/**
 * 游戏的启动界面：交出渠道 SDK，启动推送服务
 */
public class DaltaTecMainActivity extends Activity {
    private static DaltaTecMainActivity instance;
    private static Context context;

    public static DaltaTecMainActivity getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static fields are set first, so the getters return this activity and context once
        // onCreate begins; a later activity overwrites them.
        instance = this;
        context = getApplicationContext();
        PlatformHelper.init(new QdSdk());
        startService(new Intent(this, PushService.class));
    }
}
