package com.altero.pugpig.products;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.pushnotification.KGPushNotificationProcess;
import com.altero.pugpig.util.PPLog;

/** The activity of the app's own links (pugpig://, the app domain's http(s)) and of notification taps: hands the link, or
 * the one that a push notification's extras carry, to the app's routes, or else shows the start screen; then finishes. */
public class AppViewController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppDelegate delegate = (AppDelegate) Application.delegate();
        Uri link = getIntent().getData();

        if (link == null && getIntent().getExtras() != null && delegate.pushProvider instanceof KGPushNotificationProcess)
            link = ((KGPushNotificationProcess) delegate.pushProvider).processNotification(getIntent().getExtras());

        PPLog.Log("AppViewController: %s", link);
        if (link == null || !delegate.handleDeepLink(link))
            delegate.showSplashScreen();
        finish();
    }
}
