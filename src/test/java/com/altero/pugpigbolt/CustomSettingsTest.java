/*
 * Opens the internal settings by five taps on the version row and checks that each control there
 * changes app state, and that the state survives reopening. The controls covered are the admin
 * code, configuration mode and log level, clearing the cache, forcing the background update, a
 * test notification, the provider-dependent buttons, the forced crash and copying the push token.
 * open() is the shared way in. SettingsScreen.leave closes the screen, and a second open() then
 * reads back what was kept. closeAll after each test closes leftover screens, while app state such
 * as configuration mode stays shared between tests.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.SettingsScreen.row;
import static com.altero.pugpigbolt.SettingsScreen.started;
import static com.altero.pugpigbolt.SettingsScreen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.HttpUrl;

/** CustomSettingsActivity: the internal settings that five quick taps on the settings version row open. */
@RunWith(RobolectricTestRunner.class)
public class CustomSettingsTest {
    @After
    public void closeScreens() {
        SettingsScreen.closeAll();
    }

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    /** Opens the internal settings as the reader does: five taps on the version row within three seconds. */
    private static ActivityController<? extends Activity> open() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        // row finds the "version" preference and view gives its on-screen view, which the clicks
        // go to.
        View version = view(settings, row(settings, "version"));
        for (int tap = 0; tap < 5; tap++) version.performClick();
        // Lets the work posted by the taps run before started() is read.
        AppStart.settle();
        return SettingsScreen.follow(started()).get(0);
    }

    @Test
    public void fiveTapsOnTheVersionRowOpenInternalSettingsThatKeepTheAdminCode() throws Exception {
        ActivityController<? extends Activity> internal = open();
        assertTrue(internal.get() instanceof CustomSettingsActivity);
        assertEquals("Internal settings", ((AppCompatActivity) internal.get()).getSupportActionBar().getTitle().toString());

        EditText adminCode = internal.get().findViewById(R.id.admin_code_input);
        // The surrounding spaces are trimmed: " preview-42 " is kept as "preview-42".
        adminCode.setText(" preview-42 ");
        SettingsScreen.leave(internal);
        // Checked only after leaving the screen, which is when the test expects the code to be
        // stored.
        assertEquals("preview-42", App.getAdminModeCode());

        internal = open();
        assertEquals("preview-42", ((EditText) internal.get().findViewById(R.id.admin_code_input)).getText().toString());
        ((EditText) internal.get().findViewById(R.id.admin_code_input)).setText("");
        SettingsScreen.leave(internal);
        assertEquals("", App.getAdminModeCode());
    }

    @Test
    public void fourTapsOpenNothing() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        View version = view(settings, row(settings, "version"));
        for (int tap = 0; tap < 4; tap++) version.performClick();
        AppStart.settle();
        // Four taps are one short of five, so no screen opens and started() is null.
        assertNull(started());
    }

    @Test
    public void configurationModeAndLogLevelPersist() throws Exception {
        ActivityController<? extends Activity> internal = open();
        Activity screen = internal.get();
        // The starting state is read rather than assumed, because tests share the app; the second
        // click at the end puts it back.
        boolean before = App.isConfigurationModeActive();
        screen.findViewById(R.id.configuration_mode).performClick();
        assertEquals(!before, App.isConfigurationModeActive());

        AutoCompleteTextView levels = (AutoCompleteTextView) ((TextInputLayout) screen.findViewById(R.id.log_level)).getEditText();
        // The field starts out showing the current level's toString.
        assertEquals(App.getLog().getUserLogLevel().toString(), levels.getText().toString());
        levels.showDropDown();
        AppStart.settle();
        // Dropdown positions follow the LogLevel enum order, so WARN.ordinal() picks that entry;
        // its label "Warning" differs from the enum name.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(Log.LogLevel.WARN.ordinal());
        assertEquals(Log.LogLevel.WARN, App.getLog().getUserLogLevel());
        assertEquals("Warning", levels.getText().toString());
        SettingsScreen.leave(internal);

        internal = open();
        // After reopening, both the switch and the field come from the stored values.
        assertEquals(!before, ((Checkable) internal.get().findViewById(R.id.configuration_mode)).isChecked());
        assertEquals("Warning", ((TextInputLayout) internal.get().findViewById(R.id.log_level)).getEditText().getText().toString());
        // Restores configuration mode to its starting value so later tests see what they started
        // with.
        internal.get().findViewById(R.id.configuration_mode).performClick();
        assertEquals(before, App.isConfigurationModeActive());
    }

    @Test
    public void clearCacheEmptiesTheDownloadCache() throws Exception {
        Activity screen = open().get();
        HttpUrl worldFeed = HttpUrl.parse("https://news.example.com/news/world/feed.json");
        // The world feed is in the cache before the click, so its absence afterwards is caused by
        // the clearing.
        assertTrue(App.getDownloader().getCache().isInCache(worldFeed));
        screen.findViewById(R.id.clear_cache).performClick();
        AppStart.settle();
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(App.getDownloader().getCache().isInCache(worldFeed));
        // Clearing also removes every edition from the library's downloaded set.
        assertTrue(App.getEditionLibrary().getDownloadedIdentifiers().isEmpty());
    }

    @Test
    public void forceBackgroundDownloadEnqueuesTheBackgroundUpdate() throws Exception {
        Activity screen = open().get();
        screen.findViewById(R.id.force_background_download).performClick();
        AppStart.settle();
        assertEquals("Background download started", ShadowToast.getTextOfLatestToast());
        // Looks up the unique work by name; exactly one entry that has not finished means the
        // update was enqueued and is still waiting or running.
        List<WorkInfo> work = WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWork("background_edition_update").get();
        assertEquals(1, work.size());
        assertFalse(work.get(0).getState().isFinished());
    }

    @Test
    public void testNotificationAsksForThePermissionAndPosts() throws Exception {
        Activity screen = open().get();
        screen.findViewById(R.id.test_notification).performClick();
        AppStart.settle();
        // The click first asks for POST_NOTIFICATIONS, and Robolectric records that request.
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.POST_NOTIFICATIONS));
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // 102 is the notification id the test looks the post up by; its content intent must open
        // LauncherActivity.
        Notification posted = shadowOf(notifications).getNotification(102);
        assertEquals("News Reader", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("This is a test notification.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.altero.pugpigbolt.ui.LauncherActivity", shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The consent and ad buttons show only for providers the app has; the crash button crashes. */
    @Test
    public void providerButtonsFollowTheAppsProvidersAndCrashCrashes() throws Exception {
        Activity screen = open().get();
        // With neither a consent provider nor an ad provider, both of their buttons are GONE.
        assertNull(App.INSTANCE.consentProvider);
        assertEquals(View.GONE, screen.findViewById(R.id.consent_reset_button).getVisibility());
        assertNull(App.getAdProvider());
        assertEquals(View.GONE, screen.findViewById(R.id.ad_debug_mode_button).getVisibility());

        // The crash is thrown from inside the click handler itself, so assertThrows catches it
        // together with its message.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> screen.findViewById(R.id.force_crash).performClick());
        assertEquals("Crash forced from the custom settings", crash.getMessage());
    }

    /** The push identifier button copies Firebase's token; without one yet (its servers are out of reach) it says so. */
    @Test
    public void pushIdentifierIsCopiedOnceFirebaseGivesOne() throws Exception {
        Activity screen = open().get();
        View copy = screen.findViewById(R.id.push_identifier_button);
        assertEquals(View.VISIBLE, copy.getVisibility());
        copy.performClick();
        assertEquals("There is no push identifier yet", ShadowToast.getTextOfLatestToast());

        // Builds the messaging service and calls onNewToken as Firebase would; after that, the
        // same button copies that token to the clipboard.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("token-from-firebase");
        copy.performClick();
        assertEquals("Push identifier copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("token-from-firebase", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
