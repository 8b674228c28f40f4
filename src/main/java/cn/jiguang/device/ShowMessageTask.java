/*
 * Runnable that shows a long Toast using the captured context and text; run must execute on a
 * thread with a Looper.
 */
package cn.jiguang.device;

import android.content.Context;
import android.widget.Toast;

/**
 * 在主线程上以 Toast 显示提示
 */
public final class ShowMessageTask implements Runnable {
    private final Context context;
    private final String message;

    public ShowMessageTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
