// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService (not
// served): the service the app extends to receive messages and new tokens. Its handlers do nothing,
// as the real ones do.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
