/*
 * Records uncaught exceptions as JSON entries in a private app file and sends them to a reporting
 * service. Once installed as the default uncaught-exception handler, uncaughtException loads the
 * stored array and merges the new throwable into it: it bumps a counter for an identical stack
 * trace or else appends a new entry. It then rewrites the file and starts a CrashReportTask,
 * waiting up to two seconds for it. Both that task and handleAction must get true from
 * tryAcquireLock before buildReport reads the file, and must call releaseLock afterwards, so only
 * one uploader runs at a time.
 */
package cn.jiguang.crash.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.storage.CoreInfo;
import cn.jiguang.upload.ReportCache;
import cn.jiguang.device.PushHelper;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CrashHandler is a uncaught exception handler. Uncaught exception will reported to server.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Constant strings indexed throughout the class for file names, JSON keys, log tags and
     * messages; filled once by the static block below.
     */
    private static final String[] STRINGS;

    static {
        String encoded = "";
        int step = -1;
        String[] table = new String[29];
        int slot = 0;
        // Each pass turns one encoded string into one table entry: every character is XORed with a
        // key picked by its position, the result is interned, and the step switch stores it and
        // sets up the next pass.
        decoding:
        while (true) {
            //首先new出来一个对象是char[]
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;

            while (index < length) {
                char key;
                // The key cycles over five values by position; for example index 7 gives 7 % 5 =
                // 2, so key 37.
                switch (index % 5) {//遍历每个String中的每个char和某个magic值^
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 75;
                }

                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            String value = (new String(chars)).intern();

            //依次解析出来的String存在于数组中
            switch (step) {
                case 0:
                    table[slot] = value;
                    slot = 2;
                    encoded = "";
                    step = 1;
                    continue decoding;
                case 1:
                    table[slot] = value;
                    slot = 3;
                    encoded = "";
                    step = 2;
                    continue decoding;
                case 2:
                    table[slot] = value;
                    slot = 4;
                    encoded = "";
                    step = 3;
                    continue decoding;
                case 3:
                    table[slot] = value;
                    slot = 5;
                    step = 4;
                    encoded = "";
                    continue decoding;
                case 4:
                    table[slot] = value;
                    slot = 6;
                    step = 5;
                    encoded = "";
                    continue decoding;
                case 5:
                    table[slot] = value;
                    slot = 7;
                    step = 6;
                    encoded = "";
                    continue decoding;
                case 6:
                    table[slot] = value;
                    slot = 8;
                    step = 7;
                    encoded = "";
                    continue decoding;
                case 7:
                    table[slot] = value;
                    slot = 9;
                    step = 8;
                    encoded = "";
                    continue decoding;
                case 8:
                    table[slot] = value;
                    slot = 10;
                    step = 9;
                    encoded = "";
                    continue decoding;
                case 9:
                    table[slot] = value;
                    slot = 11;
                    step = 10;
                    encoded = "";
                    continue decoding;
                case 10:
                    table[slot] = value;
                    slot = 12;
                    step = 11;
                    encoded = "";
                    continue decoding;
                case 11:
                    table[slot] = value;
                    step = 12;
                    encoded = "";
                    slot = 13;
                    continue decoding;
                case 12:
                    table[slot] = value;
                    slot = 14;
                    encoded = "";
                    step = 13;
                    continue decoding;
                case 13:
                    table[slot] = value;
                    slot = 15;
                    step = 14;
                    encoded = "";
                    continue decoding;
                case 14:
                    table[slot] = value;
                    slot = 16;
                    step = 15;
                    encoded = "";
                    continue decoding;
                case 15:
                    table[slot] = value;
                    slot = 17;
                    step = 16;
                    encoded = "";
                    continue decoding;
                case 16:
                    table[slot] = value;
                    slot = 18;
                    step = 17;
                    encoded = "";
                    continue decoding;
                case 17:
                    table[slot] = value;
                    slot = 19;
                    step = 18;
                    encoded = "";
                    continue decoding;
                case 18:
                    table[slot] = value;
                    slot = 20;
                    step = 19;
                    encoded = "";
                    continue decoding;
                case 19:
                    table[slot] = value;
                    slot = 21;
                    step = 20;
                    encoded = "";
                    continue decoding;
                case 20:
                    table[slot] = value;
                    slot = 22;
                    step = 21;
                    encoded = "";
                    continue decoding;
                case 21:
                    table[slot] = value;
                    slot = 23;
                    step = 22;
                    encoded = "";
                    continue decoding;
                case 22:
                    table[slot] = value;
                    slot = 24;
                    step = 23;
                    encoded = "";
                    continue decoding;
                case 23:
                    table[slot] = value;
                    slot = 25;
                    step = 24;
                    encoded = "";
                    continue decoding;
                case 24:
                    table[slot] = value;
                    slot = 26;
                    step = 25;
                    encoded = "";
                    continue decoding;
                case 25:
                    table[slot] = value;
                    slot = 27;
                    step = 26;
                    encoded = "";
                    continue decoding;
                case 26:
                    table[slot] = value;
                    slot = 28;
                    step = 27;
                    encoded = "";
                    continue decoding;
                // Last pass: slot 28 is the final entry of the 29-element table, so the loop ends
                // here with every slot written.
                case 27:
                    table[slot] = value;
                    break decoding;
                // Reached only on the first pass, because step starts at -1: fills slot 0, then
                // case k fills slot k + 1 on each later pass.
                default:
                    table[slot] = value;
                    step = 0;
                    encoded = "";
                    slot = 1;
            }
        }
        STRINGS = table;
        // INSTANCE has no initializer of its own, so this assignment is not overwritten by a later
        // field initializer, and getInstance never needs to create one.
        INSTANCE = new CrashHandler();
    }

    /**
     * Guards threads of this process, while fileLock on a separate lock file guards other
     * processes; tryAcquireLock takes both and releaseLock drops both.
     */
    private Lock lock = new ReentrantLock();
    private FileLock fileLock;
    private static CrashHandler INSTANCE;
    Context context;
    /**
     * The default handler in place before install; uncaughtException passes each throwable on to
     * it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    /**
     * Starts from the persisted setting read in the constructor; enable and disable change this
     * field and the stored setting together.
     */
    public boolean enabled = true;//是否支持上来数据,内部保存一份状态数据, boolean类型

    private CrashHandler() {
        this.enabled = CoreInfo.isCrashReportEnabled();
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Builds prefix plus throwable.toString(). If splitting that text yields more than one part,
     * it returns the last part ending with either of two table strings. A NullPointerException or
     * PatternSyntaxException from splitting is swallowed, and the full text is returned.
     */
    private static String formatThrowable(Throwable throwable, String prefix) {
        String result = prefix + throwable.toString();
        try {
            String[] parts = result.split("");
            if (parts.length > 1) {
                for (int index = parts.length - 1; index >= 0; --index) {
                    if (parts[index].endsWith(STRINGS[17]) || parts[index].endsWith(STRINGS[18])) {
                        return parts[index];//返回这样的结果。
                    }
                }
            }
        } catch (NullPointerException | PatternSyntaxException e) {//抓异常,不让程序崩掉
        }

        return result;//默认直接返回传递过来的String
    }

    /**
     * 处理Crash
     */
    private JSONArray addCrashRecord(Context context, JSONArray records, Throwable throwable, String prefix) {
        // The full printed stack trace identifies a record: a new crash merges with a stored one
        // only if this text is identical.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();//当前线程出现的异常栈信息。
        if (records == null) {
            records = new JSONArray();//判断传递的JSONArray是否为null为空的话,new出来一个JSONrray对象
        }

        JSONArray result;
        try {
            // Stored times are the local clock plus CoreInfo's offset.
            long timeOffset = CoreInfo.getTimeOffset();
            int index = 0;//位置0

            JSONObject existing;//定义JSONObject对象
            // Linear scan that stops at the first entry with the same trace, leaving existing and
            // index on it; existing is null if the end is reached. Entries that are not objects
            // give null from optJSONObject and are skipped. A stored object lacking the trace or
            // count key throws JSONException, and the array is then returned as passed in.
            while (true) {
                if (index >= records.length()) {
                    existing = null;//跳出当前循环
                    break;
                }
                existing = records.optJSONObject(index);
                if (existing != null && stackTrace.equals(existing.getString(STRINGS[3]))) {
                    //遍历发现
                    int count = existing.getInt(STRINGS[2]);//查询当前Crash数量
                    existing.put(STRINGS[2], count + 1);
                    existing.put(STRINGS[4], timeOffset + System.currentTimeMillis());
                    break;
                }
                ++index;
            }

            if (existing != null) {
                // Moves the match to the end. Example: [A, B, C] with B matching gives index 1,
                // copy [A, C], then B is appended with its count raised, giving [A, C, B]. The
                // array thus stays ordered by most recent occurrence.
                result = withoutIndex(records, index);//已有的记录移到末尾
                result.put(existing);
            } else {
                //全新的新的crash记录
                JSONObject record = new JSONObject();
                // A new record starts with count 1, the time, the full trace and the short form
                // from formatThrowable.
                record.put(STRINGS[4], timeOffset + System.currentTimeMillis());//保存对应的crash时间情况
                record.put(STRINGS[3], stackTrace);//保存完整的异常栈
                record.put(STRINGS[8], CrashHandler.formatThrowable(throwable, prefix));//保存具体的stack content
                record.put(STRINGS[2], 1);//保存crash times

                // Network type is added only when a context is available.
                if (this.context != null || context != null) {
                    record.put(STRINGS[1], PushHelper.getNetworkType(context));
                }

                if (this.context != null) {
                    // Version name and code come from the installed package of the stored context,
                    // and a missing version name is replaced by a table default. A
                    // NameNotFoundException here skips the append below, so the array comes back
                    // without the new record.
                    PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        String versionName = packageInfo.versionName;
                        if (packageInfo.versionName == null) {
                            versionName = STRINGS[7];
                        }

                        // The version code is stored as a string.
                        String versionCode = "" + packageInfo.versionCode;
                        record.put(STRINGS[6], versionName);
                        record.put(STRINGS[5], versionCode);
                    }
                }

                records.put(record);//把本次的crash保存到JSONArray中。
                result = records;
            }
        } catch (JSONException e) {
            // On a JSON failure the array is returned without the new record.
            return records;
        } catch (PackageManager.NameNotFoundException e) {//忽略不支持获取版本信息问题。
            return records;
        }

        return result;//返回JSON的结果。
    }

    /**
     * Copies every element of source except the one at skipIndex; a null source gives null, and an
     * out-of-range skipIndex copies everything.
     */
    private static JSONArray withoutIndex(JSONArray source, int skipIndex) {
        JSONArray result;
        if (source == null) {
            result = null;
        } else {
            JSONArray copy = new JSONArray();

            for (int index = 0; index < source.length(); ++index) {
                if (index != skipIndex) {
                    try {
                        copy.put(source.get(index));
                    } catch (JSONException e) {
                    }
                }
            }

            result = copy;
        }

        return result;
    }

    /**
     * 处理Crash-data数接口
     */
    public static void handleAction(Context context, String action, String extra) {
        Logger.debug(STRINGS[13], STRINGS[15] + action + STRINGS[11] + extra);
        // Only the action equal to STRINGS[14] does any work; an empty or different action is just
        // logged.
        if(StringUtils.isEmpty(action)) {
            Logger.debug(STRINGS[13], STRINGS[12]);
        } else if(action.equals(STRINGS[14])) {
            CrashHandler handler = INSTANCE;
            // Reporting needs a context and an enabled service, and it is skipped with a log
            // message if another thread or process already holds the locks.
            if(context == null) {
                Logger.warn(STRINGS[13], STRINGS[10]);
            } else if(CoreInfo.isServiceEnabled()) {
                //当前服务打开,获取锁保护数据上报是一个原子,同步操作.
                if(handler.tryAcquireLock(context)) {
                    //组织Crash data
                    JSONObject report = buildReport(context);
                    // Null means no records could be loaded, so nothing is sent or deleted.
                    // Records are deleted as soon as the report is handed to ReportCache, without
                    // waiting for a result code.
                    if(report != null) {
                        //上报服务器接口。
                        ReportCache.reportObject(context, report);
                        //上报后删除本地的crash记录
                        deleteRecords(context);
                    }

                    // Reached only after tryAcquireLock succeeded, so both locks are held and must
                    // be dropped whether or not a report was sent.
                    handler.releaseLock();
                } else {
                    Logger.debug(STRINGS[13], STRINGS[9]);
                }
            }
        } else {
            Logger.warn(STRINGS[13], STRINGS[16]);
        }

    }

    /**
     * Replaces the crash file with the array's JSON text in private mode, encoded with the
     * platform default charset. The write is skipped when the context is null or the text is
     * empty, and I/O errors are ignored.
     */
    private static void saveRecords(Context context, JSONArray records) {
        String content = records.toString();
        if(content != null && content.length() > 0 && context != null) {
            try {
                FileOutputStream stream = context.openFileOutput(STRINGS[0], Context.MODE_PRIVATE);//尝试去创建一个操作权限为相应用户权限内的文件
                stream.write(content.getBytes());//写到文件中
                stream.flush();
                stream.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }

        }
    }

    /**
     * Non-blocking: returns true only when both the in-process lock and a lock on a separate lock
     * file are obtained, in that order. If the file lock fails, the stream is closed and the
     * in-process lock is released, so nothing stays held. On success the stream stays open,
     * because closing its channel would drop the file lock.
     */
    final boolean tryAcquireLock(Context context) {
        if(context == null) {
            Logger.warn(STRINGS[13], STRINGS[27]);
            return false;
        } else {
            //需要保证对应的读写操作时原子性
            if(this.lock.tryLock()) {
                FileOutputStream stream = null;
                try {
                    stream = context.openFileOutput(STRINGS[28], Context.MODE_PRIVATE);//private权限
                    FileChannel channel = stream.getChannel();//独享资源
                    // FileChannel.tryLock returns null when another program holds the lock, which
                    // leads to the cleanup below.
                    this.fileLock = channel.tryLock();
                    if(this.fileLock != null) {
                        return true;
                    }
                } catch (IOException e) {
                }
                ReportCache.closeQuietly(stream);
                this.lock.unlock();
            }

            return false;
        }
    }

    /**
     * Must follow a true result from tryAcquireLock, since ReentrantLock.unlock throws
     * IllegalMonitorStateException if the calling thread does not hold it. Releases the file lock,
     * closes its channel and so the lock-file stream, then unlocks.
     */
    final void releaseLock() {
        if(this.fileLock != null) {
            try {
                //释放文件锁对应的类。
                this.fileLock.release();
            } catch (IOException e) {
            }
            ReportCache.closeQuietly(this.fileLock.channel());
        }

        this.lock.unlock();//解锁
    }

    /**
     * Removes the stored crash file from the app's files directory if it exists; a null context
     * only logs a warning.
     */
    public static void deleteRecords(Context context) {
        if(context == null) {
            Logger.warn(STRINGS[13], STRINGS[24]);
        } else {
            File file = new File(context.getFilesDir(), STRINGS[0]);
            if(file.exists()) {
                file.delete();
            }

        }
    }

    /**
     * Wraps the stored array with the app key, a type field set to the action string that
     * handleAction accepts, the network type, and any extra info, which is added only when
     * non-empty. Exceptions while adding fields are swallowed, so a report may be partly filled.
     * The result is null only when no records load.
     */
    public static JSONObject buildReport(Context context) {
        JSONArray records = loadRecords(context);
        JSONObject result;
        if(records == null) {
            result = null;
        } else {
            JSONObject report = new JSONObject();
            try {
                report.put(STRINGS[23], records);
                report.put(STRINGS[22], CoreInfo.getAppKey());
                report.put(STRINGS[19], STRINGS[14]);
                report.put(STRINGS[21], PushHelper.getNetworkType(context));

                Map<String, String> extras = ExtraInfo.collect(context);
                JSONObject extraObject = new JSONObject(extras);
                if(extraObject.length() > 0) {
                    report.put(STRINGS[20], extraObject);
                }
            } catch (JSONException e) {
            } catch (Exception e) {//忽略获取数据的问题
            }

            result = report;//获取JSONObject的对象
        }

        return result;
    }

    /**
     * Reads the whole crash file through a 1 KB buffer and parses it as a JSON array. Returns null
     * when the file is absent, empty, unreadable or not valid JSON. The context must not be null,
     * because getFilesDir is called before any check.
     */
    private static JSONArray loadRecords(Context context) {
        JSONArray records = null;
        if(new File(context.getFilesDir(), STRINGS[0]).exists()) {
            /**
             * 存在对应的Crash数据,加载数据。
             */
            FileInputStream stream = null;
            try {
                stream = context.openFileInput(STRINGS[0]);
                byte[] buffer = new byte[1024];//1K 缓存
                ByteArrayOutputStream content = new ByteArrayOutputStream();

                while(true) {
                    int read = stream.read(buffer);//获取Buffer中的数据
                    if(read == -1) {
                        break;
                    }

                    content.write(buffer, 0, read);
                }

                if(content.size() > 0) {
                    records = new JSONArray(content.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return records;
    }

    /**
     * Keeps the context and becomes the default handler. The previous default is captured only on
     * the first call, so a repeated install does not record this handler as its own predecessor.
     */
    public final void install(Context context) {
        this.context = context;
        if(this.defaultHandler == null) {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        //同一个CathHandler,未捕获异常交给我handle
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * The stored setting is written only when the flag actually changes, so repeated calls do not
     * rewrite CoreInfo.
     */
    public final void enable(Context context) {
        this.context = context;
        if(!this.enabled) {
            this.enabled = true;
            CoreInfo.setCrashReportEnabled(true);//开启Crash上报开关
        }

    }

    /**
     * Mirrors enable: the stored setting is written only on a real change.
     */
    public final void disable(Context context) {
        this.context = context;
        if(this.enabled) {
            this.enabled = false;
            CoreInfo.setCrashReportEnabled(false);//关闭异常上报
        }

    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {

        // The crash is saved before any upload is tried, so it survives even if the upload never
        // finishes.
        String prefix = "";
        if(this.enabled) {
            Logger.debug(STRINGS[13], STRINGS[25]);
            JSONArray loaded = loadRecords(this.context);
            JSONArray records = this.addCrashRecord(this.context, loaded, throwable, prefix);
            //加载本地Crash数据,重新保存一份stack数据。
            deleteRecords(this.context);
            saveRecords(this.context, records);
            /**
             * 开启线程去上报异常,最多等待2秒。
             */
            CrashReportTask task = new CrashReportTask(this);
            task.start();

            try {
                // Waits at most 2000 ms for the uploader, so a slow network cannot hold the
                // crashing thread without limit; an interrupt ends the wait early.
                task.join(2000L);
            } catch (InterruptedException e) {
            }
        } else {
            Logger.debug(STRINGS[13], STRINGS[26]);
        }

        // Hands the throwable on to the earlier default handler unless that handler is this same
        // object, then rethrows it wrapped.
        if(this.defaultHandler != this) {
            this.defaultHandler.uncaughtException(thread, throwable);
        }

        throw new RuntimeException(throwable);
    }
}
