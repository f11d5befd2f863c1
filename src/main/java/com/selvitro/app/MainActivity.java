/*
 * Hosts the app's web content in a WebView and connects it to native features: downloads, file and
 * camera picking, barcode scanning, location, push tokens and network status. onCreate waits 100
 * ms and then calls initMainScreen, which fetches the remote config on a background thread.
 * initWebView then runs on the UI thread to set up the WebView, cookies, token and permissions,
 * and to load the first URL through handleIntentExtras. After that, EventBus events received from
 * onStart onward drive page-load, token, network, scan and client-change handling. The flags
 * connected, splashHidden, pageLoaded and loadDefaultPending decide which of tempScreen, webView
 * or noNetworkLayout is visible and whether the default URL still has to load. Permission and
 * activity results come back keyed by the request codes 100, 1001, 1002, 1111 and 1243.
 */
package com.selvitro.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.selvitro.app.barcodescanner.BarCodeScannerActivity;
import com.selvitro.app.events.CameraScanEvent;
import com.selvitro.app.events.ClientChangeEvent;
import com.selvitro.app.events.EvaluateJavascriptEvent;
import com.selvitro.app.events.OnActivityResultEvent;
import com.selvitro.app.events.OnNewIntentEvent;
import com.selvitro.app.events.PageLoadFinishEvent;
import com.selvitro.app.events.PageStartEvent;
import com.selvitro.app.events.TokenEvent;
import com.selvitro.app.plugins.PluginsLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in initWebViewClient once the config is known; applyClientChange later asks it to
     * swap content, and onDestroy releases it.
     */
    public ReskytWebViewClient reskytWebViewClient;

    /**
     * Kept as strings and left empty until onLocationReceived fills them, so sendSetVars may send
     * empty coordinates from onEvent(TokenEvent) before any location arrives.
     */
    protected String latitude = "";
    protected String longitude = "";

    /**
     * Set from ANDROID_ID in initDeviceUuid during onCreate, then copied again from Constants.UUID
     * in initWebView; it is appended to every app URL built here.
     */
    protected String uuid = "";

    public WebView webView;
    public ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Starts true, so hideSplashScreen shows the WebView unless checkNetworkState or a
     * NoInternetEvent has cleared it; the network handlers compare against it so each real change
     * posts only one event.
     */
    public boolean connected = true;
    /**
     * Set once by the first effective hideSplashScreen run; until then InternetBackEvent does
     * nothing and hideSplashScreen alone picks the visible view.
     */
    public boolean splashHidden = false;
    /**
     * Set on the first PageLoadFinishEvent and never cleared. Before that, handleIntentExtras
     * loads the default URL and token changes are not pushed to the page.
     */
    public boolean pageLoaded = false;
    /**
     * FileProvider URI of the cache file the camera writes to. handleFileChooserResult falls back
     * to it when the camera answers without a usable data string.
     */
    public Uri cameraImageUri;
    /**
     * The WebView callback of the chooser now open. launchFileChooser completes any earlier one
     * with null before replacing it, and handleFileChooserResult delivers the result and clears
     * it.
     */
    public ValueCallback filePathCallback;
    /**
     * Holds a default instance so its fields can be read before the remote fetch finishes;
     * fetchConfigAndRun replaces it from a background thread.
     */
    public RskConfig configFromRsk = new RskConfig();
    /**
     * Cache path written by downloadJSPlugin; it stays null until a config with withJSPlugin has
     * been fetched successfully.
     */
    public String jsPluginPath = null;
    /**
     * Id of the most recent DownloadManager enqueue. The receiver reacts to that id alone, so a
     * completion for an earlier download is neither opened nor toasted.
     */
    public long downloadId;
    /**
     * Blocks a second scanner launch while one is open; handleBarcodeResult resets it when the
     * scanner returns under code 1243.
     */
    public boolean scannerOpen = false;
    /**
     * Geolocation prompt callback and origin, held while request code 1001 is pending and answered
     * in onRequestPermissionsResult.
     */
    public GeolocationPermissions.Callback geoCallback;
    public String pendingGeoOrigin;
    /**
     * File chooser callback parked while the camera permission request with code 100 is pending.
     */
    public ValueCallback pendingFileCallback;
    public LinearLayout noNetworkLayout;
    public ImageView tempScreen;
    /**
     * Set when a deep link arrives before the first page load; onDownloadStart then loads the
     * default URL after it handles a download.
     */
    public boolean loadDefaultPending = false;
    /**
     * Collects the permissions createNotificationChannel and initWebView want, so they are asked
     * in one batch under code 1111.
     */
    public ArrayList<String> permissionsToRequest = new ArrayList<>();
    public ContentPlayer contentPlayer;

    /**
     * Makes registerNetworkCallback idempotent across repeated onResume calls;
     * unregisterNetworkCallback clears it.
     */
    public boolean networkCallbackRegistered;

    /**
     * The web page's media request that waits for the camera and microphone answer under code
     * 1002, or that is granted at once when both are already held.
     */
    public PermissionRequest pendingPermissionRequest;


    /**
     * Dispatches on request code: 100 is camera for the file chooser, 1111 is the startup batch,
     * 1001 is the page's geolocation prompt, and 1002 is camera plus microphone for a page media
     * request. Any exception is swallowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        try {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 100) {
                // Code 100 asks for CAMERA alone, so only the first result is read; on denial the
                // chooser still opens, just without the camera option.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                launchFileChooser(pendingFileCallback, granted);
            } else if (requestCode == 1111) {
                // Tests which permissions were asked, not whether they were granted;
                // requestLastLocation checks the grant itself and simply returns after a denial.
                List<String> list = Arrays.asList(permissions);
                if (list.contains(Manifest.permission.ACCESS_FINE_LOCATION) || list.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    requestLastLocation();
                }

                if (list.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                    // Re-posts the current token once the notification permission is answered. The
                    // TokenEvent handler ignores it when the token is null or shorter than two
                    // characters; otherwise it reruns handleIntentExtras and sendSetVars.
                    EventBus.getDefault().post(new TokenEvent(Constants.TOKEN));
                }
            } else if (requestCode == 1001) {
                if (geoCallback != null) {
                    boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // The final false tells the WebView not to retain the decision, so the origin
                    // is asked again on its next request.
                    geoCallback.invoke(pendingGeoOrigin, allow, false);
                }
            }  else if (requestCode == 1002) {
                // Code 1002 asks for CAMERA and RECORD_AUDIO in that order; both must be granted
                // or the whole web request is denied.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WebView", "Camera & Microphone permission granted");

                    if (pendingPermissionRequest != null) {
                        // Grants every resource the page asked for, not a filtered subset.
                        pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                        pendingPermissionRequest = null;
                    }
                } else {
                    Log.e("WebView", "Camera & Microphone permission denied");

                    if (pendingPermissionRequest != null) {
                        pendingPermissionRequest.deny();
                        pendingPermissionRequest = null;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE and unregistered in onDestroy. A missing
     * id extra reads as -1, which a DownloadManager enqueue does not return, so such broadcasts
     * are skipped.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadId == id) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                try {
                    // A failure to resolve or open the file, for example when no app handles its
                    // type, is only logged; the completion toast is still shown.
                    Uri contentUri = downloadManager.getUriForDownloadedFile(downloadId);
                    openFileWithViewIntent(contentUri);
                } catch (Exception e) {
                    Log.e("Failed opening downloaded file", e.getMessage(), e);
                }

                Toast.makeText(MainActivity.this, "Download Completed", Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Subscribe
    public void onEvent(PageStartEvent ignored) {
    }

    /**
     * hideSplashScreen takes effect only once, so later page loads just flush cookies, which keeps
     * the web session stored on disk.
     */
    @Subscribe
    public void onEvent(PageLoadFinishEvent ignored) {
        hideSplashScreen(getSplashDelay());
        pageLoaded = true;
        CookieManager.getInstance().flush();
    }

    @Subscribe
    public void onEvent(EvaluateJavascriptEvent e) {
        Log.i(Constants.LOG, "Executing evaluateJavascript: " + e.getJsToEvaluate());

        // EventBus delivers on the posting thread, which may be the config thread or a JS bridge
        // thread, while evaluateJavascript must run on the UI thread.
        runOnUiThread(() -> runJavascript(e));
    }


    @Subscribe
    public void onEvent(NoInternetEvent ignored) {
        if (webView == null) { // views not set up yet; hideSplashScreen shows the no-network screen then
            return;
        }
        tempScreen.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        noNetworkLayout.setVisibility(View.VISIBLE);
        // Setting portrait and then NOSENSOR keeps the no-network screen in portrait;
        // lockLandscapeIfEnabled frees rotation again once connectivity returns.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // Set here as well because the event can come from any poster, not only from the handlers
        // that already cleared the flag.
        connected = false;
    }

    @Subscribe
    public void onEvent(InternetBackEvent ignored) {
        // Before the splash is hidden, hideSplashScreen reads connected and picks the view itself,
        // so this handler has nothing to swap.
        if (splashHidden) {
            if (!connected) {
                // new Handler() binds to the looper of the delivering thread; the handlers that
                // post this event run on the UI thread through runOnUiThread or onResume.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tempScreen.setVisibility(View.INVISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        noNetworkLayout.setVisibility(View.INVISIBLE);
                    }
                }, 10);
            } else {
                tempScreen.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
                noNetworkLayout.setVisibility(View.INVISIBLE);
            }

            if (!pageLoaded) { // It loads from here if network was not available on startup
                handleIntentExtras();
            }

            // Set after the views change so a duplicate InternetBackEvent takes the immediate
            // branch.
            connected = true;
            lockLandscapeIfEnabled();
        }

    }

    @Subscribe
    public void onEvent(NotificationRecievedEvent e) {
        // Replaces the activity intent so showNotificationDialog and any later handleIntentExtras
        // read the notification's extras.
        setIntent(e.getIntent());
        showNotificationDialog();
    }

    @Subscribe
    public void onEvent(TokenEvent e) {
        // Uses the same threshold as the check in initWebView: a null token or one shorter than
        // two characters counts as none.
        if (e.token == null || e.token.length() < 2) {
            // Invalid token
        } else {
            Constants.TOKEN = e.token;
            // If no page has loaded yet, this loads the default URL that now carries the new
            // token; after the first load it acts only on url or deep-link extras.
            handleIntentExtras();
            APIService.sendSetVars(this.latitude, this.longitude, e.token, this.uuid, "selvitro");

            // save the new token to use it when reopening the app
            PrefsUtils.saveVariableIntoPrefs(this, "token_new", e.token);

            // The page is told only after it has loaded; before that, the URL loaded above already
            // includes the token.
            if (pageLoaded) {
                EventBus.getDefault().post(new EvaluateJavascriptEvent("rkt_onNewTokenReceived('" + e.token + "');"));
            }
        }

    }

    @Subscribe
    public void onEvent(CameraScanEvent event) {
        String type = event.type();
        String content = event.content();

        // Requires both type and content and no scanner already open; the result comes back in
        // onActivityResult under code 1243.
        if (type != null && content != null && !scannerOpen) {
            scannerOpen = true;
            Intent intent = new Intent(getBaseContext(), BarCodeScannerActivity.class);
            intent.putExtra("content", content);
            intent.putExtra("type", type);
            startActivityForResult(intent, 1243);
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The UUID is read before anything else so every URL and API call built later carries it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initDeviceUuid();

        // Posting with a delay lets onCreate return before initMainScreen looks up the splash view
        // and starts the config fetch.
        new Handler().postDelayed(() -> initMainScreen(), 100);

        getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        // The overload taking an export flag exists from API 33; earlier versions use the
        // two-argument form. The platform back dispatcher shares the same handler as the AndroidX
        // callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backPressCallback::handleOnBackPressed);
        } else {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @Subscribe
    public void onEvent(ClientChangeEvent event) {
        // Content looks like "...?new-client-username=abc#client-change". The marker is stripped,
        // "abc" is read as the config id to fetch, and onClientChangeConfirmed runs on the UI
        // thread afterwards.
        String type = event.type();

        // Only type is null-checked before content is used.
        if (type != null) {
            String customScheme = event.content().replace("#client-change", "");
            Uri uri = Uri.parse(customScheme);
            String newUsername = uri.getQueryParameter("new-client-username");

            fetchConfigInBackground(newUsername, () -> onClientChangeConfirmed(event, customScheme, newUsername));
        }
    }

    /**
     * Runs through runOnUiThread from fetchConfigAndRun, after configFromRsk and jsPluginPath have
     * been replaced by the new client's config.
     */
    public final void onClientChangeConfirmed(ClientChangeEvent event, String customScheme, String newUsername) {
        applyClientChange(event, customScheme, newUsername);
    }

    public final void applyClientChange(ClientChangeEvent event, String customScheme, String newUsername) {
        String js = null;
        // js stays null when the new config disables the plugin, and changeContent then receives
        // null.
        if (configFromRsk.withJSPlugin) {
            js = readJsPluginSource(jsPluginPath);
        }
        reskytWebViewClient.changeContent(js, newUsername, event.view(), customScheme);
    }

    /**
     * Goes back in WebView history, or finishes once there is none. Before initWebView creates the
     * view, back presses do nothing.
     */
    public final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        // Flushes cookies before the activity stops so the session survives if the process is
        // killed.
        CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, hence the guard. Unregistering
        // happens only in onDestroy, so events keep arriving while the activity is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Runs on the thread started by fetchConfigInBackground, so the network and file work stay off
     * the UI thread. On success and on IOException, uiTaskAfter is posted to the UI thread; any
     * other exception ends the thread without it.
     */
    public final void fetchConfigAndRun(String configId, Runnable uiTaskAfter) {
        try {
            this.configFromRsk = fetchRemoteConfig(configId);
            // The config is persisted as JSON before the plugin download, so a failed download
            // leaves the fetched config saved while memory reverts to defaults.
            PrefsUtils.saveVariableIntoPrefs(this, "configFromRsk", new Gson().toJson(this.configFromRsk));
            if (this.configFromRsk.withJSPlugin) {
                jsPluginPath = downloadJSPlugin(this.configFromRsk);
            }
            runOnUiThread(uiTaskAfter);
        } catch (IOException e) {
            e.printStackTrace();
            this.configFromRsk = new RskConfig(); // as for a config the server doesn't answer
            runOnUiThread(uiTaskAfter);
        }
    }

    public final RskConfig fetchRemoteConfig(String configId) throws IOException {
        URL urlCon = new URL(Constants.API_URL + "/api/config/" + configId);
        HttpsURLConnection con = (HttpsURLConnection) urlCon.openConnection();

        // Any status other than 200 gives a default RskConfig instead of throwing, so only
        // connection or read errors reach the IOException path.
        if (con.getResponseCode() == 200) { // success
            try (InputStreamReader responseReader = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(responseReader, RskConfig.class);
            }
        } else {
            return new RskConfig();
        }
    }

    /**
     * Returns the marker statement followed by the file's bytes decoded as a string; any
     * IOException, including a missing file, returns an empty string.
     */
    public final String readJsPluginSource(String filePath) {
        try
        {
            File f = new File(filePath);

            InputStream inputStream = new FileInputStream(f);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            String tag = "var isRskJsPluginInjected=true;"; // indicate website internal js that rskjsplugin was injected
            outputStream.write(tag.getBytes());
            outputStream.write(buffer);

            return outputStream.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Runs on the UI thread after the config fetch. createNotificationChannel must queue
     * POST_NOTIFICATIONS before the batch request below, the token must load before any URL is
     * built, and contentPlayer must exist before handleIntentExtras loads a URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebView() {

        createNotificationChannel();

        loadTokenFromPrefs();
        noNetworkLayout = findViewById(R.id.noNetworkLayout);
        uuid = Constants.UUID;
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // File URLs are not readable by pages; local files reach the page through the chooser
        // callbacks and the bridge instead.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextZoom(100);  // Forces zoom back to 100%

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        String version = "1.67.106";
        String userAgent = webView.getSettings().getUserAgentString();
        // Removes every "wv" substring from the default user agent, then appends a "
        // rktwebview=android-<version> " marker.
        userAgent = userAgent.replace("wv", "");
        webView.getSettings().setUserAgentString(userAgent + " rktwebview=android-" + version + " ");

        // Applied after the marker is appended, so a %useragent% placeholder in the configured
        // value takes in the marker too.
        if (configFromRsk.customUserAgentAndroid != null) {
            applyUserAgent(configFromRsk.customUserAgentAndroid);
        }

        // All URL loads in this activity go through contentPlayer rather than webView.loadUrl,
        // apart from the blob script below.
        contentPlayer = new ContentPlayer(this.uuid, webView);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // blob: URLs exist only inside the page, so a script fetches the blob there, turns
                // it into a data URL and passes it to the ReskytHandler bridge. data: URLs are
                // decoded here, and all other URLs go to DownloadManager.
                if (url.startsWith("blob:")) {
                    // The script requests the blob with a PDF content-type header and calls
                    // getBase64FromBlobData only when the fetch status is 200.
                    String getBase64StringFromBlobUrl = "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', '" + url + "', true);xhr.setRequestHeader('Content-type','application/pdf');xhr.responseType = 'blob';xhr.onload = function(e) {    if (this.status == 200) {        var blobPdf = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobPdf);        reader.onloadend = function() {            base64data = reader.result;            ReskytHandler.getBase64FromBlobData(base64data);        }    }};xhr.send();";
                    webView.loadUrl(getBase64StringFromBlobUrl);
                } else if (url.startsWith("data:")) {
                    createAndSaveFileFromBase64Url(url);
                } else {

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    // Adiciona os cookies da sessão atual
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    // Injeta o UserAgent
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Descargando");
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    request.setTitle(filename);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saved under the guessed file name in the public Downloads directory; the
                    // notification stays after completion.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // Overwrites the previous id, so only this download's completion opens a file
                    // and shows the toast.
                    downloadId = downloadManager.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Descargando", Toast.LENGTH_LONG).show();
                }

                // Consumes the flag set by handleIntentExtras when a deep link arrived before the
                // first page load.
                if (loadDefaultPending) {
                    loadDefaultPending = false;
                    loadDefaultUrl();
                }
            }
        });


        webView.setWebChromeClient(new CustomChromeClient());
        initWebViewClient();

        // Exposes the bridge as ReskytHandler, the name the blob script above calls.
        webView.addJavascriptInterface(new JavaScriptInterfaceBridge(this, webView), "ReskytHandler");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        // Third-party cookies are enabled per WebView, unlike the process-wide setAcceptCookie
        // above.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.acceptThirdPartyCookies(webView);
        cookieManager.flush();

        try {
            // With "page-start" the splash hides as soon as the WebView is set up; otherwise it
            // waits for PageLoadFinishEvent. Exceptions here are ignored.
            if (configFromRsk!=null && configFromRsk.eventNameToHideSplash!=null) {
                if (configFromRsk.eventNameToHideSplash.equals("page-start")) {
                    hideSplashScreen(getSplashDelay());
                }
            }
        } catch (Exception e)  {}

        // Held in portrait until hideSplashScreen or InternetBackEvent calls
        // lockLandscapeIfEnabled.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (!isPushEnabled()) { // Push is disabled
            PrefsUtils.saveVariableIntoPrefs(this, "token_new", "");
            Constants.TOKEN = "";
        } else if (Constants.TOKEN.length() <= 1) {
            fetchFirebaseToken();
        }

        // Both location permissions are queued only when neither is held and no rationale is due;
        // when a rationale is due nothing is asked. With either one held, the last location is
        // read now.
        if (this.configFromRsk.geolocationEnabled) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            } else {
                requestLastLocation();
            }

        }

        // A single request with code 1111 can carry POST_NOTIFICATIONS and the two location
        // permissions.
        if (!permissionsToRequest.isEmpty())
            ActivityCompat.requestPermissions(MainActivity.this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1111);

        // The referrer connection is opened and then closed on setup; no referrer details are
        // read.
        checkInstallReferrer();

        // Loads the first URL: the intent's url extra, a deep link, or the default app URL.
        handleIntentExtras();
    }

    /**
     * When Constants.LANDSCAPE_ENABLED is set, the user's rotation setting takes over; otherwise
     * the portrait lock stays.
     */
    public final void lockLandscapeIfEnabled() {
        if (Constants.LANDSCAPE_ENABLED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    public final void checkInstallReferrer() {
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {}
        });
    }

    /**
     * Reads the current network once, since changes during a pause are missed while the callback
     * is unregistered. No active network gives null capabilities and counts as offline; an event
     * is posted only when the state changes.
     */
    public final void checkNetworkState() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

        boolean hasInternet = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (hasInternet && !connected) {
            connected = true;
            EventBus.getDefault().post(new InternetBackEvent());
        } else if (!hasInternet && connected) {
            connected = false;
            EventBus.getDefault().post(new NoInternetEvent());
        }
    }

    public final boolean isPushEnabled() {
        // Reflects the app-level notification setting, which on Android 13 and later also covers
        // the runtime permission.
        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

        Log.i(Constants.LOG, "user has enabled push notifications = " + enabled);
        return enabled;
    }

    /**
     * Asynchronous: a successful token arrives through TokenEvent, while a failure clears
     * Constants.TOKEN and posts nothing.
     */
    public static void fetchFirebaseToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Constants.TOKEN = "";
                Log.i(Constants.LOG, "Fetching FCM registration token failed", task.getException());
                return;
            }
            String token = task.getResult();
            EventBus.getDefault().post(new TokenEvent(token));
            Log.i(Constants.LOG, "fetchFirebaseToken succeeded", task.getException());
        });
    }

    /**
     * createTempFile adds a random part between prefix and suffix, so two captures in the same
     * second get different names in the cache directory.
     */
    public final File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = this.getCacheDir();
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Besides creating the channel, it queues POST_NOTIFICATIONS on Android 13 and later when no
     * rationale is due. Creating a channel again with the same id keeps the importance the user
     * set.
     */
    public final void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // on android 13 notifications won't show until the user approves them
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        String channelId = getString(R.string.default_channel_id);

        String channelName = getString(R.string.default_channel_name);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Streams the configured plugin script into a fixed cache file in 1 KB chunks, overwriting any
     * earlier copy, and returns its path. Any IOException goes back to fetchConfigAndRun.
     */
    public String downloadJSPlugin(RskConfig configFromRsk) throws IOException {
        int count;
        URL url = new URL(configFromRsk.rskPluginJsUrl);
        URLConnection connection = url.openConnection();
        connection.connect();

        // download the file
        InputStream input = new BufferedInputStream(url.openStream(), 8192);
        String path = MainActivity.this.getCacheDir().getAbsoluteFile() + "/layout-app.js";
        OutputStream output = new FileOutputStream(path);

        byte data[] = new byte[1024];

        while ((count = input.read(data)) != -1) {
            // writing data to file
            output.write(data, 0, count);
        }

        // flushing output
        output.flush();

        // closing streams
        output.close();
        input.close();

        return path;
    }

    public final void requestLastLocation() {
        // Returns silently unless one of the two location permissions is held, so it is safe to
        // call right after a denial.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // The listener is bound to this activity's lifecycle; a null last location is dropped by
        // onLocationReceived.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, this::onLocationReceived);
    }

    public final void runJavascript(EvaluateJavascriptEvent e) {
        // Must be called on the UI thread, as onEvent(EvaluateJavascriptEvent) does; the script's
        // result is discarded.
        webView.evaluateJavascript(e.getJsToEvaluate(), null);
    }

    /**
     * Returns 0 when the config has no delay, so the splash hides on the next loop turn after its
     * event.
     */
    public final Integer getSplashDelay() {
        Integer delay = 0;
        if (this.configFromRsk!=null && this.configFromRsk.splashHideMillisDelayAfterEvent!=null) {
            delay = this.configFromRsk.splashHideMillisDelayAfterEvent;
        }
        return delay;
    }

    public final void fetchConfigInBackground(String configId, Runnable runAfter) {
        // Starts a new thread on every call with no cancellation; the two callers, initMainScreen
        // and a client change, can overlap.
        new Thread(() -> this.fetchConfigAndRun(configId, runAfter)).start();
    }

    public final void loadTokenFromPrefs() {
        // The token is reset first. A stored key, even one holding an empty string after push was
        // disabled, is used as is; only a missing key starts a fetch.
        Constants.TOKEN = "";
        if (PrefsUtils.checkExistVariableFromPrefs(this, "token_new")) {
            Constants.TOKEN = PrefsUtils.getVariableFromPrefs(this, "token_new", "");
        }else {
            fetchFirebaseToken();
        }
    }

    /**
     * Wraps the deep link in the app URL with customapp=3. The link and the referrer are
     * URL-encoded, so "a b" becomes "a+b", while uuid and token are appended as they are. A
     * missing or empty referrer becomes "external_app".
     */
    public final void openInAppUrl(String data, String referrer) throws Exception {

        String urlLink = URLEncoder.encode(data, "UTF-8");
        String referrerStr =  (referrer!=null && referrer.length()>0) ? "&dpreferrer=" + URLEncoder.encode(referrer, "UTF-8")  : "&dpreferrer=external_app";
        String url = "https://app.webapp.example/app?customapp=3&url=" + urlLink+ "&uuid=" + uuid + "&token=" + Constants.TOKEN + referrerStr;
        contentPlayer.loadUrl(url);
    }

    public final void initDeviceUuid() {
        // ANDROID_ID is copied into Constants so other classes can read the same device id.
        uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Constants.UUID = uuid;
    }


    public final void onMediaScanned(String path, Uri uri) {
        // Called from the media scanner's completion callback once the saved file is indexed.
        openFileWithViewIntent(uri);
    }

    public String createAndSaveFileFromBase64Url(String url) {
        File filetopath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The extension is the text between the first "/" and the first ";", or "," when there is
        // no ";". "data:image/png;base64,..." gives "png", and "data:text/plain,hi%20x" gives
        // "plain", so the file becomes "<millis>.png" or "<millis>.plain".
        String filetype = url.substring(url.indexOf("/") + 1, url.indexOf(";") != -1 ? url.indexOf(";") : url.indexOf(","));
        String filename = System.currentTimeMillis() + "." + filetype;
        File file = new File(filetopath, filename);
        try {
            if (!filetopath.exists()) {
                filetopath.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            String base64EncodedString = url.substring(url.indexOf(",") + 1);
            // A ";base64," marker selects Base64 decoding; otherwise the payload is
            // percent-decoded and stored as UTF-8, so "hi%20x" is written as "hi x".
            byte[] decodedBytes = url.contains(";base64,") ? Base64.decode(base64EncodedString, Base64.DEFAULT)
                    : Uri.decode(base64EncodedString).getBytes(StandardCharsets.UTF_8);
            OutputStream os = new FileOutputStream(file);
            os.write(decodedBytes);
            os.close();

            // The scan makes the file visible to file apps, and its callback opens the file
            // through onMediaScanned.
            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, (path, uri) -> {
                onMediaScanned(path, uri);
            }); //scan file to update in file explorer.
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
            Toast.makeText(getApplicationContext(), "Error downloading", Toast.LENGTH_LONG).show();
        }
        // The path is returned even when writing failed and an error toast was shown.
        return file.toString();
    }

    /**
     * Handles full-screen video, file picking, geolocation prompts and camera or microphone
     * requests from pages; the four fields save what has to be restored when full-screen video
     * ends.
     */
    public class CustomChromeClient extends WebChromeClient {

        public View customView;
        public CustomViewCallback customViewCallback;
        public int originalOrientation;
        public int originalUiVisibility;


        @Override
        public Bitmap getDefaultVideoPoster() {
            // A poster is supplied only while a full-screen view is showing; null otherwise leaves
            // the choice to the WebView.
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.originalUiVisibility);
            setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A show request while one view is already showing hides the current one and does not
            // show the new view.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // The current flags and orientation are saved before going immersive so
            // onHideCustomView can restore them.
            this.originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true promises the WebView a callback. With the camera permission the
            // chooser opens at once; otherwise the callback waits in pendingFileCallback until the
            // code 100 result.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchFileChooser(filePathCallback, true);
            } else {
                pendingFileCallback = filePathCallback;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // A disabled config or a due rationale denies the origin at once. Only fine location
            // is asked here, under code 1001.
            if (configFromRsk.geolocationEnabled) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                    // The origin and callback are stored after the request call, which is fine
                    // because the permission result arrives later on the UI thread.
                    pendingGeoOrigin = origin;
                    geoCallback = callback;
                    return;
                }
            }
            callback.invoke(origin, false, false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Runs on the UI thread; a newer request replaces any earlier pending one without
            // answering it.
            runOnUiThread(() -> {
                pendingPermissionRequest = request;

                // Request CAMERA + MIC
                requestCameraAndMicrophone();
            });

        }


    }

    /**
     * Grants the pending web request at once when both permissions are held; otherwise asks for
     * both under code 1002, and onRequestPermissionsResult grants or denies.
     */
    public final void requestCameraAndMicrophone() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

            if (pendingPermissionRequest != null) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                pendingPermissionRequest = null;
            }

        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1002);
        }
    }

    public final void initMainScreen() {
        // The splash view is looked up before the fetch because hideSplashScreen and the network
        // handlers use it.
        tempScreen = findViewById(R.id.tempscreen);
        // The config id "selvitro" is fetched off the UI thread, and initWebView runs on the UI
        // thread afterwards, also when the fetch failed.
        fetchConfigInBackground("selvitro", this::initWebView);
    }

    public final void initWebViewClient() {
        String js = null;
        // Reads the plugin downloaded by fetchConfigAndRun; the client gets null when the config
        // disables the plugin.
        if (configFromRsk.withJSPlugin) {
            js = readJsPluginSource(jsPluginPath);
        }
        reskytWebViewClient = new ReskytWebViewClient(js, this, configFromRsk.username, PluginsLoader.getInstance(this));
        webView.setWebViewClient(reskytWebViewClient);
    }

    public final void onLocationReceived(Location location) {
        // A null location, possible when the device has none cached, sends nothing.
        if (location != null) {
            this.latitude = String.valueOf(location.getLatitude());
            this.longitude = String.valueOf(location.getLongitude());

            APIService.sendSetVars(this.latitude, this.longitude, Constants.TOKEN, this.uuid, "selvitro");
        }
    }

    public final void openFileWithViewIntent(Uri contentUri) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type is guessed from the URI's extension; with no recognizable extension it is
        // null and the intent carries only the data URI.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString());

        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, mimeType);
        // The read grant lets the viewer app open content URIs from DownloadManager or the media
        // scanner.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Does nothing until the WebView exists. The dialog appears only when the intent has
     * target_url, which gets token and uuid added: "/p" becomes "/p?token=T&uuid=U", and "/p?a=1"
     * becomes "/p?a=1&token=T&uuid=U".
     */
    public final void showNotificationDialog() {
        if (webView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getIntent().hasExtra("target_url")) {

                        tempScreen.setVisibility(View.INVISIBLE);
                        String targetUrl = getIntent().getStringExtra("target_url");

                        if (targetUrl != null) {
                            if (targetUrl.contains("?")) {
                                targetUrl += "&token=" + Constants.TOKEN + "&uuid=" + uuid;
                            } else {
                                targetUrl += "?token=" + Constants.TOKEN + "&uuid=" + uuid;
                            }
                        }

                        // Skipped while the activity is finishing, since a dialog cannot attach to
                        // a finishing window.
                        if (!isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getIntent().getStringExtra("title"));
                            builder.setMessage(getIntent().getStringExtra("body"));
                            String finalTargetUrl = targetUrl;
                            builder.setPositiveButton("Ver", (dialog, which) -> {
                                contentPlayer.loadUrl(finalTargetUrl);
                                dialog.dismiss();
                            });

                            builder.setNegativeButton("ok", (dialog, which) -> dialog.dismiss());
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }

                }
            });
        }
    }

    public final void handleIntentExtras() {

        try {
            // Every intent read is guarded, so an intent without extras yields nulls instead of
            // throwing.
            String urlToOpen = getIntent() != null && getIntent().getExtras() != null ? getIntent().getExtras().getString("url") : null;
            String empresa = getIntent() != null && getIntent().getExtras() != null ? getIntent().getExtras().getString("empresa") : null;

            boolean isDeepLink = getIntent() != null && getIntent().getData() != null;

            // The url extra is loaded directly only when empresa equals "selvitro"; otherwise
            // extras fall through to deep-link handling.
            if (urlToOpen != null && "selvitro".equals(empresa)) {
                contentPlayer.loadUrl(urlToOpen);
            } else {
                if (isDeepLink) { // It's a deeplink

                    if (!pageLoaded) { // It was opened by a deeplink before the page loaded
                        loadDefaultPending = true;
                    }
                    String referrer = null;
                    try {
                        // Any failure reading the referrer extra, including a missing one, leaves
                        // null, which openInAppUrl turns into "external_app".
                        referrer =   getIntent().getExtras().get("android.intent.extra.REFERRER").toString();
                    } catch (Exception ignored) {}

                    openInAppUrl(getIntent().getData().toString(), referrer);
                } else if (!pageLoaded) { // default
                    loadDefaultUrl();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadDefaultUrl();
        }
    }

    /**
     * Posts to the calling thread's looper after the delay. If webView or noNetworkLayout are not
     * ready yet the run does nothing, and a later call must hide the splash.
     */
    public void hideSplashScreen(Integer millisDelay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!splashHidden && webView!=null && noNetworkLayout!=null) { // only runs once
                    splashHidden = true;
                    tempScreen.setVisibility(View.INVISIBLE);
                    // The connected flag decides whether the page or the no-network screen shows
                    // once the splash is gone.
                    if (connected) {
                        webView.setVisibility(View.VISIBLE);
                        noNetworkLayout.setVisibility(View.INVISIBLE);
                    } else {
                        webView.setVisibility(View.INVISIBLE);
                        noNetworkLayout.setVisibility(View.VISIBLE);
                    }

                    lockLandscapeIfEnabled();
                }

            }
        }, millisDelay);
    }

    public final void loadDefaultUrl() {
        try {
            // The default entry URL uses customapp=1 with the current uuid and token; exceptions
            // are ignored, for example when contentPlayer does not exist yet.
            String url = "https://app.webapp.example/app?customapp=1&uuid=" + this.uuid + "&token=" + Constants.TOKEN;
            contentPlayer.loadUrl(url);
        } catch (Exception ignored) {
        }
    }


    /**
     * Opens a chooser for any file type, with multi-select allowed, and adds a camera capture
     * intent when allowed. A camera file that cannot be created only drops the camera option. The
     * answer comes back under code 100.
     */
    public final void launchFileChooser(ValueCallback filePathCallback, boolean allowCamera) {
        if (this.filePathCallback != null) {
            // The WebView expects each chooser callback answered once, so a still-pending one is
            // completed with null before it is replaced.
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("*/*");

        ArrayList<Intent> intentList = new ArrayList<>();
        if (allowCamera) {
            try {
                File imageFile = createImageFile();
                cameraImageUri = FileProvider.getUriForFile(
                        this, getPackageName() + ".fileprovider", imageFile);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                intentList.add(cameraIntent);
            } catch (Exception e) {
                Log.e("FileChooser", "Error creating camera intent", e);
            }
        }

        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        startActivityForResult(chooser, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Posted for every request code so other subscribers can react; codes 100 and 1243 are
        // also handled here.
        EventBus.getDefault().post(new OnActivityResultEvent(requestCode, resultCode, data));

        if (requestCode == 100) {
            handleFileChooserResult(resultCode, data);
        }
        if (requestCode == 1243) {
            handleBarcodeResult(data);
        }
    }

    /**
     * Checks results in order: multi-select ClipData, then a camera thumbnail in the "data" extra
     * saved as a new cache JPEG, then a single data string, then the camera output URI. RESULT_OK
     * with no intent also uses the camera URI. A cancel leaves results null, which the WebView
     * reads as no selection.
     */
    public final void handleFileChooserResult(int resultCode, Intent data) {
        if (filePathCallback != null) {
            Uri[] results = null;
            try {
                if (resultCode == RESULT_OK && data != null) {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }
                    } else if (data.getExtras() != null &&
                            data.getExtras().get("data") != null) {
                        // From camera
                        Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try (FileOutputStream out = new FileOutputStream(photoFile)) {
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            results = new Uri[]{Uri.fromFile(photoFile)};
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (data.getDataString() != null || cameraImageUri == null) {
                        // Taken when there is a data string or no camera URI; with neither, the
                        // result is a single empty URI.
                        results = new Uri[]{Uri.parse(data.getDataString() != null ? data.getDataString() : "")};
                    } else { // the camera wrote the photo to its output URI and answered an empty intent
                        results = new Uri[]{cameraImageUri};
                    }
                } else if (resultCode == RESULT_OK && cameraImageUri != null) {
                    try {
                        // Handle the result from the camera
                        results = new Uri[]{cameraImageUri};
                    } catch (Exception e) {
                        Log.e("FileChooser", "Error recovering camera image", e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The callback is answered and cleared whenever it is present, even after an exception
            // above.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJsString(String value) {
        // null comes back as null, and string concatenation then writes "null". Backslashes are
        // escaped first so the escapes added next are not doubled: "it's" becomes "it\'s".
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public final void handleBarcodeResult(Intent data) {
        // Cleared first so that any exit, including the early return below, allows the next scan.
        scannerOpen = false;
        if (data != null) {
            String barcode = data.getStringExtra("content");
            Log.i("RECEIVED-BARCODE", barcode);
            String origin = data.getStringExtra("origin");
            String type = data.getStringExtra("type");
            // A missing quantity becomes the string "-1".
            String quantity = data.getIntExtra("quantity", -1) + "";

            // A content of "-1" means no code and changes nothing.
            if (!barcode.equalsIgnoreCase("-1")) {

                // With origin "/item/%code%#native-scan-url" and code "123", the marker is removed
                // and the URL becomes "/item/123"; a code starting with "http" replaces the whole
                // URL.
                if (type != null && type.equalsIgnoreCase("native-scan-url")) {
                    String baseUrl = origin.replace("#native-scan-url", "");

                    if (barcode.startsWith("http")) { // the code is itself a URL
                        origin = barcode;
                    } else { // insert the code into the base URL
                        origin = baseUrl.replace("%code%", barcode);
                    }
                } else if (type != null && type.equalsIgnoreCase("native-scan")) {
                    String baseUrl = origin.replace("#native-scan", "");

                    // For plain native-scan, codes that look like web addresses are dropped
                    // without any action.
                    if (barcode.startsWith("http") || barcode.startsWith("www")) {
                        return;
                    } else {
                        origin = baseUrl.replace("%code%", barcode);
                    }
                }

                // With the plugin, the page's rktCameraScanEvent receives the escaped code, URL
                // and quantity; without it, the URL is encoded into a customapp=3 app URL and
                // loaded.
                if (configFromRsk.withJSPlugin) {
                    // inject barcode into web
                    String evaluateJSC = "rktCameraScanEvent('" + escapeJsString(barcode) + "', '" + escapeJsString(origin) + "', '" + quantity + "');";
                    EventBus.getDefault().post(new EvaluateJavascriptEvent(evaluateJSC));

                } else { // open new url with code

                    try {
                        origin = URLEncoder.encode(origin, "UTF-8");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String url = "https://app.webapp.example/app?customapp=3&url=" + origin;
                    contentPlayer.loadUrl(url);
                }
            }
        }
    }


    public final void registerNetworkCallback() { // only register it once

        // Called from every onResume; the flag stops a second registration until onPause
        // unregisters.
        if (networkCallbackRegistered) return;

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.d("NetworkCallback", "Network is available");
                // ConnectivityManager calls back on its own thread, so the state change and event
                // post move to the UI thread.
                runOnUiThread(this::handleNetworkAvailable);
            }

            @Override
            public void onLost(@NonNull Network network) {
                Log.d("NetworkCallback", "Network is lost");
                runOnUiThread(this::handleNetworkLost);
            }

            public final void handleNetworkAvailable() {
                // onAvailable fires for each matching network, including those present at
                // registration; the connected check posts one event per transition.
                if (!connected) {
                    connected = true;
                    EventBus.getDefault().post(new InternetBackEvent());
                }
            }

            public final void handleNetworkLost() {
                if (connected) {
                    connected = false;
                    EventBus.getDefault().post(new NoInternetEvent());
                }
            }
        };

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // Only networks with internet capability are reported, and registration leads to an
        // immediate onAvailable when one exists.
        connectivityManager.registerNetworkCallback(request, networkCallback);
        networkCallbackRegistered = true;
    }

    public final void unregisterNetworkCallback() {
        if (networkCallbackRegistered && networkCallback!=null && connectivityManager!=null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            // The callback is dropped so the next onResume builds and registers a fresh one.
            networkCallback = null;
            networkCallbackRegistered = false;
        }
    }

    @Override
    public void onResume() {
        // Registers first and then reads the current state, so changes made while paused are
        // picked up at once.
        registerNetworkCallback();
        checkNetworkState();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The callback is off while paused; checkNetworkState catches up on the next resume.
        unregisterNetworkCallback();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // One try block covers every step, so an exception, such as an unregistered receiver,
        // skips the steps after it.
        try {
            CookieManager.getInstance().flush();
            if (reskytWebViewClient != null) {
                reskytWebViewClient.onDestroy();
            }
            unregisterReceiver(downloadReceiver);
            PluginsLoader.getInstance(this).destroy();
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            Log.w("OnDestroy-error", e);
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        try {
            // Replaces the stored intent so handleIntentExtras reads the new url, empresa or deep
            // link; subscribers then get the raw intent through OnNewIntentEvent.
            setIntent(i);
            handleIntentExtras();
            EventBus.getDefault().post(new OnNewIntentEvent(i));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void setStatusBarColor(String hexcolor) {
        // Posts to the main looper so it can be called from any thread. Color.parseColor accepts
        // "#RRGGBB", "#AARRGGBB" or a color name and throws on anything else.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getWindow().setStatusBarColor(Color.parseColor(hexcolor));
            }
        });
    }

    public void setStatusBarGrey() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Setting this single flag replaces all other system UI visibility flags and gives
                // the status bar dark icons.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        });
    }

    /**
     * Every "%useragent%" in the new value is replaced by the current user agent, so "X
     * %useragent% Y" keeps the default agent between X and Y.
     */
    public final void applyUserAgent(String newUserAgent) { // replace %useragent%
        String currentUserAgent = webView.getSettings().getUserAgentString();
        newUserAgent = newUserAgent.replace("%useragent%", currentUserAgent);

        webView.getSettings().setUserAgentString(newUserAgent);
    }
}
