/*
 * Keeps the push protocol version and a one-byte rolling sequence, and on start launches the
 * cached-report upload and the event flush in parallel.
 */
package cn.jiguang.upload;

import android.content.Context;

import cn.jiguang.report.EventReporter;

/**
 * 推送会话：协议版本、用户序号，以及连接建立后补传缓存的报告
 */
public final class SessionDispatcher {
    private static final SessionDispatcher INSTANCE = new SessionDispatcher();
    private static final short VERSION = 1;
    /**
     * Shared between threads; both accessors are synchronized so an increment and a read never
     * interleave.
     */
    private short seq;

    private SessionDispatcher() {
    }

    public static SessionDispatcher getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return true;
    }

    public short getVersion() {
        return VERSION;
    }

    public synchronized short currentSeq() {
        return seq;
    }

    public synchronized short nextSeq() {
        // Wraps within 0 to 255: starting from 0 the first value is 1, and after 255 the next is
        // 0.
        seq = (short) ((seq + 1) & 0xff);
        return seq;
    }

    public void start(final Context context) {
        // The two threads are independent and may finish in either order; UploadTask gets no array
        // and an empty tag.
        new Thread(new UploadTask(context, null, "")).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventReporter.flush(context);
            }
        }).start();
    }
}
