/*
 * Background job service that routes incoming intents, such as those forwarded by AppReceiver, to
 * the app on the main thread. The work records a background push in analytics when the data Uri
 * carries triggered_by_push. When the intent has no data Uri, it asks a KGPushNotificationProcess
 * provider for a deep link from the extras. It then lets the app delegate handle the link, or
 * shows the splash screen.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushNotificationProcess;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.util.PPLog;

public class AppService extends JobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        // Every call uses job id 101, and JobIntentService requires one consistent id for all work
        // enqueued for this service class.
        JobIntentService.enqueueWork(context, AppService.class, 101, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("AppService: Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("AppService: Service finished");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        //If the intent contains a data uri, get that now
        Uri intentUri = intent.getData();
        PPLog.Log("AppService: onHandleWork: %s", intentUri);

        //Handle the work on the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // onHandleWork returns right after posting, so the job can finish before the posted block
        // runs; the block keeps its own reference to the intent and its Uri.
        mainHandler.post(() -> {
            Uri deepLinkUri = intentUri;
            // getBooleanQueryParameter treats any value other than false or 0 as true, so a link
            // with triggered_by_push=1 counts as a push.
            if (deepLinkUri != null && deepLinkUri.getBooleanQueryParameter("triggered_by_push", false)) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
            }

            AppDelegate delegate=(AppDelegate) Application.delegate();


            //check for push handler
            KGPushProvider pushProvider = delegate.pushProvider;

            // The provider is consulted whenever extras are present, even when a data Uri already
            // exists.
            if (pushProvider instanceof KGPushNotificationProcess) {
                if (intent.getExtras() != null) {
                    KGPushNotificationProcess provider = (KGPushNotificationProcess) pushProvider;
                    Uri notificationUrl=provider.processNotification(intent.getExtras());
                    // A data Uri on the intent takes priority over the provider's deep link.
                    if (deepLinkUri == null) {
                        deepLinkUri = notificationUrl;
                    }
                }
            }

            // The splash screen is the fallback both when no deep link was found and when
            // handleDeepLink returns false.
            if (deepLinkUri == null || !delegate.handleDeepLink(deepLinkUri)) {
                delegate.showSplashScreen();
            }
        });
    }
}
