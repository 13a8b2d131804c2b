/*
 * Firebase-backed push provider. init makes sure a default FirebaseApp exists, logs the current
 * registration token asynchronously and subscribes the device to two fixed topics.
 * processNotification reads a deepLink string from notification extras and returns it as a Uri.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

public class KGFirebasePushNotificationProvider implements KGPushProvider, KGPushNotificationProcess {

    private void startFirebase() {
        // FirebaseApp.getInstance throws IllegalStateException when no default app is initialized,
        // so that exception is the signal to initialize one with the application context.
        try{
            FirebaseApp.getInstance();
        }catch (IllegalStateException e){
            FirebaseApp.initializeApp(Application.context());
        }
    }

    @Override
    public Object init(Dictionary config) {
        PPLog.Log("KGFirebasePushNotificationProvider: Starting up");
        startFirebase();

        // The token arrives later through the success listener, so init returns before it is
        // logged.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> PPLog.Log("KGFirebasePushNotificationProvider: Token: %s", token));

        // These subscriptions rely on startFirebase having run first, because FirebaseMessaging
        // needs an initialized default app.
        FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
        FirebaseMessaging.getInstance().subscribeToTopic("Android");
        return this;
    }

    @Override
    public Uri processNotification(Bundle extras)
    {
        Uri deepLinkUrl=null;
        // Null extras or a missing deepLink key give null, which AppService then treats as having
        // no deep link from the provider.
        if (extras!=null){
            String deepLink=extras.getString("deepLink");
            if (deepLink!=null){
                deepLinkUrl=Uri.parse(deepLink);
            }
        }
        return deepLinkUrl;
    }
}
