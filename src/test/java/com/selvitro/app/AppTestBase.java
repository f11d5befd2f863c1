/*
 * Robolectric base for the app tests: each test gets a new AppHost before it runs, launches
 * MainActivity through it, and afterwards has the activity paused, stopped and destroyed before
 * the host closes. Helpers reach the recording web view, advance the main looper in virtual time,
 * answer the next pending permission request, and hand a link to the installed web view client.
 */
package com.selvitro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.selvitro.app.stub.AppHost;
import com.selvitro.app.stub.ShadowRecordingWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Each test launches MainActivity through the same host set-up as the start, against the API stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public abstract class AppTestBase {
    protected AppHost host;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() throws Exception {
        // controller stays null when a test never launches; a test that builds the activity itself
        // assigns it so that the same teardown still runs.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    protected MainActivity launch(Intent intent) {
        controller = host.launch(intent);
        return controller.get();
    }

    protected ShadowRecordingWebView web(MainActivity activity) {
        return AppHost.web(activity);
    }

    protected static void idleFor(long millis) {
        // Runs the main-looper tasks due within this much virtual time, so idleFor(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Answers the oldest open permission request, all granted or all denied, as the user would.
    protected static void answerPermissions(Activity activity, boolean granted) {
        // Robolectric records a permission request as an activity started for result; the names
        // are read from its extras, and granting them on the application first makes later
        // permission checks pass.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    // A link the page opens, handed to the web view client as the web engine does.
    protected static boolean open(MainActivity activity, String url) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Only the URL matters to the client's routing; the other answers describe a main-frame
        // GET with a user gesture and no headers.
        return client.shouldOverrideUrlLoading(activity.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
