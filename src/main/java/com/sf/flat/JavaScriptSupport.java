package com.sf.flat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.JavascriptInterface;

import com.android.col.buzz.DaController;
import com.sf.flat.da.DAManager;
import com.sf.flat.event.Events;
import com.sf.flat.sj.SystemJSDelegate;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.RxBus;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.support.utils.XFramework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's JavaScript interface (window.AppBridge) and the app's calls into the page.
 */
public class JavaScriptSupport {
    public static final String NAME = "AppBridge";
    public static final String FILE_AUTHORITY = "com.sf.flat.files";
    /**
     * Created on the first get; DWebView and XWebView both register this one instance.
     */
    private static JavaScriptSupport instance;
    private final SocialJSDelegate socialJSDelegate = new SocialJSDelegate();
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();

    public static JavaScriptSupport get() {
        if (instance == null) {
            instance = new JavaScriptSupport();
        }
        return instance;
    }

    public SocialJSDelegate getSocialJSDelegate() {
        return socialJSDelegate;
    }

    private static MainActivity main() {
        return MainActivity.getMainActivity();
    }

    // ---- app -> page

    private void runScript(String script) {
        // Posted to the UI thread, where loadUrl must be called; dropped when there is no activity
        // or web view yet.
        UIKit.post(() -> {
            MainActivity a = main();
            if (a != null && a.mWebView != null) {
                a.mWebView.loadUrl("javascript:" + script);
            }
        });
    }

    public void doJavaScript(String callback, String json) {
        // json is pasted in as script text and must be a valid expression, e.g. "cb" and
        // {"r":"ok"} give cb({"r":"ok"}).
        runScript(callback + "(" + json + ")");
    }

    public void doJavaScriptSafe(String callback) {
        if (callback == null || callback.isEmpty()) {
            return;
        }
        // Calls only when the page has defined the function, so a missing handler does nothing.
        runScript("if(typeof " + callback + "==='function'){" + callback + "();}");
    }

    public void eventBack() {
        doJavaScriptSafe("onAppBack");
    }

    // ---- page -> app

    @JavascriptInterface
    public void updateH5Loading(int percent) {
        // Bridge calls arrive off the UI thread, so each one posts its work there.
        UIKit.post(() -> {
            main().updateH5Loading(percent);
            // Reaching 100 also ends a restart on the ad side.
            if (percent == 100) {
                DAManager.getInstance().onRestartFinish();
            }
        });
    }

    @JavascriptInterface
    public void onLoadErr(String callback, String title) {
        UIKit.post(() -> main().onLoadErr(callback, title));
    }

    @JavascriptInterface
    public void showDialog(String callback, String title, String content, String okText, String cancelText) {
        UIKit.post(() -> main().onShowDialog(callback, title, content, okText, cancelText));
    }

    @JavascriptInterface
    public void updateOrientation(int orientation) {
        UIKit.post(() -> main().updateOrientation(orientation));
    }

    @JavascriptInterface
    public void loadURL(String url) {
        UIKit.post(() -> main().loadURLCommon(url));
    }

    @JavascriptInterface
    public void restart() {
        UIKit.post(() -> main().restartCommon());
    }

    @JavascriptInterface
    public void forceUsedX5() {
        UIKit.post(() -> main().forceUsedX5());
    }

    @JavascriptInterface
    public void exit() {
        UIKit.post(MainActivity::safeExit);
    }

    @JavascriptInterface
    public boolean isX5() {
        // Answered on the calling bridge thread, unlike the posted calls.
        return main().isX5();
    }

    @JavascriptInterface
    public String getProperty(String key) {
        return SystemJSDelegate.getProperty(key);
    }

    @JavascriptInterface
    public void setProperty(String key, String value) {
        SystemJSDelegate.setProperty(key, value);
    }

    @JavascriptInterface
    public void update(String infoJsonArray) {
        UIKit.post(() -> {
            try {
                // A malformed array is logged and ignored.
                update(new JSONArray(infoJsonArray));
            } catch (JSONException e) {
                LogHelper.e(MainActivity.TAG, "update info err:" + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void wxShareImage(int type, String callback) {
        UIKit.post(() -> RxBus.getInstance().post(new Events.WXShareEvent(type, callback)));
    }

    @JavascriptInterface
    public void daInit(int group, String callback) {
        // The page receives {"r":"ok" or "fail","v":value}.
        UIKit.post(() -> DaController.instance.requestInit(group, (ok, value) ->
                doJavaScript(callback, json("r", ok ? "ok" : "fail", "v", value))));
    }

    @JavascriptInterface
    public void daPlay(int group, int pos, int up, String initJson, String callback) {
        UIKit.post(() -> {
            try {
                DaController.instance.playEntry(group, pos, up, result -> {
                    try {
                        // These short keys are what the page script reads; renaming one breaks the
                        // page.
                        JSONObject r = json("p", result.value, "d", result.duration, "s", result.status,
                                "c", result.clickCount, "m", result.hasMore, "v", result.msg, "D", result.showDuration,
                                "ex", result.ex != null ? result.ex.toJson() : null, "at", result.at, "scnt", result.showCount);
                        doJavaScript(callback, r.toString());
                    } catch (JSONException e) {
                        LogHelper.e(MainActivity.TAG, "daPlay result err:" + e.getMessage());
                    }
                }, new JSONObject(initJson));
            } catch (JSONException e) {
                // A bad initJson throws before playEntry is called, so the page callback never
                // runs.
                LogHelper.e(MainActivity.TAG, "daPlay initJson err:" + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void daPreload(int pos, double scale) {
        UIKit.post(() -> DaController.instance.requestPlay(pos, scale));
    }

    @JavascriptInterface
    public void daIdl(String data, String callback) {
        UIKit.post(() -> {
            try {
                DaController.instance.requestIdl(new JSONObject(data), (ok, config) ->
                        doJavaScript(callback, json("r", ok ? "ok" : "fail", "c", config)));
            } catch (JSONException e) {
                // A bad data string is logged; requestIdl is not called and the page gets no
                // reply.
                LogHelper.e(MainActivity.TAG, "daIdl data err:" + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void daListen(int pos, String callback) {
        // Without can the reply holds only r; with it, also aid and cid.
        UIKit.post(() -> DaController.instance.posCallbacks.put(pos, (ok, can) ->
                doJavaScript(callback, can == null ? json("r", ok ? "ok" : "fail")
                        : json("r", ok ? "ok" : "fail", "aid", can.code.aid, "cid", can.code.cid))));
    }

    /**
     * Takes keys and values in pairs, keys as Strings, e.g. json("r", "ok", "v", 3) gives
     * {"r":"ok","v":3}; a null value leaves its key out.
     */
    private static JSONObject json(Object... kv) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                json.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            LogHelper.e(MainActivity.TAG, "json err:" + e.getMessage());
        }
        return json;
    }

    private void doJavaScript(String callback, JSONObject json) {
        doJavaScript(callback, json.toString());
    }

    // ---- home and APK update: [kind 1 home / 2 apk, url, version, mandatory 1/0, size, apkVersionCode]

    public void update(JSONArray info) throws JSONException {
        // a is the activity at call time and must not be null.
        MainActivity a = main();
        // Indexes 0 and 1 are required and throw when missing; the rest default to "" or 0.
        int kind = info.getInt(0);
        String url = info.getString(1);
        String version = info.optString(2);
        boolean mandatory = info.optInt(3) == 1;
        long size = info.optLong(4);
        Context ctx = XFramework.getApplicationContext();
        if (kind == 1) {
            a.retryUpdateInfo = info;
            a.isMandatoryUpdate = mandatory;
            a.onStartDownloadHome();
            // The single downloader thread runs home and APK downloads one after another, never at
            // once.
            downloader.execute(() -> {
                try {
                    // size is the fallback total when the server sends no Content-Length; progress
                    // reaches downloadH5Progress on the UI thread.
                    File zip = download(url, new File(ctx.getCacheDir(), "home.zip"), size, a::downloadH5Progress);
                    unpackHome(zip);
                    // The version is recorded only after the new home is unpacked and in place.
                    XFramework.setJSData("gc_ver", version);
                    // Called on the downloader thread, not the UI thread.
                    a.onHomeDownloadSuccess();
                } catch (Throwable t) {
                    LogHelper.e(MainActivity.TAG, "home update err:" + t.getMessage());
                    a.onHomeDownloadFail();
                }
            });
        } else if (kind == 2) {
            a.retryUpdateApkInfo = info;
            a.isForceApkUpdate = mandatory;
            downloader.execute(() -> {
                try {
                    File apk = download(url, new File(ctx.getCacheDir(), "update.apk"), size, null);
                    Uri uri = FileProvider.getUriForFile(ctx, FILE_AUTHORITY, apk);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the URI.
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Started on the UI thread; a failed APK update is only logged and the page is
                    // not told.
                    UIKit.post(() -> a.startActivity(install));
                } catch (Throwable t) {
                    LogHelper.e(MainActivity.TAG, "apk update err:" + t.getMessage());
                }
            });
        }
    }

    private interface Progress {
        void onProgress(int percent);
    }

    private static File download(String url, File dst, long size, Progress progress) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("http " + con.getResponseCode());
            }
            // Content-Length wins when present, else size; with neither, percent stays -1 and no
            // progress is posted.
            long total = con.getContentLength() > 0 ? con.getContentLength() : size;
            try (InputStream is = con.getInputStream(); OutputStream os = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int shown = -1;
                int n;
                while ((n = is.read(buf)) != -1) {
                    os.write(buf, 0, n);
                    done += n;
                    // Capped at 100, e.g. 3,000,000 of 12,000,000 bytes gives 25.
                    final int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
                    // one main-thread post per new percent, not per chunk
                    if (progress != null && percent > shown) {
                        shown = percent;
                        UIKit.post(() -> progress.onProgress(percent));
                    }
                }
            }
            return dst;
        } finally {
            con.disconnect();
        }
    }

    private static void unpackHome(File zip) throws Exception {
        File home = XGPathHelper.getHomeDir();
        // Unpacks into a sibling home.tmp first, so a failed unpack leaves the current home
        // untouched.
        File tmp = new File(home.getParentFile(), "home.tmp");
        // Clears what an earlier unfinished unpack left behind.
        deleteAll(tmp);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buf = new byte[8192];
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File f = new File(tmp, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(f)) {
                    int n;
                    while ((n = zis.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
        // The old home is removed only after the whole archive has been unpacked.
        deleteAll(home);
        // If the move fails there is no home folder, so getHomePath(url, true) falls back to the
        // default URL.
        if (!tmp.renameTo(home)) {
            throw new Exception("cannot move the new home in place");
        }
    }

    /**
     * Depth first, because File.delete removes only empty folders; a missing path does nothing.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
