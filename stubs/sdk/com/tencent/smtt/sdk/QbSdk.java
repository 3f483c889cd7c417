// Stand-in for the X5 web engine SDK's QbSdk (not served by any registry): no engine is downloaded;
// the "engine" is the system web view that com.tencent.smtt.sdk.WebView hands on to.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {
    private static boolean coreInited = false;

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean success);
    }

    public static boolean isTbsCoreInited() {
        return coreInited;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            coreInited = true;
            callback.onCoreInitFinished();
            // Always true here; the SDK reports false when the X5 core fails.
            callback.onViewInitFinished(true);
        });
    }
}
