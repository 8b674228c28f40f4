/*
 * Turns system broadcasts into connection messages: connectivity changes become connect or
 * disconnect, and any other action becomes a keep-alive.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jiguang.device.PushHelper;
import cn.jiguang.handler.ConnectionManager;

/**
 * 网络变化时连接或断开，其他系统事件时保活
 */
public class PushReceiver extends BroadcastReceiver {
    /**
     * Message codes for the connection thread, picked from the current network state when a
     * connectivity broadcast arrives.
     */
    static final int NETWORK_CONNECTED = 1004;
    static final int NETWORK_DISCONNECTED = 1005;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectionManager manager = ConnectionManager.getInstance(context);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Example: a connectivity broadcast with no usable network posts 1005, and any other
            // action falls to the else branch and posts 1022.
            manager.post(PushHelper.isNetworkAvailable(context) ? NETWORK_CONNECTED : NETWORK_DISCONNECTED);
        } else {
            manager.post(PushJobService.KEEP_ALIVE);
        }
    }
}
