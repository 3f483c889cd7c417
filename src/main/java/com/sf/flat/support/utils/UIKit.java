/*
 * Runs Runnables on the main thread through one Handler on the main looper, created on first use.
 */
package com.sf.flat.support.utils;

import android.os.Handler;
import android.os.Looper;

public class UIKit {
    private static Handler mainHandler;

    private static Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void post(Runnable r) {
        handler().post(r);
    }

    /**
     * The delay comes first here, the reverse of Handler.postDelayed's argument order.
     */
    public static void postDelayed(long ms, Runnable r) {
        handler().postDelayed(r, ms);
    }
}
