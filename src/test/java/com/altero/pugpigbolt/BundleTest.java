/*
 * Starts the app process and checks that the stock bundle validates and that its config and theme
 * values are read, such as the live domain, the timelines URL and the storefront tab. Inflates
 * data-binding layouts with the app theme to check that their generated bindings expose nested
 * views, and that the landscape qualifier selects the landscape binding class.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingLandImpl;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBinding;
import com.altero.pugpigbolt.databinding.FragmentAudioPlayerBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The configuration bundle loads at start through BoltBundle, BoltConfig and BoltTheme; layouts bind through DataBinderMapperImpl. */
@RunWith(RobolectricTestRunner.class)
public class BundleTest {
    @Test
    public void stockBundleLoadsAtStart() throws Exception {
        AppStart.processStart();
        assertTrue(BoltBundle.activeBundle.validate());
        BoltConfig config = App.getConfig();
        assertEquals("news.example.com", config.liveDomain);
        assertEquals("https://news.example.com/bolt/timelines.json", config.timeLinesURL.toString());
        // The tab at index 1, the second tab, is the storefront.
        assertEquals(BoltConfig.TabType.storefront, config.tabs.get(1).type);
        assertEquals(Color.WHITE, App.getTheme().getTimeline_tabbar_backgroundColour());
    }

    @Test
    @Config(qualifiers = "land")
    public void layoutsBindThroughTheMapper() throws Exception {
        AppStart.processStart();
        // Inflates through a theme wrapper so the layouts resolve Theme_Bolt's attributes, which
        // the bare application context would lack.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Bolt));
        ActivityTabcontainerBinding tabs = DataBindingUtil.inflate(inflater, R.layout.activity_tabcontainer, null, false);
        assertNotNull(tabs.navigationbar);
        FragmentAudioPlayerBinding player = DataBindingUtil.inflate(inflater, R.layout.fragment_audio_player, null, false);
        // The nested controls binding is reached through the player binding, which shows included
        // layouts bind as well.
        assertNotNull(player.controls.playbackRate);
        // Under the land qualifier, activity_subscribe inflates to its landscape binding
        // implementation.
        assertTrue(DataBindingUtil.inflate(inflater, R.layout.activity_subscribe, null, false) instanceof ActivitySubscribeBindingLandImpl);
    }
}
