/*
 * Logs memory-trim levels, low-memory warnings and configuration changes through the app log,
 * without releasing anything or reacting otherwise.
 */
package com.altero.pugpigbolt.android;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.altero.pugpigbolt.App;

public class AppComponentCallbacks implements ComponentCallbacks2 {

    public void onTrimMemory(int level) {
        App.getLog().i("onTrimMemory %s", level);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        App.getLog().d("onConfigurationChanged %s", newConfig);
    }

    public void onLowMemory() {
        App.getLog().i("onLowMemory");
    }

}
