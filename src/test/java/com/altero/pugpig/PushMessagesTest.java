package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.pushnotification.KGFirebaseMessagingService;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppReceiver;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Push as Firebase delivers it to KGFirebaseMessagingService (a data message: title, body, deepLink), with the config's
 * push provider, KGFirebasePushNotificationProvider. Firebase's servers are out of reach here: no token comes.
 */
@RunWith(ProductsTestRunner.class)
@Config(shadows = JobHost.class)
public class PushMessagesTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        // Log lines are also echoed to standard output.
        ShadowLog.stream = System.out;
    }

    @Before
    public void returningReader() throws Exception {
        ProductsHost.returningReader();
        // Every test starts from the launcher as a returning reader, with the help seen and the
        // feed chosen.
        ProductsStart.launch(null);
    }

    private static void receive(String... data) {
        Bundle bundle = new Bundle();
        // Each message arrives as if sent to the contentpushes topic.
        bundle.putString("from", "/topics/contentpushes");
        // Each message gets its own id.
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        // The arguments are key-value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // A new service instance handles each message.
        Robolectric.buildService(KGFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A message's notification opens its link when tapped; a download link downloads its edition at once, unless the
     * reader keeps automatic downloads off the network in use. (One test: the app's process starts once a class.)
     */
    @Test
    public void messagesShowNotificationsAndDownload() throws Exception {
        // the provider that the config names asks Firebase for its topics (queued here, with Firebase out of reach)
        assertTrue(ProductsHost.within(() -> "S!contentpushes,S!Android,".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", null))));

        receive("title", "Winter is here", "body", "The winter edition is out", "deepLink", "pugpig://settings");
        // Both messages are read back under the same id, so the second replaces the first.
        Notification shown = shadowOf(notifications()).getNotification(101);
        assertEquals("Winter is here", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The winter edition is out", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, JobHost.run()); // only a download link goes to the app's service at once

        // the system delivers the tap's broadcast to AppReceiver, which hands it to AppService
        new AppReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(shown.contentIntent).getSavedIntent());
        // The tap's work is a single job for the app's service.
        assertEquals(1, JobHost.run());
        AppStart.settle();
        // The settings link opens the settings screen.
        assertTrue(AppStart.start(null) instanceof SettingsViewController);

        receive("title", "Autumn is here", "body", "Download the autumn edition", "deepLink", "pugpig://download?editionID=autumn-2024");
        shown = shadowOf(notifications()).getNotification(101);
        // A download link's notification opens the content link for the same editionID.
        assertEquals("pugpig://content?editionID=autumn-2024", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        // The download starts with no tap.
        assertTrue(downloaded("autumn-2024"));

        // on a mobile network, with automatic downloads on mobile networks turned off
        ((AppDelegate) Application.delegate()).setAllowMobileAutomaticDownloads(false);
        // This message carries only a deep link.
        receive("deepLink", "pugpig://download?editionID=special-2024");
        while (JobHost.run() > 0) AppStart.settle();
        // State 0: the edition is not downloaded (5 would mean downloaded).
        assertEquals(0, DocumentManager.sharedManager().documentWithUuid("special-2024").state());
        assertTrue(ShadowLog.getLogsForTag("Pugpig").stream().anyMatch(log -> log.msg.contains("Not allowed to use network")));
    }

    /** Runs the services' work until the edition has downloaded; false if it has not within a minute. */
    private static boolean downloaded(String edition) throws Exception {
        Document document = DocumentManager.sharedManager().documentWithUuid(edition);
        return ProductsHost.within(() -> {
            try {
                JobHost.run();
            } catch (Exception e) {
                // The supplier cannot throw a checked exception, so a failed run becomes an
                // AssertionError.
                throw new AssertionError(e);
            }
            // State 5 is the downloaded state.
            return document.state() == 5;
        });
    }
}
