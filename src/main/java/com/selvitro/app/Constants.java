package com.selvitro.app;

public class Constants {
    public static final String LOG = "Selvitro";

    // Lets the user rotate the app once the splash is gone; portrait otherwise.
    public static boolean LANDSCAPE_ENABLED = true;

    // The push token, changed at run time, and the device id.
    public static String TOKEN = "";
    public static String UUID = "";

    // The API server; the start and the tests point it at the stand-in in stubs/.
    public static String API_URL = "https://api.webapp.example";
}
