/*
 * Installs a ReviewManagerJavascriptInterface on the activity's WebView under the name
 * ReviewManagerHandler, so page JavaScript can request the in-app review dialog.
 */
package com.selvitro.app.plugins.reviewManagerPlugin;

import android.content.Context;
import android.webkit.WebView;

import com.selvitro.app.MainActivity;
import com.selvitro.app.R;
import com.selvitro.app.plugins.PluginInterface;

public class ReviewManagerPlugin implements PluginInterface {
    public MainActivity activity;

    @Override
    public void destroy(Context context) {

    }

    @Override
    public void init(Context context) {
        context.getResources().getString(R.string.project_id);

        // The context must be the MainActivity hosting the WebView, as the cast and findViewById
        // both depend on it.
        final MainActivity activity = (MainActivity) context;
        final WebView webView = activity.findViewById(R.id.webview);

        ReviewManagerJavascriptInterface jsInterface =
                new ReviewManagerJavascriptInterface(activity,webView,context);
        webView.addJavascriptInterface(jsInterface,"ReviewManagerHandler");
        this.activity = activity;
    }
}
