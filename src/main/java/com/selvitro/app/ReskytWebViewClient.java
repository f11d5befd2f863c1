/*
 * Web view client that posts a PageStartEvent when a page starts, and on finish runs the current
 * js text before posting a PageLoadFinishEvent. Link routing first asks the plugins that also
 * implement WebViewUrlOverridePlugin; otherwise marker fragments in the URL become scan or
 * client-change events and are kept from the web view. changeContent and onDestroy replace or
 * clear the js field that the next page finish reads.
 */
package com.selvitro.app;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvitro.app.events.CameraScanEvent;
import com.selvitro.app.events.ClientChangeEvent;
import com.selvitro.app.events.PageLoadFinishEvent;
import com.selvitro.app.events.PageStartEvent;
import com.selvitro.app.plugins.PluginInterface;
import com.selvitro.app.plugins.PluginsLoader;
import com.selvitro.app.plugins.WebViewUrlOverridePlugin;

import org.greenrobot.eventbus.EventBus;

// Posts the page events, injects the JS plugin and routes the URLs that the pages open.
public class ReskytWebViewClient extends WebViewClient {
    public String js;
    public MainActivity activity;
    public String username;
    public PluginsLoader pluginsLoader;

    public ReskytWebViewClient(String js, MainActivity activity, String username, PluginsLoader pluginsLoader) {
        this.js = js;
        this.activity = activity;
        this.username = username;
        this.pluginsLoader = pluginsLoader;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        EventBus.getDefault().post(new PageStartEvent());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // js is null after onDestroy or when none was given; then nothing is injected, but the
        // finish event is still posted.
        if (js != null) {
            view.evaluateJavascript(js, null);
        }
        EventBus.getDefault().post(new PageLoadFinishEvent());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Plugins are asked in list order and the first non-null answer wins, so a plugin can
        // claim a URL before any marker check runs.
        for (PluginInterface plugin : pluginsLoader.plugins) {
            if (plugin instanceof WebViewUrlOverridePlugin) {
                Boolean answer = ((WebViewUrlOverridePlugin) plugin).shouldOverrideUrl(view, request);
                if (answer != null) {
                    return answer;
                }
            }
        }

        String url = request.getUrl().toString();
        // The longer marker is tested first because a link ending in #native-scan-url also
        // contains #native-scan; in the other order every URL scan would be reported as a plain
        // scan.
        if (url.contains("#native-scan-url")) {
            EventBus.getDefault().post(new CameraScanEvent("native-scan-url", url));
            return true;
        }
        if (url.contains("#native-scan")) {
            EventBus.getDefault().post(new CameraScanEvent("native-scan", url));
            return true;
        }
        if (url.contains("#client-change")) {
            EventBus.getDefault().post(new ClientChangeEvent("client-change", url, view));
            return true;
        }
        return false; // the web view loads it
    }

    // Switches to another client: its JS plugin and username, and its page.
    public void changeContent(String js, String username, WebView view, String url) {
        // Only the fields change here; the new js is injected when the page loaded below finishes.
        this.js = js;
        this.username = username;
        view.loadUrl(url);
    }

    public void onDestroy() {
        js = null;
        activity = null;
    }
}
