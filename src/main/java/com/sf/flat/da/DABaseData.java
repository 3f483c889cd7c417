package com.sf.flat.da;

import org.json.JSONObject;

public class DABaseData {
    /**
     * Empty bodies for every IDaCallback method, so adapters override only the events they handle.
     */
    public static class DaBaseCallback implements IDaCallback {
        @Override
        public void onLoadNativeBaDataSuccess(String bdData) {
        }

        @Override
        public void onLoadSuccess(JSONObject daMsg, JSONObject backParam) {
        }

        @Override
        public void onLoadFail(String errMsg, JSONObject backParam) {
        }

        @Override
        public void onStartPlay() {
        }

        @Override
        public void onStartPlayAgain() {
        }

        @Override
        public void onClose(int result, String retMsg, JSONObject backParam) {
        }

        @Override
        public void onClick() {
        }
    }
}
