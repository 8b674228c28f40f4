/*
 * Queues JSON report records, keeps unsent ones in an app-private cache file, and uploads them in
 * size-limited batches signed with the stored uid. Records from submitArray go to a single-thread
 * executor. uploadPending merges them into the cached object, and either saves them while offline
 * or splits them with splitIntoBatches and sends each batch through JsonSender. Each result code
 * then decides whether the batch is dropped from the cache (removeBatchAndSave), kept
 * (saveBatches) or the whole cache wiped (deleteCacheFile). The static cachedJson mirrors the
 * cache file between calls, and every file write is serialized on lock.
 */
package cn.jiguang.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.SdkType;
import cn.jiguang.device.PushHelper;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;
import cn.jiguang.core.AppConfig;
import cn.jiguang.storage.CoreInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCache {

    /**
     * Decoded once at class load, so every later lookup is a plain array index; call sites pick
     * entries by position.
     */
    static final String[] strings = decodeAll(
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "");
    /**
     * In-memory mirror of the cache file, shared by all methods. It is loaded lazily in
     * uploadPending and set to null whenever the cache is wiped.
     */
    public static JSONObject cachedJson = null;
    static final String logTag = ReportCache.class.getSimpleName();
    /**
     * Empty until first needed; getCachedAddress fills it from CoreInfo.getReportUrl through
     * setBaseUrl.
     */
    private static String cachedAddress = "";
    private static String keySuffix = decode("");
    private static String pathSuffix = decode("");
    private static final String fileNamePrefix = strings[52] + keySuffix;
    /**
     * A single worker thread, so queued upload tasks run one at a time in submission order and
     * never overlap.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards writeJsonFile so concurrent writers cannot interleave their open, write and close of
     * the same file.
     */
    private static Object lock = new Object();

    // Strings are stored XOR-encoded with a rolling five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on i % 5, so position 5 reuses the key of position 0, and
            // applying decode twice restores the input.
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        // Interning makes every decoded copy of equal text share one instance.
        return new String(chars).intern();
    }

    private static String[] decodeAll(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    /**
     * Normalizes a report URL by adding the leading prefix and the trailing path suffix only when
     * they are missing, so normalizing an already normalized URL leaves it unchanged. An empty
     * input returns "" and leaves cachedAddress as it was.
     */
    public static String setBaseUrl(String baseUrl) {
        if (StringUtils.isEmpty(baseUrl)) {
            Logger.warn(logTag, strings[2]);
            return "";
        } else {
            if (!baseUrl.startsWith(strings[0])) {
                baseUrl = strings[0] + baseUrl;
            }
            cachedAddress = baseUrl.endsWith(pathSuffix) ? baseUrl : (baseUrl + pathSuffix);
            Logger.verbose(logTag, strings[1] + cachedAddress);
        }
        return cachedAddress;
    }

    public static String buildHostAddress(int n) {
        try {
            // Used only as a resolvability check; the resolved address is discarded, and a lookup
            // failure falls back to the configured report URL.
            InetAddress.getByName(strings[52]);
        } catch (Exception ex) {
            Logger.debug(logTag, strings[64], ex);
            return getCachedAddress();
        }
        return strings[51] + strings[52] + pathSuffix;
    }

    /**
     * Same DNS check as buildHostAddress, but the caller supplies the path appended after the
     * host.
     */
    public static String buildHostAddressWithSuffix(String suffix) {
        try {
            InetAddress.getByName(strings[52]);
        } catch (Exception e) {
            return getCachedAddress();
        }
        return strings[51] + strings[52] + suffix;
    }

    /**
     * Returns the uid followed by a hex digest of the uid joined to the digest of the stored
     * secret, or null when no uid is registered yet (uid 0) or the digest is empty.
     */
    public static String buildUid() {
        String result = null;
        long uid = CoreInfo.getUid();
        if (uid == 0L) {
            Logger.debug(logTag, strings[50]);

        } else {
            String md5 = PushHelper.digestHex(uid + PushHelper.digestHex(CoreInfo.getSecret()));
            if (!StringUtils.isEmpty(md5)) {
                result = uid + "" + md5;
            }
        }
        return result;
    }

    public static boolean isSameAddress(String address) {
        // Refreshes the static address first, so the comparison also works before setBaseUrl has
        // ever been called.
        cachedAddress = getCachedAddress();
        if (StringUtils.isEmpty(address)
                || StringUtils.isEmpty(cachedAddress)) {
            return false;
        }
        return address.equals(cachedAddress);
    }

    /**
     * Like buildUid, but the signed text also includes the content after gzip and Base64, so the
     * signature covers the compressed form rather than the raw text.
     */
    public static String buildSignedId(String content, int n) {
        String result = null;
        if (StringUtils.isEmpty(content)) {
            Logger.debug(logTag, strings[61]);

        } else {
            content = gzipCompress(content);
            long uid = CoreInfo.getUid();
            if (uid == 0L) {
                Logger.debug(logTag, strings[60]);
            } else {
                String signature = PushHelper.digestHex(uid + PushHelper.digestHex(CoreInfo.getSecret()) + content);
                if (!StringUtils.isEmpty(signature)) {
                    result = uid + "" + signature;
                }
            }
        }
        return result;
    }

    // Walks the records from newest to oldest: at most 200 KB in total, 40 KB per batch.
    private static ArrayList<JSONArray> splitIntoBatches(JSONArray array, int batchSize) {

        // Bytes in the current batch so far; total counts bytes across all batches.
        int size = 0;
        ArrayList<JSONArray> result = new ArrayList<>();
        JSONArray current = new JSONArray();
        if (array != null && array.length() > 0) {
            int total = 0;
            // Records are appended at the end of the array, so walking backwards keeps the newest
            // records when the size cap cuts the rest off.
            for (int i = array.length() - 1; i >= 0; i--) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    try {
                        int itemSize = item.toString().getBytes(strings[25]).length;
                        total += itemSize;
                        // The record that crosses the cap is still added to the current batch
                        // before returning, so the last batch can exceed 40960. Example: with
                        // 30720-byte records, the seventh brings total to 215040, and it joins the
                        // sixth in a two-record final batch. Older records are not returned at
                        // all.
                        if (total > 204800) {
                            current.put(item);
                            result.add(current);
                            return result;
                        }
                        // When the current batch is empty and one record alone exceeds 40960, the
                        // else branch adds an empty array to the result; uploadPending discards
                        // such empty batches.
                        if (size + itemSize <= 40960) {
                            size += itemSize;
                            current.put(item);
                        } else {
                            result.add(current);
                            current = new JSONArray();
                            current.put(item);
                            size = itemSize;
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, e.getMessage());
                    }
                }
            }
            if (current.length() > 0) {
                result.add(current);
            }
        }
        return result;

    }

    /**
     * Reads a file from app-private storage and parses it as a JSONObject. It returns null when
     * the name is empty, the context is null, the file is missing or unreadable, the text is
     * empty, or the JSON does not parse. cacheFileName is used only in log messages.
     */
    public static JSONObject readJsonFile(Context context, String fileName) {
        String content = null;
        if (fileName == null || fileName.length() <= 0) {
            Logger.debug(logTag, strings[28]);
            return null;
        }
        String cacheFileName = getCacheFileName(fileName);
        if (context == null) {
            Logger.debug(logTag, strings[18] + cacheFileName);

        } else {
            FileInputStream inputStream = null;
            byte[] buffer;
            try {
                inputStream = context.openFileInput(fileName);
                // The buffer is sized from available() and filled by one read() call.
                buffer = new byte[inputStream.available() + 1];
                inputStream.read(buffer);
            } catch (FileNotFoundException ex) {
                Logger.debug(logTag, strings[20] + cacheFileName + strings[22]
                        + ex.getMessage());
                return null;
            } catch (IOException ex) {
                Logger.debug(logTag, strings[19] + cacheFileName + strings[27]
                        + ex.getMessage());
                return null;
            } finally {
                closeQuietly(inputStream);
            }
            try {
                content = new String(buffer, strings[25]);
                if (StringUtils.isEmpty(content)) {
                    Logger.debug(logTag, cacheFileName + strings[23]);
                    return null;
                }
                return new JSONObject(content);
            } catch (UnsupportedEncodingException ex) {
                Logger.debug(logTag, strings[24] + cacheFileName + strings[27]
                        + ex.getMessage());
            } catch (JSONException ex) {
                Logger.debug(logTag, strings[21] + cacheFileName + strings[26]
                        + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Empties both files and drops the in-memory cache. deleteCacheFile already writes the cache
     * file, so the last line writes it a second time.
     */
    public static void clearAll(Context context) {
        Logger.debug(logTag, strings[58]);
        writeJsonFile(context, strings[59], null);
        deleteCacheFile(context);
        writeJsonFile(context, strings[3], null);
    }

    /**
     * Makes room for writeBytes more bytes under a 204800-byte budget for the cached records. A
     * write of 204800 or more wipes the cache outright.
     */
    public static void trimCache(Context context, int writeBytes) {
        if (cachedJson != null) {
            JSONObject json = cachedJson;
            if (writeBytes >= 204800) {
                deleteCacheFile(context);
            } else {
                int cachedSize = 0;
                try {
                    // If the charset is rejected, cachedSize stays 0 and only writeBytes counts
                    // toward the budget.
                    cachedSize = cachedJson.toString().getBytes(strings[13]).length;
                } catch (UnsupportedEncodingException e) {
                }
                // Example: a 190000-byte cache plus a 20000-byte write gives 5200 bytes to remove.
                int removeSize = cachedSize + writeBytes - 204800;
                if (removeSize > 0) {
                    JSONArray jsonArray = json.optJSONArray(strings[9]);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        try {
                            int totalSize = 0;
                            JSONArray newArray = new JSONArray();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject != null) {
                                    // Records are dropped from the front, which is the oldest end,
                                    // until the bytes skipped reach removeSize. With 3000-byte
                                    // records and removeSize 5200, records 0 and 1 are dropped
                                    // (skipped 0, then 3000) and record 2 is kept, since 6000 ≥
                                    // 5200.
                                    if (totalSize >= removeSize) {
                                        newArray.put(jsonObject);
                                    }
                                    totalSize += jsonObject.toString().getBytes(strings[13]).length;
                                }
                            }
                            if (newArray.length() > 0) {
                                json.put(strings[9], newArray);
                            } else {
                                // When every record was dropped, the object becomes null, so both
                                // cachedJson and the written file end up empty.
                                json = null;
                            }


                            cachedJson = json;

                            writeJsonFile(context, strings[3], json);
                        } catch (JSONException | UnsupportedEncodingException e) {

                        }
                    }
                }
            }
        }
    }


    /**
     * Sends the records right away on the caller's thread without touching the cache. The callback
     * receives -1 for bad input, a JSON failure, missing common fields or any reply code other
     * than 200, and 0 for 200.
     */
    public static void reportArrayWithCallback(Context context, JSONArray describeRecords, ResultCallback callback) {
        Logger.verbose(logTag, strings[15]);

        JSONObject jsonObject = new JSONObject();
        if (context == null || describeRecords == null || describeRecords.length() <= 0) {
            Logger.warn(logTag, strings[12] + context + strings[17] + describeRecords);
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        try {
            Logger.debug(logTag, strings[14] + describeRecords.toString().getBytes(strings[13]).length);
        } catch (UnsupportedEncodingException e) {
        }
        try {
            jsonObject.put(strings[9], describeRecords);
        } catch (JSONException exception) {
            Logger.debug(logTag, strings[16] + exception);
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        boolean filled;
        try {
            filled = fillCommonFields(jsonObject, context);
            if (!filled) {
                if (callback != null) {
                    callback.onResult(-1);
                }
                return;
            }
        } catch (Exception ex) {
            Logger.debug(logTag, strings[10] + ex);
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        try {
            // Pretty printing with an indent of 1 can throw; the fallback logs the compact form
            // instead.
            Logger.trace(logTag, strings[11] + jsonObject.toString(1));
        } catch (JSONException exception) {
            Logger.trace(logTag, strings[11] + jsonObject.toString());
        }

        int code = JsonSender.send(context, jsonObject, true);
        if (callback != null) {
            int result = code == 200 ? 0 : -1;
            callback.onResult(result);
        }
    }

    public static void reportArray(Context context, JSONArray params) {
        submitArray(context, params, "");
    }

    /**
     * Rejects a null context or an empty array with only a log, and otherwise hands the work to
     * the background executor, so the caller never blocks on network or file I/O.
     */
    public static void submitArray(Context context, JSONArray array,
                                   String tag) {
        if (context == null) {
            Logger.debug(logTag, strings[63]);
        } else if (array == null || array.length() <= 0) {

            Logger.debug(logTag, strings[62]);
        } else {
            executor.execute(new UploadTask(context, array, tag));
        }
    }

    public static void reportObject(
            Context context,
            JSONObject params) {

        // Wraps the single object in a one-element array so it follows the same queued path as an
        // array.
        submitArray(context, new JSONArray().put(params), "");
    }

    public static void reportObjectWithTag(
            Context context,
            JSONObject params,
            String tag) {
        submitArray(context, new JSONArray().put(params), tag);
    }

    /**
     * Flattens the remaining batches, in list order, into one array stored under the records key,
     * then publishes the object as cachedJson and writes it to the cache file. Because batches
     * were built newest first, the saved array lists records newest first. With an empty list, the
     * cache is wiped first and then rewritten holding an empty array.
     */
    private static void saveBatches(Context context, JSONObject cachedJson, ArrayList<JSONArray> mergedBatches) {
        JSONArray mergedJSONArray = new JSONArray();
        if (mergedBatches.size() <= 0) {
            deleteCacheFile(context);
        } else {
            for (int i = 0; i < mergedBatches.size(); i++) {
                JSONArray arrayChild = mergedBatches.get(i);
                for (int j = 0; j < arrayChild.length(); j++) {
                    if (arrayChild.optJSONObject(j) != null) {
                        mergedJSONArray.put(arrayChild.optJSONObject(j));
                    }
                }

            }

        }
        try {
            cachedJson.put(strings[9], mergedJSONArray);
        } catch (JSONException ignore) {
        }
        ReportCache.cachedJson = cachedJson;
        writeJsonFile(context, strings[3], cachedJson);
    }

    /**
     * Drops the batch just handled and persists what is left. When it was the only batch, the
     * cache file is wiped instead and nothing is rewritten.
     */
    static void removeBatchAndSave(Context context, JSONObject cachedJson, JSONArray currentBatch, ArrayList<JSONArray> mergedBatches) {
        if (mergedBatches.size() == 1) {
            deleteCacheFile(context);
        }
        // List.remove matches by equals, and JSONArray does not override it, so the exact batch
        // instance handled is the one removed.
        if (currentBatch != null && mergedBatches.size() > 1) {
            mergedBatches.remove(currentBatch);
            JSONArray mergedJSONArray = new JSONArray();
            for (int i = 0; i < mergedBatches.size(); i++) {
                JSONArray arrayChild = mergedBatches.get(i);
                for (int j = 0; j < arrayChild.length(); j++) {
                    if (arrayChild.optJSONObject(j) != null) {
                        mergedJSONArray.put(arrayChild.optJSONObject(j));
                    }
                }

            }
            try {
                cachedJson.put(strings[9], mergedJSONArray);
            } catch (JSONException ignore) {
            }
            ReportCache.cachedJson = cachedJson;
            writeJsonFile(context, strings[3], cachedJson);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exception) {


            }
        }
    }

    /**
     * Overwrites the named app-private file with the object's compact JSON, or with empty content
     * when the object is null; readJsonFile later treats empty content as no cache. It returns
     * true only when the write completed, and false for an empty name, a null context or any
     * caught failure.
     */
    public static boolean writeJsonFile(Context context, String fileName, JSONObject jsonObject) {

        if (StringUtils.isEmpty(fileName)) {
            Logger.debug(logTag, strings[8]);
            return false;
        }
        String cacheFileName = getCacheFileName(fileName);
        if (context == null) {
            Logger.debug(logTag, strings[32] + cacheFileName);
            return false;
        }
        FileOutputStream outputStream = null;
        synchronized (lock) {
            String content = "";
            if (jsonObject != null) {
                content = jsonObject.toString();
                // The full pretty-printed body is logged only for the cache file.
                if (fileName.equals(strings[3])) {
                    try {
                        Logger.verbose(logTag, strings[36] + jsonObject.toString(1));
                    } catch (Exception e1) {
                        Logger.debug(logTag, strings[34], e1);
                    }
                }
            }


            try {
                // MODE_PRIVATE truncates any existing content and keeps the file readable only by
                // this app.
                outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                outputStream.write(content.getBytes(strings[25]));
                return true;
            } catch (FileNotFoundException e) {
                Logger.debug(logTag,
                        strings[20] + cacheFileName + strings[29]
                                + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Logger.debug(logTag,
                        strings[24] + cacheFileName + strings[31]
                                + e.getMessage());
            } catch (IOException e) {
                Logger.debug(logTag,
                        strings[35] + cacheFileName + strings[31]
                                + e.getMessage());
            } catch (NullPointerException e) {
                Logger.debug(logTag,
                        strings[30] + cacheFileName + strings[33]
                                + e.getMessage());
            } finally {
                closeQuietly(outputStream);
            }
        }
        return false;

    }

    /**
     * Adds the uid, app key, session info, a fixed type value, SDK version and channel to the
     * outgoing object in place. It returns false only when the uid is 0 or the app key is empty,
     * and fields written before that point stay in the object. A missing version or channel is
     * only logged.
     */
    private static boolean fillCommonFields(JSONObject commonField, Context context) throws JSONException {
        commonField.put(strings[49], "");
        long uid = CoreInfo.getUid();
        if (uid == 0L) {
            Logger.error(logTag, strings[48]);
            return false;
        }
        commonField.put(strings[45], uid);
        String appKey = PushHelper.getConfigValue(context);
        if (StringUtils.isEmpty(appKey)) {
            Logger.error(logTag, strings[39]);

            return false;
        }
        commonField.put(strings[40], appKey);
        SessionManager.getInstance().addSessionInfo(commonField);
        commonField.put(strings[44], strings[42]);
        String jpushVersion = CoreInfo.getSdkVersion();
        if (!StringUtils.isEmpty(jpushVersion)) {
            commonField.put(strings[47], jpushVersion);
        } else {
            Logger.notice(logTag, strings[43]);
        }
        if (!StringUtils.isEmpty(AppConfig.channel)) {
            commonField.put(strings[46], AppConfig.channel);

        } else {
            Logger.notice(logTag, strings[41]);
        }
        return true;
    }

    /**
     * Lazy accessor that loads the configured report URL the first time an address is needed.
     */
    private static String getCachedAddress() {
        if (StringUtils.isEmpty(cachedAddress)) {
            setBaseUrl(CoreInfo.getReportUrl());
        }
        return cachedAddress;
    }

    /**
     * Clears the memory mirror first, then empties the file. deleteFile is attempted only when
     * writing the empty content failed.
     */
    private static void deleteCacheFile(Context context) {
        cachedJson = null;
        boolean deleted = writeJsonFile(context, strings[3], null);
        if (!deleted) {
            try {
                deleted = context.deleteFile(strings[3]);
                if (deleted) {
                    Logger.error(logTag, strings[4] + getCacheFileName(strings[3]));
                }
            } catch (IllegalArgumentException ex) {
                Logger.error(logTag, strings[5] + ex.getMessage());
            } catch (Exception ex) {
                Logger.error(logTag, strings[5] + ex.getMessage());
            }
        }
    }

    // Merges new records into the cached ones and, when online, uploads them batch by batch.
    static void uploadPending(Context context, JSONArray array, String tag) {
        // Runs off the caller's thread, since submitArray queues the work on the single-thread
        // executor.
        String fileName = strings[3];
        if (cachedJson == null) {
            cachedJson = readJsonFile(context, fileName);
        }
        // json is the same instance as cachedJson, so every later put on json also changes the
        // shared static object.
        JSONObject json = cachedJson;
        if (json == null) {
            json = new JSONObject();
        }
        JSONArray pending = json.optJSONArray(strings[9]);
        if (pending == null) {
            pending = new JSONArray();
        }
        try {
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    pending.put(array.get(i));
                }
            }
            // While offline, the merged records are saved and nothing is sent, so they wait for a
            // later call.
            if (!PushHelper.isNetworkAvailable(context)) {
                json.put(strings[9], pending);
                writeJsonFile(context, strings[3], json);
                return;
            }
        } catch (JSONException e) {
        }
        if (pending.length() > 0) {
            // Records beyond the 204800-byte cap are not in any batch, so whichever save runs
            // after a send leaves them out of the cache.
            ArrayList<JSONArray> batches = splitIntoBatches(pending, 40960);
            ArrayList<JSONArray> remaining = new ArrayList<>();
            remaining.addAll(batches);
            try {
                Logger.debug(logTag, strings[14] + pending.toString().getBytes(strings[13]).length);
            } catch (UnsupportedEncodingException e) {
            }
            Logger.debug(logTag, strings[56] + batches.size() + strings[53]);
            // Set on a 401; the next pass of the loop returns, so no further batches are sent.
            boolean unauthorized = false;
            for (int i = 0; i < batches.size(); i++) {
                JSONArray batch = batches.get(i);
                if (unauthorized) {
                    return;
                }
                if (batch.length() <= 0) {
                    remaining.remove(batch);
                } else {
                    try {
                        // The records key temporarily holds only this batch, so the same object,
                        // with the common fields added, is what gets sent.
                        json.put(strings[9], batch);
                    } catch (JSONException e) {
                        Logger.debug(logTag, strings[16] + e);
                        removeBatchAndSave(context, json, batch, remaining);
                        continue;
                    }
                    try {
                        if (!fillCommonFields(json, context)) {
                            saveBatches(context, json, remaining);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.debug(logTag, strings[10] + e);
                        saveBatches(context, json, remaining);
                        return;
                    }
                    if (json != null) {
                        try {
                            Logger.trace(logTag, strings[11] + json.toString(1));
                        } catch (JSONException e) {
                            Logger.trace(logTag, strings[11] + json.toString());
                        }
                    }
                    int code = JsonSender.send(context, json, true);
                    if (!TextUtils.isEmpty(tag) && tag.equals(SdkType.JANALYTICS.name())) {
                        Logger.info(logTag, tag + strings[55] + (code == 200 ? strings[57] : strings[54]));
                    }
                    // A batch is dropped from the cache on 200 and on -2 to -5, and the whole
                    // cache is kept on -1, 404, 429 and 500. Keeping the cache does not stop the
                    // loop, which moves on to the next batch. Any other code leaves the batch in
                    // the remaining list without saving.
                    switch (code) {
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                            removeBatchAndSave(context, json, batch, remaining);
                            break;
                        case -1:
                        case 404:
                        case 429:
                        case 500:
                            saveBatches(context, json, remaining);
                            break;
                        case 200:
                            removeBatchAndSave(context, json, batch, remaining);
                            break;
                        // A 401 wipes the whole cache, including batches not yet sent.
                        case 401:
                            deleteCacheFile(context);
                            unauthorized = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Encodes the string's bytes in the platform default charset as URL-safe Base64 without line
     * breaks. Any exception, such as null input, is logged and yields null.
     */
    public static String base64Encode(String content) {
        String result = null;
        try {
            result = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            Logger.error(strings[37], strings[38]);
        }
        return result;
    }

    private static String gzipCompress(String content) {
        String gzipCompressedStr = null;
        ByteArrayOutputStream out = null;
        OutputStream gzipOut = null;
        try {
            byte[] contentBytes = content.getBytes(strings[25]);
            out = new ByteArrayOutputStream();
            gzipOut = new GZIPOutputStream(out);
            gzipOut.write(contentBytes);
            // Closing the gzip stream writes its trailer, which must happen before toByteArray
            // reads the buffer, or the output would be truncated.
            gzipOut.close();
            byte[] gzipBuffer = out.toByteArray();
            out.close();
            gzipCompressedStr = Base64.encodeToString(gzipBuffer, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return gzipCompressedStr;
    }

    /**
     * Maps a file name to a label used only in log messages: the cache file gets its own label and
     * every other name a shared one.
     */
    private static String getCacheFileName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            Logger.debug(logTag, strings[8]);
            return null;
        }
        if (fileName.equals(strings[3])) {
            return strings[6];
        }
        return strings[7];
    }

}
