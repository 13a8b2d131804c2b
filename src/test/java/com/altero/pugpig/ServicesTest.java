package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.BuildValues;
import com.altero.pugpigbolt.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Products' services in a build whose remote configuration domain (magazine.example.com/update) announces bundle 2
 * and a minimum build above this one (3.2.16).
 */
@RunWith(ProductsTestRunner.class)
@Config(shadows = BuildValues.class)
public class ServicesTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    @Before
    public void build() {
        // This is set before the start, so the build's first requests go to this domain.
        BuildValues.set(R.string.pugpig_remote_config_domain, "magazine.example.com/update");
        ProductsHost.returningReader();
    }

    /** The build is asked to update; bundle 2 is fetched for the next start, which a return to the app makes. */
    @Test
    public void remoteConfigurationAndUpdatePrompt() throws Exception {
        Activity library = ProductsStart.launch(null);
        assertTrue(ProductsHost.within(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update available", shadowOf(prompt).getTitle().toString());
        // Declining the update lets the test go on in the library.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Bundle 2's resources are on disk, yet version 0 is still loaded. A fetched bundle only
        // applies at the next start.
        assertTrue(ProductsHost.within(() -> PPDynamicBundleManager.pathForResource("res/values/strings.xml") != null));
        assertEquals(0, PPDynamicBundleManager.loadedBundleVersion());
        assertNotNull(ProductsHost.text(library.getWindow().getDecorView(), "Library"));

        ProductsHost.leaveAndReturn(library);
        // A new library activity shows that the start really ran again rather than resuming the
        // old one.
        Activity again = AppStart.start(null); // the app starts again from its splash, which opens the library anew
        assertTrue(again instanceof DocumentPickerViewController && again != library);
        assertEquals(2, PPDynamicBundleManager.loadedBundleVersion());
        // Bundle 2's strings replace the bundled "Library" title.
        assertEquals("Coast and Country", PPStringUtils.get(R.string.pugpig_title_docpicker_toolbar));
    }
}
