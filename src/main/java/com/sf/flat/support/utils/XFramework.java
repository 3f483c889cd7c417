/*
 * Holds the Application passed to init and a private preferences file, "js_data", used as a string
 * store for the page; it also looks up app and device values. init must run first. getJSData,
 * setJSData, clearJSData and getDeviceUUID throw NullPointerException without it, while the
 * lookups inside try blocks return their fallback.
 */
package com.sf.flat.support.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class XFramework {
    private static Application application;
    private static SharedPreferences jsData;

    public static void init(Application app) {
        application = app;
        jsData = app.getSharedPreferences("js_data", Context.MODE_PRIVATE);
    }

    public static Context getApplicationContext() {
        return application;
    }

    public static void onRestart() {
        LogHelper.log("XFramework onRestart");
    }

    public static String getJSData(String key, String def) {
        return jsData.getString(key, def);
    }

    public static void setJSData(String key, String value) {
        // apply updates the in-memory value at once, so getJSData sees it immediately; the write
        // to disk happens in the background.
        jsData.edit().putString(key, value).apply();
    }

    public static void clearJSData(String key) {
        jsData.edit().remove(key).apply();
    }

    public static int getVersionCode() {
        try {
            // Returns the int versionCode; 0 also comes back when the package lookup throws.
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean isTest() {
        // Reads the bundled asset app/res/game.json in full and returns its isTest flag. A missing
        // file, invalid JSON or an absent key all give false.
        try (InputStream is = application.getAssets().open("app/res/game.json")) {
            byte[] bytes = StreamHelper.dumpStreamAsByteArray(is, -1, 1024);
            return new JSONObject(StringHelper.newStringUTF8(bytes, 0, bytes.length)).optBoolean("isTest", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Creates a random UUID on the first call and stores it in the "device" preferences. Later
     * calls return the stored value for as long as the app's data is kept.
     */
    public static String getDeviceUUID() {
        SharedPreferences sp = application.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * Returns a device value chosen by number: 1 gives the Wi-Fi MAC address, 2 a JSON array of
     * sensor names, and 11 Build.SERIAL. Any other key, or a lookup that throws, gives def.
     */
    public static String get(int key, String def) {
        try {
            switch (key) {
                case 1:
                    WifiManager wm = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    return wm.getConnectionInfo().getMacAddress();
                case 2:
                    JSONArray all = new JSONArray();
                    SensorManager sm = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
                    for (Sensor s : sm.getSensorList(Sensor.TYPE_ALL)) {
                        all.put(s.getName());
                    }
                    return all.toString();
                case 11:
                    return Build.SERIAL;
                default:
                    return def;
            }
        } catch (Throwable t) {
            LogHelper.d("XFramework", "get " + key + " err:" + t.getMessage());
            return def;
        }
    }

    public static String prop(String name) {
        try {
            // android.os.SystemProperties is not in the public SDK, so its static get(String) is
            // found and invoked by reflection. Any failure, such as a missing class or a denied
            // call, returns null.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Throwable t) {
            return null;
        }
    }
}
