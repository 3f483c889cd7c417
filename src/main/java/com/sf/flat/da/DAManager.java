/*
 * Routes ad requests (init, preload, play, bidding, close) to per-id delegates kept in a map keyed
 * by integer id. The constructor fills the map and the en* methods toggle entries. One lazily
 * created instance also holds a main-looper Handler and a restart flag that makes preload and play
 * skip work between onRestart and onRestartFinish. Splash lists are tried one entry at a time:
 * each load failure moves to the next entry, and the first success is played and then reported.
 * Reports are posted as encoded JSON by DaRunnable on a single-thread executor; the pre-init
 * reply's "pt" value is kept for one read by getPrePT.
 */
package com.sf.flat.da;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.sf.flat.AssistView;
import com.sf.flat.MainActivity;
import com.sf.flat.sj.SystemJSDelegate;
import com.sf.flat.support.utils.ByteArrayHelper;
import com.sf.flat.support.utils.ByteArrayWriter;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.StreamHelper;
import com.sf.flat.support.utils.StringHelper;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.sf.flat.support.utils.ByteArrayHelper.XOR_FB1_HEADER_LEN;

public class DAManager implements IDAManager {
    /**
     * Set by the first getInstance call; getInstance then attaches the Handler.
     */
    private static DAManager instance;
    /**
     * Keys are the integer ids callers pass as sdkId or aid; a missing key makes most calls do
     * nothing, or report "not support" to the callback.
     */
    private HashMap<Integer, IDADelegate> mMapDaDelegate;
    private Handler mDaHandler;
    /**
     * Set true by onRestart and cleared by onRestartFinish; while true, preload and play return
     * without touching their callback.
     */
    private boolean _starting;

    private ThreadPoolExecutor executorPool;

    private DAManager() {
        mMapDaDelegate = new HashMap<>();
        _starting = false;
        // One thread with an unbounded queue, so network reports run one at a time in submission
        // order and a full queue never triggers the AbortPolicy.
        executorPool = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

        //默认支持的
        if (Utils.getPropChannel().startsWith("CPA1")) {
            // Channels starting with "CPA1" register only id 1; every other channel registers ids
            // 1, 12, 13 and 4.
            mMapDaDelegate.put(1, new DACSJDelegate());
        } else {
            mMapDaDelegate.put(1, new DACSJDelegate());
            mMapDaDelegate.put(12, new SigmobDelegate());
            mMapDaDelegate.put(13, new DAKuaiShouDelegate());
            mMapDaDelegate.put(4, new DATencentDelegate());
        }
    }

    /**
     * Enabling always puts a new delegate, replacing any registered instance along with whatever
     * state it held; disabling removes the id so later calls treat it as unsupported.
     */
    public void enCSJ(boolean en) {
        if (en) {
            mMapDaDelegate.put(1, new DACSJDelegate());
        } else {
            mMapDaDelegate.remove(1);
        }
    }

    public void enSigmob(boolean en) {
        if (en) {
            mMapDaDelegate.put(12, new SigmobDelegate());
        } else {
            mMapDaDelegate.remove(12);
        }
    }

    public void enKuaiShou(boolean en) {
        if (en) {
            mMapDaDelegate.put(13, new DAKuaiShouDelegate());
        } else {
            mMapDaDelegate.remove(13);
        }
    }

    public void enTencent(boolean en) {
        if (en) {
            mMapDaDelegate.put(4, new DATencentDelegate());
        } else {
            mMapDaDelegate.remove(4);
        }
    }

    /**
     * The Handler is bound to the main looper, so getHandler posts to the UI thread whichever
     * thread first calls this.
     */
    public static DAManager getInstance() {
        if (instance == null) {
            instance = new DAManager();
            instance.mDaHandler = new Handler(Looper.getMainLooper());
        }
        return instance;
    }

    /**
     * Ids come out in HashMap iteration order, not registration order.
     */
    private JSONArray getListArray() {
        JSONArray all = new JSONArray();
        for (Map.Entry<Integer, IDADelegate> itor : mMapDaDelegate.entrySet()) {
            all.put(itor.getKey());
        }
        return all;
    }

    //初始化单个厂商
    public void doInit(Context context, int sdkId, Runnable onOK) {
        // Uses the defaults version 10 and cacheMinute 3000, with no gid or sign.
        doInitEx(context, sdkId, 10, 3000, null, null, onOK);
    }

    @Override
    public String getList() {
        return getListArray().toString();
    }

    @Override
    public boolean hasInited(int sdkId) {
        boolean ret = false;
        IDADelegate dat = mMapDaDelegate.get(sdkId);
        if (dat != null) {
            ret = dat.hasInited();
        }
        return ret;
    }

    @Override
    public void doInitEx(Context context, int sdkId, int version, int cacheMinute, String gid, String sign, Runnable onOK) {
        try {
            IDADelegate dat = mMapDaDelegate.get(sdkId);
            if (dat != null) {
                if (dat.hasInited()) {
                    dat.updateParams(version, cacheMinute, gid, sign);
                    if (onOK != null) {
                        onOK.run();
                    }
                } else {
                    dat.init(context, version, cacheMinute, gid, sign, onOK);
                }
            } else {
                if (onOK != null) {
                    onOK.run();
                }
            }
        } catch (Throwable e) {
            // A throw from init or updateParams is logged and onOK still runs, so the caller's
            // continuation is not stranded.
            LogHelper.d("DA", "doInit " + sdkId + "--err:" + e.getMessage());
            if (onOK != null) {
                onOK.run();
            }
        }
    }

    @Override
    public void bindActivity(Activity activity, IDaViewSupport viewSupport) {
        // Screen size is written to DAConfig statics before any delegate is bound. The dp values
        // are truncated: 1080 px at density 2.75 gives 392.7, stored as 392.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DAConfig.screenWidth = metrics.widthPixels;
        DAConfig.screenHigh = metrics.heightPixels;
        DAConfig.screenWidthDp = (int) (metrics.widthPixels / metrics.density);
        DAConfig.screenHighDp = (int) (metrics.heightPixels / metrics.density);
        DAConfig.mDensity = metrics.density;

        LogHelper.e("DA", "[screen] " + metrics.widthPixels + "x" + metrics.heightPixels + " density:" + metrics.density);

        for (Map.Entry<Integer, IDADelegate> itor : mMapDaDelegate.entrySet()) {
            itor.getValue().bindActivity(activity, viewSupport);
        }
    }

    @Override
    public void onRestart() {
        // Only delegates that report hasInited get onRestart; the flag is set after they have all
        // been told.
        for (Map.Entry<Integer, IDADelegate> itor : mMapDaDelegate.entrySet()) {
            IDADelegate dat = itor.getValue();
            if (dat.hasInited()) {
                dat.onRestart();
            }
        }
        _starting = true;
    }

    @Override
    public void onRestartFinish() {
        if (_starting) {
            LogHelper.log("onRestart Finish");
        }
        _starting = false;
    }

    @Override
    public boolean isPreload(int aid, int type, String code) {
        try {
            IDADelegate dat = mMapDaDelegate.get(aid);
            if (dat != null && dat.hasInited()) {
                return dat.isPreloaded(type, code);
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public int getBidEcpm(int aid, int type, String code) {
        try {
            IDADelegate dat = mMapDaDelegate.get(aid);
            if (dat != null && dat.hasInited()) {
                return dat.getBidEcpm(type, code);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Unlike getBidEcpm, this does not check hasInited and lets exceptions propagate.
     */
    public void setBidEcpm(int aid, int type, String code, int bidEcpm) {
        IDADelegate dat = mMapDaDelegate.get(aid);
        if (dat != null) {
            dat.setBidEcpm(type, code, bidEcpm);
        }
    }

    //预加载入口
    @Override
    public void preload(int aid, int type, String code, IDaCallback cb, final String extra, long daInfoID, final String brush, final String biKeyWords) {
        // During a restart the callback is never called, so the caller gets no load result for
        // this request.
        if (_starting) {
            LogHelper.d("DA", "preload onRestart skip " + aid + ":" + code);
            return;
        }
        try {
            IDADelegate dat = mMapDaDelegate.get(aid);
            if (dat != null) {
                if (!dat.hasInited()) {
                    // reInit with the main activity and then preload right away, without waiting
                    // for any init completion.
                    dat.reInit(MainActivity.getMainActivity());
                }
                dat.preload(type, code, cb, extra, daInfoID, brush, biKeyWords);
            } else {
                cb.onLoadFail("not support", null);
            }
        } catch (Throwable e) {
            cb.onLoadFail(e.getMessage(), null);
            LogHelper.d("DA", "preload  sdkId" + aid + "--err:" + e.getMessage());
        }
    }

    /**
     * Collects the uninitialized delegates named by the entries' "aid" values into a set, so a
     * repeated aid is initialized once. An entry without "aid" reads 0, which no default
     * registration uses. onOK runs when the completion count reaches the set size: aids 1, 1 and
     * 12, both uninitialized, give a set of 2, so onOK runs after the second init callback. If a
     * delegate never calls back, onOK never runs.
     */
    public void preInitSDK(Context ctx, final JSONArray data, final Runnable onOK) throws JSONException {
        // A one-element array so the init lambdas can increment the shared count.
        final int[] idx = {0};
        HashSet<IDADelegate> waitList = new HashSet<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject itor = data.getJSONObject(i);
            int aid = itor.optInt("aid");
            IDADelegate dat = mMapDaDelegate.get(aid);
            if (dat != null && !dat.hasInited()) {
                waitList.add(dat);
            }
        }
        if (waitList.size() == 0) {
            if (onOK != null) {
                onOK.run();
            }
        } else {
            for (IDADelegate delegate : waitList) {
                // Pre-initialization uses version 10000 and cacheMinute -1.
                delegate.init(ctx, 10000, -1, null, null, () -> {
                    idx[0]++;
                    if (idx[0] == waitList.size()) {
                        if (onOK != null) {
                            onOK.run();
                        }
                    }
                });
            }
        }
    }

    @Override
    public String getVer(int aid) {
        IDADelegate dat = mMapDaDelegate.get(aid);
        if (dat != null) {
            return dat.getVer();
        }
        return null;
    }

    @Override
    public String getBuyerId(int aid) {
        IDADelegate dat = mMapDaDelegate.get(aid);
        if (dat != null) {
            return dat.getBuyerId();
        }
        return null;
    }

    /**
     * 广告竞价通知
     */
    @Override
    public void bidResult(int aid, int type, String code, int price) {
        // Unknown ids are ignored.
        IDADelegate dat = mMapDaDelegate.get(aid);
        if (dat != null) {
            dat.bidResult(type, code, price);
        }
    }

    @Override
    public String getProp(String key) {
        return SystemJSDelegate.getProperty(key);
    }

    @Override
    public void setProp(String key, String value) {
        SystemJSDelegate.setProperty(key, value);
    }

    /**
     * Consumes the list in place: each call removes entry 0, so the caller's array shrinks. A load
     * failure reports that entry through onSplash with result 4 and recurses onto the rest. The
     * first success stops the chain and goes to the listener. An empty list gives onFail("last").
     * For example, with [A, B], A fails and is reported, then B loads and onSuccess gets B.
     */
    private void preloadSplashList(final JSONArray list, final IPreloadListener listener) {
        if (list.length() > 0) {
            // Taken per entry, so the failure duration covers only this entry's attempt.
            final long playTS = System.currentTimeMillis();
            final JSONObject item = (JSONObject) list.remove(0);
            final int aid = item.optInt("aid");
            final int cid = item.optInt("cid");
            final String code = item.optString("code");
            final IDADelegate dat = mMapDaDelegate.get(aid);
            IDaCallback cb = new DABaseData.DaBaseCallback() {
                @Override
                public void onLoadSuccess(JSONObject daMsg, JSONObject backParam) {
                    if (listener != null) {
                        listener.onSuccess(aid, cid, code);
                    }
                }

                @Override
                public void onLoadFail(String errMsg, JSONObject backParam) {
                    long ts = System.currentTimeMillis();
                    DAManager.getInstance().onSplash(aid, cid, code, 4, errMsg, 0, 0, ts - playTS);
                    preloadSplashList(list, listener);
                }
            };
            if (dat == null) {
                cb.onLoadFail("not support", null);
            } else if (!dat.hasInited()) {
                // An uninitialized delegate is initialized first, and the splash preload (type 4)
                // is issued from its completion callback.
                dat.init(XFramework.getApplicationContext(), 10000, -1, null, null, () -> dat.preload(4, code, cb, null, 0, null, null));
            } else {
                dat.preload(4, code, cb, null, 0, null, null);
            }
        } else {
            if (listener != null) {
                listener.onFail("last");
            }
        }
    }

    /**
     * Plays the first entry that preloads, as type 4. It records time to start and counts clicks,
     * then on close reports through onSplash and runs onFinish. onFinish also runs when every
     * entry failed. playTS is taken before any preloading, so the reported times include the load
     * attempts of every entry tried.
     */
    public void tryPlaySplashList(final JSONArray list, final Runnable onFinish) throws JSONException {
        final long playTS = System.currentTimeMillis();
        // One-element arrays so the anonymous callbacks can record the start time and click count.
        final long[] showTS = new long[1];
        final int[] clk = new int[1];
        preloadSplashList(list, new IPreloadListener() {
            @Override
            public void onSuccess(int aid, int cid, String code) {
                // Plays with limit 0, block 0, daFace false and offsetY 0.
                play(aid, 4, code, new DABaseData.DaBaseCallback() {
                    @Override
                    public void onStartPlay() {
                        showTS[0] = System.currentTimeMillis() - playTS;
                    }

                    @Override
                    public void onClose(int result, String msg, JSONObject backParam) {
                        long ts = System.currentTimeMillis();
                        DAManager.getInstance().onSplash(aid, cid, code, result, msg, clk[0], showTS[0], ts - playTS);
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }

                    @Override
                    public void onClick() {
                        clk[0]++;
                    }
                }, null, 0, 0, false, 0);
            }

            @Override
            public void onFail(String msg) {
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        });
    }

    @Override
    public void dropPreload(int aid, int type, String code) {
        try {
            IDADelegate dat = mMapDaDelegate.get(aid);
            if (dat != null) {
                dat.dropPreload(type, code);
            }
        } catch (Throwable e) {
            LogHelper.d("DA", "drop preload sdkId" + aid + "--err:" + e.getMessage());
        }
    }

    @Override
    public void play(int aid, int type, String code, IDaCallback cb, final String extra, long limit, long block, boolean daFace,
                     int offsetY) {
        if (_starting) {
            LogHelper.d("DA", "play onRestart skip " + aid + ":" + code);
            return;
        }
        try {
            IDADelegate dat = mMapDaDelegate.get(aid);
            if (dat != null) {
                if (!dat.hasInited()) {
                    dat.reInit(MainActivity.getMainActivity());
                }
                dat.play(type, code, cb, extra, limit, block, daFace, offsetY);
                switch (type) {
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        AssistView.setNeedBlock(daFace);
                        break;
                    default:
                        AssistView.setNeedBlock(false);
                        break;
                }
            } else {
                cb.onClose(4, "not support", null);
            }
        } catch (Throwable e) {
            cb.onClose(8, e.getMessage(), null);
            LogHelper.d("DA", "play  sdkId" + aid + "--err:" + e.getMessage());
        }
    }

    @Override
    public void closePlay() {
        try {
            for (Map.Entry<Integer, IDADelegate> itor : mMapDaDelegate.entrySet()) {
                itor.getValue().closePlay();
            }
        } catch (Throwable e) {
            LogHelper.d("DA", "closePlay" + e.getMessage());
        }
    }

    @Override
    public void closePlay2(int aid, int type, String code) {
        try {
            IDADelegate dat = mMapDaDelegate.get(aid);
            if (dat != null) {
                dat.closePlay2(type, code);
            }
        } catch (Throwable e) {
            LogHelper.d("DA", "drop preload sdkId" + aid + "--err:" + e.getMessage());
        }
    }

    /**
     * code is used only in the log message; the delegate's closeDraw takes no arguments.
     */
    public void closeDraw(int aid, String code) {
        try {
            IDADelegate dat = mMapDaDelegate.get(aid);
            if (dat != null) {
                dat.closeDraw();
            }
        } catch (Throwable e) {
            LogHelper.d("DA", "closeDraw  sdkId:" + aid + " code:" + code + "--err:" + e.getMessage());
        }
    }


    public Handler getHandler() {
        return mDaHandler;
    }

    /**
     * The test flag picks the host. When "game.fps" JS data is set, plain http on port 9500 is
     * used, otherwise https on 9501. "/das/" is appended and each caller appends its endpoint
     * path.
     */
    private String daSrvUrl() {
        String root;
        if (XFramework.isTest()) {
            if (XFramework.getJSData("game.fps", null) != null) {
                root = "http://test-das.example:9500";
            } else {
                root = "https://test-das.example:9501";
            }
        } else {
            if (XFramework.getJSData("game.fps", null) != null) {
                root = "http://das.example:9500";
            } else {
                root = "https://das.example:9501";
            }
        }
        root += "/das/";
        return root;
    }

    /**
     * Posts one JSON request with up to _retryCnt attempts and reports once to an optional
     * listener on the pool thread.
     */
    private static class DaRunnable implements Runnable {
        String _url;
        JSONObject _req;
        /**
         * Total number of attempts, not extra retries: 3 means up to three posts, 5 seconds apart.
         */
        int _retryCnt;
        INetListener _listener;

        DaRunnable(String url, JSONObject req, int retryCnt, INetListener l) {
            _url = url;
            _req = req;
            _retryCnt = retryCnt;
            _listener = l;
        }

        @Override
        public void run() {
            // without any attempt nothing is sent and the listener is not notified
            if (_retryCnt <= 0) {
                return;
            }
            boolean bSucc = false;
            String response = null;
            for (int i = 0; i < _retryCnt; i++) {
                if (_retryCnt > 0) {
                    try {
                        // "rc" carries the zero-based attempt index and is rewritten on the shared
                        // request object before each attempt.
                        _req.put("rc", i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String pPostJson = _req.toString();
                LogHelper.log("[da] " + _url + " -> " + pPostJson.length() + " chars");
                HttpURLConnection con = null;
                try {
                    URL postUrl = new URL(_url);
                    con = (HttpURLConnection) postUrl.openConnection();
                    con.setRequestProperty("Content-Type", "application/vnd+sf+jfb");
                    con.setRequestProperty("Accept", "application/vnd+sf+jfb");

                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setUseCaches(false);

                    con.connect();

                    //data
                    OutputStream os = con.getOutputStream();
                    // The body is XOR_FB1_HEADER_LEN zero bytes followed by the JSON text.
                    // encodeXorFB1 is then given that leading area, the payload after it and a new
                    // Random, and works in place on the same array.
                    try (ByteArrayWriter bw = new ByteArrayWriter(512)) {
                        for (int os_i = 0; os_i < XOR_FB1_HEADER_LEN; os_i++) {
                            bw.write(0);
                        }
                        bw.write(pPostJson);
                        bw.close();
                        byte[] body = bw.toByteArray();
                        ByteArrayHelper.encodeXorFB1(body, 0, body, XOR_FB1_HEADER_LEN, body,
                                XOR_FB1_HEADER_LEN, body.length - XOR_FB1_HEADER_LEN, new Random());
                        os.write(body);
                    }
                    os.close();

                    // Any status other than 200 counts as a failed attempt.
                    int code = con.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        byte[] body = StreamHelper.dumpStreamAsByteArray(
                                con.getInputStream(),
                                con.getContentLength(), 512);
                        // The reply is decoded in place, and the text after the header area is
                        // read as UTF-8.
                        ByteArrayHelper.decodeXorFB1(body, XOR_FB1_HEADER_LEN, body, XOR_FB1_HEADER_LEN,
                                body.length - XOR_FB1_HEADER_LEN, body, 0);
                        response = StringHelper.newStringUTF8(body, XOR_FB1_HEADER_LEN,
                                body.length - XOR_FB1_HEADER_LEN);
                        bSucc = true;
                    } else {
                        response = null;
                        LogHelper.log("[da] " + _url + " <- err " + code);
                    }
                } catch (Throwable exp) {
                    response = null;
                    LogHelper.log("[da] " + _url + " exp:" + exp.getMessage());
                }

                if (bSucc) {
                    break;
                }
                // No wait follows the last attempt.
                if (i == (_retryCnt - 1)) {
                    break;
                }
                try {
                    // The 5-second wait holds the only pool thread, so queued reports are delayed
                    // behind it.
                    Thread.sleep(5000);
                } catch (Throwable ignored) {
                }
            }
            // Success needs a 200 reply that parses as JSON with "r" equal to "OK". A parse error
            // or an exhausted attempt count gives (false, null).
            if (_listener != null) {
                if (bSucc) {
                    try {
                        JSONObject json = new JSONObject(response);
                        _listener.onComplete("OK".equals(json.optString("r", "")), json);
                    } catch (JSONException e) {
                        _listener.onComplete(false, null);
                    }
                } else {
                    _listener.onComplete(false, null);
                }
            }
        }
    }

    /**
     * Sends one event, wrapped in an "e" array with the session id when present, in a single
     * attempt with no listener.
     */
    public void onEvent(long gsid, int type, String data) {
        String url = daSrvUrl();
        url += "a/ue/";
        try {
            JSONObject amsg = new JSONObject();
            amsg.put("p", gsid);
            amsg.put("T", System.currentTimeMillis());
            amsg.put("t", type);
            if (data != null) {
                amsg.put("d", data);
            }

            JSONArray all = new JSONArray();
            all.put(amsg);

            JSONObject req = new JSONObject();
            req.put("e", all);
            String sid = XFramework.getJSData("prop.da.session", null);
            if (sid != null) {
                req.put("sid", sid);
            }
            executorPool.execute(new DaRunnable(url, req, 1, null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splash report with fixed "pp" 12, "pat" 4, "f" 1 and "m" 0. "ed" carries the elapsed time,
     * result code, click count, message and time to start; it is sent in one attempt.
     */
    public void onSplash(int aid, int cid, String code, int result, String retMsg, int clk, long showLoadTime, long realDuration) {
        String url = daSrvUrl();
        url += "a/b/";
        try {
            JSONObject req = new JSONObject();
            String sid = XFramework.getJSData("prop.da.session", null);
            if (sid != null) {
                req.put("sid", sid);
            }
            req.put("pp", 12);
            req.put("ct", System.currentTimeMillis());
            req.put("pas", aid);
            req.put("pac", cid);
            req.put("pat", 4);
            req.put("pak", code);
            req.put("f", 1);
            JSONObject ed = new JSONObject();
            ed.put("d", realDuration);
            ed.put("s", result);
            ed.put("c", clk);
            ed.put("m", 0);
            ed.put("v", retMsg);
            ed.put("D", showLoadTime);
            req.put("ed", ed);

            executorPool.execute(new DaRunnable(url, req, 1, null));
        } catch (JSONException ignored) {
        }
    }

    private void addIfExists(JSONObject jObj, String name, String value) throws JSONException {
        if (value != null) {
            jObj.put(name, value);
        }
    }

    /**
     * Sends app, device, sensor and network details along with the registered id list, using three
     * attempts. On success, the reply's "pt" is kept for getPrePT.
     */
    public void preInit() {
        String url = daSrvUrl();
        url += "a/i0/";
        try {
            Context ctx = XFramework.getApplicationContext();
            JSONObject js = new JSONObject();
            String sid = XFramework.getJSData("prop.da.session", null);
            if (sid != null) {
                js.put("sid", sid);
            }
            js.put("ct", System.currentTimeMillis());
            js.put("pg", ctx.getPackageName());
            js.put("pv", ctx.getPackageName());
            js.put("ch", Utils.getChannel(ctx));//渠道
            js.put("d", XFramework.getDeviceUUID());
            js.put("dd", Utils.getAndroidId(ctx));
            js.put("im", Utils.getIMEI(ctx));
            js.put("im2", Utils.getIMEI2(ctx));
            js.put("vnd", Build.BRAND);
            js.put("bm", Build.MODEL);
            js.put("bv", "" + Build.VERSION.SDK_INT);
            js.put("ov", Build.VERSION.RELEASE);
            js.put("ot", 1);
            js.put("dv", getProp("sys.prop.dv"));
            js.put("sv", "" + XFramework.getVersionCode());
            addIfExists(js, "cv", XFramework.getJSData("gc_ver", null));
            addIfExists(js, "gu", XFramework.getJSData("uid", null));
            js.put("al", getListArray());

            addIfExists(js, "u", XFramework.getJSData("prop.da.uToken", null));

            js.put("mw", XFramework.get(1, null));
            String sensors = XFramework.get(2, null);
            // A value that is not JSON array text throws JSONException, which the catch below
            // takes, so nothing is sent.
            JSONArray jsSensors = new JSONArray(sensors);
            js.put("ss", jsSensors);
            js.put("sn", XFramework.get(11, null));

            JSONObject jNet = new JSONObject();
            jNet.put("ca", XFramework.prop("gsm.operator.alpha"));
            jNet.put("cc", XFramework.prop("gsm.operator.iso-country"));
            jNet.put("st", XFramework.prop("gsm.sim.state"));
            jNet.put("nt", Utils.getNetStatus(ctx));
            js.put("cd", jNet);

            // The lambda runs on the pool thread.
            executorPool.execute(new DaRunnable(url, js, 3, (suc, resp) -> {
                if (suc) {
                    mPreInit_pt = resp.optString("pt", null);
                }
            }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Volatile because the pool thread writes it and the caller of getPrePT reads it.
     */
    private volatile String mPreInit_pt;

    /**
     * Returns the value once and clears it; null if the reply has not arrived, failed, or was
     * already taken.
     */
    public String getPrePT() {
        String pt = mPreInit_pt;
        mPreInit_pt = null;
        return pt;
    }

    private interface IPreloadListener {
        void onSuccess(int aid, int cid, String code);

        void onFail(String reason);
    }

    public interface INetListener {
        /**
         * Called on the executor thread, with jMsg null whenever bSuccess is false because of a
         * failed send or an unreadable reply.
         */
        void onComplete(boolean bSuccess, JSONObject jMsg);
    }

    static void onLoadEvent(String name, long ts) {
    }
}
