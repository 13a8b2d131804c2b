/*
 * Builds a settings screen that lists launcher icons and switches to the one tapped. onCreate
 * themes the toolbar, works out the analytics screen name and adds a RecyclerView to the scroll
 * container, then calls showIcons. showIcons rebuilds the whole list from
 * App.getAuth().getAvailableIcons(). It runs again on the UI thread whenever auth reports an icon
 * change, through a listener that is registered under this activity's hashCode and removed under
 * the same key in onDestroy.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.adapter.SingleLineListAdapter;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the launcher icons available to the reader (Auth.getAvailableIcons, from AppUtils.getAllIconNames and the
 * reader's icon tags) and switches the launcher icon to the one tapped (AppUtils.setApplicationIcon).
 */
public class CustomIconsActivity extends BaseActivity {

    /**
     * Bundle key under which each row carries the raw icon name, so the tap handler passes the
     * name to AppUtils rather than the localised label.
     */
    private static final String ICON_NAME = "ICON_NAME";

    private ActivitySubSettingBinding binding;
    private RecyclerView recyclerView;
    private String analyticsScreenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_sub_setting);
        binding.setTheme(theme);
        setSupportActionBar(binding.toolbar);

        final String tabName = getIntent().getStringExtra(SettingsFragment.TAB_NAME);
        final String settingsKey = getIntent().getStringExtra(SettingsFragment.SETTINGS_KEY);
        // The tab path is used only when both extras are non-empty, e.g. tab "settings" and key
        // "customicon" give "/t/settings/customicon"; otherwise the fixed "/CustomIcon" is used.
        analyticsScreenName = !TextUtils.isEmpty(tabName) && !TextUtils.isEmpty(settingsKey)
                ? String.format(Locale.US, "/t/%s/%s", tabName, settingsKey)
                : "/CustomIcon";

        // The title key is "custom_icon_title" when no settings key was passed, otherwise
        // "settings_menu_" followed by the key.
        final String title = StringUtils.getNamedLocalisableString(TextUtils.isEmpty(settingsKey) ? "custom_icon_title" : "settings_menu_" + settingsKey);
        ThemeUtils.themeStatusBar(getWindow(), theme.getSettings_toolbar_backgroundColour());
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(BoltTheme.styledStringWithFont(title, theme.getSettings_toolbar_titleFont()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), theme.getSettings_toolbar_tintColour()));

        // The list is created in code and added to the shared sub-setting layout's scroll
        // container. Nested scrolling is off and the height wraps its content, so the outer
        // container does the scrolling.
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        binding.scrollContainer.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        showIcons();
        // The change callback is wrapped in runOnUiThread before touching views. Keying it by
        // hashCode lets onDestroy remove exactly this listener.
        App.getAuth().addOnCustomIconsChanged(hashCode(), () -> runOnUiThread(this::showIcons));

        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, getSupportFragmentManager());
    }

    private void showIcons() {
        final BoltTheme theme = App.getTheme();
        final ArrayList<SingleLineListAdapter.Item> items = new ArrayList<>();
        // Iterates over a copy of the available icons, so the loop works on a snapshot of that
        // collection.
        for (String iconName : new ArrayList<>(App.getAuth().getAvailableIcons())) {
            final Bundle extras = new Bundle();
            extras.putString(ICON_NAME, iconName);
            items.add(new SingleLineListAdapter.Item(AppUtils.getIconFromAppActivity(iconName), iconDescription(iconName), extras));
        }

        // Each call replaces the adapter with a new one instead of updating rows in place. The tap
        // hands the stored icon name and the row text to AppUtils.setApplicationIcon.
        recyclerView.setAdapter(new SingleLineListAdapter(this, items,
                item -> AppUtils.setApplicationIcon(item.getExtras().getString(ICON_NAME), item.getText(), this),
                theme.getSettings_list_row_title_font(),
                theme.getSettings_list_row_title_font_colour(),
                theme.getSettings_list_row_backgroundColour()));
    }

    private static String iconDescription(String iconName) {
        // Looks up "custom_icon_<name>_name"; when that is empty the raw name is shown instead,
        // e.g. "dark" stays "dark".
        final String description = StringUtils.getNamedLocalisableString(String.format(Locale.US, "custom_icon_%s_name", iconName));
        return TextUtils.isEmpty(description) ? iconName : description;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is reported on every resume, so returning to it from another screen reports
        // it again.
        App.getAnalytics().setScreen(this, analyticsScreenName, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, auth would keep calling showIcons on a destroyed activity whose list is no
        // longer shown.
        App.getAuth().removeOnCustomIconsChanged(hashCode());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like back; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }
}
