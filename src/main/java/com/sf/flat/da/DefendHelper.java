package com.sf.flat.da;

import android.app.Activity;

public class DefendHelper {
    private static final DefendHelper instance = new DefendHelper();
    private Activity activity;

    public static DefendHelper instance() {
        return instance;
    }

    public void init(Activity activity) {
        // Keeps the last activity passed; a later init replaces it.
        this.activity = activity;
    }
}
