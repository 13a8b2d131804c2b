/*
 * Shows the saved-stories timeline on its own screen. onCreate inflates the themed layout, colours
 * the status bar and background with the saved theme, and titles the toolbar from the settings key
 * in the launching intent. On a fresh start it places a SavedTimelineFragment built from the
 * intent's tab name and settings key. The mini audio player is attached on every creation, and the
 * toolbar's up arrow acts as back.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

/**
 * The saved stories (settings saved_timeline row): hosts SavedTimelineFragment under the saved toolbar.
 */
public class SavedTimelineActivity extends BaseActivity {

    private ActivitySavedTimelineBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_saved_timeline);
        binding.setTheme(theme);
        setSupportActionBar(binding.toolbar);

        // Both extras come from the launching intent and either may be absent, so each use below
        // checks for empty before relying on it.
        final String tabName = getIntent().getStringExtra(SettingsFragment.TAB_NAME);
        final String settingsKey = getIntent().getStringExtra(SettingsFragment.SETTINGS_KEY);

        ThemeUtils.themeStatusBar(getWindow(), theme.getSaved_toolbar_backgroundColour());
        binding.webviewParent.setBackgroundColor(theme.getSaved_backgroundColour());

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // An absent or empty settings key gives an empty title instead of a lookup, so no
            // "settings_menu_" key without a suffix is ever requested; a key of "saved" would read
            // the string "settings_menu_saved".
            final String title = TextUtils.isEmpty(settingsKey) ? "" : StringUtils.getNamedLocalisableString("settings_menu_" + settingsKey);
            actionBar.setTitle(BoltTheme.styledStringWithFont(title, theme.getSaved_toolbar_titleFont()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Runs after the action bar setup above has enabled the up icon, and replaces that icon
        // with a copy tinted in the saved toolbar tint colour.
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), theme.getSaved_toolbar_tintColour()));

        // Only a first creation adds the fragment; after recreation the fragment manager restores
        // the existing one, and adding it again would stack a second copy. A missing tab name is
        // passed on as "UNKNOWN".
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(binding.timelineContainer.getId(), SavedTimelineFragment.create(TextUtils.isEmpty(tabName) ? "UNKNOWN" : tabName, settingsKey))
                    .commit();
        }

        // Runs on every creation, restores included, so the mini player is bound to each new view
        // hierarchy.
        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, getSupportFragmentManager());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back, returning to whatever opened this screen; returning true
        // marks the event handled.
        onBackPressed();
        return true;
    }
}
