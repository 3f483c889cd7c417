package com.sf.flat.social.social.core;

import android.app.Activity;
import android.content.Intent;

import com.sf.flat.JavaScriptSupport;
import com.sf.flat.SocialJSDelegate;
import com.sf.flat.support.utils.Utils;

/**
 * Hands the result of a pending social action (a share) to its page callback.
 */
public class SocialHandler {
    /**
     * The request code alone marks a share result; only RESULT_OK counts as success, so a cancel
     * or any other code reports "fail".
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SocialJSDelegate.SHARE_RESULT_REQ) {
            finish(resultCode == Activity.RESULT_OK);
        }
    }

    /**
     * A share result that comes back as an intent carries the result code as the "resultCode" extra.
     */
    public static void onNewIntent(Intent intent) {
        if (intent != null && intent.hasExtra("resultCode")) {
            finish(intent.getIntExtra("resultCode", Activity.RESULT_CANCELED) == Activity.RESULT_OK);
        }
    }

    private static void finish(boolean ok) {
        String callback = Utils.getCalback();
        // Answers a pending share once: after the first reply isSocialCB is set and isSocial
        // cleared, so a later activity result or intent for it does nothing.
        if (!Utils.isSocial || Utils.isSocialCB || callback == null) {
            return;
        }
        Utils.isSocialCB = true;
        Utils.isSocial = false;
        JavaScriptSupport.get().doJavaScript(callback, ok ? "{\"r\":\"ok\"}" : "{\"r\":\"fail\"}");
    }
}
