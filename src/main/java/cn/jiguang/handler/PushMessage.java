/*
 * Holds one outgoing message while MessageSender waits for its result; rid is the key in the
 * pending map, and the handler messages carry this object.
 */
package cn.jiguang.handler;

import cn.jiguang.upload.ResultCallback;

/**
 * 一条经长连接发往服务器、等待结果的消息
 */
final class PushMessage {
    final long rid;
    final String roundId;
    final int channelId;
    final byte[] data;
    final ResultCallback callback;
    /**
     * Volatile because onSent may set it on another thread than the one reading toString.
     */
    volatile boolean sent;

    PushMessage(long rid, String roundId, int channelId, byte[] data, ResultCallback callback) {
        this.rid = rid;
        this.roundId = roundId;
        this.channelId = channelId;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public String toString() {
        return "PushMessage[rid=" + rid + ", channel=" + channelId + ", sent=" + sent + "]";
    }
}
