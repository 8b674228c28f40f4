/*
 * Drives PushActivity and PopWinActivity with intents built by with(). A plain push is forwarded
 * to the main activity, and a rich push whose layout is absent closes itself. PopWinActivity
 * either closes or passes a hidden push to PushService. Started activities and services are read
 * from Robolectric shadows, not run.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.leju.zmr.AppRule;
import com.leju.zmr.DaltaTecMainActivity;

import org.cocos2dx.lib.ShadowPlatformHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.PushRouter;
import cn.jpush.android.data.PushData;
import cn.jpush.android.data.RichPushData;
import cn.jpush.android.service.PushService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class PushUiTest {
    @Rule
    public AppRule app = new AppRule(false);

    /**
     * Puts the extra in as PushData when it is one, and otherwise casts it to Boolean, so any
     * other type throws ClassCastException.
     */
    private static Intent with(Class<?> activity, Object extra) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.leju.zmr", activity.getName());
        if (extra instanceof PushData) {
            intent.putExtra("", (PushData) extra);
        } else {
            intent.putExtra("", (Boolean) extra);
        }
        return intent;
    }

    /**
     * A full-screen rich push with a fixed id and page address.
     */
    private static RichPushData rich() {
        RichPushData data = new RichPushData();
        data.msgId = "m1";
        data.url = "https://example.com/page";
        data.fullScreen = true;
        return data;
    }

    @Test
    public void nonRichPushIsRoutedToTheApp() {
        PushData data = new PushData();
        // For a push of type 1, the activity starts DaltaTecMainActivity with the same PushData
        // under PushRouter.EXTRA_PUSH and then finishes.
        data.type = 1;
        data.msgId = "m0";
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, with(PushActivity.class, data)).setup().get();
        Intent routed = shadowOf(activity).getNextStartedActivity();
        assertEquals(DaltaTecMainActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("m0", ((PushData) routed.getSerializableExtra(PushRouter.EXTRA_PUSH)).msgId);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void richPushWithoutItsLayoutClosesAndBackKeyFinishes() {
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, with(PushActivity.class, rich())).setup().get();
        // One second of main-looper idling runs before the finishing check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());

        // A second instance checks the back-key path on its own.
        PushActivity second = Robolectric.buildActivity(PushActivity.class, with(PushActivity.class, rich())).setup().get();
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    @Test
    public void popWindowClosesWithoutItsLayoutOrHandsHiddenPushesToTheService() {
        PopWinActivity pop = Robolectric.buildActivity(PopWinActivity.class, with(PopWinActivity.class, rich())).setup().get();
        assertTrue(pop.isFinishing());
        // Called on an activity that is already finishing; the test only requires that it does not
        // throw.
        pop.launchPushActivity("https://example.com/link");

        // A Boolean true extra makes the activity start PushService and finish.
        PopWinActivity hidden = Robolectric.buildActivity(PopWinActivity.class, with(PopWinActivity.class, true)).setup().get();
        assertTrue(hidden.isFinishing());
        Intent service = shadowOf((Application) app.context()).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
    }
}
