/*
 * Tests TagAliasHelper in three ways. A valid alias goes to the push server over a live connection
 * and the callback gets code 0. Calls made before start or with push stopped go straight to the
 * callback with an error code. handleRequest answers rejected requests with a result broadcast.
 * requestTimes is a static queue that counts recent requests, so it is cleared by reflection
 * before each test to keep one test's requests from counting in the next.
 */
package cn.jpush.android.tagalias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.leju.zmr.AppRule;

import org.cocos2dx.lib.ShadowPlatformHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jiguang.handler.ConnectionManager;
import cn.jiguang.storage.PrefsHelper;
import cn.jpush.android.PushRuntime;
import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.service.ServiceInterface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class TagAliasTest {
    @Rule
    public AppRule app = new AppRule(true);
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends "code alias", for example "0 player_1".
     */
    private final TagAliasCallback callback = (code, alias, tags) -> results.add(code + " " + alias);

    @Before
    public void clearRequestTimes() throws Exception {
        Field times = TagAliasHelper.class.getDeclaredField("requestTimes");
        times.setAccessible(true);
        ((Queue<?>) times.get(null)).clear();
    }

    @Test
    public void aliasReachesServerAndResultComesBack() throws Exception {
        app.start();
        AppRule.await(() -> ConnectionManager.getInstance(app.context()).isConnected());
        TagAliasHelper.setAliasAndTags(app.context(), "player_1", null, callback);
        AppRule.await(() -> results.size() == 1);
        assertEquals("0 player_1", results.get(0));
        // The first bytes the server received contain the alias text.
        assertTrue(new String(app.push.received.get(0)).contains("player_1"));
    }

    @Test
    public void notInitializedAndPushStoppedGoToTheCallback() {
        // Before app.start the helper reports NOT_INITIALIZED. After start, the stopped flag in
        // prefs makes the next call report PUSH_STOPPED.
        TagAliasHelper.setAliasAndTags(app.context(), "a", null, callback);
        app.start();
        PrefsHelper.putBoolean(app.context(), ServiceInterface.KEY_PUSH_STOPPED, true);
        TagAliasHelper.setAliasAndTags(app.context(), "a", null, callback);
        assertEquals(List.of(ErrorCode.NOT_INITIALIZED + " a", ErrorCode.PUSH_STOPPED + " a"), results);
    }

    /** Requests that fail a check are answered by a result broadcast; valid ones are not. */
    @Test
    public void nullTooLongAndTooFrequentRequestsAreAnsweredByBroadcast() {
        app.start();
        // An empty bundle is rejected, which gives the first result broadcast.
        TagAliasHelper.handleRequest(app.context(), new Bundle(), null);

        Bundle tooLong = new Bundle();
        ArrayList<String> tags = new ArrayList<>();
        // 200 tags of 40 characters each, "tag" plus 37 digits, are rejected as too long, which
        // gives the second broadcast.
        for (int i = 0; i < 200; i++) {
            tags.add(String.format("tag%037d", i));
        }
        tooLong.putStringArrayList("", tags);
        TagAliasHelper.handleRequest(app.context(), tooLong, null);
        assertEquals(2, resultBroadcasts());

        Bundle alias = new Bundle();
        alias.putString("", "ok");
        // Eight calls with a valid alias raise no broadcast. The ninth is rejected and raises the
        // count to 3.
        for (int i = 0; i < 8; i++) {
            TagAliasHelper.handleRequest(app.context(), alias, null);
        }
        assertEquals(2, resultBroadcasts());
        TagAliasHelper.handleRequest(app.context(), alias, null);
        assertEquals(3, resultBroadcasts());
    }

    /**
     * Result broadcasts are told apart by the app's category and an extra holding a Long.
     */
    private long resultBroadcasts() {
        return shadowOf((Application) app.context()).getBroadcastIntents().stream()
                .filter(i -> i.hasCategory(PushRuntime.category) && i.getExtras().get("") instanceof Long).count();
    }
}
