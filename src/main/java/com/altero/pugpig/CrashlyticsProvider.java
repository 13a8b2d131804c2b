package com.altero.pugpig;

import com.google.firebase.g_2;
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
        try {
            g_2.h();
        } catch (IllegalStateException e) {
            g_2.m(Application.context());
        }
        com.google.firebase.crashlytics.g_2.b().d(true);

        PPLog.Log("CrashlyticsProvider active");
    }

    @Override
    public boolean didCrashDuringPreviousExecution() {
        return com.google.firebase.crashlytics.g_2.b().a();
    }

    @Override
    public void setCustomKey(final String key, final String value) {
        com.google.firebase.crashlytics.g_2.b().e(key, value);
    }
}
