package com.selvitro.app.events;

/**
 * Holds script text; posting it makes the activity evaluate it in the web view.
 */
public class EvaluateJavascriptEvent {
    private final String jsToEvaluate;

    public EvaluateJavascriptEvent(String jsToEvaluate) {
        this.jsToEvaluate = jsToEvaluate;
    }

    public String getJsToEvaluate() {
        return jsToEvaluate;
    }
}
