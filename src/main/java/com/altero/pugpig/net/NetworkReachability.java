package com.altero.pugpig.net;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.Device;

/** Whether the network can be reached, as the app's Device sees it. */
public class NetworkReachability {

    public enum State {
        NotReachable,
        Wifi,
        Mobile,
        Unknown
    }

    public static boolean isNetworkReachable() {
        return App.getDevice().isConnected();
    }

    public static State networkReachabilityState() {
        Device.ConnectivityState state = App.getDevice().getConnectivityState();
        switch (state) {
            case None: return State.NotReachable;
            case Wifi: return State.Wifi;
            case Cellular: return State.Mobile;
            default: return State.Unknown;
        }
    }
}
