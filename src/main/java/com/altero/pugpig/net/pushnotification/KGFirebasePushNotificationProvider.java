package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.g_2;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

public class KGFirebasePushNotificationProvider implements KGPushProvider, KGPushNotificationProcess {

    private void startFirebase() {
        try{
            g_2.h();
        }catch (IllegalStateException e){
            g_2.m(Application.context());
        }
    }

    @Override
    public Object init(Dictionary config) {
        PPLog.Log("KGFirebasePushNotificationProvider: Starting up");
        startFirebase();

        FirebaseMessaging.f().h().e(token -> PPLog.Log("KGFirebasePushNotificationProvider: Token: %s", token));

        FirebaseMessaging.f().w("contentpushes");
        FirebaseMessaging.f().w("Android");
        return this;
    }

    @Override
    public Uri processNotification(Bundle extras)
    {
        Uri deepLinkUrl=null;
        if (extras!=null){
            String deepLink=extras.getString("deepLink");
            if (deepLink!=null){
                deepLinkUrl=Uri.parse(deepLink);
            }
        }
        return deepLinkUrl;
    }
}
