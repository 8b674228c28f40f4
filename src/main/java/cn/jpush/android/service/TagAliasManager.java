/*
 * Singleton registry that pairs pending alias and tags requests with their request ids and runs
 * each request's callback when PacketSender reports that id's result.
 */
package cn.jpush.android.service;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jpush.android.api.TagAliasRequest;

/**
 * 按请求 ID 保存别名与标签请求，结果到来时回调
 */
public final class TagAliasManager {
    private static final TagAliasManager INSTANCE = new TagAliasManager();
    /**
     * A concurrent map lets adds and result lookups from different threads go ahead without extra
     * locking.
     */
    private final Map<Long, TagAliasRequest> requests = new ConcurrentHashMap<>();
    private Context context;

    private TagAliasManager() {
    }

    public static TagAliasManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context so that this singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public void addCallback(Long rid, TagAliasRequest request) {
        // Reusing a rid replaces the earlier request, and that request's callback never runs.
        requests.put(rid, request);
    }

    public void onResult(long rid, int code) {
        // Because remove takes the entry out, each callback fires at most once; a late or unknown
        // rid finds nothing and is ignored.
        TagAliasRequest request = requests.remove(rid);
        if (request != null && request.callback != null) {
            request.callback.gotResult(code, request.alias, request.tags);
        }
    }
}
