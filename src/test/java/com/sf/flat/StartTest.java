/*
 * Checks the screen right after launch: a LoadingView partway between 30 and 99 percent sits over
 * an invisible XWebView that has loaded the bundled home page from the app assets.
 */
package com.sf.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.ga.flat.LoadingView;
import com.sf.flat.host.StartApp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsLoadingViewOverTheX5WebViewOnTheBundledHome() {
        MainActivity activity = StartApp.launch(Duration.ofSeconds(2));

        LoadingView loading = StartApp.find(activity, LoadingView.class);
        assertNotNull(loading);
        // The range allows for however far the loading view's own progress moved during the launch
        // time.
        assertTrue(loading.appPercent >= 30 && loading.appPercent < 100);
        XWebView web = StartApp.find(activity, XWebView.class);
        assertNotNull(web);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("file:///android_asset/app/index.html", shadowOf(web).getLastLoadedUrl());
    }
}
