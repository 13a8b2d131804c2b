package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.EditionsTest.await;
import static com.altero.pugpigbolt.EditionsTest.cached;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.altero.pugpigbolt.work.BackgroundUpdate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The periodic background update (BoltWorker, BackgroundUpdate): on Wi-Fi with a good battery it fetches the first
 * timeline's stories. Its own process: WorkManager's constraint trackers listen (battery broadcasts, network callbacks)
 * on the process's first Application, which a later test's host no longer delivers to.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void backgroundUpdateOnWifiWithBatteryFetchesTheFirstTimelinesStories() throws Exception {
        // A ready phone with an empty cache and the storefront loaded.
        TabsTest.readyPhone();
        EditionsTest.clearCache();
        EditionsTest.storefront();
        WorkManager work = WorkManager.getInstance(App.getContext());
        // The story is not cached beforehand, so finding it later shows the update fetched it.
        assertFalse(cached("/news/world/harbour-reopens.html"));

        // The phone is on Wi-Fi with a good battery; the internal settings' "Force background download" asks for the
        // periodic update now
        onWifiWithBatteryNotLow();
        Activity internal = AppStart.start(new Intent(App.getContext(), CustomSettingsActivity.class));
        internal.findViewById(R.id.force_background_download).performClick();
        // Done once both stories of the first timeline are cached and the report worker has
        // succeeded.
        await(() -> cached("/news/world/harbour-reopens.html") && cached("/news/world/rail-link.html") && reportDone(work));
        // Periodic: once its runs end (the host's clock may give it a second turn at once), it waits for its next turn
        await(() -> state(work) == WorkInfo.State.ENQUEUED);
    }

    private static WorkInfo.State state(WorkManager work) {
        try {
            // The first entry of the unique periodic work named "background_edition_update".
            return work.getWorkInfosForUniqueWork("background_edition_update").get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean reportDone(WorkManager work) {
        try {
            return work.getWorkInfosByTag(BackgroundUpdate.BACKGROUND_UPDATE_TAG).get().stream()
                    .anyMatch(info -> info.getTags().contains(BackgroundUpdate.ReportWorker.class.getName())
                            && info.getState() == WorkInfo.State.SUCCEEDED);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone joins an unmetered Wi-Fi network and its battery is not low: the background update's constraints. */
    private static void onWifiWithBatteryNotLow() {
        Context context = App.getContext();
        // Sticky, so a tracker that registers later still reads the battery at 90 of 100,
        // discharging.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Trackers that are already listening need the "battery okay" broadcast.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Not metered is needed for the unmetered network constraint; validated and internet make
        // the network usable.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Callbacks that are already registered see nothing of the shadow's new capabilities, so
        // each one is told directly.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
    }
}
