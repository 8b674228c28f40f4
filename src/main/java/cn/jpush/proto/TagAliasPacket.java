/*
 * Serializes an alias and tags request into the byte form sent over the push connection.
 */
package cn.jpush.proto;

import cn.jiguang.api.utils.OutputDataUtil;

/**
 * 设置别名与标签的请求：[命令 10][请求 ID][appKey][内容 JSON]
 */
public final class TagAliasPacket {
    public static final int COMMAND = 10;
    public final long rid;
    public final String appKey;
    public final String content;

    public TagAliasPacket(long rid, String appKey, String content) {
        this.rid = rid;
        this.appKey = appKey;
        this.content = content;
    }

    public byte[] toBytes() {
        // The capacity guess is 64 bytes plus 3 per content character, which is the UTF-8 worst
        // case; 100 characters give 364.
        OutputDataUtil out = new OutputDataUtil(64 + content.length() * 3);
        out.writeU8(COMMAND);
        out.writeU64(rid);
        // A null appKey is written as an empty array instead of failing.
        out.writeByteArrayincludeLength(appKey == null ? new byte[0] : appKey.getBytes());
        out.writeByteArrayincludeLength(content.getBytes());
        return out.toByteArray();
    }
}
