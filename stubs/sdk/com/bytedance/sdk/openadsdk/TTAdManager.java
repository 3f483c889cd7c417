// Stand-in for the CSJ (Pangle) ad SDK's ad manager: the stand-in network needs no permission.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    /**
     * Empty, unlike the SDK's method, so no permission is ever requested.
     */
    public void requestPermissionIfNecessary(Context context) {
    }
}
