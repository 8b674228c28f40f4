/*
 * Drives the push connection end to end under Robolectric against the local push server that
 * AppRule starts. connect() starts the app and waits for ConnectionManager to report connected.
 * The tests then check registration and login, keep-alive, push delivery with duplicates dropped,
 * reconnect after the socket closes, and sending through MessageSender until it gets a result or
 * times out. State lives in singletons such as ConnectionManager, MessageSender and CoreInfo, so
 * each test goes through the AppRule, which clears AppConfig.appContext before each run.
 */
package cn.jiguang.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.leju.zmr.AppRule;

import org.cocos2dx.lib.ShadowPlatformHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jiguang.api.SdkType;
import cn.jiguang.storage.CoreInfo;
import cn.jiguang.upload.ConnectionHelper;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.storage.PersistentQueue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class ConnectionTest {
    @Rule
    public AppRule app = new AppRule(true);

    /**
     * Shared setup for both tests. AppRule.await runs the main looper in 10 ms slices until the
     * manager reports connected, and fails after 30 seconds.
     */
    private ConnectionManager connect() throws Exception {
        app.start();
        final ConnectionManager manager = ConnectionManager.getInstance(app.context());
        AppRule.await(() -> manager.isConnected());
        return manager;
    }

    @Test
    public void connectsRegistersLogsInKeepsAliveAndHandsOnPushes() throws Exception {
        ConnectionManager manager = connect();
        // The server records each command it receives in order; the first two must be 13 and then
        // 17.
        assertEquals(List.of(13, 17), app.push.commands.subList(0, 2));
        // A uid above 1000 shows that the server's reply was stored in CoreInfo.
        assertTrue(CoreInfo.getUid() > 1000);

        // Firing the alarm receiver with an empty intent leads to command 2 reaching the server;
        // the test then waits for Flags.pending to be cleared again.
        new AlarmReceiver().onReceive(app.context(), new Intent());
        AppRule.await(() -> app.push.commands.contains(2));
        AppRule.await(() -> !Flags.pending.get());

        // Message 77 is pushed twice. Waiting for 78 first lets both copies of 77 be handled
        // before counting, so a count of 1 shows that the repeat was dropped.
        app.push.push(77, "hello");
        app.push.push(77, "hello");
        app.push.push(78, "next");
        AppRule.await(() -> pushes("next") == 1);
        assertEquals(1, pushes("hello"));
        // The queue refuses a null entry and returns false.
        assertFalse(PersistentQueue.enqueue(app.context(), null));

        // Closing the socket must queue message 1011 on the handler. Idling the main looper for 4
        // seconds runs it, and a second 17 in the command list shows that login was repeated on
        // the new connection.
        manager.connection.close();
        AppRule.await(() -> manager.handler.hasMessages(1011));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        AppRule.await(() -> manager.isConnected() && app.push.commands.stream().filter(c -> c == 17).count() == 2);

        // the discovery reply is kept, so discovery on the same network needs no answer
        app.push.stop();
        assertEquals(app.push.getPort(), ConnectionHelper.discover(app.context()).getPort());
    }

    /**
     * Counts broadcasts whose action is the name of SdkType.JPUSH and whose message extra equals
     * the given text.
     */
    private long pushes(String message) {
        return shadowOf((android.app.Application) app.context()).getBroadcastIntents().stream()
                .filter(i -> SdkType.JPUSH.name().equals(i.getAction())
                        && message.equals(i.getStringExtra("message"))).count();
    }

    @Test
    public void sentMessageReachesServerAndItsResultOrTimeoutEndsIt() throws Exception {
        ConnectionManager manager = connect();
        // Message 7401 carries a byte array in its data bundle. The server must receive exactly
        // those three bytes, and MessageSender's pending collection empties once the exchange
        // ends.
        Message msg = manager.handler.obtainMessage(7401);
        Bundle data = new Bundle();
        data.putByteArray("", new byte[]{1, 2, 3});
        msg.setData(data);
        msg.sendToTarget();
        AppRule.await(() -> app.push.received.size() == 1);
        assertArrayEquals(new byte[]{1, 2, 3}, app.push.received.get(0));
        AppRule.await(() -> MessageSender.getInstance().pending.isEmpty());

        // With the server silent, the callback keeps its starting value 1 after the bytes arrive.
        // Idling 6 seconds passes the 5000 ms timeout, so the callback gets RESULT_TIMEOUT and the
        // entry leaves pending.
        app.push.silent = true;
        AtomicInteger result = new AtomicInteger(1);
        MessageSender.getInstance().send(new byte[]{4}, null, 0, result::set, 5000);
        AppRule.await(() -> app.push.received.size() == 2);
        assertEquals(1, result.get());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        AppRule.await(() -> result.get() == MessageSender.RESULT_TIMEOUT);
        assertTrue(MessageSender.getInstance().pending.isEmpty());
    }
}
