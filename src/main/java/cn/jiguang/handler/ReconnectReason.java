/*
 * Lists why a connection is started; START is the only value.
 */
package cn.jiguang.handler;

/**
 * 发起连接的原因
 */
public enum ReconnectReason {
    START
}
