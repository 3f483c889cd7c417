/*
 * Contract each id-keyed delegate meets for DAManager: the init, updateParams and reInit lifecycle
 * behind hasInited, preload and play by type and code, closing, bid prices and results, activity
 * binding and restart.
 */
package com.sf.flat.da;

import android.app.Activity;
import android.content.Context;

public interface IDADelegate {
    void updateParams(int version, int cacheMinute, String gid, String sign);

    boolean hasInited();

    /**
     * DAManager's preInitSDK counts onOK calls to decide when all delegates are ready.
     */
    void init(Context context, int version, int cacheMinute, String gid, String sign, Runnable onOK);

    void bindActivity(Activity activity, IDaViewSupport viewSupport);

    boolean isPreloaded(int type, String code);

    String getVer();

    String getBuyerId();

    void setBidEcpm(int type, String code, int bidEcpm);

    int getBidEcpm(int type, String code);

    void bidResult(int type, String code, int price);

    void preload(int type, String code, IDaCallback cb, String extra, long daInfoID, String brushKey, String biKeyWords);

    void reInit(Context ctx);

    void closeDraw();

    void dropPreload(int type, String code);

    void play(int type, String code, IDaCallback cb, String extra, long limit, long block, boolean daFace, int offsetY);

    void closePlay();

    void closePlay2(int type, String code);

    void onRestart();
}
