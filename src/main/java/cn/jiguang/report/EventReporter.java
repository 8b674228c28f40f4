/*
 * Collects push events into a local RecordDatabase and later sends them as one JSON report.
 * recordEvent builds a row key from context key, event type, process name and local IP. It sorts
 * the event by its timestamp value, then either inserts a row or adds to the counters of the
 * existing one. flush calls uploadPending, which turns the stored rows into two JSON arrays, adds
 * session and time fields and hands the object to ReportCache, then calls clearStored to reset the
 * table. The three database methods hold the class lock, so they never work on the database at the
 * same time.
 */
package cn.jiguang.report;

import android.content.Context;
import android.database.Cursor;

import cn.jiguang.storage.CoreInfo;
import cn.jiguang.storage.PushRecord;
import cn.jiguang.storage.RecordDatabase;
import cn.jiguang.upload.ReportCache;
import cn.jiguang.device.ContextInfo;
import cn.jiguang.device.PushHelper;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event reporter.
 * <p/>
 * Stores events in a local database, uploads them as a consolidated
 * JSON report and clears the stored data afterwards.
 */
public final class EventReporter {

    /**
     * Lookup table read only by index below, as JSON keys, the log tag, log messages and a date
     * pattern; filled once by the static block.
     */
    private static final String[] strings;


    // Decodes the XOR-obfuscated string table.
    static {
        // Twenty-nine slots: the state machine below fills exactly that many, slot 0 from the line
        // after the switch and slots 1 to 28 from cases 0 to 27.
        String[] s = new String[29];
        // step starts at -1, which matches no case, so the first decoded value goes through the
        // line after the switch, which sets step to 0.
        int step = -1, slot = 0;
        String encoded = "";
        decode:
        for (;;) {
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key repeats every five characters by position, so position 7 uses the key
                // chosen for 7 % 5 = 2.
                switch (pos % 5) {
                    case 0: key = 59; break;
                    case 1: key = 52; break;
                    case 2: key = 23; break;
                    case 3: key = 31; break;
                    default: key = 71; break;
                }
                chars[pos] ^= key;
            }
            // Interned so entries with equal text share one String instance.
            String value = new String(chars).intern();
            switch (step) {
                case  0: s[slot++] = value; step =  1; encoded = ""; continue;
                case  1: s[slot++] = value; step =  2; encoded = ""; continue;
                case  2: s[slot++] = value; step =  3; encoded = ""; continue;
                case  3: s[slot++] = value; step =  4; encoded = ""; continue;
                case  4: s[slot++] = value; step =  5; encoded = ""; continue;
                case  5: s[slot++] = value; step =  6; encoded = ""; continue;
                case  6: s[slot++] = value; step =  7; encoded = ""; continue;
                case  7: s[slot++] = value; step =  8; encoded = ""; continue;
                case  8: s[slot++] = value; step =  9; encoded = ""; continue;
                case  9: s[slot++] = value; step = 10; encoded = ""; continue;
                case 10: s[slot++] = value; step = 11; encoded = ""; continue;
                case 11: s[slot++] = value; step = 12; encoded = ""; continue;
                case 12: s[slot++] = value; step = 13; encoded = ""; continue;
                case 13: s[slot++] = value; step = 14; encoded = ""; continue;
                case 14: s[slot++] = value; step = 15; encoded = ""; continue;
                case 15: s[slot++] = value; step = 16; encoded = ""; continue;
                case 16: s[slot++] = value; step = 17; encoded = ""; continue;
                case 17: s[slot++] = value; step = 18; encoded = ""; continue;
                case 18: s[slot++] = value; step = 19; encoded = ""; continue;
                case 19: s[slot++] = value; step = 20; encoded = ""; continue;
                case 20: s[slot++] = value; step = 21; encoded = ""; continue;
                case 21: s[slot++] = value; step = 22; encoded = ""; continue;
                case 22: s[slot++] = value; step = 23; encoded = ""; continue;
                case 23: s[slot++] = value; step = 24; encoded = ""; continue;
                case 24: s[slot++] = value; step = 25; encoded = ""; continue;
                case 25: s[slot++] = value; step = 26; encoded = ""; continue;
                case 26: s[slot++] = value; step = 27; encoded = ""; continue;
                // The last case stores slot 28 and leaves the loop; reaching it needs every
                // earlier case to have run once, in order.
                case 27: s[slot++] = value; break decode;
            }
            s[slot++] = value; step = 0; encoded = "";
        }
        strings = s;
    }


    /**
     * Puts the same five top-level fields as toBasicJson plus a nested object with the success,
     * failure and dropped counters. On a JSONException the stack trace is printed and the object
     * is returned holding whatever fields were put before the failure.
     */
    private static JSONObject toFullJson(PushRecord record) {
        JSONObject object = new JSONObject();
        try {
            object.put(strings[1], record.getMsgId());
            object.put(strings[3], record.getTimestamp());
            object.put(strings[2], record.getType());
            object.put(strings[4], record.getChannel());
            object.put(strings[0], record.getCount());
            JSONObject payload = new JSONObject();
            payload.put(strings[5], record.getSuccessCount());
            payload.put(strings[8], record.getFailureCount());
            payload.put(strings[7], record.getDroppedCount());
            object.put(strings[6], payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Top-level fields only: message id, timestamp, type, channel and count. Errors are handled as
     * in toFullJson.
     */
    private static JSONObject toBasicJson(PushRecord record) {
        JSONObject object = new JSONObject();
        try {
            object.put(strings[1], record.getMsgId());
            object.put(strings[3], record.getTimestamp());
            object.put(strings[2], record.getType());
            object.put(strings[4], record.getChannel());
            object.put(strings[0], record.getCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * A null context does nothing. Upload and clear each take the class lock separately, so a
     * recordEvent call can run between them. The clear step also runs when reporting is disabled
     * and nothing was uploaded.
     */
    public static void flush(Context ctx) {
        if (ctx != null) {
            uploadPending(ctx);
            clearStored(ctx);
        }
    }

    /**
     * Uploads all stored records as a consolidated JSON report,
     * if reporting is enabled.
     */
    private static synchronized void uploadPending(Context ctx) {
        if (!CoreInfo.isReportEnabled()) {
            return;
        }

        JSONObject report = new JSONObject();
        RecordDatabase db = RecordDatabase.getInstance(ctx);
        Cursor rows = null;

        try {
            report.put(strings[28], CoreInfo.getSessionId());
            report.put(strings[26], strings[25]);
            // Current time from CoreInfo, formatted with the pattern held in the table;
            // SimpleDateFormat uses the default locale and time zone.
            report.put(strings[27], new SimpleDateFormat(strings[23]).format(new Date(CoreInfo.getCurrentTime())));

            // Opened with false here, while the writers pass true. If opening fails, only an info
            // line is logged and no report is built or sent.
            if (db.openDatabase(false)) {
                // Two row counts, one for each argument value, stored under separate keys.
                report.put(strings[21], db.countRows(true));
                report.put(strings[19], db.countRows(false));

                JSONArray receiptEntries = new JSONArray();
                rows = db.queryAll();
                if (rows != null) {
                    // The do-while converts the row the cursor stands on before advancing. Rows
                    // that are null or carry empty data are logged and left out of the array.
                    do {
                        PushRecord record = db.toRecord(rows);
                        if (record != null && !StringUtils.isEmpty(record.getData())) {
                            receiptEntries.put(toBasicJson(record));
                        } else {
                            Logger.verbose(strings[16], strings[22]);
                        }
                    } while (rows.moveToNext());
                    rows.close();
                }
                report.put(strings[24], receiptEntries);

                JSONArray sentEntries = new JSONArray();
                // Second pass over the cursor from queryFirst; it emits the full form with the
                // nested counters.
                rows = db.queryFirst();
                if (rows != null) {
                    do {
                        PushRecord record = db.toRecord(rows);
                        if (record != null && !StringUtils.isEmpty(record.getData())) {
                            sentEntries.put(toFullJson(record));
                        } else {
                            Logger.verbose(strings[16], strings[22]);
                        }
                    } while (rows.moveToNext());
                    rows.close();
                }
                report.put(strings[20], sentEntries);

                // Closed before the report is handed to ReportCache; the finally block closes the
                // cursor and the database again on every path.
                db.close();
                ReportCache.reportObject(ctx, report);
            } else {
                Logger.info(strings[16], strings[13]);
            }
        } catch (JSONException e) {
            Logger.info(strings[16], "");
            e.printStackTrace();
        } catch (Exception e) {
            Logger.info(strings[16], "");
            e.printStackTrace();
        } finally {
            if (rows != null) {
                rows.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Opens the database, recreates its table and closes it again.
     */
    private static synchronized void clearStored(Context ctx) {
        RecordDatabase db = RecordDatabase.getInstance(ctx);

        if (db != null) {
            // Opened in the same write mode (true) that recordEvent uses, before the table is
            // created again.
            db.openDatabase(true);
            db.createTable();
            db.close();
        }
    }

    /**
     * Records an event in the database.
     * If the event already exists, its information is updated.
     */
    public static synchronized void recordEvent(Context ctx, int type, long timestamp, int flag) {
        Logger.error(strings[16], strings[15]);

        String contextKey = ContextInfo.getContextKey(ctx);

        String proc = CoreInfo.getProcessName();
        // A null process name becomes empty, so the key never contains the text null.
        if (proc == null) proc = "";

        // The row key joins the four parts with no separator, e.g. context key "ab", type 3,
        // process "p", IP "x" gives "ab3px".
        String record = contextKey + "" + type + "" + proc + "" + PushHelper.localIpAddress();

        Logger.verbose(strings[16],
                new StringBuilder(strings[11]).append(record).append(strings[14]).append(timestamp).toString());

        // Only flag 0 is sorted: a timestamp up to 1000 counts as success, 1001 to 3000 as
        // failure, above 3000 as dropped. For example, timestamp 2500 with flag 0 gives failure 1;
        // any non-zero flag leaves all three at 0.
        int success = 0, failure = 0, dropped = 0;
        if (flag == 0) {
            if (timestamp <= 1000) {
                success = 1;
            }
            if (timestamp > 1000 && timestamp <= 3000) {
                failure = 1;
            }
            if (timestamp > 3000) {
                dropped = 1;
            }
        }

        RecordDatabase db = RecordDatabase.getInstance(ctx);
        if (db != null) {
            // If the database cannot be opened for writing, the event is lost after an info log.
            if (!db.openDatabase(true)) {
                Logger.info(strings[16], strings[13]);
                return;
            }

            // A key already present updates that row; otherwise a new row is inserted.
            if (db.exists(record)) {
                Logger.error(strings[16],
                        new StringBuilder(strings[10]).append(record).append(strings[12]).toString());
                Cursor rows = null;
                try {
                    rows = db.queryWhere(record);
                    if (rows == null) {
                        Logger.warn(strings[16], strings[17]);
                    }

                    PushRecord item = db.toRecord(rows);
                    if (item != null) {
                        // bytes grows by flag, count by one and each counter by its 0 or 1, while
                        // total keeps its stored value.
                        db.update(
                                record, contextKey, proc,
                                PushHelper.localIpAddress(), String.valueOf(type),
                                item.getBytes() + flag,
                                item.getCount() + 1,
                                success + item.getSuccessCount(),
                                failure + item.getFailureCount(),
                                dropped + item.getDroppedCount(),
                                0 + item.getTotal()
                        );
                    } else {
                        Logger.warn(strings[16], strings[18]);
                    }

                } catch (Exception e) {
                    // ignored: the stored event stays unchanged
                } finally {
                    if (rows != null) {
                        rows.close();
                    }
                }
            } else {
                Logger.error(strings[16],
                        new StringBuilder(strings[10]).append(record).append(strings[9]).toString());
                // A new row starts with bytes equal to flag, count 1, the three sorted counters
                // and total 0.
                db.insert(
                        record, contextKey, proc,
                        PushHelper.localIpAddress(), String.valueOf(type),
                        flag, 1, success, failure, dropped, 0
                );
            }
            // Closed after either branch; the early return above skips it because the open failed.
            db.close();
        }
    }
}
