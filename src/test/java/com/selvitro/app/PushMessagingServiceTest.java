/*
 * Drives PushMessagingService directly after launching MainActivity and checks where its messages
 * and tokens end up. A message with target_url shows a dialog whose positive button loads that URL
 * with token and uuid appended, and a message without it shows nothing. A new token is stored,
 * handed to the page and posted to setvars unless it is one character long. Launching with
 * notifications disabled empties both the in-memory token and the stored one.
 */
package com.selvitro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.selvitro.app.stub.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The helpers launch, web, idleFor, host and controller are inherited from AppTestBase, since none
 * is declared or statically imported here.
 */
public class PushMessagingServiceTest extends AppTestBase {

    /**
     * Each call builds and creates a new service instance, so the two onNewToken calls in one test
     * share only preferences and static state, not service fields.
     */
    private static PushMessagingService service() {
        return Robolectric.buildService(PushMessagingService.class).create().get();
    }

    @Test
    public void foregroundMessageShowsDialogWhoseVerOpensTargetWithTokenAndUuid() {
        MainActivity activity = launch(new Intent());
        service().onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("title", "Oferta")
                .addData("body", "Nuevo catálogo").addData("target_url", "https://app.webapp.example/catalogo").build());
        // The dialog is awaited by running the main looper, failing after 10 s, rather than
        // checked as soon as onMessageReceived returns.
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oferta", shadowOf(dialog).getTitle().toString());
        assertEquals("Nuevo catálogo", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // No token was set in this run, because AppHost empties Constants.TOKEN, so token= stays
        // empty and uuid is the ANDROID_ID that AppHost wrote into secure settings.
        assertEquals("https://app.webapp.example/catalogo?token=&uuid=" + AppHost.ANDROID_ID, web(activity).getLastLoadedUrl());
    }

    @Test
    public void messageWithoutTargetUrlShowsNoDialog() {
        launch(new Intent());
        service().onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("title", "Hola").build());
        // A condition that already holds makes runUntil idle the main looper just once, so a
        // dialog posted there would exist before the null check.
        AppHost.runUntil(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newTokenIsSavedSentAndHandedToThePageButOneCharacterIsIgnored() {
        MainActivity activity = launch(new Intent());
        service().onNewToken("x");
        assertEquals("", PrefsUtils.getVariableFromPrefs(activity, "token_new", ""));

        service().onNewToken("fcm-token-42");
        assertEquals("fcm-token-42", PrefsUtils.getVariableFromPrefs(activity, "token_new", ""));
        assertEquals("rkt_onNewTokenReceived('fcm-token-42');", web(activity).getLastEvaluatedJavascript());
        AppHost.runUntil(() -> !host.server.setVars.isEmpty());
        assertEquals("fcm-token-42", host.server.setVars.get(0).get("token"));
        assertEquals(AppHost.ANDROID_ID, host.server.setVars.get(0).get("uuid"));
    }

    @Test
    public void tokenIsClearedWhenNotificationsAreOff() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        PrefsUtils.saveVariableIntoPrefs(RuntimeEnvironment.getApplication(), "token_new", "old-token");
        launch(new Intent());
        assertEquals("", Constants.TOKEN);
        assertEquals("", PrefsUtils.getVariableFromPrefs(RuntimeEnvironment.getApplication(), "token_new", null));
    }
}
