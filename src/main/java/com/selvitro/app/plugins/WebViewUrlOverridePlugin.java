package com.selvitro.app.plugins;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

// A plugin that is asked first about each URL the web view opens.
public interface WebViewUrlOverridePlugin {
    // true or false decides the URL; null means no opinion.
    Boolean shouldOverrideUrl(WebView view, WebResourceRequest request);
}
