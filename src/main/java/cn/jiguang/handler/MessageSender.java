/*
 * Frames payloads and writes them over the connection held by ConnectionManager.instance, then
 * routes the outcome back to the sender. send registers each message in the pending map under a
 * fresh rid before writing. It also posts two handler messages: an immediate one and a delayed one
 * carrying the timeout. Later, onResult (server answer) or onTimeout takes the entry out of the
 * map. Only the caller whose remove finds the entry calls finish, so each message's outcome is
 * delivered once. finish hands the code to the message's callback or, lacking one, broadcasts it
 * to the module named by roundId.
 */
package cn.jiguang.handler;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;
import cn.jiguang.upload.ResultCallback;
import cn.jiguang.upload.SessionManager;

/**
 * 经长连接发送消息，并处理已发送、超时与服务器结果
 */
public final class MessageSender {
    private static final String TAG = "MessageSender";
    static final int COMMAND = 4;
    /** 缺省的结果等待时间 */
    static final long TIMEOUT = 10000L;
    /** 超时结果码 */
    public static final int RESULT_TIMEOUT = -2;

    private static final MessageSender INSTANCE = new MessageSender();
    /**
     * Ids start at 1 and are handed out atomically, so concurrent senders never share an rid.
     */
    private final AtomicLong nextRid = new AtomicLong(1);
    /**
     * Keyed by rid; onResult and onTimeout may run on different threads, and the concurrent map's
     * atomic remove decides which of them finishes a message.
     */
    final Map<Long, PushMessage> pending = new ConcurrentHashMap<>();

    private MessageSender() {
    }

    public static MessageSender getInstance() {
        return INSTANCE;
    }

    public void send(byte[] data, String roundId, int channelId) {
        send(data, roundId, channelId, null, TIMEOUT);
    }

    /**
     * 发送消息：[长度][命令 4][版本][rid][通道][内容]
     */
    public void send(byte[] data, String roundId, int channelId, ResultCallback callback, long timeout) {
        // Capacity is payload plus 16; the fixed header written below is 14 bytes (2 length, 1
        // command, 1 version, 8 rid, 2 channel). A 5-byte payload therefore gives a 19-byte frame
        // in a 21-byte buffer.
        PushMessage message = new PushMessage(nextRid.getAndIncrement(), roundId, channelId, data, callback);
        OutputDataUtil out = new OutputDataUtil(data.length + 16);
        // Placeholder for the length, backfilled once the whole frame has been written.
        out.writeU16(0);
        out.writeU8(COMMAND);
        out.writeU8(0);
        out.writeU64(message.rid);
        out.writeU16(channelId);
        // Payload is copied byte by byte after the header, unchanged.
        for (byte b : data) {
            out.writeU8(b);
        }
        // Writes the position reached, which is the full frame size including these two bytes,
        // into offset 0.
        out.writeU16At(out.current(), 0);
        // Registered before the write so that a result arriving immediately after the write still
        // finds its message.
        pending.put(message.rid, message);
        ConnectionManager manager = ConnectionManager.instance;
        // With no connection or a failed write, the message is withdrawn and reported at once as
        // RESULT_TIMEOUT, and no handler messages are posted.
        if (manager == null || !manager.write(out.toByteArray())) {
            Logger.warn(TAG, "not connected, " + message);
            pending.remove(message.rid);
            finish(message, RESULT_TIMEOUT);
            return;
        }
        manager.handler.obtainMessage(7404, message).sendToTarget();
        // This delayed message carries the same PushMessage object, which is what onResult matches
        // when it cancels it; timeout is in milliseconds, 10000 for the short send overload.
        manager.handler.sendMessageDelayed(manager.handler.obtainMessage(7403, message), timeout);
    }

    public void onSent(PushMessage message) {
        // Only marks the message; it stays pending until a result or timeout arrives.
        message.sent = true;
        Logger.debug(TAG, "sent " + message);
    }

    public void onTimeout(PushMessage message) {
        // A null remove means onResult already handled this rid, so a late timeout is ignored.
        if (pending.remove(message.rid) != null) {
            Logger.warn(TAG, "timeout " + message);
            finish(message, RESULT_TIMEOUT);
        }
    }

    /**
     * @param rid   消息 ID
     * @param obj   服务器给出的结果码
     */
    public void onResult(long rid, String roundId, Object obj) {
        PushMessage message = pending.remove(rid);
        // Covers results for messages that already timed out or were never sent from this process.
        if (message == null) {
            Logger.warn(TAG, "no message for result " + rid);
            return;
        }
        ConnectionManager manager = ConnectionManager.instance;
        if (manager != null) {
            // Cancels only the delayed message whose obj is this message, leaving other messages'
            // timers in place.
            manager.handler.removeMessages(7403, message);
        }
        // Any non-Integer result object, including null, is reported as -1.
        finish(message, obj instanceof Integer ? (Integer) obj : -1);
    }

    /** 结果交给发送方的回调，或以广播交给 roundId 所指的模块 */
    private void finish(PushMessage message, int code) {
        // A callback takes precedence over the broadcast. With no callback, and an empty roundId
        // or no ConnectionManager instance, the result is dropped silently.
        if (message.callback != null) {
            message.callback.onResult(code);
        } else if (!StringUtils.isEmpty(message.roundId) && ConnectionManager.instance != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("rid", message.rid);
            bundle.putInt("code", code);
            SessionManager.dispatch(ConnectionManager.instance.context, message.roundId, bundle);
        }
    }
}
