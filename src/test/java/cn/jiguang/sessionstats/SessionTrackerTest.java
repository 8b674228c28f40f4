/*
 * Walks SessionTracker through one session with two pages and then into a new session. It reads
 * the tracker's package-visible fields to check that page entries are cached and then cleared when
 * the next session starts. Registration data is saved first, as in ReportsTest.
 */
package cn.jiguang.sessionstats;

import static org.junit.Assert.assertEquals;

import com.leju.zmr.AppRule;
import com.leju.zmr.DaltaTecMainActivity;

import org.cocos2dx.lib.ShadowPlatformHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.jiguang.core.AppConfig;
import cn.jiguang.storage.CoreInfo;
import cn.jpush.android.ui.PushActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class SessionTrackerTest {
    @Rule
    public AppRule app = new AppRule(false);

    @Test
    public void pagesOfASessionAreSavedAndSentWithTheNextSession() throws Exception {
        app.start();
        CoreInfo.saveRegistration(1001L, "token", "reg1001", "dev1001", AppConfig.appKey);
        SessionTracker tracker = SessionTracker.getInstance();
        DaltaTecMainActivity main = app.main.get();
        PushActivity push = Robolectric.buildActivity(PushActivity.class).get();

        // The first resume opens a new session and clears firstResume.
        tracker.onResume(main);
        AppRule.await(() -> tracker.newSession && !tracker.firstResume);
        tracker.onPause(main);
        tracker.onResume(push);
        tracker.onPause(push);
        // After the push page pauses, two entries are pending and cachedJson is set. The second
        // entry belongs to PushActivity.
        AppRule.await(() -> tracker.cachedJson != null && tracker.pendingEntries.size() == 2);
        assertEquals(PushActivity.class.getName(), tracker.pendingEntries.get(1).pageName);

        // A timeout of 0 plus a 5 ms wait makes the next resume start a new session, which empties
        // the cached JSON and the pending entries.
        tracker.sessionTimeout = 0L;
        Thread.sleep(5);
        tracker.onResume(main);
        AppRule.await(() -> tracker.cachedJson == null && tracker.pendingEntries.isEmpty());
    }
}
