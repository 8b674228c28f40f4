/*
 * Stand-in for the push server (a remote service that can't be had here).
 * A small local TCP server: it answers discovery on UDP (port 19000, the
 * port the client's discovery uses, when that port is free), registers and
 * logs devices in, answers heartbeats, records the messages the client
 * sends and answers each with a result, and pushes messages to clients.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class PushServer {
    public static final int DISCOVERY_PORT = 19000;

    private final ServerSocket server;
    private DatagramSocket discovery;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicLong nextUid = new AtomicLong(1000);
    /** Payloads of the messages that clients sent. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** Commands of all frames received, in order. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    /** When set, messages get no result (so the client times out). */
    public volatile boolean silent;

    private PushServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the server on a free loopback port. */
    public static PushServer start() throws IOException {
        final PushServer s = new PushServer();
        thread(new Runnable() {
            public void run() {
                s.acceptLoop();
            }
        });
        try {
            s.discovery = new DatagramSocket(DISCOVERY_PORT, InetAddress.getLoopbackAddress());
            thread(new Runnable() {
                public void run() {
                    s.discoveryLoop();
                }
            });
        } catch (IOException e) {
            s.discovery = null;
        }
        return s;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "push-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        if (discovery != null) {
            discovery.close();
        }
        for (Socket c : clients) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int clientCount() {
        return clients.size();
    }

    /** Pushes a message to every connected client: [len][3][0][msgId][content]. */
    public void push(long msgId, String content) {
        byte[] text = content.getBytes();
        ByteBuffer out = frame(3, 8 + 2 + text.length);
        out.putLong(msgId).putShort((short) text.length).put(text);
        for (Socket c : clients) {
            send(c, out.array());
        }
    }

    private void discoveryLoop() {
        byte[] buf = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                discovery.receive(in);
                byte[] answer = ("localhost:" + getPort()).getBytes();
                discovery.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket c = server.accept();
                clients.add(c);
                thread(new Runnable() {
                    public void run() {
                        serve(c);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            while (true) {
                int length = in.readUnsignedShort();
                byte[] body = new byte[length - 2];
                in.readFully(body);
                ByteBuffer req = ByteBuffer.wrap(body);
                int command = req.get() & 0xff;
                req.get();
                commands.add(command);
                handle(c, command, req);
            }
        } catch (IOException | RuntimeException e) {
            clients.remove(c);
        }
    }

    private void handle(Socket c, int command, ByteBuffer req) {
        switch (command) {
            case 13: { // register: answer code 0, uid, token, registration id, device id
                long uid = nextUid.incrementAndGet();
                byte[][] fields = {("token" + uid).getBytes(), ("reg" + uid).getBytes(), ("dev" + uid).getBytes()};
                ByteBuffer out = frame(0, 2 + 8 + 6 + fields[0].length + fields[1].length + fields[2].length);
                out.putShort((short) 0).putLong(uid);
                for (byte[] f : fields) {
                    out.putShort((short) f.length).put(f);
                }
                send(c, out.array());
                break;
            }
            case 17: { // login: answer code 0, session key, server time in seconds
                ByteBuffer out = frame(1, 2 + 4 + 4);
                out.putShort((short) 0).putInt(1).putInt((int) (System.currentTimeMillis() / 1000L));
                send(c, out.array());
                break;
            }
            case 2: { // heartbeat: echo its time
                req.getLong();
                ByteBuffer out = frame(2, 8);
                out.putLong(req.getLong());
                send(c, out.array());
                break;
            }
            case 4: { // message: keep its payload, answer its id with result 0
                long rid = req.getLong();
                req.getShort();
                byte[] payload = new byte[req.remaining()];
                req.get(payload);
                received.add(payload);
                if (!silent) {
                    ByteBuffer out = frame(4, 10);
                    out.putLong(rid).putShort((short) 0);
                    send(c, out.array());
                }
                break;
            }
            default:
                break;
        }
    }

    private static ByteBuffer frame(int command, int size) {
        ByteBuffer out = ByteBuffer.allocate(4 + size);
        out.putShort((short) (4 + size)).put((byte) command).put((byte) 0);
        return out;
    }

    private static void send(Socket c, byte[] data) {
        try {
            OutputStream out = c.getOutputStream();
            synchronized (c) {
                out.write(data);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }
}
