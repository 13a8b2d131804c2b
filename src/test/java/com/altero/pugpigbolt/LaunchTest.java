/*
 * Launches the app from a cold start through AppStart.launch and checks the first screen it lands
 * on. Without a link, it expects a TabContainerActivity whose bottom bar has four tabs, News first
 * and Settings last. A tab link instead opens the same screen with the named tab selected.
 * StandIns.start runs once, before both tests.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.Menu;

import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bolt starts as a phone starts it: AppProvider, App.init, LauncherActivity, then where the launcher goes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void launcherOpensTheConfiguredTabs() throws Exception {
        // A null link means a plain launch, as from the home screen.
        Activity screen = AppStart.launch(null);
        assertTrue(screen instanceof TabContainerActivity);
        Menu tabs = ((BottomNavigationView) screen.findViewById(R.id.navigationbar)).getMenu();
        assertEquals(4, tabs.size());
        assertEquals("News", tabs.getItem(0).getTitle().toString());
        assertEquals("Settings", tabs.getItem(3).getTitle().toString());
    }

    @Test
    public void tabLinkLandsOnThatTab() throws Exception {
        Activity screen = AppStart.launch(Uri.parse("https://news.example.com/t/editions"));
        BottomNavigationView tabs = screen.findViewById(R.id.navigationbar);
        // The selected tab is looked up by the bar's selected item id, then compared by title.
        assertEquals("Editions", tabs.getMenu().findItem(tabs.getSelectedItemId()).getTitle().toString());
    }
}
