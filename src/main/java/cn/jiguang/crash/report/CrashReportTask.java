/*
 * Background thread that uploads the stored crash records once; CrashHandler.uncaughtException
 * starts it. It takes the owner's locks, builds the report, and sends it as a one-element array
 * with itself as the callback. It then releases the locks. onResult deletes the records only on
 * code 0, so a failed upload leaves them for a later attempt.
 */
package cn.jiguang.crash.report;

import cn.jiguang.upload.ReportCache;
import cn.jiguang.upload.ResultCallback;
import cn.jiguang.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrashReportTask extends Thread implements ResultCallback {
    /**
     * Four log strings, filled by the same character-XOR scheme as in CrashHandler but with a
     * different key cycle.
     */
    private static final String[] strings;

    static {
        String encoded = "";
        int step = -1;
        String[] table = new String[4];
        int slot = 0;

        decoding:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;

            while (index < length) {
                char key;
                switch (index % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 107;
                }

                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            String value = (new String(chars)).intern();

            // Step -1 fills slot 0, cases 0 and 1 fill slots 1 and 2, and case 2 fills slot 3 and
            // ends the loop.
            switch (step) {
            case 0:
                table[slot] = value;
                slot = 2;
                step = 1;
                encoded = "";
                break;
            case 1:
                table[slot] = value;
                slot = 3;
                step = 2;
                encoded = "";
                break;
            case 2:
                table[slot] = value;
                break decoding;
            default:
                table[slot] = value;
                step = 0;
                encoded = "";
                slot = 1;
            }
        }
        strings = table;
    }

    /**
     * Supplies the context, the locks and the record file shared with CrashHandler.
     */
    final CrashHandler owner;

    CrashReportTask(CrashHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(int code) {
        Logger.warn(strings[2], strings[3] + code);
        // Only code 0 counts as success and removes the stored crash file.
        if(code == 0) {
            CrashHandler.deleteRecords(this.owner.context);
        }

    }

    @Override
    public final void run() {
        if(this.owner.context == null) {
            Logger.warn(strings[2], strings[1]);
        } else if(this.owner.tryAcquireLock(this.owner.context)) {
            JSONObject report = CrashHandler.buildReport(this.owner.context);
            if(report != null) {
                JSONArray reports = new JSONArray();
                reports.put(report);
                ReportCache.reportArrayWithCallback(this.owner.context, reports, this);
            }

            this.owner.releaseLock();
        } else {
            Logger.debug(strings[2], strings[0]);
        }

    }
}
