// Stand-in for com.google.android.gms:play-services-analytics (Google Analytics v4), which no registry serves.
// Only what AnalyticsGoogle, KGGoogleAnalytics and KGGoogleSimpleAnalytics call; nothing goes over the network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private boolean appOptOut;
    private int localDispatchPeriod = -1;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** While opted out, trackers drop the hits they are sent. */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    /** Seconds between dispatches of stored hits; kept only, as this stand-in dispatches nothing. */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }
}
