package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.widget.Spinner;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.Accounts;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * What the bundled config does not name, from a remote configuration the app installed earlier (its dynamic bundle 1,
 * which PPConfig reads before the bundled Config.plist): a provider that signs in on the web (LoginProvider
 * KGPugpigWebLoginProvider), whose redirect to pugpig://signedin the app hands to it; a provider with Automatic Login
 * (stubs/auth's "library", which knows the reader's "LOCATION"); and, in development mode, the country that picks the
 * feed among its Autoselect Conditions.
 */
@RunWith(ProductsTestRunner.class)
public class RemoteConfigAccountsTest {
    /**
     * Static, so the bundle is written once across the class's tests; a second write would fail,
     * since assets.mkdirs returns false for a directory that already exists.
     */
    private static boolean installed;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void remoteConfigInstalled() throws Exception {
        if (!installed) {
            installed = true;
            installConfig();
        }
        // The bundle must be on disk before this start, so that the config read at start comes
        // from bundle 1.
        ProductsStart.processStart();
        Accounts.installBrowser();
    }

    // bundle 1 in the place PPDynamicBundleManager keeps it: the bundled config with what the tests need
    private static void installConfig() throws Exception {
        String config;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Config.plist")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        config = config.replaceFirst("<dict>", "<dict>\n\t<key>Enable Development Mode</key>\n\t<true/>")
                .replace("<string>https://magazine.example.com/opds.xml</string>",
                        "<string>https://magazine.example.com/opds.xml</string>\n\t\t\t<key>Autoselect Conditions</key>\n\t\t\t<string>GB IE *</string>")
                .replace("<key>User ID</key>\n\t\t\t\t<string>email</string>\n\t\t\t\t<key>User Password</key>\n\t\t\t\t<string>password</string>\n\t\t\t</dict>",
                        "</dict>\n\t\t\t<key>LoginProvider</key>\n\t\t\t<dict>\n\t\t\t\t<key>Class</key>\n\t\t\t\t<string>KGPugpigWebLoginProvider</string>\n"
                                + "\t\t\t\t<key>Parameters</key>\n\t\t\t\t<dict>\n\t\t\t\t\t<key>sign_in_url</key>\n\t\t\t\t\t<string>https://auth.example.com/magazine/web_sign_in/</string>\n"
                                + "\t\t\t\t\t<key>callback_scheme</key>\n\t\t\t\t\t<string>pugpig</string>\n\t\t\t\t\t<key>callback_host</key>\n\t\t\t\t\t<string>signedin</string>\n"
                                + "\t\t\t\t\t<key>callback_param_name</key>\n\t\t\t\t\t<string>token</string>\n\t\t\t\t</dict>\n\t\t\t</dict>")
                .replace("\t\t<dict>\n\t\t\t<key>Name</key>\n\t\t\t<string>Google Play</string>",
                        "\t\t<dict>\n\t\t\t<key>Name</key>\n\t\t\t<string>Library</string>\n\t\t\t<key>Endpoint</key>\n\t\t\t<string>https://auth.example.com/library/</string>\n"
                                + "\t\t\t<key>Automatic Login</key>\n\t\t\t<true/>\n\t\t\t<key>Parameters</key>\n\t\t\t<dict>\n\t\t\t\t<key>User ID</key>\n\t\t\t\t<string>user</string>\n\t\t\t</dict>\n\t\t</dict>\n"
                                + "\t\t<dict>\n\t\t\t<key>Name</key>\n\t\t\t<string>Google Play</string>");
        File bundles = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PPAppBundles");
        File assets = new File(bundles, "Bundles/1/assets");
        // Fails if the directory already exists, which the installed flag prevents within one
        // process.
        assertTrue(assets.mkdirs());
        Files.writeString(new File(assets, "Config.plist").toPath(), config);
        Dictionary bundleConfig = new Dictionary();
        bundleConfig.setObject(1L, "activeBundleVersion");
        // Marks bundle 1 active, so the app reads this Config.plist instead of the bundled one.
        assertTrue(bundleConfig.writeToFile(new File(bundles, "bundleconfig").getPath()));
    }

    /**
     * Matches on the provider's name as the config gives it; an unknown name fails the test with
     * that name.
     */
    private static PPPugpigAuthorisation provider(String name) {
        for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths) {
            if (auth.name().equals(name)) return auth;
        }
        throw new AssertionError("No provider " + name);
    }

    @Test
    public void webLoginSignsInOnTheProvidersPageAndItsRedirectCompletesIt() throws Exception {
        PPPugpigAuthorisation coast = provider("Coast and Country");
        // Starts signed out, whatever an earlier test in the process left, so the login screen
        // offers sign-in.
        coast.logout();
        Activity login = Taps.open("pugpig://login");
        assertTrue(login instanceof LoginModalActivity);
        login.findViewById(R.id.loginButton).performClick();
        AppStart.settle();
        Activity browser = AppStart.start(null);
        Uri page = browser.getIntent().getData();
        // The browser opens the config's sign_in_url unchanged.
        assertEquals(Uri.parse("https://auth.example.com/magazine/web_sign_in/"), page);

        Uri redirect = Accounts.submit(page, "email", "subscriber@example.com", "password", "sea breeze");
        // The host comes from the config's callback_host, so the redirect is one the app handles.
        assertEquals("signedin", redirect.getHost());
        Taps.open(redirect.toString()); // the browser hands the redirect to the app
        AccountScreens.after(2);
        assertTrue(coast.hasPurchasedSubscription());
        // The login screen closes once the redirect has completed the sign-in.
        assertTrue(login.isFinishing());
    }

    @Test
    public void automaticLoginSignsInAgainWhenTheFeedLoads() throws Exception {
        PPPugpigAuthorisation library = provider("Library");
        Taps.open(null);
        // Automatic Login signs this provider in during start, before any tap.
        assertTrue(library.hasPurchasedSubscription()); // signed in as the app started
        library.logout();

        // Closing every activity and opening the app again loads the feed again, which signs the
        // provider back in.
        AppStart.closeAll(); // the reader leaves the app, and comes back to it: it reads its feed again
        Taps.open(null);
        AccountScreens.after(2);
        assertTrue(library.hasLoggedIn());
        assertEquals("Reading through your library", library.subscriptionMessage());
    }

    @Test
    public void countryIsChosenAmongTheFeedsConditionsInDevelopmentMode() throws Exception {
        Activity general = AccountScreens.tap(Taps.open("pugpig://settings"), "General");
        List<Spinner> choices = Taps.views(general.getWindow().getDecorView(), Spinner.class);
        // The second spinner on the General screen is the country; it has three entries. Position
        // 1 shows "United Kingdom", and choosing position 2 forces the code "IE".
        Spinner country = choices.get(1);
        assertEquals(3, country.getCount());
        assertEquals("United Kingdom", country.getItemAtPosition(1));
        country.setSelection(2);
        AppStart.settle();
        assertEquals("IE", ((AppDelegate) Application.delegate()).activeForcedNetworkCountryCode());
    }
}
