/*
 * Writes fields into a fixed-size packet at given offsets, with integers in big-endian order.
 */
package cn.jiguang.api.utils;

/**
 * 向定长数据包的指定位置填写字段
 */
public final class ProtocolUtil {

    private ProtocolUtil() {
    }

    /** 写入字符串的字节，遇到数据包末尾截断 */
    public static void fillStringData(byte[] data, String value, int offset) {
        byte[] bytes = value.getBytes();
        // Copies no more than the room left after offset: a 10-byte string at offset 60 of a
        // 64-byte packet keeps its first 4 bytes. The string is encoded with the default charset.
        int n = Math.min(bytes.length, data.length - offset);
        System.arraycopy(bytes, 0, data, offset, n);
    }

    /** 以网络字节序写入四字节整数 */
    public static void fillIntData(byte[] data, int value, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
