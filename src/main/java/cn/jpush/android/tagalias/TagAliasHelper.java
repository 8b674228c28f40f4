/*
 * Checks tag and alias settings for push registration and passes them on. setAliasAndTags is the
 * app-side entry: it confirms push is running and initialized, stores the callback with
 * TagAliasManager under a new request id, and hands alias and tags to ServiceInterface.
 * handleRequest is the service-side step: it reads alias, tags and request id from a Bundle,
 * applies a rate limit, validates and joins the tags, and sends a JSON TagAliasPacket through the
 * given PacketSender. Each failed check is reported by a broadcast that carries the error code and
 * the request id. Log texts and bundle keys come from a string table built once in the static
 * initializer.
 */
package cn.jpush.android.tagalias;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.android.PushRuntime;
import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.api.TagAliasRequest;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.service.TagAliasManager;
import cn.jiguang.log.Logger;
import cn.jpush.android.storage.StorageState;
import cn.jpush.android.util.TagAliasValidator;
import cn.jpush.proto.TagAliasPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class TagAliasHelper {

    // decoded string table
    private static final String[] STRINGS;
    /**
     * Millisecond timestamps of recently admitted requests, oldest at the head; allowRequest trims
     * it below ten entries before adding another, so it acts as a sliding window shared by every
     * caller of handleRequest.
     */
    private static ConcurrentLinkedQueue<Long> requestTimes;

    static {
        // One slot for each index the methods read, 0 through 24.
        String[] strings = new String[25];
        // The step starts at -1 so the first finished string takes the default branch, which fills
        // slot 0; each later case fills the current slot and advances both counters, so slots fill
        // in order from 0 to 24.
        int step = -1;
        String encoded = "";
        int slot = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int ready;
            // The ready flag chooses between the two phases of the inner loop: 0 transforms the
            // next character, 1 checks whether every character has been transformed.
            if (length <= 1) {
                pos = 0;
                ready = length == 0 ? 1 : 0;
            } else {
                pos = 0;
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    int index = pos;
                    while (true) {
                        char c = chars[index];
                        int key;
                        // The key used for a character depends only on its position modulo 5, so
                        // the five keys repeat along the buffer.
                        switch (pos % 5) {
                            case 0:
                                key = 47;
                                break;
                            case 1:
                                key = 71;
                                break;
                            case 2:
                                key = 31;
                                break;
                            case 3:
                                key = 113;
                                break;
                            default:
                                key = 119;
                                break;
                        }
                        chars[index] = (char) (key ^ c);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        index = length;
                    }
                    ready = 1;
                    continue;
                }
                // When pos reaches the length, every character has been transformed, and the
                // result is interned and stored according to the current step.
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            strings[slot] = value;
                            encoded = "";
                            slot = 2;
                            step = 1;
                            continue outer;
                        case 1:
                            strings[slot] = value;
                            encoded = "";
                            slot = 3;
                            step = 2;
                            continue outer;
                        case 2:
                            strings[slot] = value;
                            encoded = "";
                            slot = 4;
                            step = 3;
                            continue outer;
                        case 3:
                            strings[slot] = value;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            strings[slot] = value;
                            slot = 6;
                            step = 5;
                            encoded = "";
                            continue outer;
                        case 5:
                            strings[slot] = value;
                            slot = 7;
                            step = 6;
                            encoded = "";
                            continue outer;
                        case 6:
                            strings[slot] = value;
                            slot = 8;
                            step = 7;
                            encoded = "";
                            continue outer;
                        case 7:
                            strings[slot] = value;
                            slot = 9;
                            step = 8;
                            encoded = "";
                            continue outer;
                        case 8:
                            strings[slot] = value;
                            slot = 10;
                            step = 9;
                            encoded = "";
                            continue outer;
                        case 9:
                            strings[slot] = value;
                            slot = 11;
                            step = 10;
                            encoded = "";
                            continue outer;
                        case 10:
                            strings[slot] = value;
                            slot = 12;
                            step = 11;
                            encoded = "";
                            continue outer;
                        case 11:
                            strings[slot] = value;
                            slot = 13;
                            step = 12;
                            encoded = "";
                            continue outer;
                        case 12:
                            strings[slot] = value;
                            slot = 14;
                            step = 13;
                            encoded = "";
                            continue outer;
                        case 13:
                            strings[slot] = value;
                            slot = 15;
                            step = 14;
                            encoded = "";
                            continue outer;
                        case 14:
                            strings[slot] = value;
                            slot = 16;
                            step = 15;
                            encoded = "";
                            continue outer;
                        case 15:
                            strings[slot] = value;
                            slot = 17;
                            step = 16;
                            encoded = "";
                            continue outer;
                        case 16:
                            strings[slot] = value;
                            slot = 18;
                            step = 17;
                            encoded = "";
                            continue outer;
                        case 17:
                            strings[slot] = value;
                            slot = 19;
                            step = 18;
                            encoded = "";
                            continue outer;
                        case 18:
                            strings[slot] = value;
                            slot = 20;
                            step = 19;
                            encoded = "";
                            continue outer;
                        case 19:
                            strings[slot] = value;
                            slot = 21;
                            step = 20;
                            encoded = "";
                            continue outer;
                        case 20:
                            strings[slot] = value;
                            slot = 22;
                            step = 21;
                            encoded = "";
                            continue outer;
                        case 21:
                            strings[slot] = value;
                            slot = 23;
                            step = 22;
                            encoded = "";
                            continue outer;
                        case 22:
                            strings[slot] = value;
                            slot = 24;
                            step = 23;
                            encoded = "";
                            continue outer;
                        case 23:
                            strings[slot] = value;
                            // The table and the request queue are published only after the last
                            // slot is filled, inside the static initializer, so both exist before
                            // any method of the class can run.
                            STRINGS = strings;
                            requestTimes = new ConcurrentLinkedQueue<>();
                            break outer;
                        default:
                            strings[slot] = value;
                            encoded = "";
                            slot = 1;
                            step = 0;
                            continue outer;
                    }
                }
                ready = 0;
            }
        }
    }

    /**
     * Returns null for null input and the same instance for an empty set. Otherwise it copies into
     * a LinkedHashSet, which keeps the input's iteration order, and drops empty or invalid tags
     * with an error log. The counter counts only kept tags, so dropped tags do not use up the
     * limit; for example, 1200 valid tags return the first 1000 in iteration order, with a
     * warning.
     */
    public static Set<String> validateTags(Set<String> tags) {
        if (tags == null)
            return null;

        if (tags.isEmpty()) {
            return tags;
        }

        Set<String> validTags = new LinkedHashSet<>();
        int i = 0;
        Iterator<String> iterator = tags.iterator();
        while (iterator.hasNext()) {
            String tag = iterator.next();
            if ((TextUtils.isEmpty(tag)) || (!TagAliasValidator.isValidTag(tag))) {
                Logger.errorAlways(STRINGS[2], STRINGS[1] + tag);
                continue;
            }
            validTags.add(tag); // add valid tag to result

            ++i;
            if (i >= 1000) { // reach the max count
                Logger.warnAlways(STRINGS[2], STRINGS[0]);
                return validTags;
            }
        }

        return validTags;
    }

    /**
     * Runs the callback on the caller's thread with the request's own alias and tags; with no
     * request or no callback it does nothing.
     */
    private static void notifyCallback(int code, TagAliasRequest request) {
        if (request != null && request.callback != null) {
            request.callback.gotResult(code, request.alias, request.tags);
        }
    }

    /**
     * Puts the result code and the request id into an intent marked with the runtime's category.
     * Any Throwable from building or sending it is logged and swallowed, so reporting a failure
     * never throws back into handleRequest.
     */
    private static void sendResultBroadcast(Context context, int code, long rid) {
        try {
            Intent intent = new Intent();
            intent.addCategory(PushRuntime.category);
            intent.setAction(STRINGS[6]);
            intent.putExtra(STRINGS[9], code);
            intent.putExtra(STRINGS[7], rid);
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            Logger.warnAlways(STRINGS[2], STRINGS[8] + e.getMessage());
        }
    }

    /**
     * The checks run in a fixed order: rate limit, alias, tags, presence of alias or tags, byte
     * size. The first one that fails broadcasts its code and returns, so at most one result is
     * broadcast for each call.
     */
    public static void handleRequest(Context context, Bundle bundle, PacketSender sender) {
        String alias = bundle.getString(STRINGS[19]);
        ArrayList<String> tagList = bundle.getStringArrayList(STRINGS[11]);
        // A bundle without a request id yields 0, and that value is still used in broadcasts and
        // in the packet.
        long rid = bundle.getLong(STRINGS[21], 0L);
        Set<String> tags = null;
        // Copying into a HashSet merges duplicate tags and drops the order of the original list.
        if (tagList != null)
            tags = new HashSet<>(tagList);

        // The rate limit runs before validation, so requests rejected later still use up a slot in
        // the window.
        if (!allowRequest(System.currentTimeMillis())) {
            Logger.warn(STRINGS[2], STRINGS[20]);
            sendResultBroadcast(context, ErrorCode.TOO_FREQUENT, rid);
            return;
        }

        // A null alias skips the alias check and leaves the alias out of the payload; any non-zero
        // code from checkAlias is broadcast unchanged.
        if (alias != null) {
            int aliasError = TagAliasValidator.checkAlias(alias);
            if (0 != aliasError) {
                Logger.debug(STRINGS[2], STRINGS[16] + alias + STRINGS[23]);
                sendResultBroadcast(context, aliasError, rid);
                return;
            }
        }

        if (tags != null) {
            int tagError = TagAliasValidator.checkTags(tags);
            if (0 != tagError) {
                Logger.debug(STRINGS[2], STRINGS[17]);
                sendResultBroadcast(context, tagError, rid);
                return;
            }
        }

        // joinTags gives an empty string for an empty set, so an empty tag list still counts as
        // tags being given. It gives null when a non-empty set has no valid tag, which, together
        // with a null alias, leads to NULL_ALIAS_AND_TAGS.
        String joinedTags = joinTags(tags);
        if ((alias == null) && (joinedTags == null)) { // neither alias nor tags given
            Logger.errorAlways(STRINGS[2], STRINGS[22]);
            sendResultBroadcast(context, ErrorCode.NULL_ALIAS_AND_TAGS, rid);
            return;
        }

        if (joinedTags != null) {
            // Size is measured in bytes of the platform default charset, not in characters, so
            // non-ASCII tags reach the limit sooner; for example, 100 ASCII tags of 80 characters
            // each total 8000 bytes, which is over 7000 and gives TAGS_TOO_LONG.
            int byteLength = 0;
            String tagText = joinedTags.replaceAll("", "");
            if (!TextUtils.isEmpty(tagText))
                byteLength = byteLength + tagText.getBytes().length;

            Logger.verbose(STRINGS[2], STRINGS[13] + byteLength);
            if (byteLength > 7000) {
                sendResultBroadcast(context, ErrorCode.TAGS_TOO_LONG, rid);
                Logger.warnAlways(STRINGS[2], STRINGS[18]);
                return;
            }
        }

        Logger.debug(STRINGS[2], STRINGS[12] + alias + STRINGS[14] + joinedTags);
        // Only the keys that were given go into the payload, so a request carrying only tags has
        // no alias entry.
        JSONObject json = new JSONObject();
        try {
            if (alias != null)
                json.put(STRINGS[19], alias);
            if (joinedTags != null)
                json.put(STRINGS[11], joinedTags);

            // The packet carries the same request id as the broadcasts, plus the app key from
            // JCoreInterface.
            TagAliasPacket packet = new TagAliasPacket(rid, JCoreInterface.getAppKey(), json.toString());
            if (sender != null) {
                int timeout = 20000;
                sender.send(packet, timeout);
            } else {
                // Without a sender, nothing is sent and nothing is broadcast, so the request id
                // gets no result from this method.
                Logger.error(STRINGS[2], STRINGS[15]);
            }

        } catch (JSONException e) {
            // A JSON failure is only logged; unlike the validation failures, it sends no
            // broadcast.
            Logger.warn(STRINGS[2], STRINGS[10] + e.getMessage());
        }

    }

    /**
     * Throws IllegalArgumentException for a null context. The storage check in debug mode only
     * logs, and the call goes on.
     */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException(STRINGS[3]);
        }
        if ((JCoreInterface.getDebugMode()) && (!StorageState.isAvailable(context))) {
            Logger.debug(STRINGS[2], STRINGS[5]);
        }
        TagAliasRequest request = new TagAliasRequest(alias, tags, callback, System.currentTimeMillis());
        // When push is stopped or not initialized, the callback receives the error at once, and no
        // request id is assigned or stored.
        if (ServiceInterface.isPushStopped(context)) {
            notifyCallback(ErrorCode.PUSH_STOPPED, request);
            return;
        }

        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }
        if (!PushRuntime.isInitialized(context)) {
            notifyCallback(ErrorCode.NOT_INITIALIZED, request);
            return;
        }

        // The callback is stored under the new request id before ServiceInterface is called, so
        // the id is already known to TagAliasManager when the request goes out. The tags are
        // copied into an ArrayList, which the Bundle-based handleRequest later reads back as a
        // string list.
        long rid = JCoreInterface.getNextRid();
        if ((request != null) && (request.callback != null)) {
            TagAliasManager.getInstance().addCallback(rid, request);
        }
        Logger.info(STRINGS[2], STRINGS[4] + rid);
        TagAliasManager.getInstance().init(context);
        ServiceInterface.setAliasAndTags(context, alias, tags != null ? new ArrayList<>(tags) : null, rid);
    }

    /**
     * Admits at most ten requests for every 10000 ms window, comparing against the oldest stored
     * time only. For example, after ten admissions at t=0 to 900, a call at t=5000 is refused
     * because 5000-0 is not over 10000. A call at t=10001 removes the head and is admitted; a call
     * at t=10002 then compares with the new head at 100 and is refused. A refused call adds no
     * timestamp.
     */
    private static boolean allowRequest(long now) {
        if (requestTimes.size() < 10) {
            requestTimes.offer(now);
            return true;
        } else if (now - requestTimes.element() > 10000) {
            while (requestTimes.size() >= 10) {
                requestTimes.poll();
            }
            requestTimes.offer(now);
            return true;
        }

        return false;
    }

    /**
     * Null gives null and an empty set gives an empty string. A non-empty set whose tags are all
     * empty or invalid gives null, because result is never set. Kept tags are joined in the set's
     * iteration order.
     */
    public static String joinTags(Set<String> tags) {
        if (tags == null)
            return null;

        if (tags.isEmpty()) {
            return "";
        }

        String result = null;
        int i = 0;

        for (String tag : tags) {
            if ((TextUtils.isEmpty(tag)) || (!TagAliasValidator.isValidTag(tag))) { // Invalid tag
                Logger.errorAlways(STRINGS[2], STRINGS[24] + tag);
                continue;
            }

            if (result != null) {
                result = result + "" + tag;
            } else {
                result = tag;
            }

            i++;
            // Only kept tags are counted, so joining stops after the thousandth valid tag, no
            // matter how many invalid ones came before it.
            if (i >= 1000) { // exceed max tag count limit
                break;
            }
        }

        return result;
    }
}
