/*
 * Signs the web page in with a Google ID token through the Google Identity One Tap client. A
 * sign-in starts when the WebView navigates to an accounts.google.com URL or when page JavaScript
 * calls startGoogleSignIn on ReskytHandlerGoogleSignIn; both paths store sourceUrl and call
 * startSignIn. beginSignIn yields a pending intent that is launched for a result with request code
 * 55558888. That result comes back as an OnActivityResultEvent over EventBus, and onEvent extracts
 * the credential. Every outcome reaches the page as rktGoogleSignInSuccess or rktGoogleSignInError
 * through an EvaluateJavascriptEvent, with sourceUrl as the second argument; init must run first
 * to build the client and the request.
 */
package com.selvitro.app.plugins.googleSignInPlugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.selvitro.app.MainActivity;
import com.selvitro.app.R;
import com.selvitro.app.events.EvaluateJavascriptEvent;
import com.selvitro.app.events.OnActivityResultEvent;
import com.selvitro.app.plugins.PluginInterface;
import com.selvitro.app.plugins.WebViewUrlOverridePlugin;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class GoogleSignInPlugin implements PluginInterface, WebViewUrlOverridePlugin {
    public MainActivity activity;
    public WebView webView;
    public String sourceUrl;

    public SignInClient signInClient;
    /**
     * Built once in init and reused by each startSignIn; it accepts both saved passwords and
     * Google accounts.
     */
    public BeginSignInRequest signInRequest;

    @Override
    public void destroy(Context context) {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void init(Context context) {
        EventBus.getDefault().register(this);
        activity = (MainActivity) context;

        signInClient = Identity.getSignInClient(activity);
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                        // Show all accounts, not only those previously used to sign in.
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                        // Automatically sign in when exactly one credential is retrieved.
                        .setAutoSelectEnabled(true)
                        .build();

        webView = activity.findViewById(R.id.webview);
        webView.addJavascriptInterface(this,"ReskytHandlerGoogleSignIn");
    }

    @Subscribe
    public void onEvent(OnActivityResultEvent event) {
        // Results of other activities also arrive on the bus, so only the code passed to
        // startIntentSenderForResult in startSignIn is handled; the two values must stay equal.
        if(event.getRequestCode() == 55558888) {
            try {
                Intent intent = event.getIntent();
                // Throws ApiException when the intent holds no credential, for example when the
                // user closes the One Tap UI.
                SignInCredential signInCredential = signInClient.getSignInCredentialFromIntent(intent);
                String idToken = signInCredential.getGoogleIdToken();
                // A credential without an ID token, such as a chosen saved password, is reported
                // as an error.
                if (idToken != null) {
                    postSignInSuccess(idToken);
                } else {
                    postSignInError("No token found");
                }
            } catch (ApiException e) {
                postSignInError(e.toString());
            }
        }
    }

    @Override
    public Boolean shouldOverrideUrl(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // Any URL containing accounts.google.com is taken over, whatever its path, and true keeps
        // the WebView from loading it.
        if (url.contains("accounts.google.com")) {
            sourceUrl = url;
            startSignIn();
            return true;
        }

        // null leaves the decision to the other plugins / the default handling
        return null;
    }

    @JavascriptInterface
    public void startGoogleSignIn(String url) {
        sourceUrl = url;
        startSignIn();
    }

    private void startSignIn() {
        // Listeners bound to the activity are removed when it stops, so a result arriving after
        // that is dropped.
        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            // The result arrives later as an OnActivityResultEvent handled in
                            // onEvent. If the send fails, the page gets the error.
                            activity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(), 55558888, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e("GoogleSignIn", "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                            postSignInError(e.getLocalizedMessage());
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("GoogleSignIn", e.getLocalizedMessage());
                        // The localized message may be null; String.valueOf in postSignInError
                        // then sends the text null.
                        postSignInError(e.getLocalizedMessage());
                    }
                });
    }

    private void postSignInError(String error) {
        // Both values are escaped by JSONObject.quote, so quotes or backslashes in an error
        // message cannot break the generated script.
        String js = "rktGoogleSignInError(" + JSONObject.quote(String.valueOf(error)) + ", "
                + JSONObject.quote(String.valueOf(sourceUrl)) + ");";
        EventBus.getDefault().post(new EvaluateJavascriptEvent(js));
    }

    private void postSignInSuccess(String token) {
        String js = "rktGoogleSignInSuccess(" + JSONObject.quote(String.valueOf(token)) + ", "
                + JSONObject.quote(String.valueOf(sourceUrl)) + ");";
        EventBus.getDefault().post(new EvaluateJavascriptEvent(js));
    }
}
