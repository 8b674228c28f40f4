/*
 * One session with the push server. Its ID comes from a shared atomic counter seeded with the
 * start time, so each instance in a process gets a distinct ID. close sets the flag first, then
 * asks Protocol to close that session.
 */
package cn.jiguang.core.state;

import java.util.concurrent.atomic.AtomicLong;

import cn.jiguang.service.Protocol;

/**
 * 一次到推送服务器的连接会话
 */
public final class Connection {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    public final long sessionId = NEXT_ID.incrementAndGet();
    private volatile boolean closed;

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        Protocol.Close(sessionId);
    }
}
