/*
 * Immutable record of one alias and tags request, which TagAliasManager keeps under its request id
 * until the result arrives and the callback runs.
 */
package cn.jpush.android.api;

import java.util.Set;

/**
 * 一次设置别名与标签的请求
 */
public final class TagAliasRequest {
    public final String alias;
    public final Set<String> tags;
    public final TagAliasCallback callback;
    public final long time;

    public TagAliasRequest(String alias, Set<String> tags, TagAliasCallback callback, long time) {
        this.alias = alias;
        this.tags = tags;
        this.callback = callback;
        this.time = time;
    }
}
