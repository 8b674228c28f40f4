/*
 * Job entry point that turns each scheduled job into a keep-alive message for the push connection.
 */
package cn.jpush.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import cn.jiguang.handler.ConnectionManager;

/**
 * 网络任务 (123、124)：保持推送连接
 */
public class PushJobService extends JobService {
    /** 消息线程上的保活：断开时重连，否则发心跳 */
    static final int KEEP_ALIVE = 1022;

    @Override
    public boolean onStartJob(JobParameters params) {
        ConnectionManager.getInstance(this).post(KEEP_ALIVE);
        // Returning false tells the scheduler the job is finished, because the real work runs
        // later on the connection thread.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means an interrupted job is not rescheduled.
        return false;
    }
}
