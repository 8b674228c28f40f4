/*
 * Push bridge whose init, resume and stop calls report success without doing anything, whose
 * account and tag setters are empty, and whose registration ID is an empty string.
 */
package org.cocos2dx.lib;

public class MiPushHelper {
    private static final String TAG = MiPushHelper.class.getName();

    public static void SetPushUserAccount(String usrAccount) {

    }

    public static void UnSetPushUserAccount(String usrAccount) {

    }

    public static boolean InitPush() {
        return true;
    }

    public static boolean ResumePush() {
        return true;
    }

    public static boolean StopPush() {
        return true;
    }

    // 设置推送的Tag
    public static void SetPushTag(String tag) {

    }

    // 获得推送的RegID
    public static String GetPushRegID() {
        return "";
    }
}
