package com.leju.zmr;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.jiguang.core.AppConfig;
import cn.jiguang.handler.ConnectionManager;
import cn.jiguang.storage.PrefsHelper;
import standin.PushServer;
import standin.ReportServer;

/**
 * Starts the stand-in push and report servers, points the settings at them,
 * and starts the app through its main activity.
 */
public class AppRule extends ExternalResource {
    public PushServer push;
    public ReportServer report;
    public ActivityController<DaltaTecMainActivity> main;
    private final boolean withPushServer;

    public AppRule(boolean withPushServer) {
        this.withPushServer = withPushServer;
    }

    @Override
    protected void before() throws Throwable {
        AppConfig.appContext = null;
        // reopens the preferences that PrefsHelper keeps, on this test's application
        PrefsHelper.getInt(context(), "", 0);
        report = ReportServer.start();
        System.setProperty("report.server.url", report.getUrl());
        if (withPushServer) {
            push = PushServer.start();
            System.setProperty("push.server.port", String.valueOf(push.getPort()));
        } else {
            System.setProperty("push.server.port", "1");
        }
    }

    @Override
    protected void after() {
        ConnectionManager.getInstance(context()).stop();
        if (push != null) {
            push.stop();
        }
        report.stop();
    }

    public Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does and runs the push service it starts. */
    public DaltaTecMainActivity start() {
        main = Robolectric.buildActivity(DaltaTecMainActivity.class).setup();
        Robolectric.buildService(cn.jpush.android.service.PushService.class).create();
        return main.get();
    }

    /** Waits, letting the main looper run, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
