package com.android.col.buzz;

import com.sf.flat.da.DABaseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each play event of an ad network to DaController as one JSON result, on the main thread.
 */
public class PlayAdapter extends DABaseData.DaBaseCallback {
    private final DaController controller;
    private final DaController.PlayCallback callback;

    public PlayAdapter(DaController controller, DaController.PlayCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    private void send(int r, String msg, JSONObject ex) {
        JSONObject json = new JSONObject();
        try {
            json.put("r", r);
            json.put("msg", msg);
            // ex may be null, and JSONObject.put with null removes the key, so the result then has
            // no ex.
            json.put("ex", ex);
        } catch (JSONException e) {
            DaController.logDebug("json_err:" + e);
        }
        StreamUtils.mainHandler.post(() -> callback.invoke(json));
    }

    @Override
    public void onLoadFail(String errMsg, JSONObject backParam) {
        // 4 is the same load-fail code PreloadAdapter sends; 9, 12 and 6 mark play start, replay
        // and click.
        send(4, errMsg, null);
    }

    @Override
    public void onStartPlay() {
        send(9, null, null);
    }

    @Override
    public void onStartPlayAgain() {
        send(12, null, null);
    }

    @Override
    public void onClose(int result, String retMsg, JSONObject backParam) {
        // The network's own close result is passed through unchanged as r.
        send(result, retMsg, backParam);
    }

    @Override
    public void onClick() {
        send(6, null, null);
    }
}
