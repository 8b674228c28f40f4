/*
 * Keeps one long-lived connection to the push server. connect starts a worker thread for each new
 * Connection: the thread runs discovery, opens the socket, registers if no user ID is stored,
 * syncs server time, and then reads frames until the connection is closed. Its finally block
 * clears the flags, reports DISCONNECTED and posts a follow-up message unless the manager is
 * stopped. A MessageHandler on a dedicated HandlerThread receives the numeric events posted here,
 * and the static methods at the end take the manager as an argument. Flags shared between threads
 * are volatile, and connect is synchronized so only one attempt starts at a time.
 */
package cn.jiguang.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.SdkType;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.core.state.Connection;
import cn.jiguang.core.state.ConnectionState;
import cn.jiguang.core.state.ServerConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;
import cn.jiguang.storage.CoreInfo;
import cn.jiguang.upload.ConnectionHelper;
import cn.jiguang.upload.SessionManager;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.storage.PersistentQueue;

/**
 * 推送长连接：在自己的线程上连接、注册、登录，读取服务器下发的数据，
 * 其余事件交给 MessageHandler 在消息线程上处理
 */
public final class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    /** 服务器下发的命令 */
    static final int CMD_HEARTBEAT = 2;
    static final int CMD_PUSH = 3;
    static final int CMD_ERROR = 5;
    /** 心跳应答的等待时间 */
    static final long HEARTBEAT_TIMEOUT = 10000L;

    /**
     * Volatile so lock-free readers see the latest value. stop clears it, so the next getInstance
     * builds a fresh manager with a new thread.
     */
    static volatile ConnectionManager instance;

    final Context context;
    final MessageHandler handler;
    volatile Connection connection;
    private volatile boolean connecting;
    /** 已登录且连接未断 */
    private volatile boolean online;
    private volatile boolean stopped;

    private ConnectionManager(Context context) {
        // Keeps the application context so a passed-in Activity is not retained.
        this.context = context.getApplicationContext();
        // The message thread starts here and runs until stop quits its looper.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new MessageHandler(this, thread.getLooper());
    }

    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        }
        return instance;
    }

    /** 读取渠道，然后检查设备并连接 */
    public void start() {
        stopped = false;
        // Both go to the same looper, so 1002 is handled before 1001.
        handler.sendEmptyMessage(1002);
        handler.sendEmptyMessage(1001);
    }

    /** 关闭连接且不再重连，结束消息线程 */
    public void stop() {
        // Locking the class object is the same lock as the static synchronized getInstance, so
        // instance can't be swapped while it is being checked.
        synchronized (ConnectionManager.class) {
            stopped = true;
            if (instance == this) {
                instance = null;
            }
        }
        // Pending messages are dropped first, and quitSafely lets messages already due finish.
        // Closing the connection afterward ends the worker's read loop, and its finally block sees
        // stopped and posts nothing.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
        Connection conn = connection;
        if (conn != null) {
            conn.close();
        }
    }

    /** 把消息交给消息线程 */
    public void post(int what) {
        handler.sendEmptyMessage(what);
    }

    public boolean isConnected() {
        Connection conn = connection;
        // online is set only after login succeeds, and another thread may close the connection
        // before online is cleared, so all three checks are needed.
        return online && conn != null && !conn.isClosed();
    }

    synchronized void connect() {
        // Prevents duplicate workers: a call made while an attempt is in progress or already
        // online returns at once.
        if (stopped || connecting || isConnected()) {
            return;
        }
        connecting = true;
        final Connection conn = new Connection();
        // Published before the thread starts, so write and the close paths reach the new
        // connection immediately.
        connection = conn;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (open(conn)) {
                        readLoop(conn);
                    }
                } finally {
                    // Runs on every exit, success or failure, so the flags reset and a later
                    // connect can start again.
                    online = false;
                    connecting = false;
                    conn.close();
                    ConnectionHelper.updateStatus(context, ConnectionState.DISCONNECTED);
                    if (!stopped) {
                        handler.sendEmptyMessage(1006);
                    }
                }
            }
        }, TAG + "-" + conn.sessionId).start();
    }

    void reconnect() {
        Connection conn = connection;
        // Acts only when there is no connection object or it is closed; a connection that is open
        // but not yet online is left alone.
        if (conn == null || conn.isClosed()) {
            connect();
        }
    }

    /** 发现、连接、注册 (尚无用户 ID 时) 与登录 */
    private boolean open(Connection conn) {
        ServerConfig config = ConnectionHelper.discover(context);
        if (!ConnectionHelper.connect(conn, conn.sessionId, config)) {
            Logger.warn(TAG, "connect failed");
            return false;
        }
        // Registration runs only while the stored user ID is 0, so a registered device goes
        // straight to time sync.
        if (CoreInfo.getUid() == 0L && !ConnectionHelper.register(context, conn.sessionId)) {
            Logger.warn(TAG, "register failed");
            return false;
        }
        int ret = ConnectionHelper.syncServerTime(context, conn.sessionId);
        // A non-zero sync code goes to handleErrorCode and the attempt ends, so the finally block
        // closes the session.
        if (ret != 0) {
            ConnectionHelper.handleErrorCode(context, ret, true);
            return false;
        }
        ConnectionHelper.startSession();
        online = true;
        // Cleared here because this thread now stays in readLoop; isConnected becomes true from
        // this point.
        connecting = false;
        ConnectionHelper.updateStatus(context, ConnectionState.CONNECTED);
        handler.sendEmptyMessage(1032);
        return true;
    }

    private void readLoop(Connection conn) {
        byte[] buf = new byte[8192];
        while (!conn.isClosed()) {
            int n = Protocol.RecvPush(conn.sessionId, buf, 5);
            // A negative count means the link is gone and ends the loop. Zero means nothing
            // arrived, so the loop checks closed and reads again.
            if (n < 0) {
                Logger.info(TAG, "connection closed: " + n);
                return;
            }
            if (n > 0) {
                // Wraps only the n bytes received. The buffer is reused, so each frame is handled
                // before the next read.
                onFrame(ByteBuffer.wrap(buf, 0, n));
            }
        }
    }

    /** 服务器下发的包：[长度][命令][版本][内容] */
    private void onFrame(ByteBuffer in) {
        // Skips the length and version bytes; the command byte alone picks the body layout.
        in.getShort();
        int command = in.get() & 0xff;
        in.get();
        switch (command) {
            case CMD_HEARTBEAT:
                // The reply's eight-byte time is attached to message 7304, and 7307 is then posted
                // on its own.
                ConnectionHelper.sendTimeMessage(handler.obtainMessage(7304), in.getLong());
                handler.sendEmptyMessage(7307);
                break;
            case CMD_PUSH: {
                long msgId = in.getLong();
                // A true result from PersistentQueue.enqueue ends handling here; only a false
                // result builds the bundle and dispatches it.
                if (PersistentQueue.enqueue(context, new PushMessage(String.valueOf(msgId)))) {
                    break;
                }
                Bundle bundle = new Bundle();
                bundle.putLong("msg_id", msgId);
                bundle.putString("message", JResponse.readString(in));
                SessionManager.dispatch(context, SdkType.JPUSH.name(), bundle);
                break;
            }
            case MessageSender.COMMAND: {
                // Reply to a sent request: an eight-byte rid, then an unsigned two-byte code
                // passed as the message's arg1.
                long rid = in.getLong();
                int code = in.getShort() & 0xffff;
                ConnectionHelper.sendTimeMessage(handler.obtainMessage(7402, code), rid);
                break;
            }
            case CMD_ERROR: {
                Message msg = handler.obtainMessage(7306);
                // The unsigned two-byte error code travels in arg2, with the current time as the
                // message time.
                msg.arg2 = in.getShort() & 0xffff;
                ConnectionHelper.sendTimeMessage(msg, System.currentTimeMillis());
                break;
            }
            default:
                Logger.warn(TAG, "unknown command " + command);
        }
    }

    boolean write(byte[] data) {
        Connection conn = connection;
        // Succeeds only when a connection exists, is open, and SendData returns 0.
        return conn != null && !conn.isClosed() && Protocol.SendData(conn.sessionId, data, 0) == 0;
    }

    /** 由闹钟或任务触发：连接断开时重连，否则发心跳 */
    static void keepAlive(ConnectionManager manager) {
        if (manager.isConnected()) {
            // The heartbeat packet is built later on the message thread, from message 7301
            // carrying the current time.
            ConnectionHelper.sendTimeMessage(manager.handler.obtainMessage(7301), System.currentTimeMillis());
        } else {
            manager.connect();
        }
    }

    /** 心跳：[长度][命令 2][版本][用户 ID][时间] */
    static void sendHeartbeat(ConnectionManager manager, long time) {
        OutputDataUtil out = new OutputDataUtil(32);
        // Length placeholder, back-filled once the size is known: 2+1+1+8+8 = 20 bytes, so bytes 0
        // and 1 become 0x00 0x14.
        out.writeU16(0);
        out.writeU8(CMD_HEARTBEAT);
        out.writeU8(0);
        out.writeU64(CoreInfo.getUid());
        out.writeU64(time);
        out.writeU16At(out.current(), 0);
        if (manager.write(out.toByteArray())) {
            // The pending flag and timeout are set only after a successful write; a failed write
            // arms no timer.
            Flags.pending.set(true);
            // Removing first leaves only one timeout message outstanding.
            manager.handler.removeMessages(7303);
            manager.handler.sendEmptyMessageDelayed(7303, HEARTBEAT_TIMEOUT);
        }
    }

    static void onHeartbeatReply(ConnectionManager manager, long time) {
        // Cancelling 7303 is what keeps onHeartbeatTimeout from running for this heartbeat.
        manager.handler.removeMessages(7303);
        Logger.debug(TAG, "heartbeat reply " + time);
    }

    /** 心跳没有应答：关闭连接，随后重连 */
    static void onHeartbeatTimeout(ConnectionManager manager, long time) {
        // Closing makes readLoop exit, so the worker's finally block resets the flags and posts
        // its follow-up message.
        if (Flags.pending.get() && manager.connection != null) {
            Logger.warn(TAG, "heartbeat timeout " + time);
            manager.connection.close();
        }
    }

    static void onServerError(ConnectionManager manager, long time, int code) {
        // The time argument is not used; only the code is passed on.
        ConnectionHelper.handleErrorCode(manager.context, code, true);
    }

    static void onNetworkChanged(ConnectionManager manager, boolean connected) {
        // Network up calls connect, which returns early if an attempt is running or the link is
        // online. Network down closes the current connection, which ends its read loop.
        if (connected) {
            manager.connect();
        } else if (manager.connection != null) {
            manager.connection.close();
        }
    }
}
