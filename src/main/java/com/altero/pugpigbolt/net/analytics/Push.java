/*
 * Declares the push-notification contract that the Firebase messaging service calls: permission
 * requests, new tokens and incoming messages, payload value lookup by key, and deeplink extraction
 * from a launch bundle.
 */
package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.ui.BaseActivity;

public interface Push {
    String PUSH_CAMPAIGN = "PPCampaign";

    public void requestPermission(BaseActivity baseActivity);
    public Uri getDeeplinkfromBundle(Bundle bundle);
    public String getPushIdentifier();
    public void onNewToken(String s);
    public void onMessageReceived(RemoteMessage remoteMessage);
    String retrieveValueFromPayload(RemoteMessage remoteMessage,  String searchTerm);
}
