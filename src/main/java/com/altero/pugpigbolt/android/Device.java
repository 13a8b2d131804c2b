/*
 * Reads device state on demand from the given Context: active network type and reachability, data
 * saver, orientation, screen size and density. Connectivity and orientation are queried on each
 * call, while screen width, height and density are read once and then kept in fields, with 0
 * meaning not yet read.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@SuppressWarnings("unused")
public class Device {

    private final Context context;
    public Device(Context context) { this.context = context; }

    private float density = 0;
    private int cachedWidth = 0, cachedHeight = 0;

    public enum ConnectivityState {
        Unknown,
        None,
        Wifi,
        Cellular
    }

    public enum  OrientationState {
        Unknown,
        Portrait,
        Landscape
    }

    public ConnectivityState getConnectivityState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni         = (cm!=null ?
                cm.getActiveNetworkInfo() : null);
        // No ConnectivityManager and no active network both report None.
        if (ni == null) return ConnectivityState.None;

        if (ni.getType() == ConnectivityManager.TYPE_WIFI) { return ConnectivityState.Wifi; }
        else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) { return ConnectivityState.Cellular; }

        // Active networks other than Wi-Fi or mobile, such as Ethernet, report Unknown.
        return ConnectivityState.Unknown;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni         = (cm!=null ?
                cm.getActiveNetworkInfo() : null);
        // A network counts only when it is both available and connected.
        return (ni != null && ni.isAvailable() && ni.isConnected());
    }

    public boolean isDataSaverActive() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the ENABLED status counts; data saver with this app whitelisted reports a different
        // status and gives false.
        return (cm!=null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    public OrientationState getOrientationState() {
        switch(context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT: return OrientationState.Portrait;
            case Configuration.ORIENTATION_LANDSCAPE: return OrientationState.Landscape;
            // Square and undefined orientations both map to Unknown.
            case Configuration.ORIENTATION_SQUARE: return  OrientationState.Unknown;
            case Configuration.ORIENTATION_UNDEFINED:
            default: return OrientationState.Unknown;

        }
    }

    public int getScreenWidth() {
        // The width is read on the first call and reused, so after a rotation it still holds the
        // first value; height below works the same way.
        if (cachedWidth == 0) { cachedWidth = context.getResources().getDisplayMetrics().widthPixels; }
        return (cachedWidth);
    }

    public int getScreenHeight() {
        if (cachedHeight == 0) { cachedHeight = context.getResources().getDisplayMetrics().heightPixels; }
        return cachedHeight;
    }

    /**
     * Major and minor sizes don't depend on orientation: 1080 wide by 2400 high gives major 2400
     * and minor 1080.
     */
    public int getScreenMajorSize() { return Math.max(getScreenWidth(), getScreenHeight()); }
    public int getScreenMinorSize() { return Math.min(getScreenWidth(), getScreenHeight()); }

    public float density() {
        // Density is read once, the first time it is still 0, and reused afterwards.
        if (density == 0) { density = context.getResources().getDisplayMetrics().density; }
        return density;
    }
}
