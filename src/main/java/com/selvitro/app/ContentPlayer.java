package com.selvitro.app;

import android.webkit.WebView;

// Loads the app's pages in the web view: each entry point is one way a page is opened.
public class ContentPlayer {
    public final String uuid;
    public final WebView webView;

    public ContentPlayer(String uuid, WebView webView) {
        this.uuid = uuid;
        this.webView = webView;
    }

    // a deep link
    public void contentPlayerRun1(String url) {
        webView.loadUrl(url);
    }

    // a push message's "Ver"
    public void contentPlayerRun2(String url) {
        webView.loadUrl(url);
    }

    // a tapped push notification
    public void contentPlayerRun3(String url) {
        webView.loadUrl(url);
    }

    // a scanned code
    public void contentPlayerRun5(String url) {
        webView.loadUrl(url);
    }

    // the default page
    public void contentPlayerRun6(String url) {
        webView.loadUrl(url);
    }
}
