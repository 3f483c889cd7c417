// Stand-in for the CSJ (Pangle) ad SDK's entry point: no ad network is contacted.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    private static final TTAdManager manager = new TTAdManager();

    public static TTAdManager getAdManager() {
        return manager;
    }
}
