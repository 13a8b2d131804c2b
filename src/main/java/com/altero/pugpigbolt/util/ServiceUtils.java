/*
 * Sets the given action on an intent and starts the service through the application context; a
 * null intent does nothing. startForeground uses startForegroundService, which needs API 26 or
 * later.
 */
package com.altero.pugpigbolt.util;

import android.content.Intent;

import com.altero.pugpigbolt.App;

public class ServiceUtils {

    //  - - - - - - - - - - - Service Utils - - - - - - - - - - -
    public static void start(Intent intent, String actionString) {
        if (intent == null) {
            return;
        }

        intent.setAction(actionString);
        App.getContext().startService(intent);
    }

    public static void startForeground(Intent intent, String actionString) {
        if (intent == null) {
            return;
        }

        intent.setAction(actionString);
        App.getContext().startForegroundService(intent);
    }
}
