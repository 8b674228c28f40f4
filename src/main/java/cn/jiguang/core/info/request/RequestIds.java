/*
 * Holds the current register request ID in a volatile field, so a value set on one thread is seen
 * by others.
 */
package cn.jiguang.core.info.request;

/**
 * 当前注册请求的 ID
 */
public final class RequestIds {
    private static volatile int requestId;

    private RequestIds() {
    }

    public static void setRequestId(int rid) {
        requestId = rid;
    }
}
