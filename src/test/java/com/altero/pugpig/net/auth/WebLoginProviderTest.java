package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebLoginProviderTest {
    private Context context;
    private String token;
    private Exception error;
    private int completions;

    /**
     * Keeps the last result and counts calls, so tests can check that a login completes exactly
     * once.
     */
    private final LoginProvider.CompletionHandler completion = (accessToken, e) -> {
        token = accessToken;
        error = e;
        completions++;
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        App.INSTANCE.initForTesting(context);
    }

    private static WebLoginProvider provider(String registerUrl) {
        Dictionary params = new Dictionary();
        params.setObject("https://auth.example.com/sign_in?client=bolt", "sign_in_url");
        params.setObject(registerUrl, "register_url");
        params.setObject("boltapp", "callback_scheme");
        params.setObject("auth", "callback_host");
        params.setObject("/callback", "callback_path");
        params.setObject("token", "callback_param_name");
        return new WebLoginProvider(params) {};
    }

    /**
     * The page to open travels in the returned intent as a Uri extra under KEY_AUTH_URI.
     */
    private static Uri page(Intent intent) {
        return intent.getParcelableExtra(WebLoginProviderManagementActivity.KEY_AUTH_URI);
    }

    @Test
    public void redirectMustHaveTheCallbackSchemeHostAndPath() {
        WebLoginProvider provider = provider(null);
        assertTrue(provider.isRedirectUrl(Uri.parse("boltapp://auth/callback?token=abc")));
        // Scheme and host match in any case, a trailing slash on the path is accepted, and the
        // token may sit in the fragment.
        assertTrue(provider.isRedirectUrl(Uri.parse("BoltApp://AUTH/callback/#token=abc")));
        // Scheme, host and path must all match, so changing any one of them rejects the URL.
        assertFalse(provider.isRedirectUrl(Uri.parse("https://auth/callback?token=abc")));
        assertFalse(provider.isRedirectUrl(Uri.parse("boltapp://evil/callback?token=abc")));
        assertFalse(provider.isRedirectUrl(Uri.parse("boltapp://auth/elsewhere?token=abc")));
    }

    @Test
    public void sessionTypeOpensItsPageOrTheSignInPage() {
        WebLoginProvider provider = provider("https://auth.example.com/register");
        assertEquals("https://auth.example.com/register",
                page(provider.loginWithCompletionHandler(context, PugpigAuthorisation.AuthSessionType.register, completion)).toString());
        assertEquals("https://auth.example.com/sign_in?client=bolt",
                page(provider.loginWithCompletionHandler(context, PugpigAuthorisation.AuthSessionType.requiredAuth, completion)).toString());
        // Without a register URL, a register session falls back to the sign-in page.
        assertEquals("https://auth.example.com/sign_in?client=bolt",
                page(provider(null).loginWithCompletionHandler(context, PugpigAuthorisation.AuthSessionType.register, completion)).toString());
    }

    @Test
    public void callbackCompletesThePendingLoginOnceWithItsToken() {
        WebLoginProvider provider = provider(null);
        provider.loginWithCompletionHandler(context, PugpigAuthorisation.AuthSessionType.signIn, completion);

        // A URL on another path is not handled, and the login stays pending.
        assertFalse(provider.handleAuthorisationRedirectUrl(Uri.parse("boltapp://auth/other?token=abc")));
        // The token is found in the fragment among other parameters and is percent-decoded, so
        // a%20b gives "a b".
        assertTrue(provider.handleAuthorisationRedirectUrl(Uri.parse("boltapp://auth/callback#state=1&token=a%20b")));
        // After completion nothing is pending, so a second callback is refused and the handler is
        // not called again.
        assertFalse(provider.handleAuthorisationRedirectUrl(Uri.parse("boltapp://auth/callback?token=again")));
        assertEquals("a b", token);
        assertNull(error);
        assertEquals(1, completions);
    }

    @Test
    public void callbackWithoutTokenFailsWithTheServerError() {
        WebLoginProvider provider = provider(null);
        provider.loginWithCompletionHandler(context, PugpigAuthorisation.AuthSessionType.signIn, completion);

        // With no token the login fails, and error_description becomes the exception message, with
        // + decoded as a space.
        provider.handleAuthorisationRedirectUrl(Uri.parse("boltapp://auth/callback?error=access_denied&error_description=Wrong+password"));
        assertNull(token);
        assertEquals("Wrong password", error.getMessage());
    }

    @Test
    public void redirectBackToTheScreenCompletesTheLogin() {
        Intent start = provider(null).loginWithCompletionHandler(context, PugpigAuthorisation.AuthSessionType.signIn, completion);
        ActivityController<WebLoginProviderManagementActivity> screen =
                Robolectric.buildActivity(WebLoginProviderManagementActivity.class, start).create().start().resume();
        // Leaving the screen, as happens when the browser opens, must neither complete nor cancel
        // the login.
        screen.pause().stop();
        assertEquals(0, completions);

        // The callback reaches the existing screen as a new intent; resuming then completes the
        // login and finishes the screen.
        screen.newIntent(WebLoginProviderManagementActivity.createResponseHandlingIntent(context, Uri.parse("boltapp://auth/callback?token=abc")))
                .restart().start().resume();
        assertEquals("abc", token);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void comingBackWithoutTheRedirectCancelsTheLogin() {
        Intent start = provider(null).loginWithCompletionHandler(context, PugpigAuthorisation.AuthSessionType.signIn, completion);
        ActivityController<WebLoginProviderManagementActivity> screen =
                Robolectric.buildActivity(WebLoginProviderManagementActivity.class, start).create().start().resume();
        // Resuming without the redirect having arrived cancels the login with CancelledException.
        screen.pause().stop().restart().start().resume();

        assertNull(token);
        assertTrue(error instanceof WebLoginProvider.CancelledException);
        assertTrue(screen.get().isFinishing());
        // Once cancelled, nothing is pending, so a late callback returns false.
        assertFalse(WebLoginProvider.completePendingLogin(Uri.parse("boltapp://auth/callback?token=late")));
    }
}
