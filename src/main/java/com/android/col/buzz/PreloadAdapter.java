package com.android.col.buzz;

import com.sf.flat.da.DABaseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the outcome of one ad load to DaController as one JSON result, once, on the main thread.
 */
public class PreloadAdapter extends DABaseData.DaBaseCallback {
    private final DaController controller;
    private final DaController.PlayCallback callback;
    /**
     * Touched only inside the posted block, so always on the main thread.
     */
    private boolean done;

    public PreloadAdapter(DaController controller, DaController.PlayCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    private void send(JSONObject json) {
        StreamUtils.mainHandler.post(() -> {
            // The first outcome wins; any later success or failure for the same load is dropped.
            if (!done) {
                done = true;
                callback.invoke(json);
            }
        });
    }

    @Override
    public void onLoadSuccess(JSONObject daMsg, JSONObject backParam) {
        JSONObject json = new JSONObject();
        try {
            json.put("r", 2);
            // Without daMsg the result carries only r.
            if (daMsg != null) {
                json.put("ex", daMsg.opt("ex"));
                json.put("Si", daMsg.opt("Si"));
            }
        } catch (JSONException e) {
            DaController.logDebug("json_err:" + e);
        }
        send(json);
    }

    @Override
    public void onLoadFail(String errMsg, JSONObject backParam) {
        JSONObject json = new JSONObject();
        try {
            json.put("r", 4);
            json.put("msg", errMsg);
        } catch (JSONException e) {
            DaController.logDebug("json_err:" + e);
        }
        send(json);
    }
}
