package com.syvorio.jigsawgenius;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase messaging service entry point. Routes incoming data messages to the local
 * {@link CloudMessagingBase} helper and passes newly issued device tokens to it.
 */
public class FBMessagingService extends FirebaseMessagingService {
    /**
     * Handles a data-only or hybrid FCM payload by passing its data to the local notification
     * renderer; a message reaching this method is not shown by the system, notification part or not.
     *
     * @param remoteMessage Incoming Firebase message payload.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Treat the data payload in the app, whether or not a notification part came with it
        if (!remoteMessage.getData().isEmpty()) {
            CloudMessagingBase.sendNotification(this, remoteMessage.getData());
        }
    }

    /**
     * Passes a newly generated token to the messaging helper.
     *
     * @param token Firebase-issued client token.
     */
    @Override
    public void onNewToken(String token) {
        // The new token is handed to the helper so the app can record it.
        super.onNewToken(token);

        CloudMessagingBase.getInstance(FBMessagingService.this).setToken(token);
    }
}
