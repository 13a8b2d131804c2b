package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.analytics.KGGoogleAnalytics;
import com.altero.pugpig.net.analytics.KGMultipleBroadcastReceiver;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;
import com.google.android.gms.analytics.Tracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The analytics providers that the config names (KGFirebaseAnalytics, with Firebase's servers out of reach, and
 * KGGoogleAnalytics over the GA v4 stand-in's recording tracker) beside the log provider that is always on; the
 * reader's opt-out, which the privacy settings switch.
 */
@RunWith(ProductsTestRunner.class)
@Config(qualifiers = "h800dp") // a phone tall enough to show every settings row
public class AnalyticsProvidersTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        // Sends the app's logs to standard output, so they show beside a failing test.
        ShadowLog.stream = System.out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> gaHits() throws Exception {
        // Reads the manager's private provider list and the GA provider's tracker by reflection;
        // renaming either field fails here with NoSuchFieldException.
        Field delegates = KGAnalyticsManager.class.getDeclaredField("_delegates");
        delegates.setAccessible(true);
        Field tracker = KGGoogleAnalytics.class.getDeclaredField("_tracker");
        tracker.setAccessible(true);
        // Only the first KGGoogleAnalytics in the list is read.
        for (Object provider : (List<Object>) delegates.get(KGAnalyticsManager.sharedInstance())) {
            if (provider instanceof KGGoogleAnalytics) return ((Tracker) tracker.get(provider)).getHits();
        }
        throw new AssertionError("no KGGoogleAnalytics");
    }

    private static boolean logged(String tag, String message) {
        // Matches a part of the message, so a longer log line still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(message));
    }

    /** A reader who opted out in an earlier run opts in again. (One such test: the app's process starts once a class.) */
    @Test
    public void optedOutReaderOptsIn() throws Exception {
        ProductsHost.returningReader();
        // Committed before launch, so the opt-out is already stored when the app starts; the test
        // relies on this file name and key.
        RuntimeEnvironment.getApplication().getSharedPreferences("Pugpig.Application", 0).edit()
                .putBoolean("KGAnalyticsManagerDisabled", true).commit();
        ShadowLog.setLoggable("FA", Log.VERBOSE); // Firebase Analytics logs what it records

        ProductsStart.launch(null);
        // While opted out, the log provider still records, and neither GA nor Firebase does.
        assertTrue(logged("Pugpig", "KGLogAnalytics: SCREEN: /Storefront"));
        assertTrue(gaHits().isEmpty());
        assertFalse(logged("FA", "Logging screen view"));

        Activity settings = ProductsStart.launch(Uri.parse("pugpig://settings"));
        View privacy = ProductsHost.text(settings.getWindow().getDecorView(), "Privacy");
        // The row's text sits two levels under the ListView; the click passes the row view itself
        // and its position.
        ListView rows = (ListView) privacy.getParent().getParent();
        rows.performItemClick((View) privacy.getParent(), rows.getPositionForView(privacy), 0);
        // The detail screen is the activity that the tap started.
        Activity detail = AppStart.start(null);
        assertTrue(detail instanceof DetailViewController);
        Switch analytics = detail.findViewById(R.id.analytics_toggle);
        assertFalse(analytics.isChecked());
        analytics.performClick();
        AppStart.settle();
        // Opting in sends its own GA event, labelled Opted In, as the first hit.
        assertEquals("Opted In", gaHits().get(0).get("&el"));

        ProductsStart.launch(Uri.parse("pugpig://search"));
        // Once opted in, the next screen reaches both GA and Firebase.
        assertTrue(gaHits().stream().anyMatch(hit -> "screenview".equals(hit.get("&t")) && "/Search".equals(hit.get("&cd"))));
        assertTrue(logged("FA", "Logging screen view with name, class: /Search"));
    }

    /** Another receiver of the app's for the install referrer, as an analytics library declares one. */
    public static class ReferrerReceiver extends BroadcastReceiver {
        /**
         * Static, so it lasts across the class's tests; only one test reads it and expects exactly
         * one intent.
         */
        static final List<Intent> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    @Test
    public void broadcastGoesToTheAppsOtherReceivers() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = app.getPackageName();
        receiver.name = ReferrerReceiver.class.getName();
        // Registers the receiver and its filter with the package manager as a manifest would, so
        // it can be found by the referrer action.
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(app, ReferrerReceiver.class),
                new IntentFilter("com.android.vending.INSTALL_REFERRER"));

        // the system delivers the broadcast to the receiver that the manifest declares for it
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=magazine");
        // Called directly rather than broadcast, so only KGMultipleBroadcastReceiver's forwarding
        // can reach ReferrerReceiver.
        new KGMultipleBroadcastReceiver().onReceive(app, referrer);
        // Intent has no equals of its own, so this checks that the very same intent arrived,
        // exactly once.
        assertEquals(List.of(referrer), ReferrerReceiver.received);
    }
}
