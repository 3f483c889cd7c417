/*
 * Tests the image share started by JavaScriptSupport.wxShareImage. The app opens a gallery picker,
 * the test answers with a generated PNG, the app starts a send intent to an external share
 * activity, and that activity's result is passed to the page callback. Before each test, a package
 * named SocialJSDelegate.WX_PACKAGE is installed in the shadow package manager so the share target
 * counts as present. One test removes it to reach the failure path, and another destroys the first
 * activity to check that only the live one reacts.
 */
package com.sf.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.sf.flat.host.StartApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        PackageInfo wx = new PackageInfo();
        wx.packageName = SocialJSDelegate.WX_PACKAGE;
        controller = StartApp.start(Duration.ofSeconds(1));
        activity = controller.get();
        shadowOf(activity.getPackageManager()).installPackage(wx);
    }

    /** The page asks for a share, the user picks an image in the gallery; answers the share intent. */
    private Intent pickAndShare(int type) {
        // type selects the share target; 1 and 2 lead to different target activities in the tests
        // below.
        JavaScriptSupport.get().wxShareImage(type, "cb");
        StartApp.idle(Duration.ZERO);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // An 8x8 PNG is registered under a content URI so the app can open the picked image
        // through the content resolver.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picker's result as the gallery would, with request code 1000 and the picked
        // URI as data.
        activity.onActivityResult(1000, Activity.RESULT_OK, new Intent().setData(picked));

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        return share;
    }

    private String lastScript() {
        StartApp.idle(Duration.ZERO);
        return shadowOf(StartApp.find(activity, WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void friendShareGoesToWeChatAndItsResultReachesThePage() {
        Intent share = pickAndShare(1);
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        // RESULT_OK for SHARE_RESULT_REQ becomes r ok, while RESULT_CANCELED in the next test
        // becomes fail.
        activity.onActivityResult(SocialJSDelegate.SHARE_RESULT_REQ, Activity.RESULT_OK, null);
        assertEquals("javascript:cb({\"r\":\"ok\"})", lastScript());
    }

    @Test
    public void timelineShareThatIsCancelledAnswersFail() {
        Intent share = pickAndShare(2);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        activity.onActivityResult(SocialJSDelegate.SHARE_RESULT_REQ, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:cb({\"r\":\"fail\"})", lastScript());
    }

    @Test
    public void aDestroyedActivityNoLongerOpensTheGallery() {
        // Takes the first activity through every lifecycle step before launching a fresh one, so
        // the later request has one live activity to reach.
        controller.pause().stop().destroy();
        activity = StartApp.launch(Duration.ofSeconds(1));
        JavaScriptSupport.get().wxShareImage(1, "cb");
        StartApp.idle(Duration.ZERO);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity()); // the live activity alone opens it
    }

    @Test
    public void shareWithoutWeChatFailsAtOnce() {
        shadowOf(activity.getPackageManager()).removePackage(SocialJSDelegate.WX_PACKAGE);
        // Calls the delegate's implementation directly with a 4x4 bitmap, skipping the picker,
        // after the share package was removed.
        JavaScriptSupport.get().getSocialJSDelegate().wxShareImageImpl(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "cb");
        assertEquals("javascript:cb({\"r\":\"fail\"})", lastScript());
    }
}
