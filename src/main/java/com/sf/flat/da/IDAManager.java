package com.sf.flat.da;

import android.app.Activity;
import android.content.Context;

/**
 * Each ad call names its ad by aid, type and code.
 */
public interface IDAManager {
    String getList();

    boolean hasInited(int sdkId);

    void doInitEx(Context context, int sdkId, int version, int cacheMinute, String gid, String sign, Runnable onOK);

    void bindActivity(Activity activity, IDaViewSupport viewSupport);

    void onRestart();

    void onRestartFinish();

    boolean isPreload(int aid, int type, String code);

    int getBidEcpm(int aid, int type, String code);

    void preload(int aid, int type, String code, IDaCallback cb, String extra, long daInfoID, String brush, String biKeyWords);

    String getVer(int aid);

    String getBuyerId(int aid);

    void bidResult(int aid, int type, String code, int price);

    String getProp(String key);

    void setProp(String key, String value);

    void dropPreload(int aid, int type, String code);

    /**
     * offsetY and daFace are passed with each play rather than stored.
     */
    void play(int aid, int type, String code, IDaCallback cb, String extra, long limit, long block, boolean daFace,
              int offsetY);

    void closePlay();

    void closePlay2(int aid, int type, String code);
}
