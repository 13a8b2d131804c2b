package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * SubscribeActivity's ways in (/c/subscribe, the settings subscribe row, the paywall's subscribe button) open it only
 * for a reader the store can sell a subscription to; with the store unavailable here none of them offers one.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        // Routes Robolectric's log output to the console.
        ShadowLog.stream = System.out;
    }

    @Before
    public void phone() {
        Accounts.phone();
    }

    @Test
    public void noSubscriptionIsOfferedWithoutTheStore() throws Exception {
        // The subscribe link lands on the tabs instead of opening SubscribeActivity, as the store
        // can sell nothing.
        Activity tabs = AppStart.launch(Uri.parse("https://news.example.com/c/subscribe"));
        assertTrue(tabs instanceof TabContainerActivity);

        PreferenceFragmentCompat settings = Accounts.settings(tabs);
        // The settings subscribe row stays hidden.
        assertFalse(settings.findPreference("store").isVisible());

        View story = Accounts.lockedStory();
        assertEquals(View.VISIBLE, story.findViewById(R.id.paywall_container).getVisibility());
        // The paywall still shows, but without its subscribe button.
        assertEquals(View.GONE, story.findViewById(R.id.paywall_subscribe_button).getVisibility());
    }
}
