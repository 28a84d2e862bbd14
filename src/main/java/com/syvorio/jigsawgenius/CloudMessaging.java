/*
 * Fetches the Firebase Cloud Messaging registration token once at initialisation and passes it to
 * setToken, and reconciles topic subscriptions whenever onTokenChanged is called. Reconciling
 * compares the device's required topics with those recorded in topicStore: recorded topics no
 * longer required are unsubscribed, and required topics not recorded are subscribed. Each Firebase
 * call completes asynchronously, and topicStore is updated only from the completion listener of a
 * successful task.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;

/** Extends the firebase messaging token lifecycle methods */
public class CloudMessaging extends CloudMessagingBase
{
    private final String tag = "CloudMessagingImpl";

    public CloudMessaging( Context context )
    {
        super( context );
    }

    private void onTokenFetched( Task task )
    {
        if ( !task.isSuccessful() )
        {
            // A failed fetch leaves any previous token in place and nothing here retries it.
            Log.w( tag, "Fetching FCM registration token failed", task.getException() );
            return;
        }

        // Get new FCM registration token
        String token = (String) task.getResult();
        setToken( token );
    }

    private void onTopicUnsubscribed( String topic, Task task )
    {
        if ( task.isSuccessful() )
        {
            // A failed unsubscribe keeps the topic recorded, so a later reconcile tries it again.
            this.topicStore.removeTopic(topic);
        }
    }

    private void onTopicSubscribed( String topic, Task task )
    {
        if ( task.isSuccessful() )
        {
            this.topicStore.addTopic(topic);
        }
    }

    @Override
    public void initialize( Context context )
    {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        // Get the FCM registration token
        messaging.getToken().addOnCompleteListener(this::onTokenFetched);
    } //initialize

    @Override
    protected void onTokenChanged()
    {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        Set<String> deviceTopics = CloudMessagingBase.getDeviceTopics();
        Set<String> serverTopics = this.topicStore.copyTopics();
        Set<String> topicSet;
        // unsubscribe from stored topics that the device no longer requires
        topicSet = serverTopics;
        // serverTopics is reduced here to just the topics to drop, which is why the subscribe pass
        // below reads topicStore again instead of reusing it.
        topicSet.removeAll( deviceTopics );
        for ( String topicName : topicSet )
        {
            final Task task = firebaseMessaging.unsubscribeFromTopic(topicName);
            // The lambda captures topicName so the store update applies to the topic of this
            // particular task.
            task.addOnCompleteListener((t) -> CloudMessaging.this.onTopicUnsubscribed(topicName, t));
        }
        // subscribe to required topics that are not already in our stored collection
        topicSet = deviceTopics;
        // Unsubscribes from the first pass are still pending, so their topics are still recorded
        // here and cannot be resubscribed by mistake.
        topicSet.removeAll( this.topicStore.copyTopics() );
        for ( String topicName : topicSet )
        {
            final Task task = firebaseMessaging.subscribeToTopic(topicName);
            task.addOnCompleteListener((t) -> CloudMessaging.this.onTopicSubscribed(topicName, t));
        }
    } //onTokenChanged

}
