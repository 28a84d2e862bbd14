/*
 * Drives FBMessagingService directly, as Firebase would, after resetting the data singletons,
 * starting a fresh process and granting the notification permission. message() builds each message
 * as a Bundle of string pairs from a platform topic, and the notification manager's shadow shows
 * what was posted. The first test follows a notification's tap through ActivityLinkLaunch to
 * onboarding. The second checks that an owned pack's uid or a failing condition stops posting. The
 * third counts topic subscriptions in the FirebaseMessaging log: one per device topic after the
 * first token, and no more after a restart with the same token.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.syvorio.jigsawgenius.services.SyncRun;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push messages: FBMessagingService turns data messages into notifications and new tokens into topics. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private Application app;
    private FBMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        DataSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        SyncRun.freshProcess(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(FBMessagingService.class);
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Arguments are read as key and value pairs, so message("title", "A") puts title=A. With an
     * odd count, say 3, the loop reaches i=2 and reads pairs[3], which throws
     * ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/platform-android");
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void dataMessagePostsNotificationThatOpensTheApp() {
        AppConfig.Flag.setEnabled(false);
        service.onMessageReceived(message("messageId", "m1", "title", "New pack", "text", "Three colours", "notify", "background"));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app.getString(R.string.notification_channel_id), notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals("New pack", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Three colours", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());

        // tapping it starts ActivityLinkLaunch, which opens the app
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Activity link = Robolectric.buildActivity(ActivityLinkLaunch.class, tapped).setup().get();
        assertEquals(ActivityOnboarding.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageAboutOwnedPackOrFailedConditionPostsNothing() {
        // Marks colours_2 with state 2, so m2, which names that uid, posts nothing. m3 posts
        // nothing either, because its condition countOfPurchases>=1 does not hold in the fresh
        // process.
        EntitlementManager.getInstance(app).setState("colours_2", 2);
        service.onMessageReceived(message("messageId", "m2", "title", "Colours", "text", "Try it", "notify", "background", "uid", "colours_2"));
        service.onMessageReceived(message("messageId", "m3", "title", "Thanks", "text", "For buying", "notify", "background", "condition", "countOfPurchases>=1"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // the same message about a pack not owned is shown
        service.onMessageReceived(message("messageId", "m4", "title", "Shapes", "text", "Try it", "notify", "background", "uid", "shapes_9"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void newTokenRegistersTopicsOnce() throws Exception {
        // Firebase hands a new install its token
        service.onNewToken(FirebaseMessaging.getInstance().getToken().getResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CloudMessagingBase.getDeviceTopics().size(), subscriptions());

        // a later start fetches the same token: nothing is subscribed again
        SyncRun.freshProcess(app);
        CloudMessagingBase.getInstance(app).initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CloudMessagingBase.getDeviceTopics().size(), subscriptions());
    }

    /**
     * Counts log lines under the FirebaseMessaging tag that start with subscribeToTopic. The log
     * keeps every line within a test, so an unchanged count after the restart means the second
     * start subscribed to nothing.
     */
    private static long subscriptions() {
        return ShadowLog.getLogsForTag("FirebaseMessaging").stream().filter(l -> l.msg.startsWith("subscribeToTopic")).count();
    }
}
