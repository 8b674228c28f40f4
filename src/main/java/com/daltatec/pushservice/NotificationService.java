/*
 * Bound service for local notifications. Clients use the AIDL binder to post a notification at
 * once, book one with AlarmManager, cancel one or all, or start HTTP polling. When an alarm goes
 * off it restarts this service with the id, title and content as extras, and onStartCommand posts
 * the notification. The scheduled set tracks ids still waiting on an alarm. A single-thread
 * executor runs at most one poll task, which each new poll request replaces and destroy stops.
 * Poll replies become notifications unless the app named as foreground is this package.
 */
package com.daltatec.pushservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.daltatec.pushservice.aidl.INotificationService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 本地通知服务：按时或立即显示通知，取消通知，按设定轮询推送地址
 */
public class NotificationService extends Service {
    private static final String TAG = "NotificationService";
    private static final String CHANNEL_ID = "notifications";
    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_CONTENT = "content";

    /**
     * Ids booked with AlarmManager that have not yet fired or been cancelled; it is concurrent
     * because binder calls and onStartCommand run on different threads.
     */
    private final Set<Integer> scheduled = ConcurrentHashMap.newKeySet();
    /**
     * One worker thread, so polls never overlap.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
    /**
     * Read and written only inside the synchronized startPolling and stopPolling.
     */
    private ScheduledFuture<?> pollTask;
    /**
     * Volatile, because a binder thread writes it and the poll thread reads it.
     */
    private volatile String foregroundProcName;

    private final INotificationService.Stub binder = new INotificationService.Stub() {
        @Override
        public void stopNotificationService() {
            // Polling stops before stopSelf; a service that still has bound clients stays alive
            // until they unbind.
            stopPolling();
            stopSelf();
        }

        @Override
        public boolean setForgroundProcName(String name) {
            foregroundProcName = name;
            return true;
        }

        @Override
        public boolean setPushPollRequestUrlString(String node, String params, int startSleepTime,
                int stopSleepTime, int pollDelay, int autostartInterval) {
            // Delegates to startPolling, so false means no polling was started.
            return startPolling(node, params, startSleepTime, stopSleepTime, pollDelay);
        }

        @Override
        public boolean scheduleNotification(int id, int delay, String title, String content, int atOnce) {
            // A nonzero atOnce posts right away; zero books an alarm delay seconds ahead, so a
            // delay of 90 fires 90000 ms later, and the long multiply avoids int overflow for
            // large delays.
            if (atOnce != 0) {
                post(id, title, content);
            } else {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP wakes the device at that wall-clock time, and booking the same id
                // again replaces its alarm because the PendingIntent matches.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000L,
                        pending(id, title, content));
                scheduled.add(id);
            }
            return true;
        }

        @Override
        public boolean unscheduleNotification(int id) {
            cancel(id);
            return true;
        }

        @Override
        public boolean unscheduleAllNotifications() {
            // Loops over a copy, since cancel removes each id from the set.
            for (Integer id : scheduled.toArray(new Integer[0])) {
                cancel(id);
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** 闹钟到时，由此显示通知 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents built by pending carry an id, so a plain start or a null intent does
        // nothing.
        if (intent != null && intent.hasExtra(EXTRA_ID)) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            // The id is dropped from the booked set before its notification is shown.
            scheduled.remove(id);
            post(id, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT));
        }
        // Not sticky: after a kill the system does not restart the service with a null intent, and
        // later alarms start it again with their own intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPolling();
        // shutdownNow interrupts a poll in progress and ends the worker thread.
        poller.shutdownNow();
        super.onDestroy();
    }

    private PendingIntent pending(int id, String title, String content) {
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        // Using the id as request code keeps each id's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT puts the newest extras into an existing one.
        return PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void post(int id, String title, String content) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating a channel that already exists again
        // keeps the existing one.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, TAG, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Tapping opens the app's launch activity, and the id as request code keeps each
        // notification's tap intent separate.
        PendingIntent open = PendingIntent.getActivity(this, id,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification when tapped, and posting with an existing id
        // replaces that notification.
        nm.notify(id, builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title)
                .setContentText(content).setContentIntent(open).setAutoCancel(true).build());
    }

    private void cancel(int id) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Extras are ignored when PendingIntents are matched, so this copy with null extras
        // matches and cancels the alarm booked for the id.
        am.cancel(pending(id, null, null));
        scheduled.remove(id);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * 每 pollDelay 秒请求 node?params，应答的文字作为通知显示；startSleepTime 到 stopSleepTime 点之间不请求
     */
    private synchronized boolean startPolling(final String node, final String params, final int startSleepTime,
            final int stopSleepTime, int pollDelay) {
        // An empty node or a non-positive delay returns false early, because
        // scheduleWithFixedDelay rejects a delay of 0 or less.
        if (node == null || node.isEmpty() || pollDelay <= 0) {
            return false;
        }
        // Only one poll task runs at a time, so the previous one is cancelled first.
        stopPolling();
        // For example, node N with params a=1 polls N?a=1, and empty params poll N as it is.
        final String url = params == null || params.isEmpty() ? node : node + "?" + params;
        // The first run starts at once, and each later run starts pollDelay seconds after the
        // previous one ends; 300 gives about one poll every five minutes plus request time.
        pollTask = poller.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Hour in the device time zone, from 0 to 23.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // The sleep window includes the start hour and excludes the stop hour: with 1 and
                // 6, hours 1 to 5 are quiet; with 22 and 7 the window wraps, so 22 through 6 are
                // quiet; equal values mean never asleep.
                boolean asleep = startSleepTime < stopSleepTime
                        ? hour >= startSleepTime && hour < stopSleepTime
                        : startSleepTime != stopSleepTime && (hour >= startSleepTime || hour < stopSleepTime);
                if (!asleep) {
                    poll(url);
                }
            }
        }, 0, pollDelay, TimeUnit.SECONDS);
        return true;
    }

    private synchronized void stopPolling() {
        if (pollTask != null) {
            // Passing true also interrupts a poll in progress.
            pollTask.cancel(true);
            pollTask = null;
        }
    }

    private void poll(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows ten seconds each to connect and to read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // getInputStream throws for HTTP error statuses, and that exception is handled by the
            // catch below.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Copies the body in 4 KB chunks until read signals end of stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                String text = body.toString("UTF-8").trim();
                // Posts only for status 200 with a non-blank body, and only while the foreground
                // name set through the binder is not this package.
                if (conn.getResponseCode() == 200 && !text.isEmpty() && !getPackageName().equals(foregroundProcName)) {
                    // The hash of the text is the id, so the same text replaces its earlier
                    // notification instead of stacking; the app label is the title.
                    post(text.hashCode(), getApplicationInfo().loadLabel(getPackageManager()).toString(), text);
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Failures are logged and the schedule continues, because an exception escaping run
            // would cancel all later polls.
            Log.w(TAG, "poll failed: " + e.getMessage());
        }
    }
}
