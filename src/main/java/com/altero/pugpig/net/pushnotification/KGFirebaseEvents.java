package com.altero.pugpig.net.pushnotification;

import com.google.firebase.messaging.j0;

public interface KGFirebaseEvents {
    boolean handleOnMessageReceived(j0 remoteMessage);
    void onTokenRefresh(String token);
}
