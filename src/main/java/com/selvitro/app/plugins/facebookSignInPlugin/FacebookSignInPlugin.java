/*
 * Lets the web page in the app's WebView sign in through the Facebook SDK's native login instead
 * of the web login. A login starts when the WebView navigates to a Facebook OAuth or login URL or
 * when page JavaScript calls startFBSignIn on ReskytHandlerFBSignIn; both paths store sourceUrl
 * and call startFacebookLogin. The SDK's answer comes back as an activity result relayed over
 * EventBus to the callback manager. Its callback then calls rktFacebookLoginSuccess or
 * rktFacebookLoginError in the page through an EvaluateJavascriptEvent. init must run first, as it
 * creates the callback manager and finds the WebView.
 */
package com.selvitro.app.plugins.facebookSignInPlugin;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.selvitro.app.MainActivity;
import com.selvitro.app.R;
import com.selvitro.app.events.EvaluateJavascriptEvent;
import com.selvitro.app.events.OnActivityResultEvent;
import com.selvitro.app.plugins.PluginInterface;
import com.selvitro.app.plugins.WebViewUrlOverridePlugin;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class FacebookSignInPlugin implements PluginInterface, WebViewUrlOverridePlugin {
    public MainActivity activity;
    /**
     * Created in init; the same instance must receive activity results in onEvent, or the login
     * callback never fires.
     */
    public CallbackManager callbackManager;
    public WebView webView;
    /**
     * URL that started the latest login, echoed to the page with the result; a second start before
     * the first result overwrites it.
     */
    public String sourceUrl;

    @Override
    public void destroy(Context context) {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void init(Context context) {
        EventBus.getDefault().register(this);
        activity = (MainActivity) context;

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                postLoginSuccess(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                // A cancelled login is reported as the fixed error text onCancelError.
                postLoginError("onCancelError");
            }

            @Override
            public void onError(FacebookException exception) {
                postLoginError(exception.toString());
            }
        });

        webView = activity.findViewById(R.id.webview);
        webView.addJavascriptInterface(this,"ReskytHandlerFBSignIn");
    }

    @Subscribe
    public void onEvent(OnActivityResultEvent event) {
        // Every activity result is forwarded without checking the request code; the callback
        // manager picks out the ones that belong to the login.
        callbackManager.onActivityResult(
                event.getRequestCode(),
                event.getResultCode(),
                event.getIntent());
    }

    @Override
    public Boolean shouldOverrideUrl(WebView view, WebResourceRequest request) {
        String[] listOfUrlsToOverride = {"facebook.com/dialog/oauth", "facebook.com/login"};
        String url = request.getUrl().toString();

        if (Arrays.stream(listOfUrlsToOverride).anyMatch(url::contains)) {
            sourceUrl = url;
            startFacebookLogin();
            return true;
        }

        // null leaves the decision to the other plugins / the default handling
        return null;
    }

    @JavascriptInterface
    public void startFBSignIn(String url) {
        sourceUrl = url;
        startFacebookLogin();
    }

    public final void startFacebookLogin() {
        // Splitting gives the two permissions email and public_profile.
        List<String> permissions = Arrays.asList("email,public_profile".split(","));
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public final void postLoginError(String e) {
        // JSONObject.quote escapes both values into JavaScript string literals; a null sourceUrl
        // becomes the text null via String.valueOf.
        String js = "rktFacebookLoginError(" + JSONObject.quote(String.valueOf(e)) + ", "
                + JSONObject.quote(String.valueOf(sourceUrl)) + ");";
        EventBus.getDefault().post(new EvaluateJavascriptEvent(js));
    }

    public final void postLoginSuccess(String token) {
        String js = "rktFacebookLoginSuccess(" + JSONObject.quote(String.valueOf(token)) + ", "
                + JSONObject.quote(String.valueOf(sourceUrl)) + ");";
        EventBus.getDefault().post(new EvaluateJavascriptEvent(js));
    }
}
