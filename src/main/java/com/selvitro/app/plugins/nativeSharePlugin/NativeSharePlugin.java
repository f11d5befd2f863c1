/*
 * Exposes a share object to page JavaScript as NativeShare. On each page start and load finish it
 * replaces navigator.share and navigator.canShare, so the Web Share API opens the Android share
 * sheet. init registers for the page events, builds the interface object and stores the WebView
 * that injectShareScript uses.
 */
package com.selvitro.app.plugins.nativeSharePlugin;

import android.content.Context;
import android.webkit.WebView;

import com.selvitro.app.MainActivity;
import com.selvitro.app.R;
import com.selvitro.app.events.PageLoadFinishEvent;
import com.selvitro.app.events.PageStartEvent;
import com.selvitro.app.plugins.PluginInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NativeSharePlugin implements PluginInterface {
    public MainActivity activity;
    public WebView webView;

    @Override
    public void destroy(Context context) {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void init(Context context) {
        EventBus.getDefault().register(this);

        context.getResources().getString(R.string.project_id);

        final MainActivity activity = (MainActivity) context;
        final WebView webView = activity.findViewById(R.id.webview);

        NativeShareJavascriptInterface jsInterface =
                new NativeShareJavascriptInterface(activity, webView,context);
        webView.addJavascriptInterface(jsInterface,"NativeShare");
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Running on both events reinstalls the overrides for every navigated page; each run simply
     * reassigns the same functions.
     */
    @Subscribe
    public void onEvent(PageStartEvent event) {
        injectShareScript();
    }

    @Subscribe
    public void onEvent(PageLoadFinishEvent event) {
        injectShareScript();
    }

    // Routes the page's Web Share API calls to the native share sheet.
    public final void injectShareScript() {
        // Events can arrive before init stores the WebView, since registration with the bus
        // happens first.
        if (webView != null) {
            // canShare always answers true; share serializes the data, and a false answer from
            // NativeShare.share becomes a rejected promise.
            webView.evaluateJavascript(
                    ";navigator.canShare=function(data){return true};navigator.share=function(data){return NativeShare.share(JSON.stringify(data))?Promise.resolve():Promise.reject(new Error('share failed'))}",
                    null
            );
        }
    }
}
