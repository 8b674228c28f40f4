/*
 * Maps known numeric server result codes to English descriptions for logs.
 */
package cn.jiguang.util;

/**
 * 服务器结果码的说明
 */
public final class ErrorCodes {

    private ErrorCodes() {
    }

    public static String describe(int code) {
        switch (code) {
            case 1005:
                return "the package name does not match the app key";
            case 1006:
                return "the app is not registered for this package";
            case 1007:
                return "the device is not registered yet";
            case 1008:
                return "the app key is invalid";
            case 1009:
                return "the app key has no push service";
            case 10000:
                return "the server is busy";
            case 10001:
                return "the device id is invalid";
            default:
                // Unknown codes give an empty string, never null, so callers can concatenate
                // without a check.
                return "";
        }
    }
}
