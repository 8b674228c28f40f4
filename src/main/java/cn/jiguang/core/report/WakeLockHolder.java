/*
 * Singleton slot for one shared PowerManager.WakeLock; it only stores and returns the reference
 * and never acquires or releases it.
 */
package cn.jiguang.core.report;

import android.os.PowerManager;

public final class WakeLockHolder {
    private static final WakeLockHolder INSTANCE = new WakeLockHolder();
    private PowerManager.WakeLock lock;

    private WakeLockHolder() {
    }

    public static WakeLockHolder getInstance() {
        return INSTANCE;
    }

    public PowerManager.WakeLock getLock() {
        return lock;
    }

    public void setLock(PowerManager.WakeLock lock) {
        this.lock = lock;
    }
}
