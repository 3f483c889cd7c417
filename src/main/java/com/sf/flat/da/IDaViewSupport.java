package com.sf.flat.da;

import android.view.View;
import android.view.ViewGroup;

/**
 * Passed to IDAManager.bindActivity together with the activity.
 */
public interface IDaViewSupport {
    ViewGroup getBannerContainer();

    ViewGroup getExpressContainer();

    ViewGroup getSplashContainer();

    void addAdView(View newAd, ViewGroup.LayoutParams lp);
}
