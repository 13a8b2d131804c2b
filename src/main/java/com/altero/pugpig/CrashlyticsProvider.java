/*
 * Implements the crash-reporting interface on top of Firebase Crashlytics. The constructor makes
 * sure a default Firebase app exists and turns on collection. Both interface methods then forward
 * to the shared Crashlytics instance.
 */
package com.altero.pugpig;

import com.google.firebase.FirebaseApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

/**
 * Wrapper around Firebase CrashLytics.
 * 
 */
public class CrashlyticsProvider implements CrashProvider {

    /**
     * Constructor.
     */
    public CrashlyticsProvider() {
        // FirebaseApp.getInstance throws IllegalStateException when no default app exists yet, so
        // that case initialises one from the application context before Crashlytics is touched.
        try {
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            FirebaseApp.initializeApp(Application.context());
        }
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        PPLog.Log("CrashlyticsProvider active");
    }

    @Override
    public boolean didCrashDuringPreviousExecution() {
        return com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
    }

    @Override
    public void setCustomKey(final String key, final String value) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
