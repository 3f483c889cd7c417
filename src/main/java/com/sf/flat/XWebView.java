package com.sf.flat;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The X5 engine's web view.
 */
public class XWebView extends WebView implements IWebView {
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public XWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(true);
        // Same bridge object as DWebView, so page calls behave alike on both engines.
        addJavascriptInterface(JavaScriptSupport.get(), JavaScriptSupport.NAME);
        setWebViewClient(new WebViewClient());
    }

    @Override
    public boolean isX5() {
        return true;
    }

    @Override
    public void restart(String url) {
        clearHistory();
        loadUrl(url);
    }
}
