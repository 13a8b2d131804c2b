package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Products' settings from pugpig://settings (SettingsViewController, each row's page in DetailViewController as on a
 * phone): the account and settings sections of the bundled config, the General settings, the config's custom Settings
 * and Accounts entries, and the privacy page's analytics opt-out. (The bundled settings pages: HelpAndWebTest.)
 */
@RunWith(ProductsTestRunner.class)
public class SettingsTest {
    /**
     * StandIns starts once for the whole class, before any test launches the app.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * The running app's delegate, cast to AppDelegate so the General page's stored choices can be
     * read back; the cast fails if the delegate is of another type.
     */
    private static AppDelegate app() {
        return (AppDelegate) Application.delegate();
    }

    @Test
    public void settingsLinkShowsTheAccountAndSettingsSections() throws Exception {
        Activity settings = Taps.open("pugpig://settings");
        assertTrue(settings instanceof SettingsViewController);
        assertEquals(Arrays.asList("Account", "Subscriber sign in", "Purchases", "Manage your account",
                "Settings", "General", "Help", "About this app", "Terms of use", "Privacy"), AccountScreens.rows(settings));
    }

    @Test
    public void accountEntryNamingTheSignInProviderTakesItsRow() throws Exception {
        // The process start runs first, so the shared config is loaded before its account
        // providers list is taken and extended.
        ProductsStart.processStart();
        Dictionary entry = Dictionary.withObjectsAndKeys("Your subscription", "Title",
                "https://magazine.example.com/subscription.html", "Action", "Coast and Country", "Authorisation Provider");
        List<Dictionary> accounts = PPConfig.sharedConfig().accountProviders();
        accounts.add(entry); // the config's Accounts: the provider's own page instead of its sign-in row
        try {
            // Only the first four rows, the Account section, are compared: the added entry's title
            // stands where "Subscriber sign in" stood.
            assertEquals(Arrays.asList("Account", "Your subscription", "Purchases", "Manage your account"),
                    AccountScreens.rows(Taps.open("pugpig://settings")).subList(0, 4));
        } finally {
            // The entry is removed even when the assertion fails, so it cannot leak into other
            // tests that share the config.
            accounts.remove(entry);
        }
    }

    @Test
    public void generalSettingsKeepTheDownloadAndArchiveChoices() throws Exception {
        Activity general = AccountScreens.tap(Taps.open("pugpig://settings"), "General");
        assertTrue(general instanceof DetailViewController);
        List<Switch> downloads = Taps.views(general.getWindow().getDecorView(), Switch.class);
        assertEquals(Arrays.asList("Over Wi-Fi", "Over mobile data"), Arrays.asList(downloads.get(0).getText().toString(), downloads.get(1).getText().toString()));
        assertTrue(downloads.get(0).isChecked() && downloads.get(1).isChecked());

        // Clicking the second switch turns downloads over mobile data off, while Wi-Fi stays on.
        downloads.get(1).performClick();
        List<Spinner> choices = Taps.views(general.getWindow().getDecorView(), Spinner.class);
        assertEquals("Never", choices.get(0).getSelectedItem());
        // Position 1 is "1 month" (see the list below), which the app stores as an archive
        // duration of 31.
        choices.get(0).setSelection(1);
        // The views' listeners must run before the delegate's stored values are read.
        AppStart.settle();

        assertFalse(app().allowMobileAutomaticDownloads());
        assertTrue(app().allowWifiAutomaticDownloads());
        assertEquals(31, app().autoArchiveDuration());
        // the bundled config has no feed with Autoselect Conditions, nor development mode: no country to choose
        assertEquals(1, choices.size());
    }

    @Test
    public void archiveChoicesReadTheSameWestOfUtc() throws Exception {
        // The default zone is saved here and restored in finally, so other tests keep their own.
        TimeZone zone = TimeZone.getDefault();
        // A zone west of UTC must not change how the archive choices are labelled.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Activity general = AccountScreens.tap(Taps.open("pugpig://settings"), "General");
            Spinner archive = Taps.views(general.getWindow().getDecorView(), Spinner.class).get(0);
            List<Object> choices = new ArrayList<>();
            for (int i = 0; i < archive.getCount(); i++) choices.add(archive.getItemAtPosition(i));
            assertEquals(Arrays.asList("Never", "1 month", "3 months", "6 months"), choices);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void resetClearsTheEditionsAndStartsAgain() throws Exception {
        Activity general = AccountScreens.tap(Taps.open("pugpig://settings"), "General");
        Document special = DocumentManager.sharedManager().documentWithUuid("special-2024");
        PPDocumentUtils.download(special, PPDocumentUtils.RequestedBy.User);
        // The edition has to reach state 5 before the reset, so its state 0 afterwards shows that
        // the reset cleared it.
        AccountScreens.after(5);
        assertEquals(5, special.state());

        // The button is found by its text; get() fails the test with NoSuchElementException if no
        // "Reset app" button is shown.
        Taps.views(general.getWindow().getDecorView(), Button.class).stream()
                .filter(button -> "Reset app".contentEquals(button.getText())).findFirst().get().performClick();
        // Reset first goes back through the start screen before the library is shown again.
        assertTrue(Taps.follow() instanceof StartViewController);
        AccountScreens.after(10); // the editions are cleared, then the feed is picked and read again
        assertTrue(Taps.follow() instanceof DocumentPickerViewController);
        assertEquals(0, DocumentManager.sharedManager().documentWithUuid("special-2024").state());
    }

    @Test
    public void customEntriesOpenTheirLinks() throws Exception {
        Activity settings = Taps.open("pugpig://settings");
        assertTrue(AccountScreens.tap(settings, "Help") instanceof SlideshowActivity);
        // Going back returns to the settings screen, so the next row is selected on it.
        AppStart.back();

        // The row is selected, not followed, because its link opens outside the app; the resulting
        // intent is read with Taps.started instead.
        AccountScreens.select(settings, "Manage your account");
        AppStart.settle();
        Intent page = Taps.started(); // in the browser
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://magazine.example.com/account.html"), page.getData());
    }

    @Test
    public void analyticsOptOutStopsTheAnalytics() throws Exception {
        Activity privacy = AccountScreens.tap(Taps.open("pugpig://settings"), "Privacy");
        Switch analytics = privacy.findViewById(R.id.analytics_toggle);
        assertTrue(analytics.isChecked());
        assertFalse(GoogleAnalytics.getInstance(privacy).getAppOptOut());

        analytics.performClick();
        // The opt-out is kept under this user-defaults key, and it turns off both the app's own
        // analytics manager and Google Analytics' app-wide opt-out.
        assertTrue(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));
        assertFalse(KGAnalyticsManager.sharedInstance().isEnabled());
        assertTrue(GoogleAnalytics.getInstance(privacy).getAppOptOut()); // the config's Google Analytics drops its hits
    }
}
