package com.selvitro.app.stub;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selvitro.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start here, where Robolectric is its host: the README's start command runs it as
 *   mvn -q test -Dtest=AppStart -Dintent=ARG
 * ARG empty: the launcher intent; a URL: a deep link; key=value pairs joined by commas: extras
 * (url=...,empresa=selvitro, as a tapped push message gives them). It launches MainActivity
 * through AppHost against the API stand-in, runs it past the page load and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (AppHost host = new AppHost()) {
            MainActivity activity = host.launch(intentFrom(System.getProperty("intent", ""))).get();
            AppHost.runUntil(() -> activity.splashHidden);
            Thread.sleep(500); // what the app sends off the UI thread

            ShadowRecordingWebView web = AppHost.web(activity);
            web.loadedUrls.forEach(url -> System.out.println("app: loaded " + url));
            System.out.println("app: user agent '" + activity.webView.getSettings().getUserAgentString() + "'");
            System.out.println("app: shows " + (shows(activity.tempScreen) ? "splash" : shows(activity.webView)
                    ? "web view" : shows(activity.noNetworkLayout) ? "no-network screen" : "nothing"));
            web.scripts.forEach(script -> System.out.println("app: evaluated " + script));
            host.server.received.forEach(request -> System.out.println("stub: received " + request));
        }
    }

    private static boolean shows(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static Intent intentFrom(String arg) {
        if (arg.startsWith("http")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String pair : arg.split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return intent;
    }
}
