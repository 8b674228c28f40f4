/*
 * Turns a raw reply packet into a typed JResponse by reading its four-byte header and choosing the
 * subclass from the command byte: 0 for register, 1 for login. A truncated body throws
 * BufferUnderflowException, which becomes null.
 */
package cn.jiguang.core.protocol.message.codec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;
import cn.jiguang.core.protocol.message.LoginResponse;
import cn.jiguang.core.protocol.message.RegisterResponse;

/**
 * 把收到的应答包解析为 JResponse
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    /** @return 解析结果，包不完整或命令未知时为 null */
    public static JResponse parse(byte[] buf) {
        try {
            ByteBuffer in = ByteBuffer.wrap(buf);
            int length = in.getShort() & 0xffff;
            // The declared length includes the header, so anything under 4 or longer than the
            // bytes received is rejected.
            if (length < 4 || length > buf.length) {
                return null;
            }
            // The limit stops body reads at the packet's end, so trailing bytes can't be consumed
            // as body fields.
            in.limit(length);
            int command = in.get() & 0xff;
            // Skips the version byte.
            in.get();
            switch (command) {
                case RegisterResponse.COMMAND:
                    return new RegisterResponse(in);
                case LoginResponse.COMMAND:
                    return new LoginResponse(in);
                default:
                    return null;
            }
        } catch (BufferUnderflowException e) {
            return null;
        }
    }
}
