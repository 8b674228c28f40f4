/*
 * Stand-in for the push SDK's native protocol library (not available here).
 * It does the socket work that the library did: one TCP connection per
 * session id, frames that start with their two-byte length.
 */
package cn.jiguang.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Protocol {
    /** The session has no open connection. */
    public static final int NOT_CONNECTED = -991;

    private static final Map<Long, Socket> SOCKETS = new ConcurrentHashMap<>();

    private Protocol() {
    }

    /** Opens the session's connection: 0 on success, -1 on failure. */
    public static int InitPush(long sessionId, String host, int port) {
        Close(sessionId);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setTcpNoDelay(true);
            SOCKETS.put(sessionId, socket);
            return 0;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return -1;
        }
    }

    /** Writes one frame: 0 on success, NOT_CONNECTED without a connection, -1 on failure. */
    public static int SendData(long sessionId, byte[] data, int flags) {
        Socket socket = SOCKETS.get(sessionId);
        if (socket == null) {
            return NOT_CONNECTED;
        }
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (socket) {
                out.write(data);
                out.flush();
            }
            return 0;
        } catch (IOException e) {
            Close(sessionId);
            return -1;
        }
    }

    /**
     * Reads one frame into buf (cut to its size).
     * @return the frame's length, 0 after timeoutSec without data, negative when closed
     */
    public static int RecvPush(long sessionId, byte[] buf, int timeoutSec) {
        Socket socket = SOCKETS.get(sessionId);
        if (socket == null) {
            return NOT_CONNECTED;
        }
        try {
            socket.setSoTimeout(timeoutSec * 1000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readUnsignedShort();
            if (length < 2) {
                return -1;
            }
            byte[] frame = new byte[length];
            frame[0] = (byte) (length >>> 8);
            frame[1] = (byte) length;
            in.readFully(frame, 2, length - 2);
            int n = Math.min(length, buf.length);
            System.arraycopy(frame, 0, buf, 0, n);
            return n;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            Close(sessionId);
            return -1;
        }
    }

    /** Sends the login frame and reads its answer into revBuf: 0 on success, else the error. */
    public static int LogPush(long sessionId, byte[] revBuf, byte[] data, int flags) {
        int ret = SendData(sessionId, data, flags);
        if (ret != 0) {
            return ret;
        }
        int n = RecvPush(sessionId, revBuf, 30);
        return n > 0 ? 0 : (n == 0 ? -1 : n);
    }

    /** Closes the session's connection. */
    public static void Close(long sessionId) {
        Socket socket = SOCKETS.remove(sessionId);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
