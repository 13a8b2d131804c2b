/*
 * Helpers for app-wide Android tasks: switching the launcher icon among activity aliases, building
 * and raising notifications, and reading theme and build settings. Icon names are the default
 * "appicon" plus the semicolon-separated custom_icons string; each name maps to an alias
 * component, setApplicationIcon enables one alias and disables the rest, and
 * getIconFromAppActivity reads back an alias's drawable. Notifications go to one channel, created
 * on demand, with a tap action built by getNotificationPendingIntent.
 */
package com.altero.pugpigbolt.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class AppUtils {

    public static final String DEFAULT_ICON_NAME = "appicon";
    /**
     * Cached application icon resource id; null until it has been looked up with a context.
     */
    private static Integer applicationIcon = null;

    private static int applicationIcon(Context context) {
        if (applicationIcon == null) {
            // Without a context the default mipmap is returned but not cached, so a later call
            // with a context still queries the package manager.
            if (context == null) {
                return R.mipmap.appicon;
            } else {
                try {
                    applicationIcon = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup caches the default, so the package manager is not asked
                    // again.
                    applicationIcon = R.mipmap.appicon;
                }
            }
        }
        return applicationIcon;
    }

    /**
     * Used to get the icons set as alternate launcher icons
     *
     * @return Drawable or null if the activity alias is null
     */
    public static Drawable getIconFromAppActivity(String iconName) {
        final Context context = App.getContext();
        Drawable icon = null;
        try {
            ComponentName cn = getAppComponentName(iconName);
            // MATCH_DISABLED_COMPONENTS lets this find aliases that are currently disabled, as all
            // unselected icons are after setApplicationIcon.
            icon = AppCompatResources.getDrawable(
                    context,
                    context.getPackageManager().getActivityInfo(cn, PackageManager.MATCH_DISABLED_COMPONENTS).icon
            );

        } catch (PackageManager.NameNotFoundException e) {
            // An icon name with no matching activity ends here and the method returns null.
            App.getLog().w("Failed to get icon, %s not found.", e.getLocalizedMessage());
        }
        return icon;
    }

    /**
     * Method to set the alternate icon
     *
     * @param iconName desired icon
     * @param context  (nullable) behaviour is different:
     *                 When context is null, there is no toast shown.
     *
     *                 When setting icon with context and a description,
     *                 a toast is shown.
     */
    public static void setApplicationIcon(String iconName, String iconDesc, Context context) {
        ArrayList<String> iconNames = getAllIconNames();
        // Unknown names change nothing; a known name leaves exactly one alias enabled, e.g. with
        // [appicon, red, blue] and "red", red is enabled and appicon and blue are disabled.
        if (iconNames.contains(iconName)) {
            for (final String name : iconNames) {
                App.getContext().getPackageManager().setComponentEnabledSetting(
                        getAppComponentName(name),
                        (name.equals(iconName) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                        PackageManager.DONT_KILL_APP
                );
            }

            // If no desc, we don't care about analytics or UI
            if (!TextUtils.isEmpty(iconDesc)) {
                App.getAnalytics().trackIconChanged(iconDesc);
                // A null context still records analytics; only the toast is skipped.
                if (context != null) {
                    String toastText = StringUtils.getLocalisableString(R.string.custom_icon_changed_message, iconDesc);
                    Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static List<String> getTagsForIcon(final String iconName) {
        // Tags come from the named string "custom_icon_<name>_tags" split on ";", so "news;sport"
        // gives [news, sport]; that list from Arrays.asList is fixed-size, unlike the empty
        // ArrayList returned when no tags exist.
        String tagString = StringUtils.getNamedString(String.format("custom_icon_%s_tags", iconName));
        return (!TextUtils.isEmpty(tagString)) ? Arrays.asList(tagString.split(";")) : new ArrayList<>();
    }


    public static ArrayList<String> getAllIconNames() {
        // The default icon always comes first, then custom names in resource order: custom_icons
        // "red;blue" gives [appicon, red, blue], and an empty string gives just [appicon].
        ArrayList<String> iconList = new ArrayList<>(Collections.singleton(DEFAULT_ICON_NAME));
        iconList.addAll(getCustomIconNames());
        return iconList;
    }

    private static List<String> getCustomIconNames() {
        String customIconString = App.getContext().getString(R.string.custom_icons);
        return (!TextUtils.isEmpty(customIconString)) ? Arrays.asList(customIconString.split(";")) : new ArrayList<>();
    }

    public static ComponentName getAppComponentName(final String iconName) {
        // An icon name maps to an activity alias in the app's package, e.g. "red" becomes
        // com.altero.pugpigbolt.app.red.
        return new ComponentName(App.getAppId(), String.format("com.altero.pugpigbolt.app.%s", iconName));
    }

    public static PendingIntent getNotificationPendingIntent(@Nullable Uri deepLink, @Nullable String campaign) {

        Intent intent = new Intent(App.getContext(), LauncherActivity.class);
        intent.putExtra(LauncherActivity.FROM_NOTIFICATION, true);
        intent.putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, campaign);

        if (deepLink != null) {
            intent.setData(deepLink);
        }

        // Reuse an existing launcher activity on the stack instead of creating a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE stops receivers from altering the intent, and FLAG_ONE_SHOT lets the
        // PendingIntent be sent only once.
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getActivity(App.getContext(), 0, intent, flag);
    }

    /**
     * 'Raise' a local notification.
     *
     * @param context       the context
     * @param id            a unique id for this notification
     * @param title         the title
     * @param text          the text itself
     * @param pendingIntent what to do when the user presses/taps the notification
     */
    public static void showNotification(Context context, int id,
                                        String title, String text, String bigText, PendingIntent pendingIntent) {
        if (context == null) return;

        // Make sure the channel exists.
        String channelId = "";
        // If no NotificationManager is available, channelId stays empty and the notification is
        // built but only logged at the end, not raised.
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            channelId = context.getString(R.string.notification_channel_id);
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    StringUtils.getLocalisableString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists does not reset the user's settings for it, so
            // doing this on every notification just keeps the channel present.
            mgr.createNotificationChannel(channel);
        }

        // Build the notification.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // The large icon is decoded from the application's launcher icon, while the small
        // status-bar icon is a separate drawable.
        final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), applicationIcon(context));

        builder.setContentTitle(title).setContentText(text)
                .setSmallIcon(R.drawable.notification_icon).setLargeIcon(bm)
                .setColor(App.getTheme().getNotification_icon_colour())
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // The expanded big-text style is added only for non-empty bigText; otherwise only the
        // single-line text shows.
        if (bigText != null && !bigText.isEmpty()) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        }

        // Without a pendingIntent the notification gets no tap action and is not auto-cancelled.
        if (pendingIntent != null) {
            builder.setAutoCancel(true).setContentIntent(pendingIntent);
        }

        if (mgr != null) {
            mgr.notify(id, builder.build());
        } else {
            App.getLog().w("Could not raise notification: %s", title);
        }
    }

    public static boolean isAppInDarkmode() {
        int userDarkmodeSetting = App.userDarkmodeSetting();
        // When following the system, the night bits of the current uiMode decide; only
        // UI_MODE_NIGHT_YES counts as dark, and undefined counts as light.
        if (userDarkmodeSetting == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            switch (App.getContext().getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    return true;
                case Configuration.UI_MODE_NIGHT_NO:
                    return false;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    return false;
                default:
                    return false;
            }
        } else {
            // Any explicit mode other than MODE_NIGHT_YES, such as auto-battery, reports light.
            switch (userDarkmodeSetting) {
                case AppCompatDelegate.MODE_NIGHT_YES:
                    return true;
                case AppCompatDelegate.MODE_NIGHT_NO:
                    return false;
                default:
                    return false;
            }
        }
    }

    // Helpers to check the build.gradle variant
    // true only for the "debug" build type
    public static boolean isDebugMode() {
        return "debug".equals(App.getContext().getString(R.string.app_build_type));
    }
    public static boolean allowConfigUpdates() {
        // Read from a boolean resource, so the answer can differ between builds.
        return App.getContext().getResources().getBoolean(R.bool.allow_config_updates);
    }
}
