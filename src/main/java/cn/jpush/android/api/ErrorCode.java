/*
 * Result codes for alias and tags requests: TagAliasValidator returns 0, INVALID_ALIAS or
 * INVALID_TAGS, and the other codes mark timeouts and rejected requests.
 */
package cn.jpush.android.api;

/**
 * 别名与标签请求的结果码，0 为成功
 */
public final class ErrorCode {
    public static final int SUCCESS = 0;
    public static final int TIMEOUT = -2;
    public static final int NOT_INITIALIZED = 6001;
    public static final int TOO_FREQUENT = 6002;
    public static final int INVALID_ALIAS = 6003;
    public static final int INVALID_TAGS = 6004;
    public static final int TAGS_TOO_LONG = 6005;
    public static final int NULL_ALIAS_AND_TAGS = 6006;
    public static final int PUSH_STOPPED = 6007;

    private ErrorCode() {
    }
}
