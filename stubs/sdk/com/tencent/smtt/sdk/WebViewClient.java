// Stand-in for the X5 web engine SDK's WebViewClient: the system client, which keeps links in the view.
package com.tencent.smtt.sdk;

public class WebViewClient extends android.webkit.WebViewClient {
}
