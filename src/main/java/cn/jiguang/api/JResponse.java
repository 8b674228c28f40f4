/*
 * Base for parsed server replies: each subclass fixes its command number and fills the public code
 * field while it reads its own body.
 */
package cn.jiguang.api;

import java.nio.ByteBuffer;

/**
 * 服务器应答：两字节长度、一字节命令、一字节版本，然后是命令自己的内容
 */
public class JResponse {
    private final int command;
    public int code;

    protected JResponse(int command) {
        this.command = command;
    }

    public final int getCommand() {
        return command;
    }

    /** 读出两字节长度的字符串 */
    public static String readString(ByteBuffer in) {
        // The mask reads the length as unsigned, 0 to 65535. The bytes are decoded with the
        // platform default charset.
        byte[] bytes = new byte[in.getShort() & 0xffff];
        in.get(bytes);
        return new String(bytes);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[command=" + command + ", code=" + code + "]";
    }
}
