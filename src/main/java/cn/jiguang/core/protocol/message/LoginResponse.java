/*
 * Parses a login reply body after the header. The session ID and server time are read only when
 * code is 0; otherwise both stay 0.
 */
package cn.jiguang.core.protocol.message;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;

/**
 * 登录应答：结果码、会话密钥、服务器时间 (秒)
 */
public final class LoginResponse extends JResponse {
    public static final int COMMAND = 1;
    private int sid;
    private long serverTime;

    public LoginResponse(ByteBuffer in) {
        super(COMMAND);
        code = in.getShort() & 0xffff;
        if (code == 0) {
            sid = in.getInt();
            // Masking keeps the unsigned four-byte seconds value positive above 2^31.
            serverTime = in.getInt() & 0xffffffffL;
        }
    }

    public int getSid() {
        return sid;
    }

    public long getServerTime() {
        return serverTime;
    }
}
