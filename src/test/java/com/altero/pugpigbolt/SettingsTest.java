/*
 * Drives the settings tab under Robolectric, checking what each row shows and what a tap, slide or
 * long press on it leads to. Every test starts from SettingsScreen.open or SettingsScreen.launch,
 * finds rows by title or key, acts on them, then checks the result: an intent that was started, a
 * dialog, or state read back from App such as the font size, the auto-archive period and the
 * downloaded editions. Several tests switch tabs on one activity and reopen the settings tab to
 * prove a choice persisted. StandIns.start runs once for the class, and SettingsScreen.closeAll
 * runs after every test.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.SettingsScreen.row;
import static com.altero.pugpigbolt.SettingsScreen.started;
import static com.altero.pugpigbolt.SettingsScreen.tap;
import static com.altero.pugpigbolt.SettingsScreen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.altero.pugpigbolt.ui.LogActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.SavedTimelineActivity;
import com.altero.pugpigbolt.ui.WebContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.StringUtils;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings tab (SettingsFragment, from custom_tabs' settings menu): each row shows and does what its code does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void closeScreens() {
        // Runs after every test, pass or fail, so the next test's open or launch does not find
        // screens left by this one.
        SettingsScreen.closeAll();
    }

    @BeforeClass
    public static void standIn() throws Exception {
        // Runs once before any test in the class, because every test reaches the app's hosts;
        // StandIns.start itself starts each server only once per process.
        StandIns.start();
    }

    @Test
    public void settingsTabShowsTheConfiguredRows() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        List<String> rows = new ArrayList<>();
        for (Preference row : SettingsScreen.rows(settings)) {
            // Rows with no title, the banner, text size and version rows, are listed by key
            // instead, which is why the expected list mixes titles and keys.
            rows.add(row.getTitle() != null ? row.getTitle().toString() : row.getKey());
        }
        assertEquals(Arrays.asList("Account", "Sign in", "Redeem a voucher", "custom_banner",
                "Reading", "textresize", "Edit timelines", "Saved articles",
                "Downloads", "Remove downloaded editions", "Delete all downloaded editions",
                "About", "App icon", "Show the introduction", "About News Reader", "Privacy policy", "Help centre",
                "Your support requests", "version"), rows);

        View banner = view(settings, row(settings, "custom_banner"));
        assertEquals("Welcome to News Reader", ((TextView) banner.findViewById(R.id.settings_bannercell_title)).getText().toString());
        Button action = banner.findViewById(R.id.settings_bannercell_actionbutton);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Subscribe", action.getText().toString());
        action.performClick();
        // Settles before reading the started intent, as every step here does after a click that
        // hands work on.
        AppStart.settle();
        Intent subscribe = started();
        // Prints the intent the Subscribe button started and whether the store allows a purchase,
        // without asserting either.
        System.out.println("DBG banner " + subscribe + " eligible=" + App.getAuth().isEligibleForStoreSubscriptionPurchase());

        String version = row(settings, "version").getSummary().toString();
        // The summary must begin with the app version and end with the configuration number, so
        // the text between them can change without failing the test.
        assertTrue(version, version.startsWith("Version 4.0.5") && version.endsWith("configuration 1"));
    }

    @Test
    public void textSizeChangesTheTimelinesAndPersists() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        Activity tabs = settings.requireActivity();
        Slider slider = view(settings, row(settings, "textresize")).findViewById(R.id.settings_textresize_selector);
        assertEquals(4f, slider.getValueTo(), 0f); // the config's five font sizes
        // Slider positions run 0 to 4, so 3 picks the fourth font size. The next assertion shows
        // that size is 1.3.
        slider.setValue(3f);
        AppStart.settle();
        assertEquals(1.3, App.activeFontSize(), 0.001);

        SettingsScreen.tab(tabs, "News", Fragment.class);
        WebView timeline = tabs.findViewById(R.id.timeline_webview);
        // The WebView under Robolectric loads nothing, so the client's onPageFinished is called by
        // hand to make the app inject its script.
        shadowOf(timeline).getWebViewClient().onPageFinished(timeline, timeline.getUrl());
        // A font size of 1.3 reaches the page as 1.3 × 100, that is 130%, written with six
        // decimals.
        assertTrue(shadowOf(timeline).getLastEvaluatedJavascript().contains("fontSize = (1.300000*100) + '%'"));

        settings = SettingsScreen.tab(tabs, "Settings", PreferenceFragmentCompat.class);
        slider = view(settings, row(settings, "textresize")).findViewById(R.id.settings_textresize_selector);
        // Reopening the tab builds the slider again, so reading 3 here shows the choice was stored
        // and not just kept by the old view.
        assertEquals(3f, slider.getValue(), 0f);
    }

    /** Dark mode needs a WebView that can darken pages (FORCE_DARK_STRATEGY): the host's cannot, so the row stays out. */
    @Test
    public void darkModeRowStaysOutWithoutAWebViewThatDarkensPages() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        assertTrue(App.getConfig().hasSettingsItem("darkmode"));
        assertFalse(WebViewHelper.darkModeIsFeasible());
        // The config asks for dark mode, yet no row titled Appearance exists, because the
        // feasibility check failed.
        assertNull(row(settings, "Appearance"));
    }

    @Test
    public void autoArchiveChoiceReachesTheEditionLibrary() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        Activity tabs = settings.requireActivity();
        MaterialButtonToggleGroup choices = view(settings, row(settings, "Remove downloaded editions")).findViewById(R.id.button_toggle_group);
        // The group starts on "After 1 month", the period in effect before the test changes
        // anything.
        assertEquals("After 1 month", ((Button) choices.findViewById(choices.getCheckedButtonId())).getText().toString());
        button(choices, "After 1 week").performClick();
        AppStart.settle();
        // The period is turned back into its label, so "After 1 week" shows the click reached the
        // edition library and not only the toggle.
        assertEquals("After 1 week", StringUtils.autoArchiveStringFromTemporalAmount(App.getEditionLibrary().getAutoArchivePeriod()));

        button(choices, "Never").performClick();
        assertEquals("Never", StringUtils.autoArchiveStringFromTemporalAmount(App.getEditionLibrary().getAutoArchivePeriod()));

        settings = SettingsScreen.tab(tabs, "Settings", PreferenceFragmentCompat.class);
        choices = view(settings, row(settings, "Remove downloaded editions")).findViewById(R.id.button_toggle_group);
        // "Never" still selected after a reopen shows the choice was saved.
        assertEquals("Never", ((Button) choices.findViewById(choices.getCheckedButtonId())).getText().toString());
    }

    /**
     * Finds a toggle button by its label, searching the group's children in order. An
     * AssertionError for a missing label fails the test by name.
     */
    private static Button button(MaterialButtonToggleGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            Button button = (Button) group.getChildAt(i);
            // contentEquals is used because getText returns a CharSequence, which equals would not
            // match against the String.
            if (text.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void deleteAllDownloadsEmptiesTheEditionLibraryOnlyWhenConfirmed() throws Exception {
        Activity tabs = SettingsScreen.launch(null);
        SettingsScreen.tab(tabs, "Editions", Fragment.class);
        WebView storefront = tabs.findViewById(R.id.storefront_webview);
        ((PugpigBridgeService) shadowOf(storefront).getJavascriptInterface("pugpigBridgeService"))
                .startEditionDownload("{\"editionId\":\"june-2024\"}");
        AppStart.settle();
        assertTrue(App.getEditionLibrary().getDownloadedIdentifiers().contains("june-2024"));

        PreferenceFragmentCompat settings = SettingsScreen.tab(tabs, "Settings", PreferenceFragmentCompat.class);
        tap(settings, "Delete all downloaded editions");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of this dialog carries "Cancel", so pressing it must leave the
        // edition downloaded.
        assertEquals("Cancel", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertTrue(App.getEditionLibrary().getDownloadedIdentifiers().contains("june-2024"));

        tap(settings, "Delete all downloaded editions");
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button carries "Delete"; after it the library holds no downloads and
        // june-2024 no longer reports progress.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle();
        assertTrue(App.getEditionLibrary().getDownloadedIdentifiers().isEmpty());
        assertFalse(App.getEditionLibrary().progress("june-2024").isDownloading());
    }

    @Test
    public void urlAndWebRowsOpenTheirPages() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();

        tap(settings, "Show the introduction");
        assertEquals(OnboardingActivity.class.getName(), started().getComponent().getClassName());

        tap(settings, "About News Reader");
        Intent about = started();
        assertEquals(WebContentActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("file:///android_asset/bundle/pages/about.html", about.getDataString());
        assertEquals("/t/settings/about", about.getStringExtra("SCREENNAME"));
        // follow turns the started intent into the activity it opens, so the test can check the
        // URL that activity's WebView actually loaded.
        WebView page = SettingsScreen.follow(about).get(0).get().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/bundle/pages/about.html"));

        tap(settings, "Privacy policy");
        // The privacy row opens its https address through an intent with that data string.
        assertEquals("https://news.example.com/privacy.html", started().getDataString());
    }

    /** The zendesk rows run a command of the AnalyticsZendesk provider; the tree has none, so a tap opens nothing. */
    @Test
    public void zendeskRowsOpenNothingWithoutTheirProvider() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        assertNull(App.getAnalytics().getProviderByName("com.altero.pugpigbolt.net.analytics.AnalyticsZendesk"));
        tap(settings, "Help centre");
        tap(settings, "Your support requests");
        // Neither tap starts an activity, and the next line checks the settings screen is still
        // resumed.
        assertNull(started());
        assertTrue(settings.isResumed());
    }

    @Test
    public void accountRowOpensSignIn() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        tap(settings, "Sign in");
        Intent signIn = started();
        assertEquals("com.altero.pugpig.net.auth.WebLoginProviderManagementActivity", signIn.getComponent().getClassName());
        // The sign-in intent carries its auth URI as an extra, and only its host and path prefix
        // are checked.
        assertTrue(signIn.getExtras().get("WebLoginProviderManagementActivity.AUTH_URI").toString().startsWith("https://auth.example.com/newsreader/"));
    }

    /** A story saved from a timeline (its page calls the bridge's setSaved) shows in the saved articles row's timeline. */
    @Test
    public void savedArticlesRowShowsTheSavedStories() throws Exception {
        Activity tabs = SettingsScreen.launch(null);
        WebView news = tabs.findViewById(R.id.timeline_webview);
        Object newsBridge = shadowOf(news).getJavascriptInterface("pugpigBridgeService");
        // The stories list comes from the timeline's own bridge, read the way the page reads it.
        JSONObject story = new JSONObject(page(newsBridge, "stories")).getJSONArray("stories").getJSONObject(0);
        // A story keeps its title either under "entry" or at its top level, so both shapes are
        // handled.
        String title = story.optJSONObject("entry") != null ? story.getJSONObject("entry").getString("title") : story.getString("title");
        ((PugpigBridgeService) newsBridge).setSaved(new JSONObject().put("story", story).toString());

        PreferenceFragmentCompat settings = SettingsScreen.tab(tabs, "Settings", PreferenceFragmentCompat.class);
        tap(settings, "Saved articles");
        Activity saved = SettingsScreen.follow(started()).get(0).get();
        assertTrue(saved instanceof SavedTimelineActivity);
        // The saved timeline takes the row's title as its action bar title.
        assertEquals("Saved articles", ((AppCompatActivity) saved).getSupportActionBar().getTitle().toString());
        WebView timeline = saved.findViewById(R.id.timeline_webview);
        JSONArray stories = new JSONObject(page(shadowOf(timeline).getJavascriptInterface("pugpigBridgeService"), "stories")).getJSONArray("stories");
        // Exactly one story, the one saved above, must show in the saved timeline.
        assertEquals(1, stories.length());
        assertTrue(stories.getJSONObject(0).toString().contains(title));
    }

    /** Calls a bridge method as the page's script does (the WebView calls @JavascriptInterface methods by reflection). */
    private static String page(Object bridge, String method) throws Exception {
        // getMethod finds only public methods, and this lookup only matches ones with no
        // parameters. The cast on the return fails for a method that returns something other than
        // a String.
        Method call = bridge.getClass().getMethod(method);
        call.setAccessible(true);
        return (String) call.invoke(bridge);
    }

    @Test
    public void versionRowLongPressOpensTheLog() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        // The version row acts on a long press, not on a tap.
        view(settings, row(settings, "version")).performLongClick();
        assertEquals(LogActivity.class.getName(), started().getComponent().getClassName());
    }
}
