/*
 * Robolectric tests that hand messages built the way Firebase delivers them to a newly created
 * AppFirebaseMessagingService. They check what the app does with them: notifications posted to the
 * NotificationManager, editions queued in EditionLibrary, and the token passed to the analytics
 * push dispatcher. They also check when the app asks for the notification permission or sends the
 * reader to grant it. StandIns.start runs once for the class and PhoneProcess.start before each
 * test, and each test launches the app before acting, so pushes reach a running process.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Push through AppFirebaseMessagingService as Firebase delivers it (RemoteMessage(Bundle)) to the config's push provider
 * (AnalyticsFirebase): notifications whose tap opens the launcher, download_ids, tokens, the permission request.
 * Firebase itself is unconfigured here (no google-services values) and its servers unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void process() throws Exception {
        PhoneProcess.start();
    }

    /** A message as Firebase hands it to the service: its notification part under gcm.notification., the data as is. */
    private static RemoteMessage message(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/contentpushes");
        // A fresh id from System.nanoTime() on every call keeps two messages built in one test
        // distinct.
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        // gcm.n.e is set only when there is a title or a body, marking the bundle as carrying a
        // notification part. With both null, the message is data only, as the download pushes are.
        if (title != null || body != null) {
            bundle.putString("gcm.n.e", "1");
            if (title != null) bundle.putString("gcm.notification.title", title);
            if (body != null) bundle.putString("gcm.notification.body", body);
        }
        // Data comes as alternating keys and values and must have an even length, or reading the
        // last key's value throws. For example, four strings give two entries: deepLink and the
        // campaign key.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static void receive(RemoteMessage message) {
        // A new service is built and created for each message, and onMessageReceived is called
        // directly on the test thread.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String selectedTab(TabContainerActivity screen) {
        BottomNavigationView tabs = screen.findViewById(R.id.navigationbar);
        // Reads the title of the menu item whose id is the selected one, so a test can name the
        // tab instead of its id.
        return tabs.getMenu().findItem(tabs.getSelectedItemId()).getTitle().toString();
    }

    /** Waits (up to 60 s) until the edition's download has ended. */
    private static EditionLibrary.DownloadProgress downloaded(String edition) throws Exception {
        // Polls up to 60 times, settling the app each time and sleeping one second between checks.
        // It returns once the edition is no longer downloading and has either reached full
        // progress or recorded an error, and fails after the last try.
        EditionLibrary library = App.getEditionLibrary();
        for (int i = 0; i < 60; i++) {
            AppStart.settle();
            EditionLibrary.DownloadProgress progress = library.progress(edition);
            if (!progress.isDownloading() && (progress.getProgress() >= 1 || progress.getDownloadError() != null)) return progress;
            Thread.sleep(1000);
        }
        throw new AssertionError(edition + " still downloading");
    }

    @Test
    public void notificationTapOpensItsLinkInTheApp() throws Exception {
        AppStart.launch(null);
        receive(message("Summer is here", "The July edition is out", "deepLink", "https://news.example.com/t/editions",
                Push.PUSH_CAMPAIGN, "july-launch"));

        Notification shown = shadowOf(notifications()).getNotification(101);
        assertEquals("Summer is here", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The July edition is out", shown.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent is the one wrapped by the notification's PendingIntent. A tap goes to
        // LauncherActivity rather than straight to the deep link, and starting it must end on the
        // Editions tab.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        AppStart.start(tap);
        assertEquals("Editions", selectedTab(PhoneProcess.opened(TabContainerActivity.class)));
        // The open is checked through the app's log text.
        assertTrue(App.getLog().getAsString().contains("Analytics event: BoltNotificationOpen"));
    }

    @Test
    public void downloadIdsDownloadTheEditionsAndThePaidOneStaysLocked() throws Exception {
        // the reader allowed notifications when the app first asked (AppStart can't follow the system's dialog)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppStart.launch(null);
        // The ids are separated by a comma and a space, and the test expects both to be trimmed
        // and matched.
        receive(message(null, null, "download_ids", "june-2024, july-2024"));

        assertTrue(App.getEditionLibrary().getDownloadedIdentifiers().containsAll(Set.of("june-2024", "july-2024")));
        // A delta of 0 demands exactly full progress, not close to it.
        assertEquals(1.0, downloaded("june-2024").getProgress(), 0);
        assertEquals(1.0, downloaded("july-2024").getProgress(), 0);
        // Downloading the paid edition grants no access to it.
        assertFalse(App.getAuth().isAuthorisedForFeed("july-2024"));
    }

    @Test
    public void malformedPushesShowAndDownloadNothingWrong() throws Exception {
        AppStart.launch(null);
        int shown = shadowOf(notifications()).getAllNotifications().size();
        // Copied now, so the later comparison is against this snapshot rather than whatever the
        // library holds then.
        Set<String> downloads = new HashSet<>(App.getEditionLibrary().getDownloadedIdentifiers());

        // A title without a body must show no notification, and an id list of only blanks and
        // commas must start no download, so both counts stay as they were.
        receive(message("A title without a body", null));
        receive(message(null, null, "download_ids", " , ,"));
        assertEquals(shown, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(downloads, App.getEditionLibrary().getDownloadedIdentifiers());

        // An unknown id does start a download, which must end with an error rather than run until
        // downloaded() gives up.
        receive(message(null, null, "download_ids", "no-such-edition"));
        assertNotNull(downloaded("no-such-edition").getDownloadError());
    }

    @Test
    public void tokenReachesThePushProviderWithFirebaseUnconfigured() throws Exception {
        AppStart.launch(null);
        // Firebase has no configuration here, so it reports unavailable and its init failure is
        // logged; the token must still reach the dispatcher.
        assertFalse(AppFirebase.isFirebaseAvailable());
        assertTrue(App.getLog().getAsString().contains("FCM init error"));

        // Delivered directly, as Firebase does after issuing a new token.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", App.getAnalytics().pushDispatcher.getPushIdentifier());
    }

    @Test
    public void thirdScreenAsksForTheNotificationPermission() throws Exception {
        TabContainerActivity tabs = (TabContainerActivity) AppStart.launch(null);
        App.getSharedPreferences().edit().putInt("BOLT-6931", 1).commit(); // one screen seen so far
        // With the preference set to 1, opening Editions requests nothing. Opening Saved then
        // requests POST_NOTIFICATIONS as the first permission of the request.
        tab(tabs, "Editions");
        assertNull(shadowOf(tabs).getLastRequestedPermission());
        tab(tabs, "Saved");
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    }

    /**
     * Clicks every item whose title matches, using contentEquals against the CharSequence title;
     * no match clicks nothing. settle() runs either way, so the chosen tab is in place afterwards.
     */
    private static void tab(TabContainerActivity tabs, String title) throws Exception {
        BottomNavigationView navigation = tabs.findViewById(R.id.navigationbar);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if (title.contentEquals(navigation.getMenu().getItem(i).getTitle())) {
                navigation.findViewById(navigation.getMenu().getItem(i).getItemId()).performClick();
            }
        }
        AppStart.settle();
    }

    /** A tap on a /c/pushpermissions link in a tab's page (the help tab). */
    private static void tapPushPermissionsLink() throws Exception {
        // Opens the help tab from its link, then gives its WebViewClient a request shaped like a
        // user's tap: main frame, with a gesture, GET, not a redirect, and no headers.
        AppStart.launch(Uri.parse("https://news.example.com/t/help"));
        WebView page = PhoneProcess.opened(ExternalTabActivity.class).findViewById(R.id.webview);
        Uri link = Uri.parse("https://news.example.com/c/pushpermissions");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return link; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void pushPermissionsLinkOpensTheAppsSettingsUntilNotificationsAreAllowed() throws Exception {
        // Without the permission, the link opens the app's own details screen in system settings.
        // Once the permission is granted, the same link starts nothing and requests nothing.
        tapPushPermissionsLink();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tapPushPermissionsLink();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(PhoneProcess.opened(ExternalTabActivity.class)).getLastRequestedPermission());
    }
}
