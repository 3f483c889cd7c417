package com.sf.flat;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shares an image to WeChat through Android's share intent; the result comes back in SocialHandler.
 */
public class SocialJSDelegate {
    public static final int SHARE_RESULT_REQ = 1001;
    public static final String WX_PACKAGE = "com.tencent.mm";
    static final String WX_FRIEND_UI = "com.tencent.mm.ui.tools.ShareImgUI";
    static final String WX_TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    public void wxShareImageImpl(Bitmap image, String callback) {
        share(image, callback, WX_FRIEND_UI);
    }

    public void wxShareImageTimeLine(Bitmap image, String callback) {
        share(image, callback, WX_TIMELINE_UI);
    }

    private void share(Bitmap image, String callback, String shareUi) {
        MainActivity a = MainActivity.getMainActivity();
        try {
            // Throws when WX_PACKAGE is not installed; the page then gets {"r":"fail"} at once.
            a.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
        } catch (Throwable t) {
            JavaScriptSupport.get().doJavaScript(callback, "{\"r\":\"fail\"}");
            return;
        }
        try {
            // One fixed file name, so each share overwrites the previous image.
            File file = new File(a.getCacheDir(), "share.png");
            try (FileOutputStream os = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            // FILE_AUTHORITY must match the FileProvider declared for the app, or this throws.
            Uri uri = FileProvider.getUriForFile(a, JavaScriptSupport.FILE_AUTHORITY, file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Targets one share screen of WX_PACKAGE directly, with no chooser.
            intent.setComponent(new ComponentName(WX_PACKAGE, shareUi));
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Share state and callback are set before the activity starts.
            Utils.isSocial = true;
            Utils.isSocialCB = false;
            Utils.setCalback(callback);
            a.startActivityForResult(intent, SHARE_RESULT_REQ);
        } catch (Throwable t) {
            LogHelper.e(MainActivity.TAG, "share err:" + t.getMessage());
            // Any failure writing the image or starting the share is reported to the page as fail.
            JavaScriptSupport.get().doJavaScript(callback, "{\"r\":\"fail\"}");
        }
    }
}
