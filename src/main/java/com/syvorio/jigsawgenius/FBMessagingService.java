package com.syvorio.jigsawgenius;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase messaging service entry point. Routes incoming data messages to the local
 * {@link CloudMessagingBase} helper and passes newly issued device tokens to it.
 */
public class FBMessagingService extends FirebaseMessagingService {
    /**
     * Handles a data-only or hybrid FCM payload by passing it to the local notification renderer when
     * a system notification is not already present.
     *
     * @param remoteMessage Incoming Firebase message payload.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // If no notification, treat as data payload and handle in the app
        if (remoteMessage.C() == null && !remoteMessage.y().isEmpty()) {
            CloudMessagingBase.sendNotification(this, remoteMessage.y());
        }
    }

    /**
     * Passes a newly generated token to the messaging helper.
     *
     * @param token Firebase-issued client token.
     */
    @Override
    public void r(String token) {
        // The new token is handed to the helper so the app can record it.
        super.r(token);

        CloudMessagingBase.getInstance(FBMessagingService.this).setToken(token);
    }
}
