package com.altero.pugpigbolt.ui;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.ReviewManager;

/**
 * Base of every Bolt screen: applies the bundle's locale and the portrait lock, asks for
 * the notification permission when the push provider wants it, and counts the time spent on
 * the screen towards the review request (ReviewManager).
 */
public class BaseActivity extends AppCompatActivity {

    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted ->
                    App.getLog().i("Notification permission %s", granted ? "granted" : "denied"));
    private long resumedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.setLocaleForActivity(this);
        super.onCreate(savedInstanceState);

        if (App.isPortraitLocked()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The time spent on the app's screens counts towards the review request
        ReviewManager.addTimeInteracted(SystemClock.elapsedRealtime() - resumedAt);
    }

    /**
     * Asks for POST_NOTIFICATIONS (Android 13 and later) if it has not been granted; earlier versions need no request.
     */
    public void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }
}
