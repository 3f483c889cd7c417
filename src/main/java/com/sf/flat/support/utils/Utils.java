package com.sf.flat.support.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Utils {
    public static boolean isSocial = false;
    public static boolean isSocialCB = false;
    private static String calback;

    public static boolean isDebug() {
        Context ctx = XFramework.getApplicationContext();
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getCalback() {
        return calback;
    }

    public static void setCalback(String callback) {
        calback = callback;
    }

    public static String getPropChannel() {
        return getChannel(XFramework.getApplicationContext());
    }

    public static String getChannel(Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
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

    public static String getIMEI(Context ctx) {
        try {
            return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getImei(0);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getIMEI2(Context ctx) {
        try {
            return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getImei(1);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 0 no network, 1 wifi, 2 mobile, 3 other.
     */
    public static int getNetStatus(Context ctx) {
        try {
            NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
        } catch (Throwable t) {
            return 0;
        }
    }
}
