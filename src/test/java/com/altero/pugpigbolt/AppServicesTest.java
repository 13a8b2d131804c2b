/*
 * Seeds an earlier install's state before the first process start, then checks what the app does
 * with it at start and later during use. On the first setUp only, a stray file goes into the files
 * directory and an install date four days back goes into the preferences. Both tests then see the
 * same process, and the static firstLaunch lets the second test compare the stored date. The
 * review test moves the clock past ten minutes of use and pauses the screen; with no Play Store,
 * the request is logged but no flow launches.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/**
 * App services at start and while the app is used: the sandbox reset of a fresh install (a device restored from a
 * backup brings an earlier install's files), and the review request (ReviewManager over Play Core, no Play Store here).
 * This version was first launched four days ago.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * Four days in milliseconds, subtracted from now to give the seeded first-launch time.
     */
    private static final long FOUR_DAYS = Duration.ofDays(4).toMillis();
    private static long firstLaunch;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    /**
     * Builds the install-date key from the running app's version code, the same key the seed
     * writes using the resource value.
     */
    private static String installDateKey() {
        return "com.altero.bolt.versioninstalldate." + App.getVersionCode();
    }

    @Before
    public void process() throws Exception {
        // App.getContext() is null only before the first process start, so the seed is written
        // once and later tests see the app's own handling of it.
        if (App.getContext() == null) {
            Context context = RuntimeEnvironment.getApplication();
            new File(context.getFilesDir(), "editions-from-backup.json").createNewFile();
            firstLaunch = System.currentTimeMillis() - FOUR_DAYS;
            // Written straight to the preferences file that UserDefaults uses, so the app reads it
            // as its own stored install date.
            context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                    .putLong("com.altero.bolt.versioninstalldate." + context.getResources().getInteger(R.integer.app_version_code), firstLaunch)
                    .commit();
        }
        PhoneProcess.start();
    }

    @Test
    public void freshInstallMarksAnEarlierInstallsFilesForClearing() throws Exception {
        File files = App.getContext().getFilesDir();
        // The seeded file no longer exists under its own name; it was renamed with the reset
        // suffix instead.
        assertFalse(new File(files, "editions-from-backup.json").exists());
        assertTrue(new File(files, "editions-from-backup.json.PugpigBoltSandboxReset").exists());
        assertTrue(new File(files, "PugpigBoltSandboxReset.started").exists());
        assertTrue(new File(files, "PugpigBolt.log").exists());
    }

    @Test
    public void tenMinutesOnTheScreensAskForAReviewThatPlayCannotGiveHere() throws Exception {
        // The date stored before the process started is still there, so this start did not
        // overwrite it.
        assertEquals(firstLaunch, App.getSharedPreferences().getLong(installDateKey(), 0)); // a later launch keeps the date
        ActivityController<TabContainerActivity> tabs = Robolectric.buildActivity(TabContainerActivity.class).setup();
        AppStart.settle();
        // Eleven minutes is past the ten-minute threshold that this test's name gives.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        tabs.pause();
        // Runs the process clock for 5 with a stop condition that never holds, so no early stop
        // occurs.
        PhoneProcess.runClock(5, () -> false);

        assertTrue(App.getLog().getAsString().contains("Review requested"));
        assertFalse(App.getLog().getAsString().contains("Launching review flow"));
        // The per-version review flag stays false because the review flow never launched.
        assertFalse(App.getSharedPreferences().getBoolean("com.altero.bolt.reviewrequestedonversion." + App.getVersionCode(), false));
    }
}
