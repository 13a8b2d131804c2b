/*
 * Reports whether the network can be reached and of what kind, reading a Device that is App's own
 * when it has one and otherwise one made lazily on Application.context(). Observers register
 * through NotificationCenter under one notification name. The first addObserver also registers a
 * single connectivity BroadcastReceiver, which compares each broadcast against the last known
 * reachability and posts only when that value flips.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.Device;

/**
 * Whether the network can be reached, as the app's Device sees it (Bolt's, else one on Products' context).
 * Observers are told of each change between reachable and not.
 */
public class NetworkReachability {
    private static final String ReachabilityChangedNotification = "NetworkReachabilityChangedNotification";

    private static Device device;
    private static BroadcastReceiver receiver;
    /**
     * Last reachability seen by the receiver. It is set when the receiver is made and toggled on
     * each posted change, so broadcasts that bring no change post nothing.
     */
    private static boolean reachable;

    public enum State {
        NotReachable,
        Wifi,
        Mobile,
        Unknown
    }

    private static Device device() {
        // App's Device is asked for on every call, so it takes over from the cached one as soon as
        // it exists.
        if (App.getDevice() != null)
            return App.getDevice();
        if (device == null)
            device = new Device(Application.context());
        return device;
    }

    public static boolean isNetworkReachable() {
        return device().isConnected();
    }

    public static State networkReachabilityState() {
        Device.ConnectivityState state = device().getConnectivityState();
        switch (state) {
            case None: return State.NotReachable;
            case Wifi: return State.Wifi;
            case Cellular: return State.Mobile;
            // Any connectivity state other than None, Wifi and Cellular maps to Unknown.
            default: return State.Unknown;
        }
    }

    /** Calls the observer's method (with no argument, or the Notification) when the network comes or goes. */
    public static void addObserver(Object observer, String selector) {
        NotificationCenter.addObserver(observer, selector, ReachabilityChangedNotification, null);
        // Only the first observer creates and registers the receiver; later observers just join
        // the notification.
        if (receiver == null) {
            reachable = isNetworkReachable();
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (reachable != isNetworkReachable()) {
                        reachable = !reachable;
                        NotificationCenter.postNotification(ReachabilityChangedNotification, null);
                    }
                }
            };
            Context context = App.getContext() != null ? App.getContext() : Application.context();
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void removeObserver(Object observer) {
        NotificationCenter.removeObserver(observer, ReachabilityChangedNotification, null);
    }
}
