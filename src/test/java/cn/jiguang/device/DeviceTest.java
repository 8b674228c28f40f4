/*
 * Robolectric tests for PushHelper running on a host app built by AppRule. They cover how the
 * device id is resolved, stored and reset, and the push setup, keep-alive and broadcast paths. The
 * second test checks that the push components exist and that some setup calls return false in this
 * environment. It also checks that a push broadcast is limited to the app package and carries the
 * package category and the extras.
 */
package cn.jiguang.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.leju.zmr.AppRule;

import org.cocos2dx.lib.ShadowPlatformHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.jiguang.storage.CoreInfo;
import cn.jiguang.storage.PrefsHelper;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushJobService;
import cn.jpush.android.service.PushReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class DeviceTest {
    @Rule
    public AppRule app = new AppRule(false);

    @Test
    public void deviceIdIsResolvedKeptAndResetOnADeviceChange() {
        app.start();
        String udid = PushHelper.resolveUdid(app.context());
        assertFalse(StringUtils.isEmpty(udid));
        // Repeated calls return the same udid, and the stored device id is stable in the same way.
        assertEquals(udid, PushHelper.resolveUdid(app.context()));
        String deviceId = PushHelper.getStoredDeviceId(app.context());
        assertEquals(deviceId, PushHelper.getStoredDeviceId(app.context()));

        // With the Android id unchanged, checkIdChange leaves the same udid in CoreInfo.
        PushHelper.checkIdChange(app.context());
        assertEquals(udid, CoreInfo.getUdid());

        // Changing the stored core_android_id makes checkIdChange treat the device as new, so a
        // different udid is resolved.
        PrefsHelper.putString(app.context(), "core_android_id", "another device");
        PushHelper.checkIdChange(app.context());
        String next = PushHelper.resolveUdid(app.context());
        assertNotEquals(udid, next);

        // An id saved from the server takes precedence over the derived one.
        PushHelper.saveIds(app.context(), "dev-from-server");
        assertEquals("dev-from-server", PushHelper.resolveUdid(app.context()));
    }

    @Test
    public void pushSetupKeepAliveAndBroadcastsRunOnTheHost() {
        app.start();
        assertTrue(PushHelper.hasPushComponents(app.context()));
        // The components are present, yet initPushComponents and scheduleNetworkJob both return
        // false here.
        assertFalse(PushHelper.initPushComponents(app.context()));
        assertFalse(PushHelper.scheduleNetworkJob(app.context()));
        PushHelper.scheduleAlarm(app.context());
        PushHelper.acquireWakeLock(app.context());
        PushHelper.releaseWakeLock();
        PushHelper.showNotification(app.context(), "warning", -1);
        // The dotted version string "1.2.3" parses to 0.
        assertEquals(0, PushHelper.parseVersionCode("1.2.3"));
        // The network type is an empty string in this environment.
        assertEquals("", PushHelper.getNetworkType(app.context()));

        Bundle extras = new Bundle();
        extras.putString("k", "v");
        PushHelper.sendPushBroadcast(app.context(), "push.test", extras);
        // Finds the broadcast by its action among those the app has sent.
        Intent sent = shadowOf((Application) app.context()).getBroadcastIntents().stream()
                .filter(i -> "push.test".equals(i.getAction())).findFirst().get();
        // Category and target package both equal the app package, which ties the broadcast to this
        // app.
        assertTrue(sent.hasCategory(app.context().getPackageName()));
        assertEquals(app.context().getPackageName(), sent.getPackage());
        assertEquals("v", sent.getStringExtra("k"));

        // The alarm and network receivers and the job service run end to end; only the job's false
        // return is asserted.
        new AlarmReceiver().onReceive(app.context(), new Intent());
        new PushReceiver().onReceive(app.context(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(Robolectric.buildService(PushJobService.class).create().get().onStartJob(null));
        // buildPayload must return a non-null payload for a message id and content.
        assertNotNull(PushHelper.buildPayload("m1", "content"));
    }
}
