/*
 * Each time the service is started, it passes the messaging library's current token to the
 * application's sendGcmToken and then stops itself. It offers no binding.
 */
package de.belrivex.zombiewars.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.FirebaseMessaging;

import de.belrivex.zombiewars.ZombieWarsApplication;

/**
 * Hands this install's push token to the server; started whenever the messaging service gets a
 * new token.
 */
public class RegistrationIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ZombieWarsApplication.getInstance().sendGcmToken(FirebaseMessaging.getInstance().getToken());
        // stopSelf with this startId stops the service only if no later start has arrived.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
