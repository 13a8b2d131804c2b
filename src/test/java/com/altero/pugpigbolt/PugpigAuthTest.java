/*
 * Robolectric tests that sign a reader in through SignInTest.signIn, then read the outcome back
 * from App.getAuth(), from AuthorisationUpdated broadcasts, and from a locked story's views and
 * page bridge. StandIns.start runs once for the class. Before each test, a new app process is
 * started, the reader is signed out, and Accounts is set up, so no test inherits another's token.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pugpig auth server's side of a signed-in reader (PugpigAuthorisation): the token is verified for the
 * subscription state, issue grants and user info, renewed when it has expired, and each change is broadcast as
 * AuthorisationUpdated; /c/verify asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class PugpigAuthTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        // Sends android.util.Log output to standard out, so the app's log lines appear with the
        // test results.
        ShadowLog.stream = System.out;
    }

    @Before
    public void signedOutWithABrowser() throws Exception {
        // The process is started before App.getAuth() is used. Logout follows, so every test
        // begins signed out whatever the previous one left.
        AppStart.processStart();
        App.getAuth().logout();
        Accounts.phone();
        Accounts.returningReader();
    }

    /**
     * Depends on the story view holding a WebView. The first one found depth-first is taken, and
     * its interface registered as pugpigBridgeService is cast to PugpigBridgeService.
     */
    private static PugpigBridgeService bridge(View story) {
        WebView page = find(story, WebView.class);
        return (PugpigBridgeService) shadowOf(page).getJavascriptInterface("pugpigBridgeService");
    }

    /**
     * Searches depth-first, parent before children. A matching view is returned itself; otherwise
     * it returns the first match among the children in index order, or null when the subtree has
     * none. The loop's instanceof test keeps leaf views from being treated as groups.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void signedInReadersStateUserInfoAndChangesReachThePage() throws Exception {
        List<Authorisation.ChangeType> changes = new ArrayList<>();
        // Registered before signing in, so the broadcasts sent during sign-in are collected; each
        // one's "type" extra is read back as a ChangeType.
        AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.AuthorisationUpdated,
                extras -> changes.add((Authorisation.ChangeType) extras.getSerializable("type")));

        SignInTest.signIn("reader@example.com", "correct horse");
        // Only presence is checked, not the order or the number of broadcasts.
        assertTrue(changes.contains(Authorisation.ChangeType.login));
        assertTrue(changes.contains(Authorisation.ChangeType.userinfo));

        // authorisationStatus() returns JSON text, and its userInfo is keyed by attribute URIs
        // rather than short names.
        JSONObject status = new JSONObject(bridge(Accounts.lockedStory()).authorisationStatus());
        assertEquals("active", status.getString("state"));
        assertEquals("Premium subscriber until 31 December 2030", status.getString("message"));
        assertEquals("Rita Reader", status.getJSONObject("userInfo").getString("http://schema.pugpig.com/attribute/name"));
    }

    @Test
    public void expiredTokenIsRenewedWhenVerified() throws Exception {
        SignInTest.signIn("commuter@example.com", "short trips");
        // Captured before the token lapses, so the renewed one can be told apart from it.
        String token = App.getAuth().activeThirdPartyToken();
        Thread.sleep(3500); // the stand-in gives this account's tokens three seconds

        AppStart.launch(Uri.parse("https://news.example.com/c/verify"));

        assertNotEquals(token, App.getAuth().activeThirdPartyToken());
        assertEquals(Auth.VagueAuthState.ExistingSubscriber, App.getAuth().subscriberStatus());
    }

    @Test
    public void issueGrantsOpenTheirEditionOnly() throws Exception {
        SignInTest.signIn("july@example.com", "lighthouse");

        // An issue grant alone reports InactiveSubscriber, yet the granted feed is authorised and
        // another is not, and the locked story opens without its paywall.
        assertEquals(Auth.VagueAuthState.InactiveSubscriber, App.getAuth().subscriberStatus());
        assertTrue(App.getAuth().isAuthorisedForFeed("july-2024"));
        assertFalse(App.getAuth().isAuthorisedForFeed("june-2024-special"));
        View story = Accounts.lockedStory();
        assertEquals(View.GONE, story.findViewById(R.id.paywall_container).getVisibility());
    }

    @Test
    public void lapsedSubscriberIsSignedInWithoutAccessAndThePaywallSaysWhy() throws Exception {
        SignInTest.signIn("lapsed@example.com", "old times");

        // The reader is signed in but has no access, so the paywall stays visible with the reason
        // for the lapse.
        assertTrue(App.getAuth().isAuthorisedByThirdParty());
        assertFalse(App.getAuth().hasAccess());
        View story = Accounts.lockedStory();
        assertEquals(View.VISIBLE, story.findViewById(R.id.paywall_container).getVisibility());
        assertEquals("Your subscription ended on 1 March 2024.", ((TextView) story.findViewById(R.id.paywall_message)).getText().toString());
    }
}
