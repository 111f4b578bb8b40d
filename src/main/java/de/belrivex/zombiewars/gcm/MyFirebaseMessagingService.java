/*
 * Receives Firebase Cloud Messaging events. A new token starts RegistrationIntentService. An
 * incoming message yields its text from the notification body, or else from the "data" entry of
 * the data payload. That text goes to the application's handleGcm when an application instance
 * exists.
 */
package de.belrivex.zombiewars.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.belrivex.zombiewars.ZombieWarsApplication;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Intent i = new Intent(this, RegistrationIntentService.class);
        this.startService(i);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String msg = "";
        if (message.getNotification() != null) {
            msg = message.getNotification().getBody();
        }
        try {
            // Falls back to the data payload when there is no notification body or it is empty.
            // msg can still be null if "data" is missing, and is passed on as is.
            if (msg == null || "".equals(msg)) {
                msg = message.getData().get("data");
            }

        } catch (Exception e) {
            Log.i("ZombieWars", " Data: " + new JSONObject(message.getData()).toString());
            Log.w("ZombieWars", e.getMessage(), e);
        }

        // Skips handling when the application singleton is not available.
        if (ZombieWarsApplication.getInstance() != null) {
            ZombieWarsApplication.getInstance().handleGcm(msg);
        }
    }

    private void sendNotification(String message) {


    }
}
