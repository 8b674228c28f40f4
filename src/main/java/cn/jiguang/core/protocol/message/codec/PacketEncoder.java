package cn.jiguang.core.protocol.message.codec;

/**
 * 检查请求包的长度字段，合格的包原样发出
 */
public final class PacketEncoder {

    private PacketEncoder() {
    }

    /**
     * @param data 以两字节长度开头的请求
     * @param type 0 为注册，1 为登录
     * @return 待发送的数据，长度不符时为 null
     */
    public static byte[] encode(byte[] data, int type) {
        if (data == null || data.length < 4) {
            return null;
        }
        int length = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        return length == data.length ? data : null;
    }
}
