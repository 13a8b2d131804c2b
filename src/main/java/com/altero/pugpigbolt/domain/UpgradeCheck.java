/*
 * Runs a delayed check of a remote properties JSON, then uses it for two things: to download a
 * newer configuration bundle, and to warn the user when the installed app version is below a
 * required minimum. schedulePropertiesUpdate posts fetchProperties after a delay. The download
 * callback parses the JSON, passes a version number to updateConfigBundleIfNecessary, and may call
 * showUpdateMessage, which shows a dialog on the main thread. The static isChecking flag is the
 * shared state: it is set when a check is scheduled and cleared when the properties callback
 * finishes or no URL exists. While it is set, further schedule calls are ignored. The bundle
 * download runs in its own callback and does not touch the flag.
 */
package com.altero.pugpigbolt.domain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ZipUtils;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UpgradeCheck {
    /**
     * True from scheduling until the properties callback ends; it is read and written without
     * synchronisation.
     */
    private static boolean isChecking = false;

    public static void schedulePropertiesUpdate() {
        if (!isChecking) {
            isChecking = true;
            // A Handler built with no Looper argument binds to the calling thread's Looper, so
            // this method must be called on a thread that has one.
            final Handler handler = new Handler();
            // The first check runs after 1 s in configuration mode or debug builds, and after 15 s
            // otherwise.
            final long delayMs = App.isConfigurationModeActive() || AppUtils.isDebugMode() ? 1000 : 15000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchProperties();
                }
            }, delayMs);
        }
    }

    private static void fetchProperties() {
        final String propsPath = App.getBoltPropertiesUrl();
        // With no URL the flag is cleared here, because no callback will run to clear it, so a
        // later schedule can try again.
        if (TextUtils.isEmpty(propsPath)) {
            App.getLog().w("Failed config update check: No properties URL at %s?", propsPath);
            isChecking = false;
            return;
        }

        App.getDownloader().download(propsPath, new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception e) {
                // Only a non-null response is inspected; a failed download leaves just the flag
                // reset below.
                if (response != null) {
                    if (response.isSuccessful()) {
                        final ResponseBody body = response.body();
                        if (body != null) {
                            try {
                                final JSONObject root = JSONUtils.parse(body.string());
                                // Configuration mode compares against the newest published
                                // version, normal mode against the active one. A missing key gives
                                // 0, which triggers no download unless the current version is
                                // negative.
                                updateConfigBundleIfNecessary(root.optInt(App.isConfigurationModeActive() ? "latest_version" : "active_version"));
                                final JSONObject min_build_versions = root.optJSONObject("min_supported_build_versions");
                                if (min_build_versions != null) {
                                    final String build_id = "googleplay";
                                    // The key is "min_build_version_" plus a store suffix chosen
                                    // from the target-OS resource, for example
                                    // "min_build_version_googleplay". An empty value skips the
                                    // version comparison.
                                    final String min_build_version = JSONUtils.string(min_build_versions, "min_build_version_" + (App.getContext().getString(R.string.app_target_os).equals("amazon") ? "amazonstore" : build_id));
                                    if (!min_build_version.isEmpty()) {
                                        final String current_app_version = App.getContext().getString(R.string.app_version_name);
                                        // A negative comparison result is treated as the running
                                        // version being older than the minimum, which shows the
                                        // upgrade dialog.
                                        if (StringUtils.versionCompare(current_app_version, min_build_version) < 0) {
                                            showUpdateMessage(current_app_version, min_build_version);
                                        }
                                    }
                                }
                            } catch (IOException e2) { App.getLog().w("Failed config update check: %s", e2); }
                        }
                    }
                    // Closing releases the response even when it was unsuccessful or had no body.
                    response.close();
                }

                // Clearing the flag here lets the next schedulePropertiesUpdate call start a new
                // check.
                isChecking = false;
            }
        });
    }

    /**
     * Fetches the zipped bundle for versionChecked and unpacks it into that version's own
     * container path. It activates the bundle only if it validates. Everything runs in the
     * download callback, and the outcome is reported only through the log.
     */
    private static void updateConfigBundleIfNecessary(final int versionChecked) {
        // A global switch can turn config updates off entirely.
        if (!AppUtils.allowConfigUpdates())
            return;

        // An active bundle version of 0 means no downloaded bundle, so the built-in config version
        // is used instead. For example, with bundle 0, config 12 and a checked version of 13, the
        // download starts; with a checked version of 12, nothing happens.
        final int currentVersion = BoltBundle.activeBundle.version != 0 ? BoltBundle.activeBundle.version : App.getConfig().version;

        if (versionChecked > currentVersion) {
            // Used only in log text.
            final String mode = App.isConfigurationModeActive() ? "latest" : "active";
            App.getLog().d("Configuration: updating %s to %d", mode, versionChecked);
            App.getDownloader().download(App.getConfigurationUrlForVersion(versionChecked), new IRunnableWith2<Response, Exception>() {
                @Override
                public void run(Response response, Exception e) {
                    // Stays "malformed response" for a null response, a non-success status or a
                    // missing body. It is cleared only after a successful unzip, so a bundle that
                    // unzips but fails validation is reported by the debug line, not the warning.
                    String errorMsg = "malformed response";
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                final ResponseBody body = response.body();
                                if (body != null) {
                                    // Each version unzips into its own directory, so the currently
                                    // active bundle's files are not overwritten.
                                    if (ZipUtils.unzip(body.byteStream(), BoltBundle.getLocalBundleContainerPathForVersion(versionChecked))) {
                                        errorMsg = null;
                                        App.getLog().d("Configuration: fetched %s v.%d", mode, versionChecked);
                                        // Only a bundle that passes validation becomes the active
                                        // configuration version.
                                        boolean good = new BoltBundle(versionChecked).validate();
                                        App.getLog().d("Configuration: %s %s v.%d", good ? "marked good" : "rejected", mode, versionChecked);
                                        if (good)
                                            App.setActiveConfigurationVersion(versionChecked);
                                    } else
                                        errorMsg = "bad zip";
                                }
                            }
                            response.close();
                        } catch (Exception e2) { errorMsg = e2.toString(); }
                    }
                    if (errorMsg != null)
                        App.getLog().w("Configuration: updating %s to %d FAILED: %s", mode, versionChecked, errorMsg);
                }
            });
        }
    }

    /**
     * Waits 5 s and then shows a cancelable dialog over whichever activity is in the foreground at
     * that moment. Nothing is shown if there is no context or no foreground activity, and any
     * failure while building or showing the dialog is swallowed.
     */
    private static void showUpdateMessage(String currentVersion, String minVersionRequired) {
        final Context context = App.getContext();
        if (context != null)
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity foregroundActivity = App.foregroundActivity();
                        if (foregroundActivity != null)
                            new AlertDialog.Builder(foregroundActivity, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                                    .setTitle(StringUtils.getLocalisableString(R.string.version_nag_title))
                                    .setMessage(StringUtils.getLocalisableString(R.string.version_nag_message, currentVersion, minVersionRequired))
                                    .setCancelable(true)
                                    .setPositiveButton(StringUtils.getLocalisableString(R.string.version_nag_update),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    try {
                                                        // A market: URI asks a store app to open this app's
                                                        // listing. If no activity handles it, startActivity
                                                        // throws, and that is caught and logged.
                                                        foregroundActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.getAppId())));
                                                    } catch (Exception e) { App.getLog().w("Could not link to the store: %s", e.getLocalizedMessage()); }
                                                }
                                            }
                                    )
                                    .setNegativeButton(StringUtils.getLocalisableString(R.string.version_nag_later),
                                            (dialog, id) -> {} // No-op.
                                    ).show();
                    } catch (Exception e) {}
                }
            }, 5000);
    }
}
