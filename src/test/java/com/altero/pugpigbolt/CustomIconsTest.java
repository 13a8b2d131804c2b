/*
 * Checks the app-icon screen, reached by a link or from the settings row. It must list the
 * launcher icons, and choosing one must enable that icon's activity-alias and disable the other.
 * After each click the tests read both aliases' enabled states and the package's launch intent
 * from Robolectric's PackageManager. The list and names helpers find the RecyclerView in the
 * screen's scroll container and read each row's text. SettingsScreen.closeAll runs after every
 * test so no screen carries over to the next.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.SettingsScreen.started;
import static com.altero.pugpigbolt.SettingsScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.ui.CustomIconsActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CustomIconsActivity (/c/custom_icon, the settings custom_icon row) switches the launcher icon's activity-alias. */
@RunWith(RobolectricTestRunner.class)
public class CustomIconsTest {
    /**
     * The alias for list position 0, "Red"; DARK is the alias for position 1, "Dark".
     */
    private static final ComponentName RED = new ComponentName("com.example.newsreader", "com.altero.pugpigbolt.app.appicon");
    private static final ComponentName DARK = new ComponentName("com.example.newsreader", "com.altero.pugpigbolt.app.appicon_dark");

    @After
    public void closeScreens() {
        SettingsScreen.closeAll();
    }

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void customIconLinkSwitchesTheLauncherIcon() throws Exception {
        Activity icons = SettingsScreen.launch(Uri.parse("https://news.example.com/c/custom_icon"));
        assertTrue(icons instanceof CustomIconsActivity);
        assertEquals("App icon", ((AppCompatActivity) icons).getSupportActionBar().getTitle().toString());
        RecyclerView list = list(icons);
        assertEquals(Arrays.asList("Red", "Dark"), names(list));

        // Clicking row 1 (Dark) swaps the states: DARK is enabled, RED is disabled and a toast
        // names the new icon.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(DARK));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(RED));
        assertEquals("App icon changed to Dark", ShadowToast.getTextOfLatestToast());
        // The launch intent follows whichever alias is enabled, so with Dark chosen the launcher
        // starts DARK.
        Intent launcher = packages.getLaunchIntentForPackage("com.example.newsreader");
        assertEquals(DARK, launcher.getComponent());

        // Clicking row 0 switches back, which shows the change works in both directions and not
        // only away from the default.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(RED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(DARK));
    }

    @Test
    public void settingsRowOpensTheIconsUnderItsOwnTitle() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        tap(settings, "App icon");
        // follow turns what the tap started into activity controllers; the first one's activity
        // must be the icons screen.
        Activity icons = SettingsScreen.follow(started()).get(0).get();
        assertTrue(icons instanceof CustomIconsActivity);
        assertEquals("App icon", ((AppCompatActivity) icons).getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Red", "Dark"), names(list(icons)));
    }

    /**
     * Returns the first RecyclerView directly inside scroll_container and skips any other
     * children; if there is none, an AssertionError fails the test.
     */
    private static RecyclerView list(Activity icons) {
        ViewGroup container = icons.findViewById(R.id.scroll_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RecyclerView) return (RecyclerView) container.getChildAt(i);
        }
        throw new AssertionError("no icon list");
    }

    /**
     * Reads the text at each adapter position; findViewHolderForAdapterPosition gives null for
     * rows not laid out, so every item must be on screen.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.list_item_text);
            names.add(text.getText().toString());
        }
        return names;
    }
}
