/*
 * Placeholder push bridge: each start, resume and stop call returns false, setting a tag does
 * nothing, and the registration ID is null.
 */
package org.cocos2dx.lib;

public class JPushHelper
{
    public static boolean InitPush()
    {
        return false;
    }

    public static boolean ResumePush()
    {
        return false;
    }

    public static boolean StopPush()
    {
        return false;
    }

    // 设置推送的Tag
    public static void SetPushTag(String tag)
    {

    }

    // 获得推送的RegID
    public static String GetPushRegID()
    {
        return null;
    }
}
