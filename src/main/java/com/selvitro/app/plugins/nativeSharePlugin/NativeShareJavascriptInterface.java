package com.selvitro.app.plugins.nativeSharePlugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.selvitro.app.MainActivity;

import org.json.JSONObject;

/**
 * Object exposed to page JavaScript as NativeShare; share takes the JSON from navigator.share
 * data and answers whether the share sheet opened.
 */
public class NativeShareJavascriptInterface {
    protected final MainActivity parentActivity;
    protected final WebView mWebView;
    protected final Context context;

    public NativeShareJavascriptInterface(MainActivity activity, WebView webView, Context context) {
        parentActivity = activity;
        mWebView = webView;
        this.context = context;
    }

    @JavascriptInterface
    public boolean share(String data) {
        Log.v("NativeShareJavascriptInterface", "Received event showPopup");

        try {
            // Malformed JSON throws here; the page's promise is then rejected.
            final JSONObject json = new JSONObject(data);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, json.optString("title"));
            // Joins only the parts present, so {"url":"u"} yields the text "u".
            String text = json.optString("text"), url = json.optString("url");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text.isEmpty() || url.isEmpty() ? text + url : text + " " + url);
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, null);
            ContextCompat.startActivity(context, shareIntent, null);
            return true;
        } catch (Exception e) {
            Log.e("NativeShareJavascriptInterface", String.valueOf(e));
            return false;
        }
    }
}
