/*
 * Routes many alias methods to four android.util.Log priorities through one private print helper.
 * verbose, trace and v log at VERBOSE; debug, d and their variants at DEBUG; info, notice and
 * their variants at INFO; warn, w, warning and variants at WARN; error, e, severe, fatal and
 * variants at ERROR. Each name has a plain form and a form taking a Throwable. Nothing here checks
 * a level, so every call reaches Log.println.
 */
package cn.jiguang.log;

import android.util.Log;

/**
 * SDK 日志输出，按级别写到 android.util.Log
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Normalises input so Log.println is never handed null: a null message becomes empty text and
     * a null tag becomes an empty tag.
     */
    private static void print(int priority, String tag, String msg, Throwable t) {
        String text = msg == null ? "" : msg;
        if (t != null) {
            // The stack trace follows a newline within the same entry; message "boom" with an
            // exception gives "boom", a line break, then the trace lines.
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag == null ? "" : tag, text);
    }

    /**
     * VERBOSE; trace and v below are exact aliases of this pair.
     */
    public static void verbose(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    /**
     * Throwable overloads differ only in passing t through, which print appends as a stack trace.
     */
    public static void verbose(String tag, String msg, Throwable t) {
        print(Log.VERBOSE, tag, msg, t);
    }

    public static void trace(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    public static void trace(String tag, String msg, Throwable t) {
        print(Log.VERBOSE, tag, msg, t);
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable t) {
        print(Log.VERBOSE, tag, msg, t);
    }

    /**
     * DEBUG; d, debugDetail and debugImportant are identical aliases of this pair.
     */
    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        print(Log.DEBUG, tag, msg, t);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        print(Log.DEBUG, tag, msg, t);
    }

    public static void debugDetail(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void debugDetail(String tag, String msg, Throwable t) {
        print(Log.DEBUG, tag, msg, t);
    }

    /**
     * The suffix does not raise priority; output is the same as debug.
     */
    public static void debugImportant(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void debugImportant(String tag, String msg, Throwable t) {
        print(Log.DEBUG, tag, msg, t);
    }

    /**
     * INFO; infoDetail, infoImportant and notice are identical aliases of this pair.
     */
    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        print(Log.INFO, tag, msg, t);
    }

    public static void infoDetail(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void infoDetail(String tag, String msg, Throwable t) {
        print(Log.INFO, tag, msg, t);
    }

    public static void infoImportant(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void infoImportant(String tag, String msg, Throwable t) {
        print(Log.INFO, tag, msg, t);
    }

    public static void notice(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void notice(String tag, String msg, Throwable t) {
        print(Log.INFO, tag, msg, t);
    }

    /**
     * WARN; w, warning, warnDetail, warnImportant and warnAlways write exactly the same output as
     * this pair.
     */
    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        print(Log.WARN, tag, msg, t);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        print(Log.WARN, tag, msg, t);
    }

    public static void warning(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warning(String tag, String msg, Throwable t) {
        print(Log.WARN, tag, msg, t);
    }

    public static void warnDetail(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warnDetail(String tag, String msg, Throwable t) {
        print(Log.WARN, tag, msg, t);
    }

    public static void warnImportant(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warnImportant(String tag, String msg, Throwable t) {
        print(Log.WARN, tag, msg, t);
    }

    /**
     * Same as warn: the name adds no different priority or filtering.
     */
    public static void warnAlways(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warnAlways(String tag, String msg, Throwable t) {
        print(Log.WARN, tag, msg, t);
    }

    /**
     * ERROR; e, severe, errorDetail, errorImportant and errorAlways are identical aliases of this
     * pair.
     */
    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg, t);
    }

    public static void severe(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void severe(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg, t);
    }

    public static void errorDetail(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void errorDetail(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg, t);
    }

    public static void errorImportant(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void errorImportant(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg, t);
    }

    /**
     * Same as error; nothing here differs from the plain form.
     */
    public static void errorAlways(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void errorAlways(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg, t);
    }

    /**
     * Logs at ERROR, the same priority as error, not at Log.ASSERT.
     */
    public static void fatal(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void fatal(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg, t);
    }

}
