/*
 * Rich push fields read by the display code: web address, cached local copy, display and jump
 * modes, and a full-screen flag.
 */
package cn.jpush.android.data;

/**
 * 富媒体推送：网页地址、本地缓存与显示方式
 */
public class RichPushData extends PushData {
    private static final long serialVersionUID = 1L;

    public int displayType;
    public int jumpType;
    public String url;
    public String localPath;
    public boolean fullScreen;
}
