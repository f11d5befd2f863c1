package com.selvitro.app;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

// Object exposed to page JavaScript as ReskytHandler.
public class JavaScriptInterfaceBridge {
    protected final MainActivity activity;
    protected final WebView webView;

    public JavaScriptInterfaceBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // The blob download script hands the blob over as a data: URL.
    @JavascriptInterface
    public void getBase64FromBlobData(String data) {
        activity.createAndSaveFileFromBase64Url(data);
    }

    @JavascriptInterface
    public void setStatusBarColor(String hexcolor) {
        activity.setStatusBarColor(hexcolor);
    }

    @JavascriptInterface
    public void setStatusBarGrey() {
        activity.setStatusBarGrey();
    }
}
