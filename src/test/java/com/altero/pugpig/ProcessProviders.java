package com.altero.pugpig;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The package manager's list of the content providers that run in a process, from the app's manifest, as a phone
 * gives it (Robolectric answers null). Products' FileProvider finds its own authority and meta-data in it.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ProcessProviders extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        List<ProviderInfo> providers = new ArrayList<>();
        try {
            String app = RuntimeEnvironment.getApplication().getPackageName();
            // GET_PROVIDERS is added to the caller's flags so that info.providers is filled in.
            PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(app, PackageManager.GET_PROVIDERS | flags);
            for (ProviderInfo provider : info.providers) {
                // A null process name returns every provider. Otherwise only providers declared
                // for that process are returned; ProductsStart sets the application's process name
                // to the package name.
                if (processName == null || processName.equals(provider.processName)) providers.add(provider);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no such package: none
        }
        // An unknown package gives an empty list rather than null.
        return providers;
    }
}
