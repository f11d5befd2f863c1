package com.selvitro.app.events;

/**
 * Carries a refreshed push token from the messaging service onward.
 */
public class TokenEvent {
    public final String token;

    public TokenEvent(String token) {
        this.token = token;
    }
}
