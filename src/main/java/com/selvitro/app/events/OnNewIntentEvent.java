package com.selvitro.app.events;

import android.content.Intent;

/**
 * Wraps an intent delivered to a running activity, for posting as an event.
 */
public record OnNewIntentEvent(Intent intent) {
}
