/*
 * Constants 1 to 4 naming where a device ID came from: a cached copy, settings, the SD card, or a
 * freshly generated one.
 */
package cn.jiguang.device;

/**
 * 设备 ID 的来源，PushHelper.idType 记为来源值减一
 */
public final class IdSource {
    public static final int CACHED = 1;
    public static final int SETTINGS = 2;
    public static final int SDCARD = 3;
    public static final int GENERATED = 4;

    private IdSource() {
    }
}
