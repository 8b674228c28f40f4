/*
 * Keep-alive alarm receiver that hands each firing to the connection thread.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.device.PushHelper;
import cn.jiguang.handler.ConnectionManager;

/**
 * 保活闹钟：发心跳 (或重连)，再安排下一次闹钟
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Posting hands the keep-alive to the connection thread so the receiver returns quickly,
        // and the next alarm is then booked.
        ConnectionManager.getInstance(context).post(PushJobService.KEEP_ALIVE);
        PushHelper.scheduleAlarm(context);
    }
}
