/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the analytics push dispatcher
 * when one is set, keeping the latest registration token in a static field. Incoming messages and
 * notification launch bundles can both carry a comma-separated list of IDs under download_ids;
 * download splits it and passes each non-empty ID to the edition library with the Push method.
 * processLaunchNotification also asks the dispatcher for a deeplink to open. getFCMToken fetches
 * the current token on demand into the same static field.
 */
package com.altero.pugpigbolt.net.firebase;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.analytics.Push;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Written by onNewToken and by the getFCMToken callback; null until one of them runs.
     */
    public static String activeFCMToken;
    public static final String PAYLOAD_DOWNLOAD_IDS = "download_ids";

    @Override
    public void onNewToken(String s) {
        App.getLog().i("Firebase token updated: %s", s);
        activeFCMToken = s;

        Push push = App.getAnalytics().pushDispatcher;
        if (push != null) {
            push.onNewToken(s);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("Firebase onMessageReceived: %s", remoteMessage.getFrom());

        Push push = App.getAnalytics().pushDispatcher;
        if (push != null) {
            push.onMessageReceived(remoteMessage);

            // Payload downloads happen only when a dispatcher exists, since the value is read
            // through it.
            String data = push.retrieveValueFromPayload(remoteMessage, PAYLOAD_DOWNLOAD_IDS);
            download(data);
        }
    }

    /**
     * Handle app launch from notification.
     * Downloads feeds if requested and resolves the deeplink through the push dispatcher.
     *
     * @param extras an extras bundle for the launching intent
     * @return deeplink uri, if available
     */
    public static Uri processLaunchNotification(Bundle extras) {
        if (extras == null) return null;

        String data = extras.getString(PAYLOAD_DOWNLOAD_IDS);
        download(data);

        Push push = App.getAnalytics().pushDispatcher;
        return push!=null ? push.getDeeplinkfromBundle(extras) : null;
    }

    public static void download (String data) {
        if (data != null) {
            App.getLog().i("Background push activated, downloading feeds: (%s)", data);
            // Example: " a, ,b" splits to " a", " ", "b", trims to "a", "", "b", and the empty
            // entry is skipped, so only a and b are downloaded.
            List<String> downloadPubIds = Arrays.stream(data.split(","))
                    .map(String::trim)
                    .collect(Collectors.toList());
            for (String id : downloadPubIds) {
                if(!TextUtils.isEmpty(id)) {
                    App.getEditionLibrary().download(id, DownloadMethod.Push);
                }
            }
        }

    }

    public static void getFCMToken() {
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            App.getLog().w("Firebase token request failed");
                        } else {
                            activeFCMToken = task.getResult();
                        }
                    });
        }
    }
}
