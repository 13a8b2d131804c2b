package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Signing in to the config's Pugpig auth provider (stubs/auth's "magazine" accounts) from pugpig://login and from the
 * settings' account row (LoginModalActivity, AccountSubscriptionsFragment): sign in, refusals, issue grants, sign out,
 * the token's renewal when a feed load finds it expired, and a paid edition's credentials on its download.
 */
@RunWith(ProductsTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void signedOut() throws Exception {
        // Every test starts a fresh process start and signs out first, so no token carries over
        // from an earlier test.
        ProductsStart.processStart();
        AccountScreens.auth().logout();
    }

    private static PPPugpigAuthorisation auth() {
        return AccountScreens.auth();
    }

    @Test
    public void loginLinkSignsTheSubscriberInAndCloses() throws Exception {
        Activity login = Taps.open("pugpig://login");
        assertTrue(login instanceof LoginModalActivity);
        // signIn returns the message that the sign-in screen shows.
        assertEquals("Subscriber until 31 December 2030", AccountScreens.signIn(login, "subscriber@example.com", "sea breeze"));
        assertTrue(PPPurchasesManager.sharedManager().isSubscriber());
        assertEquals("Sam Subscriber", PPPurchasesManager.sharedManager().userInfoKey("http://schema.pugpig.com/attribute/name"));
        AccountScreens.after(2); // the message shows a moment, then the sign-in closes
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefusedAndALapsedSubscriptionShowsItsMessage() throws Exception {
        Activity login = Taps.open("pugpig://login");
        assertEquals("Your username or password was not recognised.", AccountScreens.signIn(login, "subscriber@example.com", "sea air"));
        // A wrong password leaves the reader signed out and the sign-in open.
        assertFalse(auth().hasLoggedIn());
        assertFalse(login.isFinishing());

        assertEquals("Your subscription ended on 1 March 2024.", AccountScreens.signIn(login, "lapsed@example.com", "old times"));
        // A lapsed account still signs in, but without a subscription, and the button then offers
        // to sign out.
        assertTrue(auth().hasLoggedIn());
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        assertEquals("Sign out", ((Button) login.findViewById(R.id.loginButton)).getText().toString());
    }

    @Test
    public void aProviderAskingOnlyForAPasswordCanSignIn() throws Exception {
        String userIDParameter = auth().userIDParameter;
        auth().userIDParameter = null; // its Parameters name a User Password and no User ID
        try {
            Activity login = Taps.open("pugpig://login");
            // With no User ID parameter, the user ID row is hidden, and a password alone enables
            // the button.
            assertEquals(View.GONE, login.findViewById(R.id.userIDRow).getVisibility());
            ((EditText) login.findViewById(R.id.password)).setText("sea breeze");
            assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        } finally {
            // The parameter is restored even on failure, so later tests see the provider as
            // configured.
            auth().userIDParameter = userIDParameter;
        }
    }

    @Test
    public void anEditionsGrantDownloadsThatEditionWithItsCredentials() throws Exception {
        Activity library = Editions.library();
        AccountScreens.signIn("winter@example.com", "snowfall");
        assertFalse(auth().hasPurchasedSubscription());
        // The grant covers that one edition only, without a subscription.
        assertTrue(auth().hasPurchasedProductIdentifier("winter-2024"));
        assertFalse(auth().hasPurchasedProductIdentifier("spring-2025"));

        Document winter = Editions.download(library, "winter-2024");
        assertEquals(5, winter.state());
        // the full pages, which the publication serves only with edition_credentials' answer (not the sample's teasers)
        assertTrue(Editions.cached(winter, "editions/winter-2024/pages/night-ferry.html"));
    }

    @Test
    public void aTokenTheServerNoLongerHonoursGetsThePaidEditionRefused() throws Exception {
        Activity library = Editions.library();
        AccountScreens.signIn("ferry@example.com", "short crossing");
        AccountScreens.after(2);
        AppStart.shown(); // the sign-in closed itself: the library shows again, without reading its feed again
        Thread.sleep(1500); // the stand-in's token lasts a second

        Document winter = Editions.download(library, "winter-2024");
        // With the token no longer honoured, the download stays at state 0 and the edition gets no
        // authorisation.
        assertEquals(0, winter.state());
        assertFalse(winter.hasAuthorisation());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Your subscription has expired. Renew it to keep reading.", shadowOf(alert).getMessage().toString()); // SubscriptionExpired
    }

    @Test
    public void signOutOnTheAccountPageForgetsTheToken() throws Exception {
        AccountScreens.signIn("subscriber@example.com", "sea breeze");
        String token = auth().activeToken();
        // The settings row titled "Subscriber sign in" opens the account page.
        Activity account = AccountScreens.tap(Taps.open("pugpig://settings"), "Subscriber sign in");
        Button button = account.findViewById(R.id.loginButton);
        assertEquals("Sign out", button.getText().toString());

        button.performClick();
        // Gives the sign-out a second to finish before its effects are checked.
        AccountScreens.after(1);
        assertFalse(auth().hasLoggedIn());
        // The token is saved under the prefix joined to the provider's name, and sign-out clears
        // that key.
        assertNull(new UserDefaults().stringForKey("KGPPAuthToken" + auth().name()));
        assertEquals("Sign in", button.getText().toString());
        assertTrue(verify(token).contains("state=\"unknown\"")); // the server forgot it too
    }

    @Test
    public void anExpiredTokenIsRenewedWhenTheFeedLoads() throws Exception {
        AccountScreens.signIn("ferry@example.com", "short crossing");
        String token = auth().activeToken();
        Thread.sleep(1500); // the stand-in's token lasts a second
        // The server holds the token as stale while the app still keeps it.
        assertTrue(verify(token).contains("state=\"stale\""));

        AppStart.closeAll(); // the reader leaves the app, and comes back to it: it reads its feed again
        Taps.open(null);
        AccountScreens.after(2);
        // The feed load replaced the expired token with a new one.
        assertNotEquals(token, auth().activeToken());
        assertTrue(auth().hasPurchasedSubscription());
        assertFalse(verify(auth().activeToken()).contains("state=\"unknown\"")); // a token the server gave
    }

    // the stand-in's answer for a token
    private static String verify(String token) throws Exception {
        try (InputStream in = new URL("https://auth.example.com/magazine/verify_subscription?token=" + token).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
