package com.sf.flat.sj;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.sf.flat.da.DAManager;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Properties for the page and the ad side: "sys." keys are read from the device, the rest is page data.
 */
public class SystemJSDelegate {
    private static final String PROP_GET = "sys.prop.get.";
    private static final String PROP_APP_IS = "sys.prop.app_is.";
    private static final String PROP_TAG = "sys.prop.tag.";

    public static String getProperty(String key) {
        if (key == null) {
            // A null key returns null instead of throwing.
            return null;
        }
        // daList and deviceId are answered before the sys. check, so page data stored under these
        // two keys is never read back.
        if ("daList".equals(key)) {
            return DAManager.getInstance().getList();
        }
        if ("deviceId".equals(key)) {
            return XFramework.getDeviceUUID();
        }
        // Keys without the sys. prefix are page data from setProperty; unset keys return null.
        if (!key.startsWith("sys.")) {
            return XFramework.getJSData(key, null);
        }
        try {
            return getSystemProperty(XFramework.getApplicationContext(), key);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void setProperty(String key, String value) {
        // Setting null removes the key, so a later getProperty returns null.
        if (value == null) {
            XFramework.clearJSData(key);
        } else {
            XFramework.setJSData(key, value);
        }
    }

    private static String getSystemProperty(Context ctx, String key) throws Exception {
        if (key.startsWith(PROP_GET)) {
            // Answers as a one-element JSON array built from the key's suffix.
            return new JSONArray().put(XFramework.prop(key.substring(PROP_GET.length()))).toString();
        }
        if (key.startsWith(PROP_APP_IS)) {
            // e.g. sys.prop.app_is.com.example.app gives {"hit":true} when that package is
            // installed.
            return "{\"hit\":" + isInstalled(ctx, key.substring(PROP_APP_IS.length())) + "}";
        }
        if (key.startsWith(PROP_TAG)) {
            // The suffix must be an integer; otherwise parseInt throws and getProperty returns
            // null.
            return XFramework.get(Integer.parseInt(key.substring(PROP_TAG.length())), null);
        }
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        switch (key) {
            case "sys.pkgName":
                return ctx.getPackageName();
            case "sys.verName":
                return packageInfo(ctx).versionName;
            case "sys.verCode":
                // Joined with "" so numbers come back as strings.
                return "" + packageInfo(ctx).versionCode;
            case "sys.channel":
                return Utils.getPropChannel();
            case "sys.build.brand":
                return Build.BRAND;
            case "sys.build.model":
                return Build.MODEL;
            case "sys.build.make":
                return Build.MANUFACTURER;
            case "sys.build.sdkInt":
                return "" + Build.VERSION.SDK_INT;
            case "sys.build.osVer":
                return Build.VERSION.RELEASE;
            case "sys.prop.aid":
                return Utils.getAndroidId(ctx);
            case "sys.prop.imei":
                return Utils.getIMEI(ctx);
            case "sys.prop.imei2":
                return Utils.getIMEI2(ctx);
            case "sys.prop.w.mac":
                return XFramework.get(1, null);
            case "sys.prop.ss":
                return XFramework.get(2, null);
            case "sys.prop.net":
            // Both keys give the same answer.
            case "sys.prop.netType":
                return "" + Utils.getNetStatus(ctx);
            case "sys.prop.devType":
                // OpenRTB device types, as the bid requests read them: 4 phone, 5 tablet
                return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "5" : "4";
            case "sys.prop.lang":
                return Locale.getDefault().getLanguage();
            case "sys.prop.tzone":
                return TimeZone.getDefault().getID();
            case "sys.prop.plmn":
                return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            case "sys.disp.w":
                // Pixel sizes follow the current orientation.
                return "" + metrics.widthPixels;
            case "sys.disp.h":
                return "" + metrics.heightPixels;
            case "sys.prop.ram":
                ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
                ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
                // Total RAM in bytes, as a decimal string.
                return "" + mem.totalMem;
            case "sys.prop.pt":
                return DAManager.getInstance().getPrePT();
            case "sys.da.ver12":
                return DAManager.getInstance().getVer(12);
            default:
                // Unknown sys. keys return null.
                return null;
        }
    }

    private static PackageInfo packageInfo(Context ctx) throws Exception {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }

    private static boolean isInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable t) {
            // Any lookup failure counts as not installed.
            return false;
        }
    }
}
