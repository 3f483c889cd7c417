/*
 * Receives one request's load outcome, play start, clicks and close result; DAManager also calls
 * it directly on errors.
 */
package com.sf.flat.da;

import org.json.JSONObject;

//广告回调通知
public interface IDaCallback {
    void onLoadNativeBaDataSuccess(String bdData);
    void onLoadSuccess(JSONObject daMsg, JSONObject backParam);
    void onLoadFail(String errMsg, JSONObject backParam);
    void onStartPlay();
    void onStartPlayAgain();
    void onClose(int result, String retMsg, JSONObject backParam);
    void onClick();
}
