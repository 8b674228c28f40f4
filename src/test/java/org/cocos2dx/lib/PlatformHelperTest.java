/*
 * Starts the app, then calls PlatformHelper's static entry points and checks their effects. These
 * are the engine callbacks that ShadowPlatformHelper records, the calls logged on the SDK in the
 * private mSdk field, and the clipboard text. They also include the deleted cache folder, the
 * scheduled restart alarm, and what the push helpers return.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import com.leju.zmr.AppRule;
import com.leju.zmr.DaltaTecMainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;

import standin.QdSdk;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class PlatformHelperTest {
    @Rule
    public AppRule app = new AppRule(false);

    @Before
    public void start() {
        // The callback list is static and outlives each test, so it is cleared before start to
        // keep earlier tests' entries out.
        ShadowPlatformHelper.callbacks.clear();
        app.start();
    }

    @Test
    public void platformCallsReachTheSdkAndComeBackToTheEngine() throws Exception {
        PlatformHelper.login("channel", "u1", "s1", null);
        PlatformHelper.openLogin();
        PlatformHelper.logout("u1");
        PlatformHelper.openUserPanel();
        PlatformHelper.openPay(1, 2, 3, 4, 5, 6, "gem", "gems", "", "", 6f, "r", "0", "1", "", "");
        PlatformHelper.setUserInfo(3, 1, 20, "s", "sid", "g", "gid", 0, "");
        PlatformHelper.sendSDKStatistic(1, "{}");
        PlatformHelper.exit();
        // Exactly four callbacks, in call order. login and openLogin each fail through
        // loginResult(-1), giving "login -1" twice. logout reports back through logoutCallback.
        // openUserPanel calls reLogin. openPay, setUserInfo, sendSDKStatistic and exit add none.
        assertEquals(List.of("login -1", "login -1", "logout", "relogin"), ShadowPlatformHelper.callbacks);
        assertEquals(QdSdk.NOT_LOGGED_IN, PlatformHelper.getLoginState("u1"));
        assertTrue(PlatformHelper.getError("e1").contains("e1"));
        // mSdk is static, so it is read with a null target; the cast fails if startup installed a
        // different SDK type.
        Field sdk = PlatformHelper.class.getDeclaredField("mSdk");
        sdk.setAccessible(true);
        List<String> calls = ((QdSdk) sdk.get(null)).calls;
        // openPay's second argument, 2, is the order id that QdSdk logs.
        assertTrue(calls.contains("openPay 2 unpaid") && calls.contains("sendStatistic 1 {}") && calls.contains("exit"));
    }

    @Test
    public void clipboardSdPathClearCacheAndRestart() {
        // The input has spaces around it but the clipboard is expected to hold "code 42", so the
        // copy must trim them.
        PlatformHelper.CopyToClipBoard("  code 42  ");
        ClipboardManager clip = (ClipboardManager) app.context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", clip.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = new File(PlatformHelper.getSDPath() + "/Android/data/" + app.context().getPackageName());
        // A nested folder makes clearCache remove a non-empty tree; the check after the call wants
        // the whole app data folder gone.
        assertTrue(new File(data, "cache/sub").mkdirs());
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying "exit <status>", so the restart
        // inside clearCache can't end the test process. The empty checkPermission lets every other
        // check, including restoring the manager, go through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            PlatformHelper.clearCache();
            fail("restart ends the process");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so later tests run without the exit trap.
            System.setSecurityManager(previous);
        }
        assertFalse(data.exists());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.context().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        // The restart is an RTC alarm whose pending intent opens the main activity.
        assertEquals(AlarmManager.RTC, restart.getType());
        assertEquals(DaltaTecMainActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushHelpersAnswerTheGame() {
        // JPushHelper answers false for all three calls and has no registration id. MiPushHelper
        // answers true and gives an empty id.
        assertFalse(JPushHelper.InitPush() || JPushHelper.ResumePush() || JPushHelper.StopPush());
        assertNull(JPushHelper.GetPushRegID());
        assertTrue(MiPushHelper.InitPush() && MiPushHelper.ResumePush() && MiPushHelper.StopPush());
        assertEquals("", MiPushHelper.GetPushRegID());
    }
}
