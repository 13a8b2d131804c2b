/*
 * Shows a simple dialog with a title, an optional message and a single dismiss button. It prefers
 * the context it is given, falls back to the app's foreground activity, and skips any activity
 * that is finishing; with no usable activity it only logs a warning.
 */
package com.altero.pugpigbolt.ui.util;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Static helpers to display alerts to the user
 */

public abstract class AlertUtils {
    /**
     * Shows a title only, with no message body.
     */
    static public void presentSuccessAlert(Context context, int titleResId) {
        presentAlert(context, titleResId, null);
    }

    /**
     * The title is always the generic error string, with the message as the body.
     */
    static public void presentAuthErrorAlert(Context context, String message) {
        presentAlert(context, R.string.pugpig_alert_generic_error, message);
    }

    /**
     * A non-Activity context such as the application never hosts the dialog itself; it only
     * triggers the foreground-activity fallback.
     */
    static private void presentAlert(Context context, int titleResId, String message) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity)context;
            if (activity.isFinishing()) {
                activity = null;
            }
        }
        if (activity == null) {
            // If no activity, try to use the app's currently visible activity
            activity = App.foregroundActivity();
            if (activity != null && activity.isFinishing()) {
                activity = null;
            }
        }
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert);

            builder.setTitle(StringUtils.getLocalisableString(titleResId));
            if (message != null) {
                builder.setMessage(message);
            }
            // A null listener means the button just closes the dialog.
            builder.setNeutralButton(R.string.pugpig_alert_dismiss, null);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Logs "(empty)" when there is no message, for example for a success alert.
            App.getLog().w("Unable to show an alert: %s", message != null ? message : "(empty)");
        }
    }
}
