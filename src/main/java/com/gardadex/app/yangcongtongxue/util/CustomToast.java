/*
 * Shows a toast for a caller-chosen time by canceling a long toast after a delay.
 */
package com.gardadex.app.yangcongtongxue.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class CustomToast {

    /**
     * 显示给定毫秒数的Toast
     */
    public static void showToast(Context context, String text, int duration) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        // The Handler is tied to the calling thread's Looper, so this must run on a thread with
        // one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }
}
