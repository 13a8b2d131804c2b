/*
 * Before each test, the fetched-config build flag is turned on. The first time in a process,
 * bundle 3 is also written with a PKCE provider in place of the first auth entry, and that version
 * is marked active, after which the app process starts signed out. Each test opens the sign-in or
 * register link and reads the page URI the browser was handed. Accounts.submit answers with the
 * redirect URI, and launching it back into the app completes the code exchange. The last test
 * waits for the account's short-lived token to expire and then opens the verify link, which renews
 * the token.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpigbolt.net.Auth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Web sign-in with OAuth 2 and PKCE (KGOAuth2PKCELoginProvider), as a configuration bundle the app fetched earlier
 * names it (version 3 active at start, in a build with allow_config_updates on): the sign-in page gets the code
 * challenge, the redirect's code is exchanged at the token endpoint with the verifier, and the refresh token renews
 * an expired access token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuildValues.class)
public class PkceSignInTest {
    /**
     * The register URL carries mode=register, which
     * registerLinkOpensTheRegisterPageWithItsOwnChallenge reads back from the opened page.
     */
    private static final String REGISTER_PAGE = "https://auth.example.com/newsreader/web_sign_in/?mode=register";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    @Before
    public void pkceBundleSignedOut() throws Exception {
        // a build with allow_config_updates on, where the fetched bundle is used
        BuildValues.set(R.bool.allow_config_updates, true);
        // The bundle and the active version are set only before the first process start, since a
        // null context means App has not started yet. Later tests reuse them.
        if (App.getContext() == null) {
            ConfigBundles.write(3, config -> {
                JSONArray auth = config.getJSONArray("auth");
                // put(0, ...) replaces the config's first auth entry rather than adding one.
                auth.put(0, new JSONObject()
                        .put("name", "newsreader")
                        .put("type", "PKCE")
                        .put("base_url", "https://auth.example.com/newsreader/")
                        .put("allows_registration", true)
                        .put("params", new JSONObject()
                                .put("sign_in_url", SignInTest.SIGN_IN_PAGE.toString())
                                .put("register_url", REGISTER_PAGE)
                                .put("callback_scheme", "https")
                                .put("callback_host", "auth.example.com")
                                .put("callback_path", "/app/callback")
                                .put("token_exchange_url", "https://auth.example.com/newsreader/token/")
                                .put("token_exchange_post_params", new JSONObject().put("client_id", "newsreader-app"))));
            });
            // Marks bundle 3 as the active configuration in BoltUserDefaults, so processStart uses
            // it.
            RuntimeEnvironment.getApplication().getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                    .putInt("com.altero.pugpigbolt.activeConfigurationVersion", 3).commit();
        }
        AppStart.processStart();
        App.getAuth().logout();
        Accounts.phone();
        Accounts.returningReader();
    }

    @Test
    public void signInLinkSignsInWithACodeAndItsVerifier() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/signin"));
        Uri page = Accounts.openedPage();
        assertEquals(SignInTest.SIGN_IN_PAGE.getPath(), page.getPath());
        // The challenge must be on the page URI so the code issued for it can later be checked
        // against the verifier.
        assertNotNull(page.getQueryParameter("code_challenge"));

        Uri redirect = Accounts.submit(page, "email", "reader@example.com", "password", "correct horse");
        // The redirect carries the authorization code, and launching it into the app makes the app
        // exchange it.
        assertNotNull(redirect.getQueryParameter("code"));
        AppStart.launch(redirect);

        assertEquals(Auth.VagueAuthState.ExistingSubscriber, App.getAuth().subscriberStatus());
    }

    @Test
    public void registerLinkOpensTheRegisterPageWithItsOwnChallenge() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/register"));
        Uri page = Accounts.openedPage();
        assertEquals("register", page.getQueryParameter("mode"));
        assertNotNull(page.getQueryParameter("code_challenge"));
    }

    @Test
    public void codeFromAnotherSignInIsRefused() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/signin"));
        Uri first = Accounts.openedPage();
        AppStart.launch(Uri.parse("https://news.example.com/c/signin"));
        Uri second = Accounts.openedPage();
        // Each sign-in makes a new challenge, so the two pages differ.
        assertNotEquals(first.getQueryParameter("code_challenge"), second.getQueryParameter("code_challenge"));

        // the code was issued for the first page's challenge: the verifier of the second sign-in does not match it
        AppStart.launch(Accounts.submit(first, "email", "reader@example.com", "password", "correct horse"));
        // The code matches the first challenge, but the app holds the second sign-in's verifier,
        // so the exchange fails and no third-party authorisation results.
        assertFalse(App.getAuth().isAuthorisedByThirdParty());
    }

    @Test
    public void expiredAccessTokenIsRenewedWithTheRefreshToken() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/signin"));
        AppStart.launch(Accounts.submit(Accounts.openedPage(), "email", "commuter@example.com", "password", "short trips"));
        // The token is kept so the renewal can be shown by a changed value.
        String token = App.getAuth().activeThirdPartyToken();
        assertTrue(App.getAuth().isAuthorisedByThirdParty());
        Thread.sleep(3500); // the stand-in gives this account's tokens three seconds

        // Opening the verify link after the sleep leaves the app with a different token and the
        // reader still an existing subscriber.
        AppStart.launch(Uri.parse("https://news.example.com/c/verify"));

        assertNotEquals(token, App.getAuth().activeThirdPartyToken());
        assertEquals(Auth.VagueAuthState.ExistingSubscriber, App.getAuth().subscriberStatus());
    }
}
