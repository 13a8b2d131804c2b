/*
 * Keeps a timestamp-based session id and renews it when the app comes back to the foreground after
 * more than SESSION_TIMEOUT in the background. The constructor registers lifecycle callbacks on
 * the Application, and the callback's Boolean argument says whether the app was foregrounded or
 * backgrounded. Backgrounding records a time; foregrounding compares against it, may call reset(),
 * and throttles state checks with epochLastStateCheck and isFirstForeground.
 */
package com.altero.pugpigbolt.domain;

import android.app.Application;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppActivityLifeCycleCallbacks;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppComponentCallbacks;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Date;

public class Session {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private static final long SESSION_TIMEOUT = 30 * 60 * 1000;
    private static final long STATECHECK_TIMEOUT = 15_000;

    private boolean  isFirstForeground = true;
    /**
     * All three start at construction time, so a foreground within 30 minutes of construction
     * keeps the first session id.
     */
    private long epochAppWentToBackground = (new Date()).getTime();
    private long epochLastStateCheck = (new Date()).getTime();
    private long sessionId = epochAppWentToBackground;
    private final LocalBroadcastManager localBroadcastManager;

    public long  getSessionId() { return sessionId; }
    /**
     * After reset() the stored id changes, so any id read earlier from getSessionId reports
     * expired.
     */
    public boolean isExpired(long sessionId) { return this.sessionId != sessionId; }

    // Constructor
    public Session(Context context, LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;
        Application application = (Application)context.getApplicationContext();
        application.registerComponentCallbacks(new AppComponentCallbacks());
        application.registerActivityLifecycleCallbacks(new AppActivityLifeCycleCallbacks(new IRunnableWith<Boolean>() {

            @Override
            public void run(Boolean isForegrounded) {
                if (isForegrounded) {
                    AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.ApplicationForegrounded, null);
                    final long epochApp = (new Date()).getTime();
                    // Example: backgrounded at t and foregrounded at t + 31 min gives 1,860,000 >
                    // 1,800,000, so reset() runs after the foreground broadcast.
                    if (epochApp - epochAppWentToBackground > SESSION_TIMEOUT) reset();
                    // The first foreground always runs the checks; later ones run them only if
                    // more than 15 s have passed since the last check.
                    if (isFirstForeground || ((epochApp - epochLastStateCheck) > STATECHECK_TIMEOUT)) {
                        epochLastStateCheck = epochApp;
                        if (!isFirstForeground) App.getCatalogFeed().update();
                        UpgradeCheck.schedulePropertiesUpdate();
                        App.getAuth().verifySubscriptions();
                    }
                    isFirstForeground = false;
                } else {
                    // Read by the next foreground to decide whether the session timed out.
                    epochAppWentToBackground = (new Date()).getTime();
                }
            }
        }));
    }

    // Private methods
    private void reset() {
        sessionId = (new Date()).getTime();
        App.getCatalogFeed().update();
        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.SessionExpired, null);
    }
}
