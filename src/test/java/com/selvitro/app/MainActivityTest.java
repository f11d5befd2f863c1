/*
 * Drives MainActivity through launch, deep links, push taps, location, permissions, uploads,
 * downloads, network loss, back navigation, full-screen video and the page bridge, checking what
 * reaches the recording web view, the API server and the Android shadows. Most tests first answer
 * the permission request made at launch, because answerPermissions always takes the oldest pending
 * one, and the later request under test would otherwise never get its answer.
 */
package com.selvitro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.selvitro.app.events.EvaluateJavascriptEvent;
import com.selvitro.app.stub.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    /**
     * The page expected when the launch intent carries no link or push target: customapp=1 with
     * the host's fixed Android id as uuid and an empty token value.
     */
    private static final String DEFAULT_URL = "https://app.webapp.example/app?customapp=1&uuid=" + AppHost.ANDROID_ID + "&token=";

    @Test
    public void launchLoadsDefaultPageWithConfigAndHidesSplashAfterPageFinish() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        // The launch must have asked the API server for the selvitro config.
        assertTrue(host.server.received.contains("GET /api/config/selvitro"));
        // Exactly one URL loads, the default page, since the intent carries nothing else.
        assertEquals(List.of(DEFAULT_URL), web(activity).loadedUrls);
        String userAgent = activity.webView.getSettings().getUserAgentString();
        // Only the ending of the user agent is asserted; whatever precedes it is not checked.
        assertTrue(userAgent, userAgent.endsWith(" rktwebview=android-1.67.106  SelvitroApp"));
        assertTrue(activity.pageLoaded);
        // the JS plugin, downloaded to the cache, is injected with its prefix
        assertTrue(web(activity).scripts.contains("var isRskJsPluginInjected=true;"
                + Files.readString(Paths.get("stubs/api/plugin/selvitro.js"))));
        // Launch must create the default notification channel and request notification and fine
        // location permission together, under request code 1111.
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.default_channel_id)));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1111, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(List.of(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)));

        // the splash stays the configured 300 ms after the page finished, in portrait
        idleFor(250);
        assertEquals(View.VISIBLE, activity.tempScreen.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The remaining 50 ms reaches the configured delay, so the splash hides, the web view
        // shows, and the requested orientation turns from PORTRAIT to USER.
        idleFor(50);
        assertEquals(View.INVISIBLE, activity.tempScreen.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void pageStartConfigHidesSplashBeforeAnyPageFinishes() {
        // Serves the tienda config under the selvitro id; with it the splash must hide while
        // pageLoaded is still false.
        host.server.configs.put("selvitro", host.server.configs.get("tienda"));
        // Built directly rather than through host.launch; assigning controller keeps the shared
        // teardown working.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity activity = controller.get();
        AppHost.runUntil(() -> activity.splashHidden);
        // pageLoaded still false shows the splash went before any page finished.
        assertFalse(activity.pageLoaded);
    }

    @Test
    public void offlineStartWithTheApiUnreachableStillLoadsBehindTheNoNetworkScreen() throws Exception {
        // Offline and with the API server closed, the launch must still load the default page
        // rather than stall on the config.
        AppHost.setOnline(false);
        host.server.close();
        MainActivity activity = launch(new Intent());
        assertEquals(List.of(DEFAULT_URL), web(activity).loadedUrls);
        // One idle pass runs the posted work that shows the no-network screen.
        idleFor(0);
        assertEquals(View.VISIBLE, activity.noNetworkLayout.getVisibility());
        // the no-network event came before the views were set up; its handler must not have failed
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void deepLinkLoadsInAppUrlWithReferrer() {
        // The deep link becomes the url parameter of a customapp=3 app URL, followed by uuid, an
        // empty token and dpreferrer; each embedded URL is percent-encoded, so : becomes %3A, /
        // becomes %2F, ? becomes %3F and = becomes %3D.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.webapp.example/promo?id=7"))
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.mail"));
        MainActivity activity = launch(intent);
        assertEquals("https://app.webapp.example/app?customapp=3&url=https%3A%2F%2Fapp.webapp.example%2Fpromo%3Fid%3D7"
                        + "&uuid=" + AppHost.ANDROID_ID + "&token=&dpreferrer=android-app%3A%2F%2Fcom.example.mail",
                web(activity).loadedUrls.get(0));
    }

    @Test
    public void pushTapLoadsItsUrlOnlyForThisCompany() {
        // The launch intent carries a url and an empresa equal to this app's id, so that url loads
        // instead of the default page.
        MainActivity activity = launch(new Intent().putExtra("url", "https://app.webapp.example/news/1").putExtra("empresa", "selvitro"));
        assertEquals(List.of("https://app.webapp.example/news/1"), web(activity).loadedUrls);

        // A second push, for another empresa value, reaches the running activity as a new intent.
        controller.newIntent(new Intent().putExtra("url", "https://elsewhere.example/").putExtra("empresa", "otra"));
        assertEquals(1, web(activity).loadedUrls.size()); // the page had loaded: nothing else opens
    }

    @Test
    public void locationIsSentOnceGrantedAndPagePromptsFollowThePermission() {
        // Location is granted before launch, which is the case where a received location gets
        // sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch(new Intent()); // Play services fail here: the launch goes on
        assertEquals(List.of(DEFAULT_URL), web(activity).loadedUrls);

        Location location = new Location("fused");
        location.setLatitude(-34.6);
        location.setLongitude(-58.4);
        activity.onLocationReceived(location); // what the last-location listener gets on a device
        // sendSetVars posts from its own thread, so the test waits until the server has recorded
        // the form.
        AppHost.runUntil(() -> !host.server.setVars.isEmpty());
        // The coordinates arrive in their plain decimal form, the token is empty and the app name
        // is selvitro.
        assertEquals(Map.of("latitude", "-34.6", "longitude", "-58.4", "token", "", "uuid", AppHost.ANDROID_ID, "app", "selvitro"),
                host.server.setVars.get(0));

        List<Boolean> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Denying the launch request first lets the geolocation prompt raise its own request, code
        // 1001, and the next answer reach it.
        answerPermissions(activity, false); // the ones asked at launch
        chrome.onGeolocationPermissionsShowPrompt("https://app.webapp.example", (origin, allow, retain) -> answers.add(allow));
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, false);
        // Denying that request makes the page's geolocation callback receive allow false, once.
        assertEquals(List.of(false), answers);
    }

    @Test
    public void uploadHandsPickedFilesBackToThePage() {
        MainActivity activity = launch(new Intent());
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> handed = new ArrayList<>();
        ValueCallback<Uri[]> callback = handed::add;

        // The launch request is answered first, so the next answer goes to the upload's storage or
        // camera request, code 100.
        answerPermissions(activity, false);
        chrome.onShowFileChooser(activity.webView, callback, null);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, true);
        // Granting that request starts a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length); // the camera
        // Five rounds share one callback, in order: two files as ClipData, one file as data, a
        // camera result with a null intent, a camera result with an empty intent, and a cancel;
        // the assertions below expect the handed arrays in that order.
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("files", Uri.parse("content://files/a"));
        clip.addItem(new ClipData.Item(Uri.parse("content://files/b")));
        several.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);

        chrome.onShowFileChooser(activity.webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/c")));
        chrome.onShowFileChooser(activity.webView, callback, null);
        // The photo URI is read as the chooser opens; a camera result without data is expected to
        // hand back that URI.
        Uri photo = activity.cameraImageUri;
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        chrome.onShowFileChooser(activity.webView, callback, null);
        Uri secondPhoto = activity.cameraImageUri;
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        chrome.onShowFileChooser(activity.webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{Uri.parse("content://files/a"), Uri.parse("content://files/b")}, handed.get(0));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/c")}, handed.get(1));
        assertArrayEquals(new Uri[]{photo}, handed.get(2));
        assertArrayEquals(new Uri[]{secondPhoto}, handed.get(3)); // a camera that answers an empty intent
        // A cancelled chooser hands null to the page, so the page's chooser can be opened again.
        assertNull(handed.get(4));
    }

    @Test
    public void cameraAndMicrophoneForThePageFollowThePermissionResult() {
        MainActivity activity = launch(new Intent());
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The launch request is cleared first; the first page request is then denied along with
        // its permission, and the second is granted once the permission, code 1002, is granted.
        answerPermissions(activity, false);

        chrome.onPermissionRequest(pageRequest(answers));
        answerPermissions(activity, false);
        chrome.onPermissionRequest(pageRequest(answers));
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, true);
        assertEquals(List.of("deny", "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }

    /**
     * Page permission request for video capture only, logging each grant or deny into the list.
     */
    private static PermissionRequest pageRequest(List<String> answers) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://app.webapp.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            public void deny() { answers.add("deny"); }
        };
    }

    @Test
    public void downloadsGoThroughDownloadManagerOrAreSavedFromTheirData() throws Exception {
        MainActivity activity = launch(new Intent());
        String url = "https://app.webapp.example/files/report.pdf";
        // The cookie stored for the URL must reach DownloadManager as a cookie header, next to the
        // user agent the page passed in.
        CookieManager.getInstance().setCookie(url, "session=abc");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "TestAgent/1", "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // downloadId is the id of the request the activity enqueued.
        List<Pair<String, String>> headers = shadowOf(shadowOf(manager).getRequest(activity.downloadId)).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent/1")));
        // A completion broadcast for that id is expected to show a toast.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadId));
        idleFor(0);
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast());

        // data: URLs, base64 or percent-encoded, are saved straight away; the blob: URL instead
        // makes the web view load a script that calls the bridge with base64 data, which the next
        // line plays back.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("data:text/plain;base64,SG9sYQ==", "", "", "text/plain", 4);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("data:text/csv,a%2Cb", "", "", "text/csv", 3);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("blob:https://app.webapp.example/5f1c", "", "", "application/pdf", 4);
        assertTrue(web(activity).getLastLoadedUrl().contains("ReskytHandler.getBase64FromBlobData(base64data)"));
        ((JavaScriptInterfaceBridge) web(activity).getJavascriptInterface("ReskytHandler")).getBase64FromBlobData("data:application/pdf;base64,JVBERg==");

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Sorting by the part of the name from its first dot orders the three files by extension;
        // the assertions expect the csv data, then the pdf from the blob, then the text file,
        // which alone is checked to have reached the media scanner.
        Arrays.sort(saved, (a, b) -> a.getName().substring(a.getName().indexOf('.')).compareTo(b.getName().substring(b.getName().indexOf('.'))));
        assertEquals("a,b", Files.readString(saved[0].toPath()));
        assertEquals("%PDF", Files.readString(saved[1].toPath()));
        assertEquals("Hola", Files.readString(saved[2].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[2].toString()));
    }

    @Test
    public void lostNetworkShowsNoNetworkScreenUntilItIsBack() {
        MainActivity activity = launch(new Intent());
        // Waits past the 300 ms splash delay so the views are in their loaded state before the
        // network drops.
        idleFor(300);
        // Going offline must show the no-network screen, hide the web view and lock orientation to
        // NOSENSOR.
        AppHost.setOnline(false);
        assertEquals(View.VISIBLE, activity.noNetworkLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());

        // Back online, a short idle lets the posted work restore both views.
        AppHost.setOnline(true);
        idleFor(10);
        assertEquals(View.INVISIBLE, activity.noNetworkLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void backGoesBackInTheWebViewElseCloses() {
        MainActivity activity = launch(new Intent());
        // With history, back must call goBack once and keep the activity; without, back must
        // finish it.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoShowsOverTheAppWithThePoster() {
        MainActivity activity = launch(new Intent());
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();

        // The custom view must be added to the window's decor view and removed on hide, which also
        // calls the page's callback exactly once.
        chrome.onShowCustomView(video, () -> hidden.add("hidden"));
        assertEquals(decor, video.getParent());
        // A non-null default poster is expected even though the page supplied none.
        assertNotNull(chrome.getDefaultVideoPoster());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(List.of("hidden"), hidden);
    }

    @Test
    public void pageSetsStatusBarAndPostedScriptsRun() {
        MainActivity activity = launch(new Intent());
        JavaScriptInterfaceBridge bridge = (JavaScriptInterfaceBridge) web(activity).getJavascriptInterface("ReskytHandler");
        bridge.setStatusBarColor("#336699");
        bridge.setStatusBarGrey();
        EventBus.getDefault().post(new EvaluateJavascriptEvent("window.ping();"));
        // One idle pass runs whatever the bridge calls and the posted event queued on the main
        // thread.
        idleFor(0);

        // The color set first survives setStatusBarGrey, which must only add the light status bar
        // flag.
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals("window.ping();", web(activity).getLastEvaluatedJavascript());
    }
}
