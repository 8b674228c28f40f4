/*
 * Checks that starting the main activity through AppRule stores it as the static instance and its
 * application context as the static context, gives PlatformHelper an SDK whose login state is "not
 * logged in", and starts the push service.
 */
package com.leju.zmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.cocos2dx.lib.PlatformHelper;
import org.cocos2dx.lib.ShadowPlatformHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.jpush.android.service.PushService;
import standin.QdSdk;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class StartTest {
    @Rule
    public AppRule app = new AppRule(true);

    @Test
    public void startKeepsInstanceHandsSdkAndStartsPushService() {
        DaltaTecMainActivity activity = app.start();
        assertSame(activity, DaltaTecMainActivity.getInstance());
        assertSame(activity.getApplicationContext(), DaltaTecMainActivity.getContext());
        // This only passes if startup handed PlatformHelper an SDK that answers with
        // NOT_LOGGED_IN; QdSdk returns that for every user id.
        assertEquals(QdSdk.NOT_LOGGED_IN, PlatformHelper.getLoginState("u"));
        // The result is null when no service was started, so the null check must come before
        // reading its component.
        Intent service = shadowOf(activity).getNextStartedService();
        assertNotNull(service);
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
    }
}
