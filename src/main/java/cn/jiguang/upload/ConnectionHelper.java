/*
 * Establishes and keeps the push connection to the server. discover() asks discovery hosts over
 * UDP for a ServerConfig, or reuses a cached reply. connect() tries that config's main and backup
 * addresses, then connectFallback(), which tries a record lookup, then DNS with fixed ports, then
 * a stored default address. Once a connection is up, register() and syncServerTime() build
 * length-prefixed binary packets, send them through Protocol and store the parsed replies in
 * CoreInfo and AppConfig. handleErrorCode() turns server error codes into notifications and may
 * stop the session. discover() and connect() lock on the class, so discovery and connecting never
 * overlap.
 */
package cn.jiguang.upload;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.SdkType;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.api.utils.ProtocolUtil;
import cn.jiguang.core.AppConfig;
import cn.jiguang.core.dns.DnsQuery;
import cn.jiguang.core.dns.DnsRecord;
import cn.jiguang.core.info.DeviceInfo;
import cn.jiguang.report.EventReporter;
import cn.jiguang.core.info.request.RequestIds;
import cn.jiguang.core.protocol.message.LoginResponse;
import cn.jiguang.core.protocol.message.RegisterResponse;
import cn.jiguang.core.protocol.message.codec.PacketEncoder;
import cn.jiguang.core.protocol.message.codec.ResponseParser;
import cn.jiguang.core.state.Connection;
import cn.jiguang.core.state.ConnectionState;
import cn.jiguang.core.state.ResultRecorder;
import cn.jiguang.core.state.ServerConfig;
import cn.jiguang.handler.ConnectionManager;
import cn.jiguang.handler.ReconnectReason;
import cn.jiguang.storage.CoreInfo;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;
import cn.jiguang.device.ContextInfo;
import cn.jiguang.util.ErrorCodes;
import cn.jiguang.device.PushHelper;
import cn.jiguang.device.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络连接操作辅助类
 */
public final class ConnectionHelper {

    /**
     * Text table built once in the static block and read by fixed index throughout; every Logger
     * call here passes strings[3] as its tag.
     */
    private static final String[] strings;

    /**
     * 发现服务器域名，值为 true 时直接用 InetAddress.getByName 解析
     */
    private static final LinkedHashMap<String, Boolean> hostFlags;

    static {
        // The highest index read anywhere in the class is 87 (sendTimeMessage), so the table must
        // keep at least 88 entries or that read throws ArrayIndexOutOfBoundsException.
        String[] decoded = new String[88];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode("");
        }
        strings = decoded;
        // A LinkedHashMap keeps insertion order, so discover() queries the hosts in the order they
        // are put here.
        hostFlags = new LinkedHashMap<>();
        hostFlags.put(decode(""), false);
        hostFlags.put(decode(""), false);
        hostFlags.put(decode(""), false);
        hostFlags.put(decode(""), true);
    }

    /**
     * 解码混淆字符串
     */
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, cycling through five
        // keys; for example, position 7 gives 7 % 5 = 2 and uses key 9. Because XOR undoes itself,
        // applying the same function twice returns the input. intern() returns the canonical
        // String instance.
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 28;
                    break;
            }
            cs[i] = (char) (key ^ cs[i]);
            i++;
        }
        return new String(cs).intern();
    }

    /**
     * 依次尝试记录查询、DNS 解析与缓存地址进行连接
     *
     * @param conn      连接
     * @param sessionId sessionId
     * @return result
     */
    private static int connectFallback(Connection conn, long sessionId) {
        // host and port survive across all three stages, so the save after the last stage records
        // whichever address actually succeeded.
        String host = null;
        int port = 0;
        // Starting at -1 means that if the record lookup throws before any attempt, the
        // cached-address stage still runs.
        int result = -1;
        try {
            // 方案一：记录查询
            List<DnsRecord> list = DnsQuery.lookup(strings[0]);
            if (list.size() > 0) {
                for (DnsRecord data : list) {
                    if (!TextUtils.isEmpty(data.getTarget().toString())) {
                        InetAddress inetAddress = null;
                        try {
                            // A failed resolution of one target is swallowed so the loop can move
                            // on to the next record.
                            inetAddress = resolveHost(data.getTarget().toString());
                        } catch (Exception e) {
                            // 解析失败时跳过该记录
                        }
                        if (inetAddress != null) {
                            host = inetAddress.getHostAddress();
                            port = data.getPort();
                            Logger.debugDetail(strings[3], strings[7] + host + strings[1] + port);
                            // Records that resolve to an empty address or carry port 0 are skipped
                            // without a connection attempt.
                            if (!StringUtils.isEmpty(host) && 0 != port) {
                                result = initPush(conn, sessionId, host, port);
                                if (result == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // 方案二：DNS 解析
                InetAddress inetAddress = resolveHost(strings[8]);
                if (inetAddress == null) {
                    // Returning here ends the method with -1, so on this path the cached default
                    // address in the third stage is not tried.
                    return result;
                }
                host = inetAddress.getHostAddress();
                if (TextUtils.isEmpty(host)) {
                    return result;
                }
                // Ports are tried in this order against the one resolved address; the first
                // attempt returning 0 stops the loop, otherwise result keeps the last failure
                // code.
                int[] portArray = {3000, 7000, 7002, 7003};
                for (int i = 0; i < portArray.length; i++) {
                    port = portArray[i];
                    Logger.debugDetail(strings[3], strings[2] + host + strings[1] + port);
                    result = initPush(conn, sessionId, host, port);
                    if (result == 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from stage one or two ends up here with result unchanged, so the
            // cached stage below still runs.
            Logger.debug(strings[3], strings[9]);
        }
        // 方案三：缓存信息
        if (result != 0) {
            host = CoreInfo.getDefaultHost();
            port = CoreInfo.getDefaultPort();
            Logger.debugDetail(strings[3], strings[4] + host + strings[1] + port);
            if (StringUtils.isEmpty(host) || 0 == port) {
                Logger.debugDetail(strings[3], strings[6]);
                // A missing default host or port 0 counts as failure without calling initPush.
                result = -1;
            } else {
                result = initPush(conn, sessionId, host, port);
            }
        }
        if (result == 0) {
            // Only a successful address is persisted; it becomes the stored address that later
            // connection attempts read.
            CoreInfo.saveServerAddress(host, port);
            Logger.infoDetail(strings[3], strings[5] + host + strings[1] + port);
        }
        return result;
    }


    /**
     * 连接推送
     *
     * @param conn      Connection
     * @param sessionId sessionId
     * @param host      String
     * @param port      int
     * @return result
     */
    private static int initPush(Connection conn, long sessionId, String host, int port) {
        int result = -1;
        // A connection that is already closed gets -991 without any network call; callers treat
        // every nonzero value as failure.
        if (conn.isClosed()) {
            Logger.warn(strings[3], strings[56]);
            return -991;
        }
        result = Protocol.InitPush(sessionId, host, port);
        if (result != 0) {
            // If the connection closed while the attempt ran, the failure is logged only at
            // verbose level rather than debug.
            if (conn.isClosed()) {
                Logger.verbose(strings[3], strings[55] + result);
            } else {
                Logger.debugDetail(strings[3], strings[55] + result);
            }
        }
        return result;
    }

    /**
     * 地址解析
     *
     * @param context Context
     * @return result
     */
    public static ServerConfig discover(Context context) {
        // This is the same class lock that connect() takes, so a discovery and a connection
        // attempt never run at once.
        synchronized (ConnectionHelper.class) {
            // 使用缓存的发现结果
            if (!CoreInfo.isNetworkChanged(ContextInfo.getNetworkId(context)) && !CoreInfo.isDiscoveryExpired()) {
                Logger.info(strings[3], strings[54]);
                String server = CoreInfo.getDiscoveryResponse();
                return parseDiscovery(server);
            }
            DatagramSocket socket = null;
            String host = "";
            try {
                socket = new DatagramSocket();
                // One request packet is built and reused for every host.
                byte[] data = buildDiscoveryPacket(context, AppConfig.appKey, CoreInfo.getUid());
                for (Map.Entry<String, Boolean> entry : hostFlags.entrySet()) {
                    host = entry.getKey();
                    try {
                        Logger.debugDetail(strings[3], strings[50] + host + strings[51]);
                        InetAddress serverHost;
                        Boolean resolveDirectly = entry.getValue();
                        // A null flag counts as false, so that host goes through resolveHost and
                        // its three-second limit instead of a direct getByName.
                        if (null != resolveDirectly && resolveDirectly) {
                            serverHost = InetAddress.getByName(host);
                        } else {
                            serverHost = resolveHost(host);
                        }

                        if (serverHost == null) {
                            Logger.debugDetail(strings[3], strings[53] + host,
                                    new Exception(strings[49] + host));
                            continue;
                        }
                        // The full 128-byte request from buildDiscoveryPacket is sent to UDP port
                        // 19000 on the resolved address.
                        DatagramPacket outPkt = new DatagramPacket(data, 128, serverHost, 19000);
                        String server = "";
                        try {
                            // The receive times out after 6000 ms; SocketTimeoutException is an
                            // IOException, so a silent host is skipped and the next one is tried.
                            socket.setSoTimeout(6000);
                            socket.send(outPkt);
                            byte[] buf = new byte[1024];
                            DatagramPacket inPkt = new DatagramPacket(buf, buf.length);
                            Logger.debugDetail(strings[3], strings[45]);
                            socket.receive(inPkt);
                            // Only the received length is copied out of the 1024-byte buffer. A
                            // longer datagram is truncated by DatagramPacket.
                            byte[] reply = new byte[inPkt.getLength()];
                            System.arraycopy(inPkt.getData(), 0, reply, 0, reply.length);
                            // The reply is decoded with the platform default charset.
                            server = new String(reply);
                            Logger.info(strings[3], strings[52] + server);
                        } catch (IOException e) {
                            Logger.debugDetail(strings[3], strings[47] + host, e);
                            continue;
                        }
                        // On success the raw reply and a fresh timestamp are stored, which is what
                        // lets the cache branch above answer later calls.
                        ServerConfig config = parseDiscovery(server);
                        if (null != config) {
                            Logger.infoDetail(strings[3], strings[46] + host);
                            CoreInfo.saveDiscoveryResponse(server);
                            CoreInfo.updateDiscoveryTime();
                            return config;
                        }
                        // A reply that does not parse into a valid config is logged, and the loop
                        // continues with the next host.
                        Logger.warnDetail(strings[3], strings[47] + host);
                    } catch (AssertionError ae) {
                        Logger.debugDetail(strings[3], strings[53] + host, ae);
                        // Unlike I/O failures, which skip to the next host, an AssertionError or
                        // any other exception here stops querying the remaining hosts.
                        break;
                    } catch (Exception ex) {
                        Logger.debugDetail(strings[3], strings[53] + host, ex);
                        break;
                    }
                }
            } catch (AssertionError ae) {
                Logger.debugDetail(strings[3], strings[53] + host, ae);
            } catch (Exception ex) {
                Logger.debugDetail(strings[3], strings[53] + host, ex);
            } finally {
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (AssertionError ae) {
                        Logger.error(strings[3], strings[48] + ae.toString());
                    }
                }
            }
            // Reached when no host produced a valid config or querying stopped early; callers such
            // as connect() accept a null config.
            return null;
        }
    }

    /**
     * 解析服务器响应
     *
     * @param server String
     * @return result
     */
    private static ServerConfig parseDiscovery(String server) {
        // The main and backup entries are parsed from the same text. Any exception, or a config
        // that reports itself invalid, yields null.
        try {
            ServerConfig config = new ServerConfig();
            config.parseMain(server);
            config.parseBackups(server);
            if (!config.isInvalid()) {
                return config;
            }
        } catch (Exception e) {
            Logger.debugDetail(strings[3], strings[62], e);
        }
        return null;
    }

    /**
     * logit controls only the logging; notifications and session stops happen either way. Codes
     * 1005, 1006 and 1009 notify and stop the session, 1008 and 10001 notify only, 1007 and
     * unknown codes only log. For example, 1009 shows strings[11] + appKey + strings[16] and then
     * calls stopSession().
     */
    public static void handleErrorCode(Context context, int errorCode, boolean logit) {
        if (logit) {
            Logger.errorDetail(strings[3], strings[21] + errorCode);
            String errorDescription = ErrorCodes.describe(errorCode);
            if (!TextUtils.isEmpty(errorDescription)) {
                Logger.warnDetail(strings[3], strings[10] + errorDescription);
            }
        }

        if (1006 == errorCode) {
            String warning = strings[12] + AppConfig.appName + strings[14];
            PushHelper.showNotification(context, warning, -1);
            stopSession();
        } else if (1007 == errorCode) {
            Logger.info(strings[3], strings[18]);
        } else if (1005 == errorCode) {
            String warning = strings[12] + AppConfig.appName + strings[13] + AppConfig.appKey + strings[20];
            PushHelper.showNotification(context, warning, -1);
            stopSession();
        } else if (1009 == errorCode) {
            PushHelper.showNotification(context, strings[11] + AppConfig.appKey + strings[16], -1);
            stopSession();
        } else if (1008 == errorCode) {
            PushHelper.showNotification(context, strings[11] + AppConfig.appKey + strings[17], -1);
        } else if (10001 == errorCode) {
            PushHelper.showNotification(context, strings[19], -1);
        } else {
            Logger.info(strings[3], strings[15] + errorCode);
        }
    }

    public static void updateStatus(Context context, ConnectionState connStatus) {
        Logger.debugDetail(strings[3], strings[60]);
        // When the stored state already equals the new one, nothing is saved or broadcast, so
        // repeated calls with the same state send one broadcast at most.
        if (connStatus == CoreInfo.getConnectionState(context)) {
            Logger.verbose(strings[3], strings[57] + connStatus);
            return;
        }
        CoreInfo.setConnectionState(context, connStatus);
        Bundle extras = new Bundle();
        // The boolean extra is true only when the enum constant's name equals strings[59].
        extras.putBoolean(strings[58], connStatus.name().equals(strings[59]));
        PushHelper.sendPushBroadcast(context, strings[61], extras);
    }

    /**
     * 消息发送
     *
     * @param message Message
     * @param time    long
     */
    public static void sendTimeMessage(Message message, long time) {
        // The message's data bundle is replaced with one holding only the time. sendToTarget()
        // delivers it to the Handler the Message was obtained for.
        Bundle extra = new Bundle();
        extra.putLong(strings[87], time);
        message.setData(extra);
        message.sendToTarget();
    }

    /**
     * 会话状态测试
     *
     * @return boolean
     */
    public static boolean isActive() {
        return CoreInfo.isActive();
    }

    /**
     * 发送注册信息
     *
     * @param context   Context
     * @param sessionId sessionId
     * @return result
     */
    public static boolean register(Context context, long sessionId) {
        boolean result = false;
        // The reply must fit in 128 bytes, because RecvPush fills this buffer and ResponseParser
        // reads from it.
        byte[] recvBuf = new byte[128];

        String appKey = DeviceInfo.getInstance().getAppKey();
        String imei = DeviceInfo.getInstance().getImei();
        String androidId = DeviceInfo.getInstance().getAndroidId();
        String macAddr = DeviceInfo.getInstance().getMacAddress();
        // The sequence is read before nextSeq() advances it below, so the packet carries the value
        // from before the increment.
        short seq = SessionDispatcher.getInstance().currentSeq();
        Logger.debug(strings[3], strings[65] + appKey + strings[76] + imei + strings[66] + androidId + strings[72]
                + macAddr + strings[77] + seq);
        long juid = CoreInfo.getJuid();
        // A random request id is stored through RequestIds and written into the packet, so later
        // code can match it.
        int rid = Math.abs(new Random().nextInt());
        RequestIds.setRequestId(rid);
        // 长度临时占位
        OutputDataUtil outputDataUtil = new OutputDataUtil(20 * 1024);
        // The first two bytes hold the packet length. A zero placeholder goes here, and writeU16At
        // patches it once current() gives the total written, including these two bytes.
        outputDataUtil.writeU16(0);// 长度
        outputDataUtil.writeU8(13);// 类型
        outputDataUtil.writeU8(0);
        outputDataUtil.writeU64(juid);
        outputDataUtil.writeU32(rid);
        outputDataUtil.writeU64(0L);
        // Each string is written with its own length prefix, using platform-default bytes; a null
        // appKey, imei, androidId or MAC throws NullPointerException here.
        outputDataUtil.writeByteArrayincludeLength(appKey.getBytes());// appKey
        outputDataUtil.writeByteArrayincludeLength(imei.getBytes());// IMEI
        outputDataUtil.writeByteArrayincludeLength(androidId.getBytes());// Android ID
        outputDataUtil.writeU8(0);
        outputDataUtil.writeByteArrayincludeLength(macAddr.getBytes());// MAC
        SessionDispatcher.getInstance().nextSeq();
        outputDataUtil.writeU8(seq);// userSeq
        int length = outputDataUtil.current();
        outputDataUtil.writeU16At(length, 0);// 置长度

        byte[] sendData = PacketEncoder.encode(outputDataUtil.toByteArray(), 0);
        // If encoding fails, nothing is sent and registration reports false.
        if (sendData == null) {
            return false;
        }
        // Only -991 aborts here. Any other send result still goes on to wait for a reply.
        if (Protocol.SendData(sessionId, sendData, 0) == -991) {
            return false;
        }

        int received = Protocol.RecvPush(sessionId, recvBuf, 30);
        // A positive count means a reply arrived; zero or a negative value is logged with that
        // value, and the result stays false.
        if (received > 0) {
            JResponse response = ResponseParser.parse(recvBuf);
            if (response == null) {
                Logger.error(strings[3], strings[69]);
            } else {
                Logger.debug(strings[3], response.toString());
                // A reply for any other command fails the registration at once, without saving a
                // code.
                if (response.getCommand() != RegisterResponse.COMMAND) {
                    Logger.error(strings[3], strings[73]);
                    return false;
                }
                RegisterResponse msg = (RegisterResponse) response;
                String registrationId, deviceId;

                int err = msg.code;

                // The code is saved and recorded before branching, so failed registrations are
                // tracked too.
                CoreInfo.saveRegisterCode(context, err);

                ResultRecorder.getInstance().recordRegisterResult(err);
                if (err == 0) {
                    result = true;
                    long userId = msg.getJuid();
                    String sessionToken = msg.getToken();
                    registrationId = msg.getRegistrationId();
                    deviceId = msg.getDeviceId();

                    Logger.infoDetail(strings[3], strings[67] + userId + strings[78] + registrationId + strings[64] + deviceId);
                    // 不在日志中输出令牌
                    Logger.verbose(strings[3], strings[74] + "***");
                    // An empty registration id or a zero user id is only logged. The ids are still
                    // stored and true is returned.
                    if (StringUtils.isEmpty(registrationId) || 0L == userId) {
                        Logger.errorDetail(strings[3], strings[71]);
                    }
                    PushHelper.saveIds(context, deviceId);
                    // The new identity is persisted and also copied into the AppConfig static
                    // fields that other code reads.
                    CoreInfo.saveRegistration(userId, sessionToken, registrationId, deviceId, AppConfig.appKey);
                    AppConfig.userId = userId;
                    AppConfig.sessionToken = sessionToken;
                    PushHelper.sendPushBroadcastExtra(context, strings[68], strings[70], registrationId);
                } else {
                    // A nonzero code is handed to handleErrorCode with logging on; codes such as
                    // 1005, 1006 and 1009 also stop the session.
                    handleErrorCode(context, err, true);
                }
            }
        } else {
            Logger.errorDetail(strings[3], strings[75] + received);
        }
        return result;
    }

    /**
     * 进行连接
     *
     * @param conn      Connection
     * @param sessionId long
     * @param config    ServerConfig
     * @return boolean
     */
    public static boolean connect(Connection conn, long sessionId, ServerConfig config) {
        boolean result = false;
        synchronized (ConnectionHelper.class) {
            // Without a config, the stored server address is tried first; thanks to the
            // short-circuit ||, the fallback runs only if that attempt fails.
            if (config == null) {
                String host = CoreInfo.getServerHost();
                int port = CoreInfo.getServerPort();

                // Only the host is checked for null here; a stored port of 0 is still passed to
                // initPush.
                if (host != null) {
                    Logger.debugDetail(strings[3], strings[79] + host + strings[1] + port);
                    result = initPush(conn, sessionId, host, port) == 0 ||
                            connectFallback(conn, sessionId) == 0;
                } else {
                    result = connectFallback(conn, sessionId) == 0;
                }
            } else {
                int ret = -1;
                String host = config.getHost();
                int port = config.getPort();

                Logger.debugDetail(strings[3], strings[84] + host + strings[1] + port);
                // The main address is tried only with a non-null host and a nonzero port.
                // Otherwise ret stays -1 and the backups are tried.
                if (null != host && 0 != port) {
                    ret = initPush(conn, sessionId, host, port);
                } else {
                    Logger.warnDetail(strings[3], strings[80]);
                }

                if (ret != 0) {
                    int index = 0;
                    // The backup host and port lists are read in parallel by index, so
                    // getBackupPorts() must hold an entry at each index of getBackupHosts().
                    for (String backup : config.getBackupHosts()) {
                        host = backup;
                        port = config.getBackupPorts().get(index);
                        Logger.debugDetail(strings[3], strings[83] + host + strings[1] + port + strings[82] + index);
                        ret = initPush(conn, sessionId, host, port);
                        if (ret == 0) {
                            break;
                        }
                        index++;
                    }
                }

                // host and port hold whichever address succeeded. If the main address fails and
                // backup index 1 succeeds, backup 1 is saved. Fallback successes are saved inside
                // connectFallback itself.
                if (ret == 0) {
                    result = true;
                    CoreInfo.saveServerAddress(host, port);
                    Logger.infoDetail(strings[3], strings[5] + host + strings[1] + port);
                } else {
                    if (ret != 0) {
                        // The full fallback sequence runs only after the main address and every
                        // backup have failed.
                        ret = connectFallback(conn, sessionId);
                    }
                    result = ret == 0;

                    if (!result) {
                        Logger.warnDetail(strings[3], strings[81]);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 构造IP解析的请求数据包
     */
    private static byte[] buildDiscoveryPacket(Context context, String appKey, long uid) {
        // Fills a fixed 128-byte request. Offset 2 holds the network text, 34 the operator number,
        // 38 the truncated uid, 42 the app key, 92 the strings[86] text and 102 a zero int.
        String networkType = PushHelper.getNetworkType(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[85]);
        String networkOperator;
        // A null TelephonyManager, or a throw from getNetworkOperator, lands in the catch and
        // leaves the operator empty.
        try {
            networkOperator = tm.getNetworkOperator();
        } catch (Exception e) {
            e.printStackTrace();
            networkOperator = "";
        }

        int simOperator = 0;
        short version = SessionDispatcher.getInstance().getVersion();
        // The version is prepended as decimal text; version 3 with network type "abc" becomes
        // "3abc".
        networkType = version + networkType;
        try {
            // The MCC+MNC digits become an int. Empty or non-numeric text leaves simOperator at 0.
            simOperator = Integer.parseInt(networkOperator);
        } catch (Exception e) {
        }
        // Keeping the low 31 bits gives a non-negative int; uid 0x100000005 becomes 5.
        int truncatedUid = (int) (uid & 0x7fffffff);
        // Keys longer than 50 characters are cut to their first 49; a key of exactly 50 is kept as
        // is.
        if (appKey.length() > 50) {
            appKey = appKey.substring(0, 49);
        }
        byte[] data = new byte[128];
        byte[] shortStr = new byte[]{};
        System.arraycopy(shortStr, 0, data, 0, shortStr.length);
        ProtocolUtil.fillStringData(data, networkType, 2);
        ProtocolUtil.fillIntData(data, simOperator, 34);
        ProtocolUtil.fillIntData(data, truncatedUid, 38);
        ProtocolUtil.fillStringData(data, appKey, 42);
        ProtocolUtil.fillStringData(data, strings[86], 92);
        ProtocolUtil.fillIntData(data, 0, 102);
        return data;
    }

    /**
     * 由推送服务发起连接
     *
     * @param context Context
     * @param reason  ReconnectReason
     */
    public static void connect(Context context, ReconnectReason reason) {
        // Only the reason's name is logged. The actual reconnect happens asynchronously once
        // ConnectionManager handles message 1003.
        Logger.debug(strings[3], reason.name());
        ConnectionManager.getInstance(context).post(1003);
    }

    /**
     * Returns the server's login code, or -1 when encoding fails, no login reply is parsed, or the
     * server answers 10000.
     */
    public static int syncServerTime(Context context, long sessionId) {
        byte[] revBuf = new byte[128];
        long uid = CoreInfo.getUid();
        String devKey = StringUtils.emptyIfNull(CoreInfo.getDeviceKey());
        String packageName = CoreInfo.getPackageName();
        int jcoreVersionCode = 0;
        int janalyticsVersionCode = 0;
        int jshareVersionCode = 0;
        int jpushVersionCode = 0;
        // Each SDK's version name becomes a numeric code only when it is present; an absent SDK is
        // sent as 0.
        String jcoreVersionName = SessionManager.getInstance().getSdkVersion(SdkType.JCORE.name(), "");
        if (!TextUtils.isEmpty(jcoreVersionName)) {
            jcoreVersionCode = PushHelper.parseVersionCode(jcoreVersionName);
        }
        String janalyticsVersionName = SessionManager.getInstance().getSdkVersion(SdkType.JANALYTICS.name(), "");
        if (!TextUtils.isEmpty(janalyticsVersionName)) {
            janalyticsVersionCode = PushHelper.parseVersionCode(janalyticsVersionName);
        }
        String jshareVersionName = SessionManager.getInstance().getSdkVersion(SdkType.JSHARE.name(), "");
        if (!TextUtils.isEmpty(jshareVersionName)) {
            jshareVersionCode = PushHelper.parseVersionCode(jshareVersionName);
        }
        String jpushVersionName = SessionManager.getInstance().getSdkVersion(SdkType.JPUSH.name(), "");
        if (!TextUtils.isEmpty(jpushVersionName)) {
            jpushVersionCode = PushHelper.parseVersionCode(jpushVersionName);
        }
        byte networkType = DeviceInfo.getInstance().getNetworkType(context);

        Logger.infoDetail(strings[3], strings[25] + uid + strings[43] + packageName + strings[34] + jcoreVersionCode +
                strings[23] + jpushVersionCode
                + strings[35] + janalyticsVersionCode + strings[37] + jshareVersionCode + strings[26] + networkType);


        long startTime = System.currentTimeMillis();
        int ret;
        boolean reportFail = false;

        // 当前序列号自增
        short seq = SessionDispatcher.getInstance().nextSeq();
        Logger.debug(strings[3], strings[24] + uid + strings[40] + seq);

        long juid = CoreInfo.getJuid();

        // 长度临时占位
        OutputDataUtil outputDataUtil = new OutputDataUtil(20 * 1024);
        // Same length-placeholder scheme as register(): the two-byte length is patched at offset 0
        // once all fields are written.
        outputDataUtil.writeU16(0);// 长度
        outputDataUtil.writeU8(17);// 类型
        outputDataUtil.writeU8(1);
        outputDataUtil.writeU64(juid);
        outputDataUtil.writeU32(0L);
        outputDataUtil.writeU64(uid);
        outputDataUtil.writeU8(97);
        outputDataUtil.writeU8(0);
        outputDataUtil.writeU16(0);
        outputDataUtil.writeByteArrayincludeLength(devKey.getBytes());
        outputDataUtil.writeU32(jpushVersionCode);// push
        outputDataUtil.writeU32(janalyticsVersionCode);// analytics
        outputDataUtil.writeU32(jshareVersionCode);// share
        outputDataUtil.writeU32(jcoreVersionCode);// core
        outputDataUtil.writeByteArrayincludeLength(packageName.getBytes());
        outputDataUtil.writeU8(0);
        outputDataUtil.writeU8(seq);// userSeq
        outputDataUtil.writeU8(networkType);// 网络类型
        int length = outputDataUtil.current();
        outputDataUtil.writeU16At(length, 0);// 置长度

        byte[] sendData = PacketEncoder.encode(outputDataUtil.toByteArray(), 1);
        // An encoding failure returns -1 before any send, and no event is reported.
        if (sendData == null || sendData.length <= 0) {
            return -1;
        }
        // LogPush sends the packet and receives the reply in one call, filling revBuf.
        ret = Protocol.LogPush(sessionId, revBuf, sendData, 0);
        long endTime = System.currentTimeMillis();
        // Both 0 and 9999 go on to parse the reply. Any other code is reported as a failure and
        // returned unchanged.
        if (0 != ret && 9999 != ret) {
            Logger.warnDetail(strings[3], strings[39] + ret);
            reportFail = true;
        } else {
            LoginResponse loginResponse = null;
            JResponse msg = ResponseParser.parse(revBuf);
            if (msg instanceof LoginResponse) {
                loginResponse = (LoginResponse) msg;
            }
            // A missing reply, or one of another type, records an event flagged as failed and
            // returns -1.
            if (null == loginResponse) {
                Logger.warnDetail(strings[3], strings[39] + ret + strings[29]);
                EventReporter.recordEvent(context, ret, endTime - startTime, 1);
                return -1;
            }
            Logger.debug(strings[3], loginResponse.toString());

            ret = loginResponse.code;
            ResultRecorder.getInstance().recordLoginResult(ret);
            if (ret == 0) {
                int sid = loginResponse.getSid();
                // The server time is multiplied by 1000, so a value of 5 is stored as 5000.
                long serverTime = loginResponse.getServerTime() * 1000L;
                CoreInfo.setSid(sid);
                CoreInfo.setServerTime(serverTime);
                Logger.infoDetail(strings[3], strings[42] + sid + strings[27] + serverTime);
                Logger.debugDetail(strings[3], strings[36]);
                try {
                    Bundle bundle = new Bundle();
                    // The broadcast JSON carries both the server time and the local clock at this
                    // moment.
                    JSONObject object = new JSONObject();
                    object.put(strings[33], serverTime);
                    object.put(strings[38], System.currentTimeMillis());
                    bundle.putString(strings[28], object.toString());
                    PushHelper.sendPushBroadcast(context, strings[31], bundle);
                } catch (JSONException e) {
                    Logger.warn(strings[3], strings[32] + e.getMessage());
                }
            } else if (ret == 10000) {
                Logger.warnDetail(strings[3], strings[30] + ret);
                ret = -1;
                reportFail = true;
            } else {
                // Other nonzero codes are returned unchanged and reported with the failure flag
                // cleared.
                Logger.warnDetail(strings[3], strings[41] + ErrorCodes.describe(ret));
            }
        }
        // The event records the final code and the elapsed milliseconds around LogPush.
        EventReporter.recordEvent(context, ret, endTime - startTime, reportFail ? 1 : 0);
        return ret;
    }


    /**
     * Resolution runs on its own thread and is awaited for at most 3000 ms; whatever getAddress()
     * holds then is returned, so a slow lookup does not hold the caller longer. An interrupt logs
     * an error and returns null.
     */
    private static InetAddress resolveHost(String host) {
        InetAddress serverHost = null;
        DnsResolveThread dnsThread = new DnsResolveThread(host);
        try {
            dnsThread.start();
            dnsThread.join(3000L);
            serverHost = dnsThread.getAddress();
        } catch (InterruptedException e) {
            Logger.error(strings[3], strings[22]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverHost;
    }

    public static void startSession() {
        Logger.debug(strings[3], strings[44]);
        CoreInfo.startSession();
    }

    /**
     * Called only from handleErrorCode for the codes that end the session.
     */
    private static void stopSession() {
        Logger.debug(strings[3], strings[63]);
        CoreInfo.stopSession();
    }

}
