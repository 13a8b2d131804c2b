package com.altero.pugpigbolt.net.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * Provides ad views. Any Views returned can be added directly to the UI,
 * and should be shown/hidden based on whether an ad is available.
 */
public interface AdProvider {

    /**
     * Gets a view for a specific ad id.
     * Add this view to the interface, then hide/show it based on
     * the callbacks in the listener.
     */
    View adViewForId(Context context, String adId, Bundle params, AdListener listener);

    /*
     * Returns whether the Ad Provider can render a debug UI.
     */
    boolean canDebug();
    /**
     * Shows the provider's debug UI, the one canDebug reports on.
     */
    void debug(Context context);

    /*
     * Registers a WebView that shows ads.
     */
    void registerWebAdView(WebView client);

    /**
     * Releases an ad view that is no longer needed.
     */
    void destroyAdView(View view);


    /**
     * Callbacks that drive the visibility of a view returned by adViewForId. onAdFailed means the
     * view should be hidden or removed.
     */
    interface AdListener {
        /**
         * Ad loaded - you should show the ad
         */
        void onAdLoaded();

        /**
         * There's no ad - you should remove/hide this view
         */
        void onAdFailed();
    }
}
