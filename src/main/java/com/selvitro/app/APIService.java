/*
 * Builds a URL-encoded form of latitude, longitude, token, uuid and app name and posts it to the
 * setvars path under Constants.API_URL, on a new thread for each call. The caller returns at once
 * and never learns the outcome; only the log sees the response code or the failure.
 */
package com.selvitro.app;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class APIService {

    // Sends the device's location, push token and uuid to the API server, off the UI thread.
    public static void sendSetVars(String latitude, String longitude, String token, String uuid, String app) {
        new Thread(() -> {
            try {
                // Encoding leaves a value such as -34.6 as it is but turns & or = inside a token
                // into %26 or %3D, so no value can split the form into extra fields.
                String body = "latitude=" + encode(latitude) + "&longitude=" + encode(longitude)
                        + "&token=" + encode(token) + "&uuid=" + encode(uuid) + "&app=" + encode(app);
                HttpURLConnection con = (HttpURLConnection) new URL(Constants.API_URL + "/api/setvars").openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode waits for the server's answer; the response body is never read.
                Log.i(Constants.LOG, "setvars answered " + con.getResponseCode());
                con.disconnect();
            } catch (Exception e) {
                Log.w(Constants.LOG, "setvars failed", e);
            }
        }).start();
    }

    /**
     * String.valueOf turns a null argument into the text null before encoding, and the checked
     * encoding exception is why this throws.
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
