/*
 * Hooks a push provider can implement to intercept Firebase messages and token refreshes.
 */
package com.altero.pugpig.net.pushnotification;

import com.google.firebase.messaging.RemoteMessage;

public interface KGFirebaseEvents {
    boolean handleOnMessageReceived(RemoteMessage remoteMessage);
    void onTokenRefresh(String token);
}
