/*
 * Exercises the reporting and storage helpers: event recording and flush, mapping of database rows
 * to PushRecord, the crash handler chain, report upload with keep-on-failure, preferences,
 * sequence numbers, the server time offset and the task executor. AppRule(false) starts only the
 * report server, so no push connection is made. startRegistered stores a user id for code that
 * expects registration. Several tests read or set private fields by reflection, so renaming those
 * fields breaks them.
 */
package cn.jiguang.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.MatrixCursor;

import com.leju.zmr.AppRule;

import org.cocos2dx.lib.ShadowPlatformHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import cn.jiguang.core.AppConfig;
import cn.jiguang.crash.report.CrashHandler;
import cn.jiguang.storage.CoreInfo;
import cn.jiguang.storage.PrefsHelper;
import cn.jiguang.storage.PushRecord;
import cn.jiguang.storage.RecordDatabase;
import cn.jiguang.storage.SequenceStore;
import cn.jiguang.upload.ReportCache;
import cn.jiguang.upload.SessionDispatcher;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class ReportsTest {
    @Rule
    public AppRule app = new AppRule(false);

    /** Starts the app and gives it the user id that registration would have stored. */
    private void startRegistered() {
        app.start();
        CoreInfo.saveRegistration(1001L, "token", "reg1001", "dev1001", AppConfig.appKey);
    }

    @Test
    public void pushEventsAreRecordedAndReportedWithoutCrashing() throws Exception {
        startRegistered();
        // Two events of the same kind are recorded with durations of 500 and 4000, then flushed.
        // The test only requires that nothing throws and that the database still opens.
        EventReporter.recordEvent(app.context(), 0, 500L, 0);
        EventReporter.recordEvent(app.context(), 0, 4000L, 0);
        EventReporter.flush(app.context());
        assertTrue(RecordDatabase.getInstance(app.context()).openDatabase(false));
    }

    @Test
    public void recordRowsReadBackThroughTheirPairedGetters() {
        // Column names here carry no meaning. Columns 1 to 5 hold strings and columns 6 to 11 hold
        // numbers, and the assertions fix which column each getter reads.
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k"});
        cursor.addRow(new Object[]{1, "key", "context", "process", "address", "type", 1, 2, 3, 4, 5, 6});
        cursor.moveToFirst();
        PushRecord r = RecordDatabase.getInstance(app.context()).toRecord(cursor);
        // For example, column a must come back from getData and column e from getChannel, so
        // reordering the reads in toRecord fails here.
        assertEquals(List.of("key", "context", "process", "address", "type"),
                List.of(r.getData(), r.getMsgId(), r.getTimestamp(), r.getType(), r.getChannel()));
        assertEquals(List.of(1, 2, 3, 4, 5, 6), List.of(r.getBytes(), r.getCount(), r.getSuccessCount(),
                r.getFailureCount(), r.getDroppedCount(), r.getTotal()));
    }

    @Test
    public void uncaughtCrashIsCapturedAndPassedOn() throws Exception {
        app.start();
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        CrashHandler handler = CrashHandler.getInstance();
        // The handler that CrashHandler passes crashes on to is swapped for a lambda that records
        // what it receives.
        Field previous = CrashHandler.class.getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        previous.set(handler, (Thread.UncaughtExceptionHandler) (t, e) -> passedOn.add(e));
        // Starting the app installs the handler as the default uncaught-exception handler.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        IllegalStateException crash = new IllegalStateException("boom");
        // The handler passes the crash on and then rethrows it wrapped in a RuntimeException, so
        // fail() is reached only if it returns normally.
        try {
            handler.uncaughtException(Thread.currentThread(), crash);
            fail();
        } catch (RuntimeException e) {
            assertSame(crash, e.getCause());
        }
        assertEquals(List.of(crash), passedOn);
        // the report found no file lock, so it let go of the handler's lock too
        Field lockField = CrashHandler.class.getDeclaredField("lock");
        lockField.setAccessible(true);
        Lock lock = (Lock) lockField.get(handler);
        // tryLock must succeed here; the lock is released at once.
        assertTrue(lock.tryLock());
        lock.unlock();
        CrashHandler.handleAction(app.context(), "", "");
        // Disabling clears the crash report flag in CoreInfo; the handler is enabled again at the
        // end.
        handler.disable(app.context());
        assertTrue(!CoreInfo.isCrashReportEnabled());
        handler.enable(app.context());
    }

    @Test
    public void reportsAreUploadedOrKeptUntilTheyCanBe() throws Exception {
        startRegistered();
        // A one-element array lets the lambda write the callback's code.
        int[] result = {1};
        // With status 200 the callback gets 0 and the server holds one report.
        ReportCache.reportArrayWithCallback(app.context(), new JSONArray().put(new JSONObject().put("n", 1)), c -> result[0] = c);
        assertEquals(0, result[0]);
        assertEquals(1, app.report.reports.size());

        // Status 500 makes the callback get -1. An empty array still reaches the callback, which
        // sets 7.
        app.report.status = 500;
        ReportCache.reportArrayWithCallback(app.context(), new JSONArray().put(new JSONObject().put("n", 2)), c -> result[0] = c);
        assertEquals(-1, result[0]);
        ReportCache.reportArrayWithCallback(app.context(), new JSONArray(), c -> result[0] = 7);
        assertEquals(7, result[0]);

        // the host's network can't be looked up under its emptied service name, so queued reports stay offline
        app.report.status = 200;
        // The queued object is not sent when the dispatcher starts, so after 300 ms the server
        // count stays at the two uploads made above.
        ReportCache.reportObject(app.context(), new JSONObject().put("queued", true));
        SessionDispatcher.getInstance().start(app.context());
        Thread.sleep(300);
        assertEquals(2, app.report.reports.size());
    }

    @Test
    public void prefsSequencesAndServerTimeAreKept() {
        app.start();
        PrefsHelper.putString(app.context(), "k", "v");
        PrefsHelper.putLong(app.context(), "n", 42L);
        assertEquals("v", PrefsHelper.getString(app.context(), "k", null));
        assertEquals(42L, PrefsHelper.getLong(app.context(), "n", 0L));

        // Sequences are odd and step by 2 modulo 32767; for example, 5 is followed by 7.
        long first = SequenceStore.nextSequence();
        long second = SequenceStore.nextSequence();
        assertEquals(1, first % 2);
        assertEquals((first + 2) % 32767, second);

        // A server time 60 s ahead gives an offset of at most 60000 ms and above 59000 ms, since a
        // few milliseconds pass between the two calls.
        CoreInfo.setServerTime(System.currentTimeMillis() + 60_000L);
        long offset = CoreInfo.getTimeOffset();
        assertTrue(offset > 59_000L && offset <= 60_000L);
    }

    @Test
    public void taskExecutorRunsTasksAgainAfterShutdown() throws Exception {
        // One task is submitted before cancelAndShutdown and one after. The latch reaching zero
        // within 5 seconds shows that the later task still runs.
        CountDownLatch ran = new CountDownLatch(2);
        TaskExecutor.getInstance().execute(ran::countDown);
        TaskExecutor.getInstance().cancelAndShutdown();
        TaskExecutor.getInstance().execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
