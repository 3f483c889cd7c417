/*
 * Static helpers. They hold the state of a pending social share, which SocialHandler reads and
 * clears, and they look up the debuggable flag, the install channel, device identifiers and the
 * connection type. Each lookup that can throw catches everything and falls back to an empty
 * string, null or 0, so it does not fail its caller.
 */
package com.sf.flat.support.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Utils {
    /**
     * Set while a share waits for its result. SocialHandler.finish answers the page only while
     * this is true, and sets it back to false when it answers.
     */
    public static boolean isSocial = false;
    /**
     * Set to true once the page has had its result. While it is true, SocialHandler drops later
     * results, until something resets it to false.
     */
    public static boolean isSocialCB = false;
    /**
     * Name of the page function that receives the share result as {"r":"ok"} or {"r":"fail"};
     * while it is null, no result is delivered.
     */
    private static String calback;

    public static boolean isDebug() {
        Context ctx = XFramework.getApplicationContext();
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute, so this is true for debug
        // builds. It throws if XFramework.init has not run.
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getCalback() {
        return calback;
    }

    public static void setCalback(String callback) {
        calback = callback;
    }

    /**
     * Uses the Application stored by XFramework.init. Before init, the null context fails inside
     * getChannel's try block, so the result is "".
     */
    public static String getPropChannel() {
        return getChannel(XFramework.getApplicationContext());
    }

    public static String getChannel(Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // The value is read as an Object and turned into a string with String.valueOf, because
            // a numeric channel value may be stored as a number. A missing meta-data block, a
            // missing key or any exception gives "".
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (Throwable t) {
            LogHelper.d("Utils", "getChannel err:" + t.getMessage());
        }
        return "";
    }

    public static String getAndroidId(Context ctx) {
        try {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * getImei(slot) exists from API 26 and needs the phone-state permission. A missing permission,
     * a missing slot or an older platform all end in the catch block, which returns null.
     */
    public static String getIMEI(Context ctx) {
        try {
            return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getImei(0);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same as getIMEI, for the second SIM slot (index 1).
     */
    public static String getIMEI2(Context ctx) {
        try {
            return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getImei(1);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The connection type as OpenRTB numbers it: 0 none or unknown, 1 ethernet, 2 wifi, 3 mobile of an
     * unknown generation, 4 2G, 5 3G, 6 4G, 7 5G.
     */
    public static int getNetStatus(Context ctx) {
        try {
            // A missing active network and one that is not yet connected both give 0. For example,
            // Wi-Fi gives 2, and an LTE mobile link goes to mobileGeneration and gives 6.
            NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    return 1;
                case ConnectivityManager.TYPE_WIFI:
                    return 2;
                case ConnectivityManager.TYPE_MOBILE:
                    return mobileGeneration(info.getSubtype());
                default:
                    return 0;
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Groups telephony subtypes by generation: GSM-era types give 4, UMTS/EVDO/HSPA-era types give
     * 5, LTE and IWLAN give 6, and NR gives 7. Any subtype not listed, such as
     * NETWORK_TYPE_UNKNOWN, gives 3.
     */
    private static int mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 5;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 6;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 7;
            default:
                return 3;
        }
    }
}
