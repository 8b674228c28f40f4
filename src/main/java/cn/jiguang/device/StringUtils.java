/*
 * Null-tolerant string checks and an MD5 hex digest.
 */
package cn.jiguang.device;

import java.security.MessageDigest;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        // A string of only whitespace also counts as empty.
        return s == null || s.trim().length() == 0;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * 将字符串编码为 MD5 十六进制串，失败时原样返回
     */
    public static String encode(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits with any leading zero kept, so a
                // successful result is 32 characters long.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Returns the input unchanged on failure; a null input throws inside the try and comes
            // back as null.
            return s;
        }
    }
}
