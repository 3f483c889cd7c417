// Stand-in for the ad networks' SDKs (no real ads are loaded or shown): the shared base of the
// four delegates that DAManager names. It is not any network's real SDK; it keeps the calls'
// parameters, holds "loaded" ads by type and code and shows a plain placeholder view for an ad.
package com.sf.flat.da;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.UIKit;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps preloaded ads as "type:code" keys: preload adds one and posts onLoadSuccess with
 * {"Si":{"S":daInfoID,"bt":biKeyWords}}, and play removes it, so each preload allows one play. The
 * posted play task answers onClose 4 when nothing was loaded, or 8 when bindActivity gave no
 * activity or view support. Otherwise it shows a colored "AD" text view: in the banner container
 * for type 2, the splash container for 4, the express container for 10 or 12, or straight in the
 * ad layer. A tap reports onClick and closes with 2; a repeat show or the close calls close with
 * 3.
 */
public abstract class StandInAdDelegate implements IDADelegate {
    private static final String TAG = "DA";

    private final int aid;
    private final String name;
    private final String ver;
    private final int color;

    private boolean inited;
    private Context context;
    private int version;
    private int cacheMinute;
    private String gid;
    private String sign;

    private Activity activity;
    private IDaViewSupport viewSupport;

    private final Set<String> loaded = new HashSet<>();
    private final Map<String, Integer> bidEcpm = new HashMap<>();
    private final Map<String, Integer> bidPrice = new HashMap<>();
    // shown ads by type+code; only touched on the main thread
    private final Map<String, Shown> shown = new HashMap<>();

    private static class Shown {
        View view;
        IDaCallback cb;
    }

    protected StandInAdDelegate(int aid, String name, String ver, int color) {
        this.aid = aid;
        this.name = name;
        this.ver = ver;
        this.color = color;
    }

    private static String key(int type, String code) {
        return type + ":" + code;
    }

    @Override
    public void updateParams(int version, int cacheMinute, String gid, String sign) {
        this.version = version;
        this.cacheMinute = cacheMinute;
        this.gid = gid;
        this.sign = sign;
    }

    @Override
    public boolean hasInited() {
        return inited;
    }

    @Override
    public void init(Context context, int version, int cacheMinute, String gid, String sign, Runnable onOK) {
        this.context = context != null ? context.getApplicationContext() : this.context;
        updateParams(version, cacheMinute, gid, sign);
        inited = true;
        LogHelper.d(TAG, "[" + name + "] stand-in init aid:" + aid + " ver:" + version + " gid:" + gid);
        if (onOK != null) {
            UIKit.post(onOK);
        }
    }

    @Override
    public void reInit(Context ctx) {
        init(ctx, version, cacheMinute, gid, sign, null);
    }

    @Override
    public void bindActivity(Activity activity, IDaViewSupport viewSupport) {
        this.activity = activity;
        this.viewSupport = viewSupport;
    }

    @Override
    public synchronized boolean isPreloaded(int type, String code) {
        return loaded.contains(key(type, code));
    }

    @Override
    public String getVer() {
        return ver;
    }

    @Override
    public String getBuyerId() {
        return "standin-" + name;
    }

    @Override
    public synchronized void setBidEcpm(int type, String code, int bidEcpm) {
        this.bidEcpm.put(key(type, code), bidEcpm);
    }

    @Override
    public synchronized int getBidEcpm(int type, String code) {
        Integer v = bidEcpm.get(key(type, code));
        return v != null ? v : 0;
    }

    @Override
    public synchronized void bidResult(int type, String code, int price) {
        bidPrice.put(key(type, code), price);
    }

    @Override
    public void preload(int type, String code, IDaCallback cb, String extra, long daInfoID, String brushKey, String biKeyWords) {
        if (code == null || code.isEmpty()) {
            LogHelper.d(TAG, "[" + name + "] preload empty code");
            UIKit.post(() -> cb.onLoadFail("empty code", null));
            return;
        }
        synchronized (this) {
            loaded.add(key(type, code));
        }
        JSONObject daMsg = new JSONObject();
        try {
            JSONObject si = new JSONObject();
            si.put("S", daInfoID);
            si.put("bt", biKeyWords);
            daMsg.put("Si", si);
        } catch (JSONException e) {
            LogHelper.e(TAG, "[" + name + "] " + e.getMessage());
        }
        LogHelper.d(TAG, "[" + name + "] preload ok " + type + ":" + code);
        UIKit.post(() -> cb.onLoadSuccess(daMsg, null));
    }

    @Override
    public synchronized void dropPreload(int type, String code) {
        loaded.remove(key(type, code));
    }

    @Override
    public void play(int type, String code, IDaCallback cb, String extra, long limit, long block, boolean daFace, int offsetY) {
        boolean ok;
        synchronized (this) {
            ok = loaded.remove(key(type, code));
        }
        UIKit.post(() -> {
            if (!ok) {
                cb.onClose(4, "not loaded", null);
            } else if (viewSupport == null || activity == null) {
                cb.onClose(8, "no activity", null);
            } else {
                show(type, code, cb);
            }
        });
    }

    private void show(int type, String code, IDaCallback cb) {
        String k = key(type, code);
        close(k, 3, "close");
        float density = activity.getResources().getDisplayMetrics().density;
        TextView ad = new TextView(activity);
        ad.setText("AD");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(28);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(color);
        ad.setContentDescription(name + " AD");

        ViewGroup container;
        FrameLayout.LayoutParams containerLp;
        FrameLayout.LayoutParams adLp;
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (type == 2) {
            container = viewSupport.getBannerContainer();
            containerLp = new FrameLayout.LayoutParams(match, wrap, Gravity.BOTTOM);
            adLp = new FrameLayout.LayoutParams(match, (int) (50 * density));
        } else if (type == 4) {
            container = viewSupport.getSplashContainer();
            containerLp = new FrameLayout.LayoutParams(match, match);
            adLp = new FrameLayout.LayoutParams(match, match);
        } else if (type == 10 || type == 12) {
            container = viewSupport.getExpressContainer();
            containerLp = new FrameLayout.LayoutParams(match, wrap, Gravity.CENTER);
            adLp = new FrameLayout.LayoutParams(match, (int) (200 * density));
        } else {
            container = null;
            containerLp = null;
            adLp = new FrameLayout.LayoutParams(match, match);
        }
        if (container != null) {
            if (container.getParent() == null) {
                viewSupport.addAdView(container, containerLp);
            }
            container.addView(ad, adLp);
        } else {
            viewSupport.addAdView(ad, adLp);
        }

        Shown s = new Shown();
        s.view = ad;
        s.cb = cb;
        shown.put(k, s);
        ad.setOnClickListener(v -> {
            if (shown.get(k) == s) {
                cb.onClick();
                close(k, 2, "");
            }
        });
        LogHelper.d(TAG, "[" + name + "] play " + k);
        cb.onStartPlay();
    }

    // main thread only
    private void close(String k, int result, String msg) {
        Shown s = shown.remove(k);
        if (s == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) s.view.getParent();
        if (parent != null) {
            parent.removeView(s.view);
        }
        s.cb.onClose(result, msg, null);
    }

    private void closeAll() {
        for (String k : new ArrayList<>(shown.keySet())) {
            close(k, 3, "close");
        }
    }

    @Override
    public void closeDraw() {
        UIKit.post(this::closeAll);
    }

    @Override
    public void closePlay() {
        UIKit.post(this::closeAll);
    }

    @Override
    public void closePlay2(int type, String code) {
        UIKit.post(() -> close(key(type, code), 3, "close"));
    }

    @Override
    public synchronized void onRestart() {
        loaded.clear();
    }
}
