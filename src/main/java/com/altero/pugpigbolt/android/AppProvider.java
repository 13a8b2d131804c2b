/*
 * Content provider that starts the app: the system attaches it, storing its authority, and then
 * runs onCreate, which initializes WorkManager with a default configuration and the App singleton
 * with that authority. Opened files and MIME types are delegated to the app's share component,
 * while insert, query, update and delete report nothing found or changed.
 */
package com.altero.pugpigbolt.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.App;

import java.io.FileNotFoundException;

public class AppProvider extends ContentProvider {
    private String authority = null;

    public boolean onCreate() {
        if (getContext() == null) throw new IllegalStateException("AppProvider requires a valid context.");
        Configuration config = new Configuration.Builder().build();
        WorkManager.initialize(getContext(), config);
        App.INSTANCE.init(getContext().getApplicationContext(), authority);
        return (true);
    }

    // ContentProvider

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (info == null) {
            throw new NullPointerException("AppProvider ProviderInfo cannot be null.");
        } else if ((this.getClass().getPackage().toString()+".provider").equals(info.authority)) {
            // This is here as a reminder to check your applicationId in app/build.gradle
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a missing applicationId variable in application's build.gradle.");
        }
        // The authority must be stored before super.attachInfo, because that call runs onCreate,
        // which passes authority on to App.init.
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Files handed to other apps are served by App.getShare(), which also supplies their MIME
        // type below.
        return App.getShare().openFile(uri);
    }

    @Override
    public String getType(Uri uri) {
        return App.getShare().getType(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
