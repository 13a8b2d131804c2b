/*
 * Tests of the standard paywall go through the Accounts helpers: they open a locked or free story
 * and check the visibility of the paywall views, the sign-in link and the Not now button. The
 * metered tests write config bundle version 2 with a metered paywall and build a
 * MeteredPaywallManager from it. They then feed it Story objects built from JSON and check
 * isLocked and isPaywallUnlocked as the meter fills. Before each test, the process is restarted
 * and signed out, and Accounts prepares the phone and a returning reader.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The paywall: the config's standard paywall locks the paid edition's locked stories behind PaywallFragment (with its
 * sign-in link; no store offers without a store), a reader with access reads on; the metered paywall, as BoltConfig
 * makes it from a config, lets a number of locked stories through with its banner counting down, then locks.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        // Sends the app's Log output to the test output.
        ShadowLog.stream = System.out;
    }

    @Before
    public void signedOutWithABrowser() throws Exception {
        AppStart.processStart();
        App.getAuth().logout();
        Accounts.phone();
        Accounts.returningReader();
    }

    /**
     * Returns null for a view that is invisible or gone, so a hidden text fails the equality check
     * instead of matching its stale content.
     */
    private static String text(View screen, int id) {
        TextView view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void lockedStoryShowsThePaywallAndItsSignInLinkLetsTheReaderReadOn() throws Exception {
        View story = Accounts.lockedStory();
        assertEquals(View.VISIBLE, story.findViewById(R.id.paywall_container).getVisibility());
        assertEquals("Subscribe to read this article and everything else in the app.", text(story, R.id.paywall_introduction));
        // Both offer buttons stay gone, because the test setup has no store to offer products
        // from.
        assertEquals(View.GONE, story.findViewById(R.id.paywall_subscribe_button).getVisibility());
        assertEquals(View.GONE, story.findViewById(R.id.paywall_purchase_button).getVisibility());

        TextView signIn = story.findViewById(R.id.paywall_already_subscribed);
        ((Spanned) signIn.getText()).getSpans(0, signIn.length(), ClickableSpan.class)[0].onClick(signIn);
        // Follows the screen that the link's click started, so the sign-in page can be read with
        // openedPage.
        Accounts.next();
        AppStart.launch(Accounts.submit(Accounts.openedPage(), "email", "reader@example.com", "password", "correct horse"));

        // The same story view, without being reopened, now hides the paywall once the reader with
        // access is signed in.
        assertEquals(View.GONE, story.findViewById(R.id.paywall_container).getVisibility());
    }

    @Test
    public void freeStoryOfThePaidEditionIsNotLocked() throws Exception {
        // This story belongs to the paid edition but is not locked.
        View story = Accounts.julyStory("summer-reading");
        assertEquals(View.GONE, story.findViewById(R.id.paywall_container).getVisibility());
    }

    @Test
    public void paywallsNotNowButtonClosesTheLockedStory() throws Exception {
        Accounts.lockedStory().findViewById(R.id.paywall_cancel_button).performClick();
        assertTrue(Accounts.latest(ContentActivity.class).isFinishing());
    }

    private static MeteredPaywallManager metered(int total) throws Exception {
        // resetPeriod "P1M" is an ISO-8601 period of one month. total is the number of locked
        // stories the meter lets through.
        ConfigBundles.write(2, config -> config.put("paywall", new JSONObject()
                .put("type", "metered")
                .put("parameters", new JSONObject().put("meter", new JSONObject().put("total", total).put("resetPeriod", "P1M")))));
        // BoltBundle(2) reads the bundle just written, and the manager is built from that config's
        // paywall.
        return new MeteredPaywallManager(new BoltConfig(new BoltBundle(2)).paywall);
    }

    private static Story locked(String id, String meter) throws Exception {
        // Each test passes its own meter value, and every story here is locked and in the
        // july-2024 feed.
        return new Story(new JSONObject().put("id", id).put("feedid", "july-2024").put("paywall_locked", true).put("meter", meter).toString());
    }

    @Test
    public void meteredPaywallCountsLockedStoriesDownToTheLock() throws Exception {
        // Trace with a total of 2: first uses 1, second uses 2, rereading first adds nothing,
        // third finds the meter full and is locked, and first stays open.
        MeteredPaywallManager paywall = metered(2);
        Story first = locked("first", "count"), second = locked("second", "count"), third = locked("third", "count");

        paywall.read(first);
        assertFalse(paywall.isLocked(first));
        // isPaywallUnlocked is true for a locked story that the meter let through, unlike a story
        // that was never locked.
        assertTrue(paywall.isPaywallUnlocked(first));
        paywall.read(second);
        paywall.read(first); // a story let through is not counted again
        assertFalse(paywall.isLocked(second));
        paywall.read(third);
        assertTrue(paywall.isLocked(third));
        assertFalse(paywall.isLocked(first));
    }

    @Test
    public void meteredBannerSaysWhatIsLeftAndOpensThePaywall() throws Exception {
        MeteredPaywallManager paywall = metered(2);
        Story story = locked("banner", "banner");
        // One of the two is used, which leaves one.
        paywall.read(story);

        Accounts.lockedStory();
        FragmentActivity screen = Accounts.latest(ContentActivity.class);
        Fragment banner = paywall.getBannerFragment(story);
        // commitNow attaches the banner synchronously, so its view exists for the assertions that
        // follow.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, banner).commitNow();
        // "1 free article left" comes from a total of 2 minus the 1 story read.
        assertEquals("You have 1 free article left this month", ((TextView) banner.getView().findViewById(R.id.description)).getText().toString());

        banner.getView().findViewById(R.id.cta).performClick();
        Activity paywallScreen = Accounts.next();
        assertTrue(paywallScreen instanceof PaywallActivity);
        assertEquals("Subscribe to read this article and everything else in the app.", text(paywallScreen.getWindow().getDecorView(), R.id.paywall_introduction));
        paywallScreen.findViewById(R.id.paywall_cancel_button).performClick();
        assertTrue(paywallScreen.isFinishing());
    }

    @Test
    public void readerWithAccessIsNotMetered() throws Exception {
        // Total of 1, so a single counted story would fill the meter.
        MeteredPaywallManager paywall = metered(1);
        SignInTest.signIn("reader@example.com", "correct horse");
        Story read = locked("read-with-access", "access");
        paywall.read(read);
        assertFalse(paywall.isLocked(read));
        // With access, the story is neither locked nor let through by the meter, so it does not
        // use the meter's slot.
        assertFalse(paywall.isPaywallUnlocked(read));

        App.getAuth().logout();
        Story next = locked("read-after", "access");
        paywall.read(next);
        // Because the story read with access was not counted, the single slot goes to this story,
        // and the earlier one is now locked.
        assertFalse(paywall.isLocked(next)); // the meter's one story is still there
        assertTrue(paywall.isLocked(read));
    }
}
