/*
 * Starts the library when the process starts: Android creates the content providers declared in
 * the manifest before the application's own onCreate, and this provider uses that step to
 * initialise everything rather than to serve data. attachInfo first rejects the library's default
 * authority. onCreate then turns on the optional StrictMode checks, resets the sandbox,
 * initialises Application with the delegate name, sets up the audio player and finally calls the
 * delegate's init. Its query, insert, update, delete and getType methods return only null or 0.
 */
package com.altero.pugpig.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.BuildConfig;
import com.altero.pugpig.sounds.PPAudioNotificationDelegate;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.util.Objects;

public class PugpigProductsInitProvider extends ContentProvider {

    // The library's own default authority; seeing it means the app did not supply an applicationId.
    private static final String PUGPIG_APP_AUTHORITY = "com.altero.pugpig.products.lib.pugpig.products.init";
    /**
     * Delegate name passed to Application.initialise in onCreate.
     */
    private static final String DELEGATE_CLASS_NAME = "Pugpig.Application";

    private void strictModeChecks() {
        // These policies are installed only in builds with STRICT_MODE set; thread violations are
        // logged and flash the screen, while disk reads and writes are allowed.
        if (BuildConfig.STRICT_MODE) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyFlashScreen()
                    .penaltyLog()
                    .permitDiskReads()
                    .permitDiskWrites()
                    .build());

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder()
                    .detectActivityLeaks()
                    .detectLeakedClosableObjects()
                    .detectLeakedSqlLiteObjects();
            builder.penaltyLog();
            // The cleartext and content-URI detectors exist only from API 23 and API 26, so they
            // are added behind version checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.detectCleartextNetwork();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.detectContentUriWithoutPermission();
            }
            builder.detectLeakedRegistrationObjects();
            builder.detectFileUriExposure();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * Called by the system when this provider is attached. Rejects the library's
     * default provider authority.
     *
     * @param context The context of this application.
     * @param info The registered information about this content provider.
     *
     * @exception NullPointerException Throws when the provided {@code info} is {@code null}.
     * @exception IllegalStateException Thrown when the provided {@code info} contains
     * the library's default authority.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        Objects.requireNonNull(info, "PugpigProductsInitProvider ProviderInfo cannot be null.");
        // Provider authorities must be unique across installed apps, so an app still using the
        // library's default authority would clash; failing here shows the misconfiguration at
        // startup.
        if (PUGPIG_APP_AUTHORITY.equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due "
                    + "to a missing applicationId variable in application's build.gradle.");

        }
        super.attachInfo(context, info);
    }

    public boolean onCreate() {
        strictModeChecks();
        SandboxReset.sharedInstance().onApplicationCreate(getContext());
        Context context = getContext();
        Application.initialise(context, DELEGATE_CLASS_NAME);
        PugpigAudioPlayer.setUp(() -> context, "com.altero.pugpig", new PPAudioNotificationDelegate(context));
        ((AppDelegate)Application.delegate()).init();
        // Returning true reports that the provider loaded successfully.
        return true;
    }

    /**
     * The data operations do nothing, since this provider serves no content.
     */
    public int delete(Uri uri, String arg1, String[] arg2) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
