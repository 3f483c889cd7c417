package com.sf.flat;

/**
 * Lets the app drive the system or the X5 web view through one type.
 */
public interface IWebView {
    void loadUrl(String url);

    void setVisibility(int visibility);

    boolean isShown();

    void onResume();

    void onPause();

    boolean isX5();

    void restart(String url);
}
