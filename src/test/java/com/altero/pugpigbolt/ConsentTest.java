/*
 * Runs the analytics-consent screen and the timeline's bridge under Robolectric. The tests check
 * that turning tracking off stops analytics and is stored, and that pages learn there is no
 * consent provider. StandIns.start runs once for the class, and PhoneProcess.start runs before
 * each test with the notifications permission already granted. The first test clicks the switch,
 * then checks the analytics object, the stored preference, the log and Mixpanel's opt-out, and
 * counts GA hits across a tab change. The second test reads the bridge's consent answers from the
 * timeline WebView.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The analytics tracking consent (/c/analyticstracking): its switch turns every analytics provider off or on, and the
 * choice is kept; with tracking off no screen or event reaches a provider. The config's consent provider (GoogleUMP)
 * is not in the tree: pages are told there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void process() throws Exception {
        PhoneProcess.start();
        // the reader allowed notifications when the app first asked (its third screen asks; AppStart can't follow that)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Returns the whole app log as one string, so each contains check passes if the text appears
     * anywhere in what has been logged so far.
     */
    private static String log() {
        return App.getLog().getAsString();
    }

    @Test
    public void trackingSwitchTurnsTheProvidersOff() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/analyticstracking"));
        AnalyticsConsentActivity consent = PhoneProcess.opened(AnalyticsConsentActivity.class);
        // The consent link opens the consent screen over the tab container; the tabs are kept to
        // change tab later while tracking is off.
        TabContainerActivity tabs = PhoneProcess.opened(TabContainerActivity.class);
        CompoundButton toggle = consent.findViewById(R.id.tracking_toggle);
        assertTrue(toggle.isChecked());
        // Before the click, the consent screen itself has already gone to Google Analytics as a
        // screen hit ("&cd" carries the screen name), so tracking starts on.
        assertTrue(AnalyticsTest.gaHits().stream().anyMatch(hit -> "/AnalyticsTracking".equals(hit.get("&cd"))));

        toggle.performClick();
        assertFalse(App.getAnalytics().isEnabled());
        // The default of true means this passes only if false was really written, not merely left
        // unset.
        assertFalse(App.getSharedPreferences().getBoolean("ANALYTICS_TRACKING_ENABLED", true));
        assertTrue(log().contains("BoltTrackingToggled"));
        assertTrue(log().contains("pugpigToggleState=NO"));
        assertTrue(AnalyticsTest.mixpanel().hasOptedOutTracking());

        // Counts hits before the tab change; an equal count afterwards means the Saved screen sent
        // nothing, and the log check shows it wasn't even logged as a screen.
        int hits = AnalyticsTest.gaHits().size();
        AnalyticsTest.tab(tabs, "Saved");
        assertEquals(hits, AnalyticsTest.gaHits().size());
        assertFalse(log().contains("Analytics screen: /t/saved"));

        consent.findViewById(R.id.tracking_confirm).performClick();
        assertTrue(consent.isFinishing());
    }

    @Test
    public void pagesAreToldThereIsNoConsentProvider() throws Exception {
        TabContainerActivity tabs = (TabContainerActivity) AppStart.launch(null);
        assertTrue(log().contains("Couldn't initialise consent provider GoogleUMP: not available"));
        WebView timeline = tabs.findViewById(R.id.timeline_webview);
        PugpigBridgeService bridge = (PugpigBridgeService) shadowOf(timeline).getJavascriptInterface("pugpigBridgeService");
        // Bridge answers are JSON-encoded, hence the quotes; with no provider, the consent data
        // for any key is an empty JSON string.
        assertEquals("\"no_provider\"", bridge.getConsentStatus());
        assertEquals("\"\"", bridge.getConsentData("\"IABTCF_TCString\""));
    }
}
