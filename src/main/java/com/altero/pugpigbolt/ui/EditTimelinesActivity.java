/*
 * Builds one checkable, reorderable list for each timeline tab that has more than one authorised
 * feed, using the first non-null catalog state. Each list starts from the ids and "Y"/"N" flags
 * stored for its tab, with feeds missing from that order appended as checked. Each list's adapter
 * is kept in adapters. onPause writes back any tab whose values changed, then synchronizes the
 * stored values and refreshes the catalog feed once. The adapters list also acts as the guard
 * against building a second time.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.adapter.RecyclerSelectableOrderableListAdapter;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Chooses and orders the timelines of each timeline tab that has more than one (settings edittimelines row).
 * Tap checks or unchecks a timeline (one stays checked), long press drags it. The order and the checked flags are
 * stored per tab as the feed ids and "Y"/"N" flags FeedReference reads back (preference_key_feeds_ids/_enabled + tab).
 */
public class EditTimelinesActivity extends BaseActivity {

    private ActivitySubSettingBinding binding;
    /**
     * Holds one adapter per shown tab, each tagged with its tab name. saveTimelines reads them,
     * and a non-empty list means the lists are already built.
     */
    private final List<RecyclerSelectableOrderableListAdapter> adapters = new ArrayList<>();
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
        // Missing extras become "UNKNOWN" here instead of switching to a fixed name, e.g. tab
        // "news" with no key gives "/t/news/UNKNOWN".
        analyticsScreenName = String.format(Locale.US, "/t/%s/%s",
                TextUtils.isEmpty(tabName) ? "UNKNOWN" : tabName, TextUtils.isEmpty(settingsKey) ? "UNKNOWN" : settingsKey);

        ThemeUtils.themeStatusBar(getWindow(), theme.getSettings_toolbar_backgroundColour());
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(BoltTheme.styledStringWithFont(StringUtils.getLocalisableString(R.string.settings_edit_timelines), theme.getSettings_toolbar_titleFont()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), theme.getSettings_toolbar_tintColour()));

        // The lists are built once, from the first catalog state; later updates would undo the reader's edits.
        App.getCatalogFeed().getState().observe(this, result -> {
            // A null state is skipped. If no tab qualified, adapters stays empty and the next
            // state tries again.
            if (result != null && adapters.isEmpty()) {
                showTimelines(result);
            }
        });

        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, getSupportFragmentManager());
    }

    private void showTimelines(FeedResult result) {
        final List<BoltConfig.CustomTab> tabs = new ArrayList<>();
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            // Only timeline tabs with at least two authorised feeds are kept, since a single feed
            // has nothing to choose or reorder.
            if (tab.type == BoltConfig.TabType.timeline && feedsForTab(result, tab.name).size() > 1) {
                tabs.add(tab);
            }
        }

        for (BoltConfig.CustomTab tab : tabs) {
            // Section headers appear only when more than one tab's list is shown.
            if (tabs.size() > 1) {
                binding.scrollContainer.addView(sectionHeader(tab.name));
            }
            // feedsForTab runs a second time for each kept tab: once to filter, once to build the
            // rows.
            addTimelineList(tab.name, feedsForTab(result, tab.name));
        }
    }

    private static List<FeedReference> feedsForTab(FeedResult result, String tabName) {
        // On success the feeds are copied into a new list. On failure the list is empty, which
        // keeps the tab out of showTimelines.
        return result.filteredByAuthorisedFeedsForGroup(tabName).fold(feeds -> new ArrayList<FeedReference>(feeds), failure -> new ArrayList<FeedReference>());
    }

    private TextView sectionHeader(String tabName) {
        final BoltTheme theme = App.getTheme();
        final TextView header = new TextView(this);
        final int padding = Display.dpToPixels(16);
        header.setPadding(padding, padding, padding, Display.dpToPixels(8));
        header.setTypeface(theme.getSettings_list_sectionHeader_font());
        header.setTextColor(theme.getSettings_list_sectionHeader_font_colour());
        // Looks up "edittimelines_section_<tab>" and falls back to the tab name when the result is
        // empty.
        final String title = StringUtils.getNamedLocalisableString(String.format(Locale.US, "edittimelines_section_%s", tabName));
        header.setText(TextUtils.isEmpty(title) ? tabName : title);
        return header;
    }

    private void addTimelineList(String tabName, List<FeedReference> feeds) {
        final BoltTheme theme = App.getTheme();
        final UserDefaults defaults = new UserDefaults();
        final ArrayList<String> storedIds = defaults.stringsForKey(feedIdsKey(tabName));
        final ArrayList<String> storedFlags = defaults.stringsForKey(feedsEnabledKey(tabName));
        // Flags are matched to ids by index, so a stored order is used only when both lists exist
        // and have the same length. Otherwise the feeds are listed in their current order, all
        // checked.
        final boolean hasStoredOrder = storedIds != null && storedFlags != null && storedIds.size() == storedFlags.size();

        final List<String> titles = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        final List<Boolean> checked = new ArrayList<>();

        // Stored order first, then any timeline the stored order doesn't know yet (shown checked).
        if (hasStoredOrder) {
            for (int i = 0; i < storedIds.size(); i++) {
                // Stored ids that are no longer among the feeds are dropped. E.g. stored [a,b,c]
                // with [Y,N,Y] and feeds [c,a,d] give a(Y), c(Y), then d appended checked, while b
                // is gone.
                final FeedReference feed = feedWithId(feeds, storedIds.get(i));
                if (feed != null) {
                    titles.add(feed.title);
                    ids.add(feed.identifier);
                    checked.add("Y".equals(storedFlags.get(i)));
                }
            }
        }
        for (FeedReference feed : feeds) {
            if (!ids.contains(feed.identifier)) {
                titles.add(feed.title);
                ids.add(feed.identifier);
                checked.add(true);
            }
        }
        // When nothing is left checked, e.g. the only checked timeline vanished, every row is
        // checked. An empty list is left as is.
        if (!checked.contains(true) && !checked.isEmpty()) {
            Collections.fill(checked, true);
        }

        final RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setBackgroundColor(theme.getSettings_list_row_backgroundColour());

        // The tab name is the adapter's tag, which saveTimelines uses to build the preference
        // keys. values and itemsChecked are read back in the order the adapter holds them.
        final RecyclerSelectableOrderableListAdapter adapter = new RecyclerSelectableOrderableListAdapter(this, recyclerView, tabName,
                titles, ids, checked,
                theme.getSettings_list_row_title_font(),
                theme.getSettings_list_row_title_font_colour(),
                theme.getSettings_list_row_backgroundColour());
        recyclerView.setAdapter(adapter);
        adapters.add(adapter);

        binding.scrollContainer.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static FeedReference feedWithId(List<FeedReference> feeds, String id) {
        for (FeedReference feed : feeds) {
            // Returns the first feed whose identifier equals id, or null when there is none.
            if (feed.identifier.equals(id)) {
                return feed;
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, analyticsScreenName, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause covers leaving by back, by up, or by sending the app to the background.
        saveTimelines();
    }

    /**
     * Stores each tab's order and checked timelines if they changed, and re-emits the catalog state so the tabs follow.
     */
    private void saveTimelines() {
        final UserDefaults defaults = new UserDefaults();
        boolean changed = false;

        for (RecyclerSelectableOrderableListAdapter adapter : adapters) {
            // ids and flags are built in the adapter's current order, so index i of both describes
            // the same timeline.
            final ArrayList<String> ids = new ArrayList<>(adapter.values);
            final ArrayList<String> flags = new ArrayList<>();
            for (Boolean isChecked : adapter.itemsChecked) {
                flags.add(isChecked ? "Y" : "N");
            }

            // A tab is written when either list differs from what is stored. A tab with nothing
            // stored never compares equal, so it is saved on the first pause.
            if (!ids.equals(defaults.stringsForKey(feedIdsKey(adapter.tag))) || !flags.equals(defaults.stringsForKey(feedsEnabledKey(adapter.tag)))) {
                defaults.setObject(ids, feedIdsKey(adapter.tag));
                defaults.setObject(flags, feedsEnabledKey(adapter.tag));
                changed = true;
            }
        }

        // Synchronize and refresh run once, however many tabs changed, and not at all when none
        // did.
        if (changed) {
            defaults.synchronize();
            App.getCatalogFeed().forceRefresh();
        }
    }

    private String feedIdsKey(String tabName) {
        // The key is the preference string with the tab name appended, e.g. tab "news" adds "news"
        // to the end.
        return getString(R.string.preference_key_feeds_ids) + tabName;
    }

    private String feedsEnabledKey(String tabName) {
        return getString(R.string.preference_key_feeds_enabled) + tabName;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
