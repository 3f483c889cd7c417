package com.android.col.buzz;

import android.app.Activity;
import android.view.MotionEvent;

import com.sf.flat.da.DAManager;

public class PPC {
    public static void init(Activity activity, String gameId) {
        // Only the application context is kept, so the activity is not held past its life.
        AppEnv.init(activity.getApplicationContext());
        GameInfo game = new GameInfo();
        game.gameKey = gameId;
        // Replaces any earlier game.
        GameInfo.current = game;
        DaController.instance.sdkManager = DAManager.getInstance();
    }

    /**
     * Lets a module take over an activity call (cls 6: MainActivity, method: the lifecycle step); none does.
     */
    public static Object rcP(int cls, int method, Object target, Object[] args) {
        return null;
    }

    public static void dt(MotionEvent ev) {
    }
}
