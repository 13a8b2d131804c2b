/*
 * Simulates a start after a run that left work behind, then checks what the start clears. Before
 * each test, earlierRun writes into the app's files and cache directories a sandbox reset that was
 * begun, files and folders marked for it, a kept file, a remote bundle 1 set active, a crash
 * marker and crash counters, and a page in the Autumn edition's cache. The test launches Products
 * and checks four things: the reset finishes, the bundle is not loaded, marked files go while the
 * kept file stays, and downloading the edition again removes the stale page.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpigbolt.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Products' start after an earlier run that left work behind: the sandbox reset it began (its files marked for
 * clearing), remote bundle 1, active, with which the app crashed on each of its last starts, and a page that the
 * Autumn edition no longer has in that edition's cache.
 */
@RunWith(ProductsTestRunner.class)
public class RecoveryTest {
    /**
     * Set by earlierRun before each test so the test can check the same paths; stalePage is the
     * cached page that the next download of the edition should remove.
     */
    private File files, cache, stalePage;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    @Before
    public void earlierRun() throws Exception {
        ProductsHost.returningReader();
        Context app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        cache = app.getCacheDir();
        // Marks a reset as begun but not finished; the test waits for the matching
        // KGSandboxReset.done file.
        new File(files, "KGSandboxReset.started").createNewFile();
        new File(files, "old-library.db.KGSandboxReset").createNewFile();
        new File(cache, "old-images.KGSandboxReset").mkdirs();
        // This file has no KGSandboxReset suffix, so it must still exist after the reset that
        // removes the two marked entries above.
        new File(cache, "kept.json").createNewFile();
        // It sits in the directory that the edition's download fills, where contents.html is
        // expected after the download, but it is not one of the edition's pages.
        stalePage = new File(files, "Library/autumn-2024/Cache/editions/autumn-2024/old-page.html");
        stalePage.getParentFile().mkdirs();
        stalePage.createNewFile();

        File bundle = new File(files, "PPAppBundles/Bundles/1/res/values/strings.xml");
        bundle.getParentFile().mkdirs();
        // The bundle renames the library toolbar title to "Crashing"; the test expects the bundled
        // "Library", so seeing "Crashing" would mean the bundle was loaded.
        Files.writeString(bundle.toPath(), "<resources><string name=\"pugpig_label_tableofcontents_header\">In this edition</string>"
                + "<string name=\"pugpig_title_docpicker_toolbar\">Crashing</string></resources>");
        HashMap<String, Object> config = new HashMap<>();
        // Stored as a Long, written with Java serialization into PPAppBundles/bundleconfig.
        config.put("activeBundleVersion", 1L);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(files, "PPAppBundles/bundleconfig")))) {
            out.writeObject(config);
        }
        // Crashlytics' mark of a crash in the last run, and the app's count of the starts that crashed before it
        File crashMarker = new File(files, ".crashlytics.v3/" + app.getPackageName() + "/crash_marker");
        crashMarker.getParentFile().mkdirs();
        crashMarker.createNewFile();
        // Launch 7 follows a crash at launch 6, the third crash in a row; commit writes
        // synchronously, so the values are stored before the app starts.
        app.getSharedPreferences("Pugpig.Application", 0).edit().putInt("PPLaunchNumber", 7)
                .putInt("PPLastCrashLaunchNumber", 6).putInt("PPContiguousCrashesCount", 3).commit();
    }

    @Test
    public void startClearsWhatTheEarlierRunLeft() throws Exception {
        ProductsStart.launch(null);
        // The reset's end is polled through ProductsHost.within rather than checked at once; only
        // the suffixed entries may disappear.
        assertTrue(ProductsHost.within(() -> new File(files, "KGSandboxReset.done").exists()));
        assertFalse(new File(files, "old-library.db.KGSandboxReset").exists());
        assertFalse(new File(cache, "old-images.KGSandboxReset").exists());
        assertTrue(new File(cache, "kept.json").exists());

        // Loaded version 0, no bundle path for strings.xml and the bundled toolbar title together
        // show that bundle 1 was set aside.
        assertEquals(0, PPDynamicBundleManager.loadedBundleVersion());
        assertNull(PPDynamicBundleManager.pathForResource("res/values/strings.xml"));
        assertEquals("Library", PPStringUtils.get(R.string.pugpig_title_docpicker_toolbar));

        // the garbage collector runs once the edition has downloaded again
        Document autumn = DocumentManager.sharedManager().documentWithUuid("autumn-2024");
        PPDocumentUtils.download(autumn, PPDocumentUtils.RequestedBy.User);
        // State 5 is the value the download helpers in these tests wait for; the stale page must
        // also be gone by then.
        assertTrue(ProductsHost.within(() -> autumn.state() == 5 && !stalePage.exists()));
        // The new contents.html in the same directory shows the download wrote there, so only the
        // page the edition no longer has was removed.
        assertTrue(new File(stalePage.getParentFile(), "contents.html").exists());
    }
}
