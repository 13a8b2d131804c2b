/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into a local
 * notification plus a deep-link hand-off to the app service. Both callbacks first look up the push
 * provider on the application delegate. When that provider implements KGFirebaseEvents, it gets
 * the message or token before any default handling. Title, body and deep link are taken from the
 * data payload, and a notification payload then overrides title and body.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.util.Map;

public class KGFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PPLog.Log("KGFirebaseMessagingService: From: %s",remoteMessage.getFrom());
        String title=null;
        String text=null;
        String deepLink=null;
        KGPushProvider pushProvider=((AppDelegate)Application.delegate()).pushProvider;

        // A provider that returns true from handleOnMessageReceived consumes the message, so no
        // notification is posted and no deep link is passed on.
        if (pushProvider instanceof KGFirebaseEvents){
            KGFirebaseEvents events=(KGFirebaseEvents)pushProvider;
            if (events.handleOnMessageReceived(remoteMessage)){
                //App-specific handling, so drop out
                return;
            }
        }

        if (remoteMessage.getData().size()>0){
            Map<String,String> data=remoteMessage.getData();
            PPLog.Log("KGFirebaseMessagingService: Message data payload: %s",data);
            // The data payload keys read are title, body and deepLink; a missing key leaves its
            // value null.
            title=data.get("title");
            text=data.get("body");
            deepLink=data.get("deepLink");
        }

        //A notification payload overrides the data title and body
        if (remoteMessage.getNotification()!=null){
            // Only title and body are overridden; the deep link still comes from the data payload
            // alone.
            title=remoteMessage.getNotification().getTitle();
            text=remoteMessage.getNotification().getBody();
        }

        // Both title and text are required, so a message carrying only a deep link posts no
        // notification but still reaches the app service below.
        if (title!=null && text!=null) {
            PPAppUtils.showNotification(101,title,text,null,PPDeepLinkUtils.deepLinkClickedUri(deepLink));
        }

        //Hand any received deep link over to the app service
        Uri deepLinkUri=PPDeepLinkUtils.deepLinkReceivedUri(deepLink);
        if (deepLinkUri!=null){
            PPAppUtils.startAppService(deepLinkUri);
        }
    }

    @Override
    public void onNewToken(String token) {
        PPLog.Log("KGFirebaseMessagingService: Refreshed token: %s", token);
        KGPushProvider pushProvider=((AppDelegate)Application.delegate()).pushProvider;

        // Without a KGFirebaseEvents provider the new token is only logged.
        if (pushProvider instanceof KGFirebaseEvents){
            KGFirebaseEvents events=(KGFirebaseEvents)pushProvider;
            events.onTokenRefresh(token);
        }
    }
}
