/*
 * Checks failure handling with the push port set to 1, where AppRule starts no server. The attempt
 * fails and logs "connect failed", a reconnect is scheduled, and stored state stays DISCONNECTED
 * with uid 0.
 */
package cn.jiguang.handler;

import static org.junit.Assert.assertEquals;

import com.leju.zmr.AppRule;

import org.cocos2dx.lib.ShadowPlatformHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import cn.jiguang.core.state.ConnectionState;
import cn.jiguang.storage.CoreInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class ServerDownTest {
    @Rule
    public AppRule app = new AppRule(false);

    /**
     * Counts "connect failed" entries logged under the ConnectionManager tag.
     */
    private static long failures() {
        return ShadowLog.getLogsForTag("ConnectionManager").stream().filter(l -> "connect failed".equals(l.msg)).count();
    }

    @Test
    public void failedConnectionSchedulesReconnect() throws Exception {
        app.start();
        ConnectionManager manager = ConnectionManager.getInstance(app.context());
        AppRule.await(() -> failures() == 1);
        // Either message 1011 is queued, or the retry has already run and failed a second time.
        AppRule.await(() -> manager.handler.hasMessages(1011) || failures() > 1);
        assertEquals(ConnectionState.DISCONNECTED, CoreInfo.getConnectionState(app.context()));
        assertEquals(0L, CoreInfo.getUid());
    }
}
