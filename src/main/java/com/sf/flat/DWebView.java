package com.sf.flat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The system web view, used when the X5 engine is not ready.
 */
public class DWebView extends WebView implements IWebView {
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public DWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(true);
        // Exposes the shared JavaScriptSupport as window.AppBridge, the same object XWebView
        // registers.
        addJavascriptInterface(JavaScriptSupport.get(), JavaScriptSupport.NAME);
        setWebViewClient(new WebViewClient());
    }

    @Override
    public boolean isX5() {
        return false;
    }

    @Override
    public void restart(String url) {
        clearHistory();
        loadUrl(url);
    }
}
