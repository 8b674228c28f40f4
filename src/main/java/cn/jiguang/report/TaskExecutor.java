/*
 * Runs background work through one process-wide TaskExecutor, which holds a single-thread executor
 * for one-off tasks and a single-thread scheduler. execute submits a Runnable and replaces the
 * executor with a new one if it was shut down, so submissions keep working after
 * cancelAndShutdown. cancelAndShutdown cancels the futures in scheduledTasks, shuts both executors
 * down and waits for them. shutdownExecutor is a static helper that stops any executor passed to
 * it in two timed phases.
 */
package cn.jiguang.report;

import cn.jiguang.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Executor for running asynchronous tasks.
 */
public final class TaskExecutor {

    /**
     * Log tag and messages read by index; the static block below fills eight entries, slot 0 from
     * the line after the switch and slots 1 to 7 from cases 0 to 6.
     */
    private static final String[] strings;
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static TaskExecutor instance = new TaskExecutor();


    // Decodes the XOR-obfuscated string table.
    static {
        String[] s = new String[8];
        int step = -1, slot = 0;
        String encoded = "";
        decode:
        for (;;) {
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: key = 92; break;
                    case 1: key = 93; break;
                    case 2: key = 114; break;
                    case 3: key = 75; break;
                    default: key = 123; break;
                }
                chars[pos] ^= key;
            }
            String value = new String(chars).intern();
            switch (step) {
                case  0: s[slot++] = value; step =  1; encoded = ""; continue;
                case  1: s[slot++] = value; step =  2; encoded = ""; continue;
                case  2: s[slot++] = value; step =  3; encoded = ""; continue;
                case  3: s[slot++] = value; step =  4; encoded = ""; continue;
                case  4: s[slot++] = value; step =  5; encoded = ""; continue;
                case  5: s[slot++] = value; step =  6; encoded = ""; continue;
                case  6: s[slot++] = value; break decode;
            }
            s[slot++] = value; step = 0; encoded = "";
        }
        strings = s;
    }

    /**
     * Wait applied to each executor in turn in cancelAndShutdown, so that method can wait about
     * ten seconds in total.
     */
    private long shutdownTimeoutSeconds = 5;
    /**
     * Weak references let finished futures be garbage collected; cleared entries are skipped when
     * cancelling.
     */
    private ArrayList<WeakReference<ScheduledFuture<?>>> scheduledTasks = new ArrayList<>();
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Unlike executor, the scheduler is never created again once shut down.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private TaskExecutor() {}

    public static TaskExecutor getInstance() {
        return instance;
    }

    public static void shutdownExecutor(ExecutorService executor) {
        Logger.debug(strings[2], strings[5]);
        if (executor == null) {
            Logger.warning(strings[2], strings[0]);
        } else {
            try {
                executor.shutdown();
                // Orderly shutdown first; if 100 ms are not enough, shutdownNow interrupts running
                // tasks, and a second 100 ms wait only decides whether to log.
                if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                        Logger.debug(strings[2], strings[3]);
                    }
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Logger.debug(strings[2], strings[4]);
                // Restores the interrupt flag that awaitTermination cleared when it threw.
                Thread.currentThread().interrupt();
            }
            Logger.debug(strings[2], strings[1]);
        }
    }

    /**
     * Synchronized so two callers cannot both replace a shut-down executor.
     */
    public final synchronized void execute(Runnable runnable) {
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            // A rejected task is logged and dropped, not rethrown.
            Logger.info(strings[2], new StringBuilder(strings[6]).append(e).toString());
        }
    }

    public final void cancelAndShutdown() {
        try {
            for (WeakReference<ScheduledFuture<?>> futureRef : scheduledTasks) {
                ScheduledFuture<?> future = futureRef.get();
                if (future != null) {
                    // false lets a task that is already running finish; only runs not yet started
                    // are cancelled.
                    future.cancel(false);
                }
            }
            scheduledTasks.clear();

            if (!executor.isShutdown()) executor.shutdown();
            if (!scheduler.isShutdown()) scheduler.shutdown();

            executor.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS);
            scheduler.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Restores the interrupt status before logging; any other exception is only logged.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            Logger.warn(strings[2], new StringBuilder(strings[7]).append(e.getMessage()).toString());
        }
    }
}
