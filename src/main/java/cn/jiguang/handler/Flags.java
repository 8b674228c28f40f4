/*
 * Holds a process-wide AtomicBoolean flag, shared statically and starting false.
 */
package cn.jiguang.handler;

import java.util.concurrent.atomic.AtomicBoolean;

final class Flags {
    /** 心跳已发出，尚未收到应答 */
    static final AtomicBoolean pending = new AtomicBoolean(false);

    private Flags() {
    }
}
