/*
 * Tracks how long each page stays in the foreground and groups those visits into sessions that are
 * cached and uploaded. The public lifecycle methods stamp times and page names on the caller's
 * thread, then queue task objects on a single-thread executor. The static methods that take the
 * tracker as a parameter read and rewrite the same fields. reportSessionStart decides whether a
 * resume opens a new session: if so it uploads a fresh session record with the cached report and
 * clears the cache, and otherwise it restores the stored session id. saveSession persists the
 * pause time and rewrites the cached report with every collected page duration, guarding
 * pendingEntries and cachedJson with lock.
 */
package cn.jiguang.sessionstats;

import android.app.Application;
import android.content.Context;

import cn.jiguang.analytics.prefs.AnalyticsPrefs;
import cn.jiguang.core.report.ReportIdentity;
import cn.jiguang.storage.CoreInfo;
import cn.jiguang.upload.ReportCache;
import cn.jiguang.device.PushHelper;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTracker {

    private static volatile SessionTracker instance;

    /**
     * A single worker thread runs the queued tasks one at a time, in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Page name set on resume (the context's class name, or the caller's name) and compared on
     * pause; a pause for any other page records nothing.
     */
    private String currentPage = null;
    /**
     * Either the digest built in buildSessionJson for a new session or the id read back from prefs
     * for a continuing one; saveSession writes it into the cached report.
     */
    String sessionId = null;
    /**
     * Page/duration pairs gathered on pause and flush. Other code replaces the list with a new one
     * instead of clearing it, always under lock, because the caller's thread adds to it while
     * background work reads it.
     */
    ArrayList<SessionEntry> pendingEntries = new ArrayList<>();
    /**
     * Resume time of the last matched onPause; saveSession uses it as the session start when no
     * start time is stored.
     */
    long lastStartTime = 0;
    /**
     * True between a resume and its pause, so a second resume or a pause without a resume is
     * logged and ignored.
     */
    private boolean inSession = false;
    /**
     * When false, checkValid rejects every call to onResume and onPause.
     */
    private boolean enabled = true;
    private WeakReference<JSONObject> cachedJsonRef = null;
    JSONObject cachedJson = null;
    /**
     * Guards pendingEntries and the cached report shared by the lifecycle calls and the static
     * upload and save methods.
     */
    final Object lock = new Object();

    public static boolean started = false;
    public static boolean stopped = false;

    public static SessionTracker getInstance() {
        if (instance == null) {
            synchronized (SessionTracker.class) {
                instance = new SessionTracker();
            }
        }
        return instance;
    }

    private SessionTracker() {
    }

    /**
     * Reads the cache file only while cachedJson is null and returns the in-memory object after
     * that. Setting cachedJson to null, as reportSessionStart does, forces the next call to read
     * the file again. Both callers hold lock.
     */
    final JSONObject loadCache(Context context) {
        if (cachedJson == null) {
            cachedJson = ReportCache.readJsonFile(context, strings[0]);
        }
        return cachedJson;
    }

    /**
     * Returns the new-session record, or null if the core is not initialized or JSON building
     * fails; sessionId is computed and persisted in either case.
     */
    private JSONObject buildSessionJson(Context context, long startTime) {
        JSONObject data = null;
        // Stores the field resumeTime, not startTime, as the session start that saveSession reads
        // to measure session length. The only shown caller passes resumeTime, so the two match
        // there.
        AnalyticsPrefs.getInstance().putLong(context, strings[14], resumeTime);
        // The id source is app key + udid + start time with empty parts skipped. For example, with
        // neither value present it is just the digits of startTime, such as "1700000000000".
        StringBuilder input = new StringBuilder();
        String appKey = PushHelper.getConfigValue(context);
        if (!StringUtils.isEmpty(appKey)) {
            input.append(appKey);
        }
        String regId = PushHelper.resolveUdid(context);
        if (!StringUtils.isEmpty(regId)) {
            input.append(regId);
        }
        input.append(startTime);
        sessionId = PushHelper.digestHex(input.toString());
        AnalyticsPrefs.getInstance().putString(context, strings[7], sessionId);
        JSONObject result = new JSONObject();
        try {
            // Without an initialized core no record is built, so the caller uploads only the
            // cached data.
            if (!CoreInfo.isInitialized()) {
                Logger.debug(strings[2], strings[15]);
            } else {
                addDeviceInfo(result);
                result.put(strings[6], CoreInfo.getUid());
                result.put(strings[7], sessionId);
                result.put(strings[9], strings[16]);
                data = result;
            }
        } catch (JSONException e) {
            data = null;
        }
        return data;
    }

    // Decides whether this resume starts a new session and, if so, uploads the session start together with the cached data.
    static void reportSessionStart(SessionTracker tracker, Context context) {
        // Stays false unless a timeout check below finds the gap since the last pause too long.
        boolean isNewSession = false;
        if (!CoreInfo.isInitialized()) {
            Logger.debug(strings[2], strings[5]);
        } else {
            // On the first resume of this process the in-memory lastPauseTime is still 0, so the
            // check uses the pause time saveSession persisted. -1 means no pause was ever saved,
            // which always starts a session.
            if (tracker.firstResume) {
                tracker.firstResume = false;
                Logger.info(strings[2], strings[4]);
                long lastPause = AnalyticsPrefs.getInstance().getLong(context, strings[8], -1L);
                long resumeTime = tracker.resumeTime;
                // Timeout is in seconds and times in milliseconds. With the default 30, a resume
                // at 100000 after a pause at 60000 gives 40000 > 30000, so a new session starts; a
                // pause at 80000 gives 20000 and the session continues.
                if (lastPause == -1L || resumeTime - lastPause > tracker.sessionTimeout * 1000L) {
                    isNewSession = true;
                }
            } else if (tracker.resumeTime - tracker.lastPauseTime > tracker.sessionTimeout * 1000L) {
                isNewSession = true;
            }
            tracker.newSession = isNewSession;
            if (tracker.newSession) {
                Logger.info(strings[2], strings[1]);
                JSONArray array = new JSONArray();
                JSONObject sessionJson = tracker.buildSessionJson(context, tracker.resumeTime);
                if (sessionJson != null) {
                    array.put(sessionJson);
                }
                JSONObject cached;
                // Holds lock while reading and clearing, so an onPause on another thread cannot
                // add to a list that is about to be dropped.
                synchronized (tracker.lock) {
                    cached = tracker.loadCache(context);
                    if (cached != null && cached.length() > 0) {
                        try {
                            // Tags the cached report and adds the user id before it goes out; a
                            // failure here still uploads the report as it is.
                            cached.put(strings[9], strings[3]);
                            cached.put(strings[6], CoreInfo.getUid());
                        } catch (Exception ignored) {
                        }
                        // Clears the file, the in-memory copy and the pending durations, so data
                        // already in this upload is not sent again with the next one.
                        ReportCache.writeJsonFile(context, strings[0], null);
                        tracker.cachedJson = null;
                        tracker.pendingEntries = new ArrayList<>();
                    }
                }
                // Checked again outside the lock, so the new-session record goes first in the
                // array and the old cached report second.
                if (cached != null && cached.length() > 0) {
                    array.put(cached);
                }
                ReportCache.reportArray(context, array);
            } else {
                // A continuing session reuses the id persisted when it began; null if none was
                // ever stored.
                tracker.sessionId = AnalyticsPrefs.getInstance().getString(context, strings[7], null);
            }
        }
    }

    /**
     * Splits the report identity and stores its first two pieces under two keys. The exceptions
     * thrown propagate to the caller.
     */
    private static void addDeviceInfo(JSONObject result) throws JSONException {
        String deviceInfo = ReportIdentity.getIdentity();
        String devId = deviceInfo.split("")[0];
        String regId = deviceInfo.split("")[1];
        result.put(strings[24], devId);
        result.put(strings[25], regId);
    }

    // Stores the pause time and merges the collected page durations into the cached report.
    static void saveSession(SessionTracker tracker, Context context) {
        if (context != null) {
            synchronized (tracker.lock) {
                // Saves the pause time under two keys. The first key is the one reportSessionStart
                // reads after a restart to judge the session timeout.
                AnalyticsPrefs.getInstance().putLong(context, strings[8], tracker.lastPauseTime);
                AnalyticsPrefs.getInstance().putLong(context, strings[17], tracker.lastPauseTime);
                // Only the first pause of this process merges durations already in the cache file,
                // from an earlier run, with the new ones. Otherwise the rewrite below would drop
                // them. A new session skips this because its cache was just uploaded and cleared.
                if (tracker.firstPause) {
                    tracker.firstPause = false;
                    if (!tracker.newSession && tracker.loadCache(context) != null) {
                        JSONArray array = tracker.loadCache(context).optJSONArray(strings[18]);
                        if (array != null) {
                            ArrayList<SessionEntry> list = new ArrayList<>();
                            for (int index = 0; index < array.length(); index++) {
                                try {
                                    JSONObject item = array.optJSONObject(index);
                                    if (item != null) {
                                        Iterator<String> keys = item.keys();
                                        // Each cached item is expected to hold one
                                        // page-to-duration pair, so only its first key is read.
                                        if (keys.hasNext()) {
                                            String page = keys.next();
                                            long duration = item.getLong(page);
                                            list.add(new SessionEntry(page, duration));
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.error(strings[2], e.getMessage());
                                }
                            }
                            // Keeps the old entries first and the entries collected in this
                            // process after them.
                            list.addAll(tracker.pendingEntries);
                            tracker.pendingEntries = new ArrayList<>();
                            tracker.pendingEntries.addAll(list);
                        }
                    }
                }
                // The report is rebuilt from the full pendingEntries list each time, so its
                // durations array is replaced rather than appended to.
                JSONObject data = tracker.loadCache(context);
                if (data == null) {
                    data = new JSONObject();
                }
                JSONArray entries = new JSONArray();
                for (int i = 0; i < tracker.pendingEntries.size(); i++) {
                    SessionEntry entry = tracker.pendingEntries.get(i);
                    JSONObject item = new JSONObject();
                    try {
                        item.put(entry.pageName, entry.duration);
                        entries.put(item);
                    } catch (JSONException ignored) {
                    }
                }
                // With no pending entries, the durations array already in the cached report is
                // left as it is.
                if (entries.length() > 0) {
                    try {
                        data.put(strings[18], entries);
                    } catch (JSONException ignored) {
                    }
                }
                // An empty report is neither timed nor written.
                if (data.length() > 0) {
                    try {
                        // Session length in seconds, measured from the stored session start. For
                        // example, a start of 100000 and a pause at 250000 give 150.
                        long storedStart = AnalyticsPrefs.getInstance().getLong(context, strings[14], 0L);
                        long duration = 10L;
                        // With no stored start, the length falls back to this visit's pause minus
                        // resume time, or 10 seconds if that is not positive, and lastStartTime is
                        // stored as the start.
                        if (storedStart == 0L) {
                            long elapsed = tracker.lastPauseTime - tracker.lastStartTime;
                            if (elapsed > 0L) {
                                duration = elapsed / 1000L;
                            }
                            AnalyticsPrefs.getInstance().putLong(context, strings[14], tracker.lastStartTime);
                        } else {
                            duration = (tracker.lastPauseTime - storedStart) / 1000L;
                        }
                        data.put(strings[19], duration);
                        data.put(strings[6], CoreInfo.getUid());
                        data.put(strings[7], tracker.sessionId);
                        addDeviceInfo(data);
                    } catch (Exception ignored) {
                    }
                    // The rebuilt report becomes the in-memory cache; its byte length is passed to
                    // trimCache before the file is rewritten.
                    tracker.cachedJson = data;
                    if (tracker.cachedJson != null) {
                        try {
                            ReportCache.trimCache(context, tracker.cachedJson.toString().getBytes(strings[20]).length);
                        } catch (UnsupportedEncodingException ignored) {
                        } catch (Exception e) {
                            Logger.error(strings[2], e.getMessage());
                        }
                    }
                    ReportCache.writeJsonFile(context, strings[0], data);
                }
            }
        }
    }

    /**
     * Rejects lifecycle calls while disabled, without a context, or with an Application context,
     * because the page name is taken from the context's class. methodName is appended to the
     * notice for the last case.
     */
    private boolean checkValid(Context context, String methodName) {
        if (!enabled) {
            Logger.warn(strings[2], strings[22]);
            return false;
        }
        if (context == null) {
            Logger.warn(strings[2], strings[21]);
            return false;
        }
        if (context instanceof Application) {
            Logger.notice(strings[2], new StringBuilder(strings[23]).append(methodName).toString());
            return false;
        }
        return true;
    }

    public final void onResume(Context context) {
        if (!checkValid(context, strings[29])) {
            return;
        }
        // Set on the first valid call and never reset in this class.
        started = true;
        try {
            if (inSession) {
                Logger.notice(strings[2], strings[28]); return;
            }
        } catch (ClassCastException ignored) {
        } catch (Exception e) { e.printStackTrace(); }
        inSession = true;
        // The resume time is stamped here, before the task is queued.
        resumeTime = System.currentTimeMillis();
        // The context's class name is the page key, so onPause must be called with a context of
        // the same class for the visit to be recorded.
        currentPage = context.getClass().getName();
        // If queuing fails, the session state above stays changed and the failure is ignored.
        try { executor.execute(new ResumeTask(this, context)); } catch (Exception ignored) {}
    }

    /**
     * Skips checkValid, so any context is accepted, and does not set started; the page is
     * identified only by pageName.
     */
    public final void onResumeWithName(final Context context, String pageName) {
        if (inSession) {
            Logger.notice(strings[2], strings[10]);
            return;
        }
        inSession = true;
        currentPage = pageName;
        resumeTime = System.currentTimeMillis();
        try {
            executor.execute(new NamedResumeTask(this, context));
        } catch (Exception ignored) {
        }
    }

    public final void onPause(final Context context) {
        if (!checkValid(context, strings[12])) {
            return;
        }
        stopped = true;
        try {
            if (!inSession) {
                Logger.notice(strings[2], strings[13]); return;
            }
        } catch (ClassCastException ignored) {
        } catch (Exception e) { e.printStackTrace(); }
        inSession = false;
        // A pause from a different class only logs; inSession is already false, so the visit is
        // dropped.
        if (currentPage != null && currentPage.equals(context.getClass().getName())) {
            lastPauseTime = System.currentTimeMillis();
            // Whole seconds, truncated; for example, 2500 ms gives 2.
            long duration = (lastPauseTime - resumeTime) / 1000;
            SessionEntry entry = new SessionEntry(currentPage, duration);
            // Added under lock because the static upload and save methods read and replace this
            // list under the same lock.
            synchronized (lock) { pendingEntries.add(entry); }
            // Only this unnamed pause path records lastStartTime.
            lastStartTime = resumeTime;
            try { executor.execute(new PauseTask(this, context)); } catch (Exception ignored) {}
        } else {
            Logger.warn(strings[2], strings[11]);
        }
    }

    public final void onPauseWithName(final Context context, String pageName) {
        if (!inSession) {
            Logger.notice(strings[2], strings[27]);
            return;
        }
        inSession = false;
        // Matches on the given name rather than on the context's class.
        if (currentPage != null && currentPage.equals(pageName)) {
            lastPauseTime = System.currentTimeMillis();
            long duration = (lastPauseTime - resumeTime) / 1000;
            SessionEntry entry = new SessionEntry(currentPage, duration);
            synchronized (lock) { pendingEntries.add(entry); }
            try {
                executor.execute(new NamedPauseTask(this, context));
            } catch (Exception ignored) {
            }
        } else {
            Logger.notice(strings[2], strings[26]);
        }
    }

    /**
     * Records the current page's time so far without ending the visit: inSession stays true and
     * resumeTime is unchanged.
     */
    public final void flush(final Context context) {
        try {
            if (currentPage == null || !inSession) {
                return;
            }
            // Also moves lastPauseTime forward, which is what the next resume's timeout check
            // compares against.
            lastPauseTime = System.currentTimeMillis();
            long duration = (lastPauseTime - resumeTime) / 1000;
            SessionEntry entry = new SessionEntry(currentPage, duration);
            synchronized (lock) { pendingEntries.add(entry); }
            executor.execute(new FlushTask(this, context));
        } catch (Exception ignored) {
        }
    }

    /**
     * Filled once by the static block; its indexes serve as pref keys, JSON keys and log messages
     * throughout the class.
     */
    static final String[] strings;
    // Seconds between a pause and the next resume after which a new session starts.
    long sessionTimeout = 30L;
    /**
     * Set on each resume; the pause, flush and session-start code measure durations and the
     * timeout from it.
     */
    long resumeTime = 0;
    long lastPauseTime = 0;
    /**
     * Set by reportSessionStart; saveSession skips its merge of old cached durations when it is
     * true.
     */
    boolean newSession = false;
    /**
     * Makes reportSessionStart use the persisted pause time only for the first resume of the
     * process.
     */
    boolean firstResume = true;
    /**
     * Makes saveSession merge the cached durations only once per process.
     */
    boolean firstPause = true;


    // Decodes the obfuscated string table.
    static {
        // Thirty slots, filled in order from index 0 to 29.
        String[] list = new String[30];
        // Starting at -1 routes the first string to the default branch, which fills slot 0.
        int idx = -1;
        String s = "";
        int k = 0;
        String str;
        int cursor;
        int j;
        int len;
        char[] data;
        decode:
        while (true) {
            data = s.toCharArray();
            len = data.length;
            if (len == 1) {
                j = 0;
                cursor = 0;
            } else {
                j = 0;
                cursor = 1;
            }
            while (true) {
                if (cursor == 0) {
                    do {
                        int p = j % 5;
                        // The key for each character is chosen by its position modulo 5 from five
                        // fixed values.
                        int xorKey = p != 0 ? (p != 1 ? (p != 2 ? (p != 3 ? 23 : 120) : 51) : 83) : 43;
                        data[j] = (char) (xorKey ^ data[j]);
                        j++;
                    } while (len == 0);
                    cursor = 1;
                    continue;
                }
                if (len <= j) {
                    break;
                }
                cursor = 0;
            }
            // Interned, so equal strings share one instance.
            str = new String(data).intern();
            // Each case stores the current string at list[k], sets k and idx for the next slot and
            // loops again; case 28 fills the last slot and leaves the loop.
            switch (idx) {
                case 0:
                    list[k] = str;
                    k = 2;
                    idx = 1;
                    s = "";
                    continue;
                case 1:
                    list[k] = str;
                    idx = 2;
                    s = "";
                    k = 3;
                    continue;
                case 2:
                    list[k] = str;
                    k = 4;
                    s = "";
                    idx = 3;
                    continue;
                case 3:
                    list[k] = str;
                    k = 5;
                    idx = 4;
                    s = "";
                    continue;
                case 4:
                    list[k] = str;
                    k = 6;
                    idx = 5;
                    s = "";
                    continue;
                case 5:
                    list[k] = str;
                    k = 7;
                    idx = 6;
                    s = "";
                    continue;
                case 6:
                    list[k] = str;
                    k = 8;
                    idx = 7;
                    s = "";
                    continue;
                case 7:
                    list[k] = str;
                    k = 9;
                    idx = 8;
                    s = "";
                    continue;
                case 8:
                    list[k] = str;
                    k = 10;
                    idx = 9;
                    s = "";
                    continue;
                case 9:
                    list[k] = str;
                    k = 11;
                    idx = 10;
                    s = "";
                    continue;
                case 10:
                    list[k] = str;
                    k = 12;
                    idx = 11;
                    s = "";
                    continue;
                case 11:
                    list[k] = str;
                    k = 13;
                    idx = 12;
                    s = "";
                    continue;
                case 12:
                    list[k] = str;
                    k = 14;
                    idx = 13;
                    s = "";
                    continue;
                case 13:
                    list[k] = str;
                    k = 15;
                    idx = 14;
                    s = "";
                    continue;
                case 14:
                    list[k] = str;
                    k = 16;
                    idx = 15;
                    s = "";
                    continue;
                case 15:
                    list[k] = str;
                    k = 17;
                    idx = 16;
                    s = "";
                    continue;
                case 16:
                    list[k] = str;
                    k = 18;
                    idx = 17;
                    s = "";
                    continue;
                case 17:
                    list[k] = str;
                    k = 19;
                    idx = 18;
                    s = "";
                    continue;
                case 18:
                    list[k] = str;
                    k = 20;
                    idx = 19;
                    s = "";
                    continue;
                case 19:
                    list[k] = str;
                    k = 21;
                    idx = 20;
                    s = "";
                    continue;
                case 20:
                    list[k] = str;
                    k = 22;
                    idx = 21;
                    s = "";
                    continue;
                case 21:
                    list[k] = str;
                    k = 23;
                    idx = 22;
                    s = "";
                    continue;
                case 22:
                    list[k] = str;
                    k = 24;
                    idx = 23;
                    s = "";
                    continue;
                case 23:
                    list[k] = str;
                    k = 25;
                    idx = 24;
                    s = "";
                    continue;
                case 24:
                    list[k] = str;
                    k = 26;
                    idx = 25;
                    s = "";
                    continue;
                case 25:
                    list[k] = str;
                    k = 27;
                    idx = 26;
                    s = "";
                    continue;
                case 26:
                    list[k] = str;
                    k = 28;
                    idx = 27;
                    s = "";
                    continue;
                case 27:
                    list[k] = str;
                    k = 29;
                    idx = 28;
                    s = "";
                    continue;
                case 28:
                    list[k] = str;
                    break decode;
                default:
                    list[k] = str;
                    idx = 0;
                    k = 1;
                    s = "";
            }
        }
        // Assigned only once every slot has been filled.
        strings = list;
    }
}
