/*
 * Copies each push message's data map into the extras of a bare intent and posts it as a
 * NotificationRecievedEvent, and posts each new token as a TokenEvent, both on the default
 * EventBus.
 */
package com.selvitro.app;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selvitro.app.events.TokenEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

// Hands push messages and refreshed tokens on to MainActivity.
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Intent intent = new Intent();
        // Only the data payload is copied; any notification part of the message is not carried
        // over.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        EventBus.getDefault().post(new NotificationRecievedEvent(intent));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        EventBus.getDefault().post(new TokenEvent(token));
    }
}
