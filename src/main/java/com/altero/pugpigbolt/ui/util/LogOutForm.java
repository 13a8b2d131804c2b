/*
 * Asks the user to confirm signing out in a two-button dialog and calls the app's logout only when
 * the positive button is pressed. An optional callback runs whenever the dialog goes away,
 * whichever way it is closed.
 */
package com.altero.pugpigbolt.ui.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * LogOutForm:  form modal to log the user out
 *
 */

public class LogOutForm {
    public static void show(Activity activity, final Runnable onDismissListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert);
        dialogBuilder.setTitle(StringUtils.getLocalisableString(R.string.sign_out_title));

        dialogBuilder.setTitle(StringUtils.getLocalisableString(R.string.sign_out_title));
        dialogBuilder.setPositiveButton(StringUtils.getLocalisableString(R.string.sign_out_sign_out),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout happens only here; the cancel button and back-press just close
                        // the dialog.
                        App.getAuth().logout();
                    }
                });
        dialogBuilder.setNegativeButton(StringUtils.getLocalisableString(R.string.sign_out_cancel), null);

        AlertDialog dialog = dialogBuilder.create();

        // The dismiss callback also fires after the sign-out button, since pressing a button
        // closes the dialog.
        if (onDismissListener != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDismissListener.run();
                }
            });
        }

        dialog.show();
    }
}
