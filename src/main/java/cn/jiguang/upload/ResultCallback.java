/*
 * Receives an integer result code, for example RESULT_TIMEOUT from MessageSender.
 */
package cn.jiguang.upload;

/**
 * 上报结果回调，0 为成功
 */
public interface ResultCallback {
    void onResult(int code);
}
