/*
 * Tests web sign-in end to end: a row, a /c/signin or /c/register link opens the sign-in page, the
 * form is submitted to the auth server, and the returned redirect is launched back into the app.
 * Before each test the app is started, signed out and given a phone and a returning reader through
 * Accounts. The results are read from App.getAuth(), from the settings account row's title and
 * summary, and from the paywall of a locked story. Other tests cover sign-out, a wrong password, a
 * token the server never issued and a custom token migrator the app lacks.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Web sign-in (ImplicitFlowWithRenewableAccessToken): the settings account row, /c/signin and /c/register open the
 * sign-in page in the browser, the stand-in's redirect back to the app completes it, and sign-out undoes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Compared with Uri equality, so the trailing slash is part of what must match.
     */
    static final Uri SIGN_IN_PAGE = Uri.parse("https://auth.example.com/newsreader/web_sign_in/");

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        // Sends Android log output to standard output so it appears beside the test results.
        ShadowLog.stream = System.out;
    }

    @Before
    public void signedOutWithABrowser() throws Exception {
        AppStart.processStart();
        // Signs out first so a session left by an earlier test cannot make sign-in look done.
        App.getAuth().logout();
        Accounts.phone();
        Accounts.returningReader();
    }

    /** Signs in from /c/signin with the account, as the reader does in the browser. */
    static void signIn(String email, String password) throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/signin"));
        // The submit's result is launched into the app as the browser would hand it back; a failed
        // submit returns null, as the wrong-password test shows.
        AppStart.launch(Accounts.submit(Accounts.openedPage(), "email", email, "password", password));
    }

    @Test
    public void settingsAccountRowSignsInOnTheWebPage() throws Exception {
        PreferenceFragmentCompat settings = Accounts.settings(AppStart.launch(null));
        assertEquals("Sign in", settings.findPreference("account").getTitle().toString());

        Accounts.row(settings, "account").performClick();
        Accounts.next();
        assertEquals(SIGN_IN_PAGE, Accounts.openedPage());
        assertTrue(Accounts.page(SIGN_IN_PAGE).contains("name=\"password\""));

        Uri redirect = Accounts.submit(SIGN_IN_PAGE, "email", "reader@example.com", "password", "correct horse");
        // A right password answers with a redirect to /app/callback, which the next line delivers
        // to the app.
        assertEquals("/app/callback", redirect.getPath());
        AppStart.launch(redirect);

        assertEquals(Auth.VagueAuthState.ExistingSubscriber, App.getAuth().subscriberStatus());
        assertEquals("Sign out", settings.findPreference("account").getTitle().toString());
        // The subscription summary sits on the account row's parent group, not on the row itself.
        assertEquals("Premium subscriber until 31 December 2030", settings.findPreference("account").getParent().getSummary());
    }

    @Test
    public void paidEditionOpensWhenSignedInAndSignOutClosesIt() throws Exception {
        PreferenceFragmentCompat settings = Accounts.settings(AppStart.launch(null));
        View story = Accounts.lockedStory();
        assertEquals(View.VISIBLE, story.findViewById(R.id.paywall_container).getVisibility());

        signIn("reader@example.com", "correct horse");
        // The story view obtained before sign-in updates in place, so the same view now hides its
        // paywall.
        assertEquals(View.GONE, story.findViewById(R.id.paywall_container).getVisibility());

        Accounts.row(settings, "account").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        assertFalse(App.getAuth().isAuthorisedByThirdParty());
        assertEquals(View.VISIBLE, story.findViewById(R.id.paywall_container).getVisibility());
        assertEquals("Sign in", settings.findPreference("account").getTitle().toString());
    }

    @Test
    public void signInAndRegisterLinksOpenTheSignInPage() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/signin"));
        assertEquals(SIGN_IN_PAGE, Accounts.openedPage());
        // the config names no register_url: registering starts at the sign-in page
        AppStart.launch(Uri.parse("https://news.example.com/c/register"));
        assertEquals(SIGN_IN_PAGE, Accounts.openedPage());
    }

    @Test
    public void signedInReaderIsNotAskedToSignInAgain() throws Exception {
        signIn("reader@example.com", "correct horse");
        assertTrue(AppStart.launch(Uri.parse("https://news.example.com/c/signin")) instanceof TabContainerActivity);
        // A signed-in reader landing on /c/signin stays in the tabs and no sign-in page is opened.
        assertNull(Accounts.openedPage());
    }

    @Test
    public void wrongPasswordLeavesTheReaderSignedOutAndLeavingThePageCancels() throws Exception {
        PreferenceFragmentCompat settings = Accounts.settings(AppStart.launch(null));
        Accounts.row(settings, "account").performClick();
        // the sign-in screen under the browser, kept to bring it back as the reader leaves the page
        ActivityController<WebLoginProviderManagementActivity> signIn = Robolectric.buildActivity(WebLoginProviderManagementActivity.class,
                org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Accounts.next();
        assertEquals(SIGN_IN_PAGE, Accounts.openedPage());

        // A wrong password gives no redirect, so submit returns null.
        assertNull(Accounts.submit(SIGN_IN_PAGE, "email", "reader@example.com", "password", "wrong horse"));
        // Pausing and resuming the sign-in screen acts out the reader coming back from the browser
        // without finishing, which cancels the sign-in.
        signIn.pause().resume();
        AppStart.settle();

        assertTrue(signIn.get().isFinishing());
        assertFalse(App.getAuth().isAuthorisedByThirdParty());
        // a redirect after the sign-in was given up completes nothing
        AppStart.launch(Accounts.submit(SIGN_IN_PAGE, "email", "reader@example.com", "password", "correct horse"));
        assertFalse(App.getAuth().isAuthorisedByThirdParty());
    }

    @Test
    public void redirectWithATokenTheServerNeverIssuedIsRefused() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/signin"));
        // A callback carrying a token that the auth server did not issue leaves the app with no
        // third-party token.
        AppStart.launch(Uri.parse("https://auth.example.com/app/callback?token=made-up"));
        assertFalse(App.getAuth().isAuthorisedByThirdParty());
        assertNull(App.getAuth().activeThirdPartyToken());
    }

    @Test
    public void tokenMigratorTheAppDoesNotHaveIsPassedOverAndSignInGoesOn() throws Exception {
        AppStart.launch(null);
        // App's config is shared by every test, so the added module is removed in finally even
        // when an assertion fails.
        App.getConfig().customModules.add("BGArcTokenMigrator");
        try {
            // the providers as App.init adds them, with the custom module named
            Auth auth = new Auth();
            auth.addProviders();
            assertTrue(auth.isThirdPartyAuthEnabled());
            // Sign-in still points at the same page, showing the unknown module was skipped rather
            // than breaking setup.
            assertEquals(SIGN_IN_PAGE, auth.getLoginIntent(App.getContext()).getParcelableExtra("WebLoginProviderManagementActivity.AUTH_URI"));
        } finally {
            App.getConfig().customModules.remove("BGArcTokenMigrator");
        }
    }
}
