package com.selvitro.app;

// The app config that the API server answers for a client id, as Gson reads it.
public class RskConfig {
    public boolean withJSPlugin;
    public String rskPluginJsUrl;
    public String customUserAgentAndroid;
    public String eventNameToHideSplash;
    public Integer splashHideMillisDelayAfterEvent;
    public boolean geolocationEnabled;
    public String username;
}
