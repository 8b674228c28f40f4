/*
 * Sends one serialized alias and tags packet over MessageSender and routes the result code back to
 * TagAliasManager under the request id it was built with.
 */
package cn.jpush.android.tagalias;

import android.content.Context;

import cn.jiguang.handler.MessageSender;
import cn.jiguang.upload.ResultCallback;
import cn.jpush.android.service.TagAliasManager;
import cn.jpush.proto.TagAliasPacket;

/**
 * 经长连接把一次别名与标签请求发给服务器，结果交给 TagAliasManager
 */
public final class PacketSender {
    private final long rid;

    public PacketSender(Context context, long rid) {
        this.rid = rid;
    }

    public void send(TagAliasPacket packet, int timeout) {
        // The packet bytes go out with the given timeout, and whatever code the sender reports is
        // passed to TagAliasManager under this rid, which then runs the app's callback.
        MessageSender.getInstance().send(packet.toBytes(), null, 0, new ResultCallback() {
            @Override
            public void onResult(int code) {
                TagAliasManager.getInstance().onResult(rid, code);
            }
        }, timeout);
    }
}
