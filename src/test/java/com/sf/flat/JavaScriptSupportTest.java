/*
 * Launches MainActivity before each test and calls JavaScriptSupport directly, checking what
 * reaches the screen or the web view. It covers loading progress, dialogs whose buttons answer a
 * page callback, the load-error retry, the back key, stored and device properties, and
 * orientation. Script callbacks are read as the web view's last loaded javascript: URL once the
 * main looper has idled.
 */
package com.sf.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.ga.flat.LoadingView;
import com.sf.flat.host.StartApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptSupportTest {
    private MainActivity activity;
    /**
     * Fetched when the test object is created, before start launches the activity.
     */
    private final JavaScriptSupport js = JavaScriptSupport.get();

    @Before
    public void start() {
        activity = StartApp.launch(Duration.ofSeconds(1));
    }

    /**
     * Idles first so queued work has run, then returns the web view's last loaded URL, where
     * javascript: callbacks appear.
     */
    private String lastScript() {
        StartApp.idle(Duration.ZERO);
        return shadowOf(StartApp.find(activity, WebView.class)).getLastLoadedUrl();
    }

    /**
     * Idles so a dialog requested through the bridge has been shown, then returns the most recent
     * one.
     */
    private AlertDialog dialog() {
        StartApp.idle(Duration.ZERO);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pageLoadingReportsShowProgressThenTheWebView() {
        js.updateH5Loading(50);
        StartApp.idle(Duration.ZERO);
        // the loading view's own progress may have ticked once since
        int percent = StartApp.find(activity, LoadingView.class).appPercent;
        assertTrue(percent == 50 || percent == 51);

        js.updateH5Loading(100);
        StartApp.idle(Duration.ZERO);
        // Reaching 100 is expected to remove the LoadingView, so find gives null, and to make the
        // XWebView visible.
        assertNull(StartApp.find(activity, LoadingView.class));
        assertEquals(View.VISIBLE, StartApp.find(activity, XWebView.class).getVisibility());
    }

    @Test
    public void dialogButtonsAnswerThePageCallback() {
        // The first argument names the page callback; the positive button answers it with r set to
        // ok, and the negative button with cancel.
        js.showDialog("cb", "title", "content", "OK", "Cancel");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:cb({\"r\":\"ok\"})", lastScript());

        js.showDialog("cb", "title", "content", "OK", "Cancel");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:cb({\"r\":\"cancel\"})", lastScript());
    }

    @Test
    public void loadErrorShowsTheNetworkMessageAndItsButtonRetries() {
        // The callback name is wrapped in a typeof guard, so the retry button does nothing if the
        // page lacks that function.
        js.onLoadErr("retry", "");
        AlertDialog d = dialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("当前网络不可用"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:if(typeof retry==='function'){retry();}", lastScript());
    }

    @Test
    public void backKeyRunsThePageBackHandler() {
        activity.onBackPressed();
        // Checks only that the script contains onAppBack();, not its exact form.
        assertTrue(lastScript().contains("onAppBack();"));
    }

    @Test
    public void propertiesArePageDataThatSurviveARestartOrComeFromTheDevice() {
        js.setProperty("uid", "42");
        // Finishing and relaunching checks that uid outlives the activity; setting it to null then
        // removes it.
        activity.finish();
        StartApp.launch(Duration.ZERO);
        assertEquals("42", js.getProperty("uid"));
        js.setProperty("uid", null);
        assertNull(js.getProperty("uid"));

        // sys.* keys come from the device: the display width in pixels, devType expected as 4, no
        // idfa, and a netType that follows the active network.
        String width = "" + activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, js.getProperty("sys.disp.w"));
        assertNull(js.getProperty("sys.prop.idfa"));
        assertEquals("4", js.getProperty("sys.prop.devType"));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Switching the shadow ConnectivityManager between wifi and mobile LTE moves netType from
        // 2 to 6 without a relaunch, so the value is read on each call.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("2", js.getProperty("sys.prop.netType"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("6", js.getProperty("sys.prop.netType"));
    }

    @Test
    public void orientationRequestTurnsToLandscape() {
        // idle runs the work queued on the main looper before the requested orientation is
        // checked.
        js.updateOrientation(2);
        StartApp.idle(Duration.ZERO);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
