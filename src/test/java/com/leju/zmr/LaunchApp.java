/*
 * Runs the app once from its main activity with the push server up, and prints each stage to
 * standard output. It reports the main activity instance and package, the login state from the
 * shadowed PlatformHelper, and the service the activity started. It then reports the uid once
 * connected, with the commands the server saw, and the broadcast raised by a pushed message. Each
 * await throws after 30 seconds if its stage never completes.
 */
package com.leju.zmr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.cocos2dx.lib.PlatformHelper;
import org.cocos2dx.lib.ShadowPlatformHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.jiguang.api.SdkType;
import cn.jiguang.handler.ConnectionManager;
import cn.jiguang.storage.CoreInfo;

/**
 * The start command: runs the app from its main activity under Robolectric,
 * against the stand-in push and report servers, and prints what it did.
 * Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class LaunchApp {
    @Rule
    public AppRule app = new AppRule(true);

    @Test
    public void launch() throws Exception {
        DaltaTecMainActivity main = app.start();
        System.out.println("main activity up: " + (DaltaTecMainActivity.getInstance() == main)
                + ", package " + DaltaTecMainActivity.getContext().getPackageName());
        System.out.println("platform SDK login state: " + PlatformHelper.getLoginState(""));
        // getNextStartedService returns null if no service was started, and the next line would
        // then throw.
        Intent service = shadowOf(main).getNextStartedService();
        System.out.println("started service: " + service.getComponent().getClassName());
        ConnectionManager manager = ConnectionManager.getInstance(app.context());
        AppRule.await(manager::isConnected);
        System.out.println("push connection: registered and logged in as user " + CoreInfo.getUid()
                + " (server saw commands " + app.push.commands + ")");
        // Pushes message 1 with the text "welcome"; the wait ends at the first broadcast whose
        // action is the name of SdkType.JPUSH.
        app.push.push(1, "welcome");
        AppRule.await(() -> shadowOf((Application) app.context()).getBroadcastIntents().stream()
                .anyMatch(i -> SdkType.JPUSH.name().equals(i.getAction())));
        System.out.println("pushed message broadcast to the app: welcome");
    }
}
