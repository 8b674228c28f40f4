/*
 * Parses a register reply body: an unsigned two-byte code and then, on success, an eight-byte user
 * ID followed by three length-prefixed strings. For a non-zero code, juid stays 0 and the strings
 * stay null.
 */
package cn.jiguang.core.protocol.message;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;

/**
 * 注册应答：结果码、用户 ID、令牌、注册 ID、设备 ID
 */
public final class RegisterResponse extends JResponse {
    public static final int COMMAND = 0;
    private long juid;
    private String token;
    private String registrationId;
    private String deviceId;

    public RegisterResponse(ByteBuffer in) {
        super(COMMAND);
        code = in.getShort() & 0xffff;
        if (code == 0) {
            juid = in.getLong();
            // These reads must follow the wire order of token, registration ID and device ID;
            // swapping them would put each string in the wrong field.
            token = readString(in);
            registrationId = readString(in);
            deviceId = readString(in);
        }
    }

    public long getJuid() {
        return juid;
    }

    public String getToken() {
        return token;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
