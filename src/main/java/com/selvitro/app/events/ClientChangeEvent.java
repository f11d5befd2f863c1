package com.selvitro.app.events;

import android.webkit.WebView;

/**
 * A client-change request: marker type, link and the web view.
 */
public record ClientChangeEvent(String type, String content, WebView view) {
}
