package com.selvitro.app.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.selvitro.app.Constants;
import com.selvitro.app.MainActivity;
import com.selvitro.app.R;
import com.selvitro.app.plugins.PluginsLoader;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Stand-in for the host's part of a launch; Robolectric is this app's Android here. It starts
 * the API stand-in and points Constants.API_URL at it, trusting its certificate; starts the
 * Firebase and Facebook init providers of the manifest (Robolectric doesn't); gives the device an
 * id and an online network; and plays the web engine, whose page loads succeed. The start
 * (AppStart) and the tests launch MainActivity through it. One host a launch.
 */
public class AppHost implements Closeable {
    public static final String ANDROID_ID = "5e1f2a9b3c4d6e70";

    public final ApiStubServer server;

    public AppHost() throws IOException {
        clearProcessState();
        server = new ApiStubServer();
        Constants.API_URL = server.url();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientCertificates.sslSocketFactory());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        setOnline(true);
    }

    // A new process: Robolectric keeps the app's static state from one test to the next.
    private static void clearProcessState() {
        try {
            for (Class<?> holder : new Class<?>[]{EventBus.class, PluginsLoader.class}) {
                Field field = holder.getDeclaredField(holder == EventBus.class ? "defaultInstance" : "instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Constants.TOKEN = "";
        Constants.UUID = "";
    }

    // Launches MainActivity as the launcher would, and runs it until its web view is set up.
    public ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        shadowOf((WebView) activity.findViewById(R.id.webview)).performSuccessfulPageLoadClientCallbacks();
        runUntil(() -> activity.contentPlayer != null);
        return controller;
    }

    public static ShadowRecordingWebView web(MainActivity activity) {
        return Shadow.extract(activity.findViewById(R.id.webview));
    }

    // The device's network: online with internet, or lost; registered callbacks hear of it.
    public static void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            if (online) {
                callback.onAvailable(manager.getActiveNetwork());
            } else {
                callback.onLost(manager.getActiveNetwork());
            }
        }
    }

    // Runs the main looper, its clock included, until done holds (10 s at the most).
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
