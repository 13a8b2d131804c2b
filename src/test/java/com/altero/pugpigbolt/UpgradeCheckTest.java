package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * UpgradeCheck, when the app comes to the foreground: bolt_properties.json on config_domain gives the minimum supported
 * build (4.0.0 for Google Play); a build below it (3.9.0 here) is asked to update, and sent to the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuildValues.class)
public class UpgradeCheckTest {
    /**
     * Runs once for the whole class, so every test here shares what StandIns.start sets up.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void process() throws Exception {
        // Build 3.9.0 is below the 4.0.0 minimum, so the update dialog is expected.
        BuildValues.set(R.string.app_version_name, "3.9.0");
        PhoneProcess.start();
    }

    @Test
    public void buildBelowTheMinimumIsAskedToUpdateFromTheStore() throws Exception {
        AppStart.launch(null);
        // Asserted so that a dialog that never shows within runClock(40, ...) fails here, not as a
        // null dialog below.
        assertTrue(PhoneProcess.runClock(40, () -> ShadowDialog.getLatestDialog() != null));
        AlertDialog nag = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are using version 3.9.0, and version 4.0.0 or later is needed. Please update the app.",
                ((TextView) nag.findViewById(android.R.id.message)).getText().toString());

        nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(); // the dialog hands the click to its listener through the main looper
        // Robolectric gives null when no activity was started, so a store that never opened fails
        // on getDataString.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.newsreader", store.getDataString());
    }
}
