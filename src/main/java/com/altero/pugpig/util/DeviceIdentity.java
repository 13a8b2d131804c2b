package com.altero.pugpig.util;

import java.util.UUID;

/**
 * This installation's identity for the auth servers: a random UUID made on first use and kept in the user defaults
 * (it is not the hardware's id, and a reinstall makes a new one).
 */
public class DeviceIdentity {
    private static final String DeviceIdentityKey = "PPDeviceIdentity";

    public static synchronized String deviceIdentity() {
        UserDefaults defaults = new UserDefaults();
        String identity = defaults.stringForKey(DeviceIdentityKey);
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            defaults.setObject(identity, DeviceIdentityKey);
            defaults.synchronize();
        }
        return identity;
    }
}
