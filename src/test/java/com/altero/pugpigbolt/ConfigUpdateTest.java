package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.CompoundButton;

import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.UpgradeCheck;
import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Configuration updates in a build with allow_config_updates on: the configuration bundle (bundle.zip) that
 * bolt_properties.json on config_domain announces is fetched, checked and made active for the next start; a bundle
 * left active that no longer loads gives way to the stock bundle at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuildValues.class)
public class ConfigUpdateTest {
    /**
     * The shared-preferences key, in BoltUserDefaults, that holds the active bundle version.
     */
    static final String ACTIVE_VERSION = "com.altero.pugpigbolt.activeConfigurationVersion";

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    /**
     * The process starts with bundle 3 active, left by an earlier run (whose sandbox reset is done), and its config.json
     * since cut short.
     */
    @Before
    public void process() throws Exception {
        // Turns config updates on for every test, whatever the resource holds.
        BuildValues.set(R.bool.allow_config_updates, true);
        // Files and preferences are only seeded while the app has no context yet.
        if (App.getContext() == null) {
            Context context = RuntimeEnvironment.getApplication();
            new File(context.getFilesDir(), "PugpigBoltSandboxReset.done").createNewFile();
            File config = new File(context.getFilesDir(), "bundles/3/bundle/config.json");
            config.getParentFile().mkdirs();
            // Deliberately truncated JSON, so bundle 3 can't be parsed at start.
            Files.writeString(config.toPath(), "{ \"version\": 3, \"live_domain\": ");
            // commit() writes at once, so the preference is in place before the process starts.
            context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit().putInt(ACTIVE_VERSION, 3).commit();
        }
        PhoneProcess.start();
    }

    /** A properties check still pending at a test's end would never end: the host drops the app's pending work. */
    @After
    public void endPendingCheck() throws Exception {
        // isChecking is read by reflection as a static field, hence getBoolean(null).
        Field checking = UpgradeCheck.class.getDeclaredField("isChecking");
        checking.setAccessible(true);
        // The condition is never met, so the clock runs the whole 20. Then it runs up to 30 more
        // until no check is pending.
        PhoneProcess.runClock(20, () -> false);
        PhoneProcess.runClock(30, () -> {
            try {
                return !checking.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    static String firstTab(Activity tabs) {
        return ((BottomNavigationView) tabs.findViewById(R.id.navigationbar)).getMenu().getItem(0).getTitle().toString();
    }

    @Test
    public void startWithABundleThatNoLongerLoadsUsesTheStockBundle() throws Exception {
        AppStart.launch(null);
        // Version 0 is the stock bundle that bundle 3 gave way to.
        assertEquals(0, BoltBundle.activeBundle.version);
        assertEquals("News", firstTab(PhoneProcess.opened(TabContainerActivity.class)));
        assertTrue(App.getLog().getAsString().contains("failed to load dynamic bundle 3 at startup. Reverting to stock bundle"));
    }

    @Test
    public void configurationModeFetchesTheLatestBundleForTheNextStart() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/t/settings/version"));
        CompoundButton configurationMode = PhoneProcess.opened(CustomSettingsActivity.class).findViewById(R.id.configuration_mode);
        configurationMode.performClick();
        assertTrue(App.isConfigurationModeActive());

        // The check runs on the clock. Waits up to 60 for version 2 to become active.
        assertTrue(PhoneProcess.runClock(60, () -> App.activeConfigurationVersion() == 2));
        assertTrue(App.getLog().getAsString().contains("Configuration: marked good latest v.2"));
        assertTrue(new BoltBundle(2).validate());
        // The newly active version only takes effect at the next start.
        assertEquals(0, BoltBundle.activeBundle.version); // this run keeps the bundle it started with
        assertNull(ShadowDialog.getLatestDialog()); // this build (4.0.5) is not below the minimum (4.0.0)
    }
}
