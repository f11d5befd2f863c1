package com.selvitro.app.events;

import android.content.Intent;

/**
 * Immutable copy of an activity result's request code, result code and data intent, so all three
 * can be posted together as one event object.
 */
public class OnActivityResultEvent {
    private final int requestCode;
    private final int resultCode;
    private final Intent intent;

    public OnActivityResultEvent(int requestCode, int resultCode, Intent intent) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getIntent() {
        return intent;
    }
}
