/*
 * A second start of the app is set up by hand before the app first runs in the process. Bundle 2
 * is unpacked into files/bundles/2, made the active configuration version in BoltUserDefaults, and
 * sandbox-reset marker files are created. Then PhoneProcess.start runs. The tests check that
 * bundle 2's configuration and strings are used, including after a switch to French. They also
 * check that the sandbox reset removes the marked entries but keeps the bundle.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's second start, in a build with allow_config_updates on: the first run fetched the publication's bundle 2
 * (stubs/publication/site/bolt/config/2/android/bundle.zip: the stock bundle with the news tab retitled "Headlines",
 * and French strings) and made it active, and its sandbox reset marked what it found for clearing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuildValues.class)
public class SecondStartTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void process() throws Exception {
        BuildValues.set(R.bool.allow_config_updates, true);
        // Setup runs only while App.getContext() is null, so the files and the preference are
        // written once, before the app first reads them.
        if (App.getContext() == null) {
            Context context = RuntimeEnvironment.getApplication();
            File files = context.getFilesDir();
            try (InputStream zip = Files.newInputStream(Paths.get("stubs/publication/site/bolt/config/2/android/bundle.zip"))) {
                // Unpacked under bundles/2, where the last test expects bundle/config.json to be.
                unzip(zip, new File(files, "bundles/2"));
            }
            context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                    .putInt(ConfigUpdateTest.ACTIVE_VERSION, 2).commit();
            // The .started file and the two entries ending in .PugpigBoltSandboxReset (a file in
            // files, a directory in cache) are what the last test expects to be gone once
            // PugpigBoltSandboxReset.done exists.
            new File(files, "PugpigBoltSandboxReset.started").createNewFile();
            new File(files, "editions-from-backup.json.PugpigBoltSandboxReset").createNewFile();
            new File(context.getCacheDir(), "tmp.PugpigBoltSandboxReset").mkdirs();
        }
        PhoneProcess.start();
    }

    /**
     * Entry names are resolved under to; directories are created and files are copied out of the
     * stream.
     */
    private static void unzip(InputStream in, File to) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(to, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent directories are created here because a file entry can come before, or
                    // without, an entry for its directory.
                    file.getParentFile().mkdirs();
                    // Copies only up to the end of the current entry; it throws if the file
                    // already exists, which the App.getContext() guard prevents.
                    Files.copy(zip, file.toPath());
                }
            }
        }
    }

    @Test
    public void startUsesTheBundleTheFirstRunFetched() throws Exception {
        AppStart.launch(null);
        assertEquals(2, App.getConfig().version);
        // The first tab shows bundle 2's title, Headlines.
        assertEquals("Headlines", ConfigUpdateTest.firstTab(PhoneProcess.opened(TabContainerActivity.class)));
    }

    @Test
    public void languageChangeSwitchesToTheBundlesStringsForIt() throws Exception {
        // The default locale is saved and restored in finally, with the broadcast sent again, so
        // later tests see the original strings.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            // The app hears of the locale change through this broadcast, and settle lets it react
            // before the next launch.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            AppStart.settle();
            AppStart.launch(null);
            assertEquals("À la une", ConfigUpdateTest.firstTab(PhoneProcess.opened(TabContainerActivity.class)));
        } finally {
            Locale.setDefault(before);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            AppStart.settle();
        }
    }

    @Test
    public void sandboxResetClearsWhatTheFirstStartMarked() throws Exception {
        File files = App.getContext().getFilesDir();
        // PhoneProcess.runClock is given 10 and a check that PugpigBoltSandboxReset.done exists,
        // and it must return true.
        assertTrue(PhoneProcess.runClock(10, () -> new File(files, "PugpigBoltSandboxReset.done").exists()));
        assertFalse(new File(files, "editions-from-backup.json.PugpigBoltSandboxReset").exists());
        assertFalse(new File(App.getContext().getCacheDir(), "tmp.PugpigBoltSandboxReset").exists());
        assertFalse(new File(files, "PugpigBoltSandboxReset.started").exists());
        // The reset clears only the marked entries; the active bundle stays.
        assertTrue(new File(files, "bundles/2/bundle/config.json").exists());
    }
}
