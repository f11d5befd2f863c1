package com.selvitro.app;

import android.content.Intent;

// A push message received while the app runs; the intent's extras are the message's data.
public class NotificationRecievedEvent {
    private final Intent intent;

    public NotificationRecievedEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
