package com.selvitro.app;

import android.webkit.WebView;

// Loads the app's pages in the web view: a deep link, a push message's target, a scanned code or the default page.
public class ContentPlayer {
    public final String uuid;
    public final WebView webView;

    public ContentPlayer(String uuid, WebView webView) {
        this.uuid = uuid;
        this.webView = webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
