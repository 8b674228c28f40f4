/*
 * Growable big-endian byte writer for protocol packets. The cursor pos counts the bytes written,
 * and toByteArray copies exactly those bytes.
 */
package cn.jiguang.api.utils;

import java.util.Arrays;

/**
 * 按网络字节序写协议数据
 */
public final class OutputDataUtil {
    private byte[] buf;
    private int pos;

    public OutputDataUtil(int capacity) {
        buf = new byte[capacity];
    }

    private void ensure(int n) {
        if (pos + n > buf.length) {
            // Grows to double the size or to exactly what is needed, whichever is larger: a
            // 32-byte buffer at pos 30 writing 8 bytes grows to 64.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
        }
    }

    private void writeBytes(long value, int n) {
        ensure(n);
        // Emits the low n bytes, most significant first: writeU16(0x1234) writes 0x12 then 0x34,
        // and higher bits are dropped.
        for (int i = n - 1; i >= 0; i--) {
            buf[pos++] = (byte) (value >>> (i * 8));
        }
    }

    public void writeU8(int value) {
        writeBytes(value, 1);
    }

    public void writeU16(int value) {
        writeBytes(value, 2);
    }

    public void writeU32(long value) {
        writeBytes(value, 4);
    }

    public void writeU64(long value) {
        writeBytes(value, 8);
    }

    /**
     * Overwrites two bytes in place without moving pos or growing the buffer, so at must point
     * inside bytes already written, as when back-filling a length.
     */
    public void writeU16At(int value, int at) {
        buf[at] = (byte) (value >>> 8);
        buf[at + 1] = (byte) value;
    }

    /** 先写两字节长度，再写内容 */
    public void writeByteArrayincludeLength(byte[] bytes) {
        writeU16(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buf, pos, bytes.length);
        pos += bytes.length;
    }

    public int current() {
        return pos;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, pos);
    }
}
