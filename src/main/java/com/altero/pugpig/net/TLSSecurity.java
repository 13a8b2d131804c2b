/*
 * Holds one shared SSL socket factory and hostname verifier for this package's networking. Before
 * the factory is read or set, it makes sure the Google Play security provider install has been
 * attempted. That attempt happens at most once per shared instance, and only after an application
 * context exists.
 */
package com.altero.pugpig.net;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class TLSSecurity {

    private static TLSSecurity StaticSharedManager;

    /**
     * Set only when a context exists, so calls made before the context is ready try again later.
     * It is set before the try, so an attempt that throws is not repeated.
     */
    private boolean                 checkedSecurity  = false;
    private SSLSocketFactory        sslSocketFactory = null;
    private HostnameVerifier        hostnameVerifier = null;

    private TLSSecurity() {
    }

    public static TLSSecurity sharedManager()
    {
        if (StaticSharedManager == null) {
            StaticSharedManager = new TLSSecurity();
        }
        return StaticSharedManager;
    }

    void checkSecurity()
    {
        if (checkedSecurity) {
            return;
        }

        if (Application.context() != null) {

            checkedSecurity = true;

            try {

                int error = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Application.context());

                // 0 = success, 2 = service version update required, 18 = service updating
                if (error == 0 || error == 2 || error == 18) {

                    ProviderInstaller.installIfNeeded(Application.context());
                    // Any factory held before the install is dropped; getSSLSocketFactory returns
                    // null until one is set again.
                    sslSocketFactory = null;

                    Log.log("TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: done: %s", error);

                } else {

                    Log.log("TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: unavailable: %s", error);
                }

            } catch (Throwable e) {

                Log.log("TLSSecurity: checkSecurity: ERROR: %s", e.getLocalizedMessage());
            }

        } else {
            Log.log("TLSSecurity: No context available!");
        }
    }

    SSLSocketFactory getSSLSocketFactory()
    {
        checkSecurity();
        // May be null when no factory has been set since the check.
        return sslSocketFactory;
    }

    HostnameVerifier getHostnameVerifier()
    {
        return hostnameVerifier;
    }

    void setSSLSocketFactory(SSLSocketFactory sslSocketFactory)
    {
        // The check runs before the assignment, so its clearing of sslSocketFactory cannot wipe
        // out the factory passed in here.
        checkSecurity();
        this.sslSocketFactory = sslSocketFactory;
    }

    void setHostnameVerifier(HostnameVerifier hostnameVerifier)
    {
        // Unlike the factory, the verifier is stored and read without triggering the provider
        // check.
        this.hostnameVerifier = hostnameVerifier;
    }

}
