package com.android.col.buzz;

import android.content.Context;

import com.sf.flat.support.utils.LogHelper;

public class AppEnv {
    private static Context context;

    /**
     * PPC.init passes the application context, so no activity is held here.
     */
    static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void log(String msg) {
        LogHelper.log(msg);
    }
}
