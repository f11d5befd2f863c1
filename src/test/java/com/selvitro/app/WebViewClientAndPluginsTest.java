package com.selvitro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.selvitro.app.plugins.nativeSharePlugin.NativeShareJavascriptInterface;
import com.selvitro.app.plugins.reviewManagerPlugin.ReviewManagerJavascriptInterface;
import com.selvitro.app.stub.AppHost;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class WebViewClientAndPluginsTest extends AppTestBase {

    @Test
    public void urlThatNoPluginWantsStaysInTheWebView() {
        MainActivity activity = launch(new Intent());
        assertFalse(open(activity, "https://app.webapp.example/app/orders"));
    }

    @Test
    public void clientChangeLoadsTheNewClientWithItsJsPlugin() throws Exception {
        MainActivity activity = launch(new Intent());
        String url = "https://app.webapp.example/app?new-client-username=tienda";
        assertTrue(open(activity, url + "#client-change"));
        AppHost.runUntil(() -> web(activity).loadedUrls.contains(url));

        assertTrue(host.server.received.contains("GET /api/config/tienda"));
        assertEquals("var isRskJsPluginInjected=true;" + Files.readString(Paths.get("stubs/api/plugin/tienda.js")),
                web(activity).scripts.get(web(activity).scripts.size() - 2)); // then the share script
    }

    @Test
    public void clientChangeToAnUnknownClientLoadsWithADefaultConfig() {
        MainActivity activity = launch(new Intent());
        String url = "https://app.webapp.example/app?new-client-username=nadie";
        open(activity, url + "#client-change");
        AppHost.runUntil(() -> web(activity).loadedUrls.contains(url));
        assertFalse(activity.configFromRsk.withJSPlugin);
        assertNull(activity.reskytWebViewClient.js);
    }

    @Test
    public void navigatorShareOpensTheShareSheetWithWhatIsPresent() {
        MainActivity activity = launch(new Intent());
        // navigator.share answers a promise, as the Web Share API does
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("navigator.share=function(data){return NativeShare.share(JSON.stringify(data))?Promise.resolve():Promise.reject("));
        ((NativeShareJavascriptInterface) web(activity).getJavascriptInterface("NativeShare")).share("{\"url\":\"u\"}");

        // The bridge was called from Java with only a url, as navigator.share would pass it, and
        // the app answers with a chooser wrapping an ACTION_SEND whose text is that url.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("u", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void googleSignInUrlIsTakenAndItsFailureReachesThePageWithTheUrl() {
        MainActivity activity = launch(new Intent());
        String url = "https://accounts.google.com/o/oauth2/v2/auth?client_id=1";
        assertTrue(open(activity, url));
        AppHost.runUntil(() -> web(activity).getLastEvaluatedJavascript().startsWith("rktGoogleSignInError("));
        // Only the start and end are fixed, so the error details in between are free, while the
        // URL must come last, quoted the same way as by JSONObject.quote.
        assertTrue(web(activity).getLastEvaluatedJavascript().endsWith(", " + JSONObject.quote(url) + ");"));
    }

    @Test
    public void facebookLoginUrlStartsTheLoginAndACancelReachesThePage() {
        MainActivity activity = launch(new Intent());
        String url = "https://www.facebook.com/dialog/oauth?client_id=1";
        assertTrue(open(activity, url));
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        AppHost.runUntil(() -> true);
        assertEquals("rktFacebookLoginError(\"onCancelError\", " + JSONObject.quote(url) + ");", web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void aClosedScreenAndItsPluginsHearNoMoreEvents() {
        List<String> closedScreenScripts = web(launch(new Intent())).scripts;
        // The first screen is destroyed before the second launch, and its script list is kept, so
        // any listener still tied to it would add scripts there.
        controller.pause().stop().destroy();
        int heard = closedScreenScripts.size();
        MainActivity activity = launch(new Intent());
        open(activity, "https://www.facebook.com/dialog/oauth?client_id=1");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(55558888, Activity.RESULT_CANCELED, null); // Google sign-in came back empty
        AppHost.runUntil(() -> true);

        assertEquals(heard, closedScreenScripts.size());
        // Exactly one call of each kind on the new screen also rules out a result being delivered
        // twice.
        assertEquals(1, web(activity).scripts.stream().filter(script -> script.startsWith("rktFacebookLoginError(")).count());
        assertEquals(1, web(activity).scripts.stream().filter(script -> script.startsWith("rktGoogleSignInError(")).count());
    }

    @Test
    public void reviewRequestThatFailsTellsThePage() {
        MainActivity activity = launch(new Intent());
        ((ReviewManagerJavascriptInterface) web(activity).getJavascriptInterface("ReviewManagerHandler")).showPopup();
        // The popup's outcome reaches the page asynchronously, so the looper runs until a callback
        // script appears.
        AppHost.runUntil(() -> web(activity).getLastEvaluatedJavascript().contains("ReviewManagerCallbackHandler"));
        assertEquals("window.ReviewManagerCallbackHandler.showPopup('onFailure');", web(activity).getLastEvaluatedJavascript());
    }
}
