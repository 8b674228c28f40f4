/*
 * Joins the stored UDID (null becomes "") and CoreInfo's broadcast extra with "$$" into one
 * identity string for reports.
 */
package cn.jiguang.core.report;

import cn.jiguang.device.StringUtils;
import cn.jiguang.storage.CoreInfo;

/**
 * 上报所用的身份：设备 ID 与注册 ID
 */
public final class ReportIdentity {

    private ReportIdentity() {
    }

    public static String getIdentity() {
        return StringUtils.emptyIfNull(CoreInfo.getUdid()) + "$$" + CoreInfo.getBroadcastExtra();
    }
}
