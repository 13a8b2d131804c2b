/*
 * Shows a group of timeline feeds as pages of a ViewPager2, with an optional row of section tabs
 * above a row of timeline tabs. onCreate reads the bundle into a FeedResultViewModel. onCreateView
 * builds the tab themes and observes the feed result: success goes through setActiveFeeds, which
 * configures the pager adapter, section tabs and timeline tabs, then restores the last selected
 * feed; failure shows an error view with a retry button. selectFeed keeps section tab, timeline
 * tab, pager page and toolbar colours in step, and its isSelectingFeed guard absorbs the listener
 * callbacks it triggers itself. The selected feed id is stored per group in SharedPreferences and
 * written on pause, on state save, before feeds are replaced and on orientation change.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.viewmodel.FeedResultViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// UI components to display several timelines inside a ViewPager
public class TimelineGroupFragment extends Fragment {

    /**
     * Bundle keys for the factory arguments; STATE_SELECTED_FEED_ID also serves as the prefix of
     * the per-group SharedPreferences key built in setActiveFeedForGroup.
     */
    private static final String TIMELINE_GROUP = "TIMELINE_GROUP";
    private static final String ANALYTICS_GROUP = "ANALYTICS_GROUP";
    private static final String STATE_SELECTED_FEED_ID = "TGF_SELECTED_FEEDID";
    private static final String STATE_SELECTED_STORY_ID = "TGF_SELECTED_STORY_ID";
    private static final String DYNAMIC = "TIMELINE_DYNAMIC";
    private static final String DYNAMIC_FEED_ID = "TIMELINE_FEEDID";
    private static final String RETAIN_CAROUSEL_STATE = "RETAIN_CAROUSEL_STATE";
    private static final String TAB_GROUP = "TAB_GROUP";
    private static final String FILTER_GROUP = "FILTER_GROUP";

    /**
     * Assigned in onCreateView; every method that touches views or the pager dereferences it, so
     * those methods must run only after the view exists.
     */
    private FragmentTimelinegroupBinding binding;
    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper;
    private FeedResultViewModel viewModel;
    /**
     * Held only in this field, not in the arguments bundle, so it is present only when set through
     * a factory method or setOnCreateViewListener.
     */
    private Runnable onCreateViewListener;

    /**
     * Empty until the first successful feed result; setActiveFeeds treats a non-empty list as
     * proof that an earlier selection exists and should be saved first.
     */
    private List<FeedReference> activeFeeds = new ArrayList<>();
    /**
     * ignorePageChangedListener mutes onPageSelected during the orientation re-apply;
     * isSelectingFeed is the re-entrancy guard that makes nested selectFeed calls return at once.
     */
    private boolean ignorePageChangedListener, isSelectingFeed;
    private TimelinePagerAdapter adapter;
    private ViewPager2SwipeCallback pageChangedListener;

    /**
     * Slugs of the section tabs currently shown; loadTimelineTabs uses it to hide feeds that
     * belong to a section when no section is active.
     */
    private final Set<String> sections = new HashSet<>();
    /**
     * Per-slug section tab themes for light and dark mode, filled by loadSectionTabs; slugs absent
     * here fall back to baseSectionTabBarTheme.
     */
    private final Map<String, BoltTheme.CollectionParent> lightSectionTabBarThemes = new HashMap<>();
    private final Map<String, BoltTheme.CollectionParent> darkSectionTabBarThemes = new HashMap<>();
    private BoltTheme.CollectionParent baseSectionTabBarTheme;
    /**
     * Slug of the section whose feeds fill the timeline tab bar, or null when no section tab is
     * selected.
     */
    private String activeSection;
    private boolean shouldRetainCarouselState = false;
    private String tabGroup = null;
    private String filterGroup = null;
    /**
     * Orientation seen when the view was created or last changed, so onConfigurationChanged reacts
     * only to real orientation switches.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * The only factory that stores a selected feed id and story id; configureTimelinePager passes
     * them to a new adapter as the initial selection only when both are non-null.
     */
    public static TimelineGroupFragment create(String timelineGroup, String selectedFeedId, String selectedStoryId, boolean shouldRetainCarouselState, String tabGroup, String filterGroup, Runnable onCreateViewListener) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();

        Bundle arguments = new Bundle();
        arguments.putString(TIMELINE_GROUP, timelineGroup);
        arguments.putString(STATE_SELECTED_FEED_ID, selectedFeedId);
        arguments.putString(STATE_SELECTED_STORY_ID, selectedStoryId);
        arguments.putBoolean(RETAIN_CAROUSEL_STATE, shouldRetainCarouselState);
        arguments.putString(TAB_GROUP, tabGroup);
        arguments.putString(FILTER_GROUP, filterGroup);
        fragment.setArguments(arguments);
        fragment.setOnCreateViewListener(onCreateViewListener);

        return fragment;
    }

    /**
     * Stores no TIMELINE_GROUP, so onCreate resolves the group to an empty string and the
     * analytics group to "Dynamic".
     */
    public static TimelineGroupFragment createDynamic(String timelineDynamic, boolean shouldRetainCarouselState, String tabGroup, String filterGroup, Runnable onCreateViewListener) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();

        Bundle arguments = new Bundle();
        arguments.putString(DYNAMIC, timelineDynamic);
        arguments.putBoolean(RETAIN_CAROUSEL_STATE, shouldRetainCarouselState);
        arguments.putString(ANALYTICS_GROUP, "Dynamic");
        arguments.putString(TAB_GROUP, tabGroup);
        arguments.putString(FILTER_GROUP, filterGroup);
        fragment.setArguments(arguments);
        fragment.setOnCreateViewListener(onCreateViewListener);

        return fragment;
    }

    /**
     * Like createDynamic, but passes a single feed id to the view model instead of a dynamic
     * descriptor.
     */
    public static TimelineGroupFragment createForFeedId(String feedId, boolean shouldRetainCarouselState, String tabGroup, String filterGroup, Runnable onCreateViewListener) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();

        Bundle arguments = new Bundle();
        arguments.putString(DYNAMIC_FEED_ID, feedId);
        arguments.putBoolean(RETAIN_CAROUSEL_STATE, shouldRetainCarouselState);
        arguments.putString(ANALYTICS_GROUP, "Dynamic");
        arguments.putString(TAB_GROUP, tabGroup);
        arguments.putString(FILTER_GROUP, filterGroup);
        fragment.setArguments(arguments);
        fragment.setOnCreateViewListener(onCreateViewListener);

        return fragment;
    }

    @Override
    public void onCreate(Bundle inState) {
        // Whenever a saved-state bundle exists it is read in place of the arguments; every key is
        // read with a default or a null check, so a missing bundle gives empty group strings, null
        // ids and false for carousel retention.
        Bundle inBound = inState != null ? inState : getArguments();

        String group = inBound != null ? inBound.getString(TIMELINE_GROUP, "") : "";
        // Falls back to the group name when no analytics group was stored, as in create; the other
        // two factories store "Dynamic".
        String analyticsGroup = inBound != null ? inBound.getString(ANALYTICS_GROUP, group) : "";
        String selectedFeedId = inBound != null ? inBound.getString(STATE_SELECTED_FEED_ID) : null;
        String dynamic = inBound != null ? inBound.getString(DYNAMIC) : null;
        String dynamicFeedId = inBound != null ? inBound.getString(DYNAMIC_FEED_ID) : null;
        shouldRetainCarouselState = inBound != null && inBound.getBoolean(RETAIN_CAROUSEL_STATE);
        tabGroup = inBound != null ? inBound.getString(TAB_GROUP, "") : "";
        filterGroup = inBound != null ? inBound.getString(FILTER_GROUP, "") : "";
        // Writes the requested feed into SharedPreferences under this group's key, so
        // restorePersistentState selects it once the first feed result arrives.
        if (!TextUtils.isEmpty(group) && !TextUtils.isEmpty(selectedFeedId)) {
            setActiveFeedForGroup(group, selectedFeedId);
        }

        // The view model is scoped to this fragment through ViewModelProvider, so the same
        // instance and its feed result outlive view recreation.
        FeedResultViewModel.Factory factory = new FeedResultViewModel.Factory(
                analyticsGroup, group, dynamicFeedId, dynamic);
        viewModel = new ViewModelProvider(this, factory).get(FeedResultViewModel.class);

        super.onCreate(inState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle inState) {
        BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, container, false);
        binding.setTheme(theme);
        // Recorded so onConfigurationChanged can compare against it.
        orientation = requireActivity().getResources().getConfiguration().orientation;

        // Runs after the binding is inflated but before the loading mask and feed observer are set
        // up.
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }

        // Mutates the picker font styles of the shared App theme object; in the fallback branch
        // below the base section theme holds these same style instances, not copies.
        theme.timelinepicker_selected_fontstyle.alignment = 0;
        theme.timelinepicker_fontstyle.alignment = 0;

        // A collection parent theme configured for this group takes precedence; otherwise a base
        // theme is assembled from the global timeline picker values, with fonts and styles
        // assigned by reference.
        baseSectionTabBarTheme = theme.collectionParents.get(viewModel.getGroup());
        if (baseSectionTabBarTheme == null) {
            baseSectionTabBarTheme = new BoltTheme.CollectionParent();
            baseSectionTabBarTheme.tint_colour = theme.getTimelinepicker_tintColour();
            baseSectionTabBarTheme.background_colour = theme.getTimelinepicker_backgroundColour();
            baseSectionTabBarTheme.font_colour = theme.getTimelinepicker_font_colour();
            baseSectionTabBarTheme.selected_font_colour = theme.getTimelinepicker_selected_font_colour();
            baseSectionTabBarTheme.font = theme.getTimelinepicker_font();
            baseSectionTabBarTheme.selected_font = theme.getTimelinepicker_selected_font();
            baseSectionTabBarTheme.selected_fontstyle = theme.timelinepicker_selected_fontstyle;
            baseSectionTabBarTheme.fontstyle = theme.timelinepicker_fontstyle;
            baseSectionTabBarTheme.timeline_alignment = theme.timelinepicker_alignment;
            baseSectionTabBarTheme.collection_alignment = theme.timelinepicker_collection_alignment;
        } else {
            baseSectionTabBarTheme.loadFonts(false);
        }

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, theme.getTimeline_backgroundColour());

        errorViewHelper = new LoadingErrorViewHelper(binding.timelinegroupError);
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title));
        errorViewHelper.title.setTextColor(theme.getTimeline_error_intro_text_colour());
        errorViewHelper.message.setTextColor(theme.getTimeline_error_description_text_colour());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        errorViewHelper.retryButton.setTextColor(theme.getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(theme.getTimeline_error_retry_button_background_colour()));
        // Retry shows the mask again and asks the catalog feed to update; the new result reaches
        // the observer registered below.
        errorViewHelper.retryButton.setOnClickListener((v) -> {
            showLoadingMask();
            App.getCatalogFeed().update();
        });

        // The mask stays up until the observer delivers either a success or a failure.
        showLoadingMask();

        // On success the section definitions are read from metadata at
        // configuration.tab_group_overrides.<group>.collection_parents, e.g. group "news" reads
        // tab_group_overrides.news.collection_parents.
        viewModel.getFeedResult().observe(getViewLifecycleOwner(), result -> result
                .fold((success) -> {
                    JSONObject metadata = result.metadata();
                    JSONObject config = JSONUtils.optJSONObject(metadata, "configuration");
                    JSONObject tabGroups = JSONUtils.optJSONObject(config, "tab_group_overrides");
                    JSONObject currentTabGroup = JSONUtils.optJSONObject(tabGroups, viewModel.getGroup());
                    JSONArray parents = JSONUtils.optJSONArray(currentTabGroup, "collection_parents");

                    // The feed list is copied, so the adapter and the swipe callback capture a
                    // list that later results do not share.
                    setActiveFeeds(parents, new ArrayList<>(success));
                    return null;
                }, (error) -> {
                    // With no feed, applyFeedTheme falls back to the global theme colours and an
                    // empty toolbar title before the error is shown.
                    applyFeedTheme(null);
                    showError(error);
                    return null;
                }));

        return binding.getRoot();
    }



    /**
     * Order matters: the old selection is saved before activeFeeds is replaced, the adapter is
     * configured before tabs are built because both tab loaders query it, section tabs come before
     * timeline tabs because the timeline filter reads sections, and the saved feed is restored
     * last.
     */
    private void setActiveFeeds(JSONArray parents, ArrayList<FeedReference> feeds) {
        if (!activeFeeds.isEmpty()) {
            // Save the active feed before updating to fresh ones.
            // Only save if the active feeds has been previously set.
            savePersistentState();
        }

        activeFeeds = feeds;
        binding.timelinegroupError.setVisibility(View.GONE);

        // Configure ViewPager2
        configureTimelinePager(feeds);

        // Update UI
        loadSectionTabs(parents);
        loadTimelineTabs();
        restorePersistentState();
        loadingMaskHelper.hide();
        errorViewHelper.hide();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (loadingMaskHelper == null) {
            // make sure the selected tab is visible
            ensureSelectedTabsVisible();
        }
    }

    /**
     * Persists the current page's feed id so the next load of this group reopens it.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePersistentState();
    }

    /**
     * Removes the page callback registered in configureTimelinePager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadingMaskHelper != null) {
            // Teardown attached listener to free tied resources
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }

        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }
    }

    /**
     * The selection goes to SharedPreferences through savePersistentState; nothing extra is
     * written into outState here.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        savePersistentState();
    }

    /**
     * Does nothing before the first successful load, when adapter is still null, or when the
     * adapter has no fragment for the current page.
     */
    public void scrollToTop() {
        // scroll the currently displayed timeline to its top
        TimelineFragment timelineFragment = adapter != null? adapter.getFragment(binding.viewpager.getCurrentItem()) : null;
        if (timelineFragment != null) {
            timelineFragment.scrollToTop();
        }
    }

    /**
     * Reports false whenever no timeline fragment is available, so callers treat an unloaded group
     * as not at the top.
     */
    public boolean isScrolledToTop() {
        TimelineFragment timelineFragment = adapter != null ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null;
        return timelineFragment != null && timelineFragment.getScrollYPosition() == 0;
    }

    /**
     * Out-of-range indexes are ignored; a valid move uses ViewPager2's default smooth scroll and
     * reaches selectFeed through onPageSelected.
     */
    public void goToPage(int pageIndex) {
        if (adapter != null && adapter.getItemCount() > pageIndex && pageIndex >= 0) {
            binding.viewpager.setCurrentItem(pageIndex);
        }
    }

    /**
     * Static so callers can preselect a feed before the fragment exists; e.g. group "news" and
     * feed "f1" store "f1" under "TGF_SELECTED_FEEDID_news", written asynchronously by apply().
     */
    public static void setActiveFeedForGroup(String group, String feedId) {
        SharedPreferences prefs = App.getSharedPreferences();
        String tgfKey = STATE_SELECTED_FEED_ID + "_" + group;
        prefs.edit().putString(tgfKey, feedId).apply();
    }

    /**
     * Stores an empty id when the pager reports no current item (-1).
     */
    private void savePersistentState() {
        if (adapter == null) {
            // adapter hasn't been instantiated yet, so there is no valid state to save.
            return;
        }

        int currentPageIndex = binding.viewpager.getCurrentItem();
        String feedId = currentPageIndex != -1? adapter.getFeedId(currentPageIndex) : "";
        setActiveFeedForGroup(viewModel.getGroup(), feedId);
    }

    /**
     * A missing preference yields a null id; selectFeed ignores a null feed, so nothing changes if
     * the adapter finds no match. Passing false moves the pager without animation.
     */
    private void restorePersistentState() {
        if (adapter == null) {
            // adapter hasn't been instantiated yet, so there is no valid state to restore.
            return;
        }

        SharedPreferences prefs = App.getSharedPreferences();
        String tgfKey = STATE_SELECTED_FEED_ID + "_" + viewModel.getGroup();
        String feedId = prefs.getString(tgfKey, null);

        selectFeed(adapter.firstFeedWithId(feedId), false);
    }

    /**
     * Posted so the scroll positions are computed after the tab bars have been laid out; a missing
     * view means there is nothing to scroll.
     */
    private void ensureSelectedTabsVisible() {
        if (getView() == null) {
            return;
        }

        getView().post(() -> {
            // section tabs
            int selectedSectionIndex = binding.sectionTabbar.getSelectedTabPosition();
            TabLayout.Tab selectedSectionTab = binding.sectionTabbar.getTabAt(selectedSectionIndex);
            if (selectedSectionTab != null) {
                binding.sectionTabbar.setScrollPosition(selectedSectionTab.getPosition(), 0, true);
            }

            // timeline tabs
            int selectedTabIndex = binding.tabbar.getSelectedTabPosition();
            TabLayout.Tab selectedTab = binding.tabbar.getTabAt(selectedTabIndex);
            if (selectedTab != null) {
                binding.tabbar.setScrollPosition(selectedTab.getPosition(), 0, true);
            }
        });
    }

    private void showLoadingMask() {
        loadingMaskHelper.show();
        errorViewHelper.hide();
    }

    /**
     * For the NO_AUTHORISED_FEEDS failure type the retry button is made INVISIBLE, keeping its
     * space in the layout; every other type shows it.
     */
    private void showError(@NonNull FeedFailure failure) {
        errorViewHelper.message.setText(failure.getMessage());
        errorViewHelper.retryButton.setVisibility(failure.getType() == FeedFailure.Type.NO_AUTHORISED_FEEDS ? View.INVISIBLE : View.VISIBLE);
        errorViewHelper.fadeIn();
        loadingMaskHelper.hide();
    }

    /**
     * The adapter is created once, on the first result, taking the initial feed and story
     * selection from the arguments; later results only swap its feeds.
     */
    private void configureTimelinePager(ArrayList<FeedReference> feeds) {
        // Setup adapter for ViewPager2 with the timeline feeds
        adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();
        if (adapter == null) {
            Pair<String, String> initialSelection = null;
            String feedId = getArguments() != null ? getArguments().getString(STATE_SELECTED_FEED_ID) : null;
            String storyId = getArguments() != null ? getArguments().getString(STATE_SELECTED_STORY_ID) : null;
            if (feedId != null && storyId != null) {
                initialSelection = new Pair<>(feedId, storyId);
            }

            adapter = new TimelinePagerAdapter(this, feeds, initialSelection, shouldRetainCarouselState, tabGroup, filterGroup);
            binding.viewpager.setAdapter(adapter);
        } else {
            adapter.setFeeds(feeds);
        }

        // Optimise ViewPager2 with limits on preloading
        binding.viewpager.setOffscreenPageLimit(1);

        //Disable vp swipe if only one feed
        if (feeds.size() == 1) binding.viewpager.setUserInputEnabled(false);

        // Handle swipe gestures between ViewPager pages
        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }
        pageChangedListener = new ViewPager2SwipeCallback() {
            @Override
            public void onPageSwipeLeft(int fromPageIndex, int toPageIndex) {
                // Indexes into the feeds list captured when this callback was built, which is the
                // same list handed to the adapter.
                FeedReference fromFeed = feeds.get(fromPageIndex);
                FeedReference toFeed = feeds.get(toPageIndex);
                String from = viewModel.getAnalyticsScreenName(fromFeed.identifier);
                String to = viewModel.getAnalyticsScreenName(toFeed.identifier);
                App.getAnalytics().trackSwipeForward(from, to, fromFeed.identifier, null, null);
            }

            @Override
            public void onPageSwipeRight(int fromPageIndex, int toPageIndex) {
                FeedReference fromFeed = feeds.get(fromPageIndex);
                FeedReference toFeed = feeds.get(toPageIndex);
                String from = viewModel.getAnalyticsScreenName(fromFeed.identifier);
                String to = viewModel.getAnalyticsScreenName(toFeed.identifier);
                App.getAnalytics().trackSwipeBackward(from, to, fromFeed.identifier, null, null);
            }

            @Override
            public void onPageSelected(int position) {
                // Set only while onConfigurationChanged re-applies the current page, so that
                // temporary moves do not change the selection.
                if (ignorePageChangedListener) {
                    return;
                }

                super.onPageSelected(position);
                FeedReference feed = adapter.getFeed(position);
                // Animation is requested, but since the pager already sits at this position,
                // selectFeed only syncs tabs and theme.
                selectFeed(feed, true);
            }
        };

        binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
    }

    /**
     * Runs once per outer call: selecting a section tab, a timeline tab or a pager page fires
     * listeners that call back into selectFeed, and the isSelectingFeed flag makes those nested
     * calls return immediately. A null feed leaves everything unchanged.
     */
    private void selectFeed(FeedReference feed, boolean updatePager) {
        if (isSelectingFeed) {
            return;
        }
        isSelectingFeed = true;
        if (feed != null) {
            TabLayout.Tab parentTab = null;
            // Picks the first section tab, in tab order, whose slug appears in the feed's
            // collection parents; e.g. sections news, sport and a feed with parents [sport]
            // selects the sport tab.
            for (int t = 0; t < binding.sectionTabbar.getTabCount(); t++) {
                TabLayout.Tab sectionTab = binding.sectionTabbar.getTabAt(t);
                String collectionParent = (String) sectionTab.getTag();
                if (feed.collectionParents.contains(collectionParent)) {
                    parentTab = sectionTab;
                    break;
                }
            }

            String selectSection = parentTab != null ? (String) parentTab.getTag() : null;
            // The timeline tabs are rebuilt only when the section changes; if no section matches,
            // activeSection becomes null and selectTab receives null.
            if (!Objects.equals(activeSection, selectSection)) {
                activeSection = selectSection;

                binding.sectionTabbar.selectTab(parentTab);
                loadTimelineTabs();
            }


            for (int t = 0; t < binding.tabbar.getTabCount(); t++) {
                TabLayout.Tab tab = binding.tabbar.getTabAt(t);
                if (feed.identifier.equals(tab.getTag())) {
                    // Selecting the tab fires the timeline tab listener, which returns early from
                    // selectFeed and skips analytics because the flag is still set; the scroll is
                    // posted so it runs after the tab bar lays out.
                    if (!tab.isSelected()) {
                        tab.select();
                        TabLayout.Tab finalTab = tab;
                        binding.tabbar.post(() -> binding.tabbar.setScrollPosition(finalTab.getPosition(), 0, true, false));
                    }
                    break;
                }
            }

            // updatePager doubles as the smoothScroll flag, so restores jump while user-driven
            // selections animate.
            int index = adapter.indexOfFeedId(feed.identifier);
            if (index != binding.viewpager.getCurrentItem()) {
                binding.viewpager.setCurrentItem(index, updatePager);
            }

            applyFeedTheme(feed);
        }

        isSelectingFeed = false;
    }

    /**
     * Rebuilds the section tab bar from scratch; only entries of type "timeline" become tabs, and
     * an entry that fails to parse is skipped without stopping the loop.
     */
    private void loadSectionTabs(JSONArray parents) {
        sections.clear();
        lightSectionTabBarThemes.clear();
        darkSectionTabBarThemes.clear();

        binding.sectionTabbar.removeAllTabs();
        binding.sectionTabbar.clearOnTabSelectedListeners();

        boolean hasTabs = false;
        for (int s = 0; s < parents.length(); s++) {
            try {
                JSONObject parent = parents.getJSONObject(s);
                String type = parent.optString("type");
                if ("timeline".equals(type)) {
                    TabLayout.Tab parentTab = binding.sectionTabbar.newTab();
                    TextView textView = new TextView(App.getContext());
                    String sectionTabTitle = parent.optString("name");
                    textView.setText(sectionTabTitle);
                    textView.setMaxLines(1);
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setTextColor(binding.sectionTabbar.getTabTextColors());
                    parentTab.setCustomView(textView);

                    // Entries without a slug still get a tab, but no tag, no theme overrides and
                    // no entry in sections.
                    String slug = parent.optString("slug");
                    if (!TextUtils.isEmpty(slug)) {
                        sections.add(slug);
                        parentTab.setTag(slug);

                        JSONObject allThemes = JSONUtils.optJSONObject(parent, "themes");
                        // loadSectionTheme returns the base theme for a missing light or dark
                        // object, so each slugged section normally gets an entry in both maps.
                        BoltTheme.CollectionParent lightTheme = loadSectionTheme(allThemes.optJSONObject("light"));
                        if (lightTheme != null) {
                            // add light theme
                            lightSectionTabBarThemes.put(slug, lightTheme);
                        }

                        BoltTheme.CollectionParent darkTheme = loadSectionTheme(allThemes.optJSONObject("dark"));
                        if (darkTheme != null) {
                            // add dark theme
                            darkSectionTabBarThemes.put(slug, darkTheme);
                        }
                    }

                    // The tab is styled before being added, when it cannot yet be selected, so it
                    // starts in the unselected style.
                    updateSectionTabTheme(parentTab, parentTab.isSelected());

                    // Added without selecting; any selection comes later from selectFeed.
                    binding.sectionTabbar.addTab(parentTab, false);

                    hasTabs = true;
                }
            } catch (JSONException ignored) {
            }
        }

        if (hasTabs) {
            binding.sectionTabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    String sectionId = (String) tab.getTag();
                    // Tapping a section jumps to the first feed belonging to that section, then
                    // restyles the tapped tab as selected.
                    FeedReference feed = adapter.firstFeedWithCollectionParent(sectionId);
                    selectFeed(feed, true);
                    updateSectionTabTheme(tab, true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    updateSectionTabTheme(tab, false);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }


        // The section bar is hidden when the metadata yields no timeline sections;
        // loadTimelineTabs reads this visibility to decide whether the timeline bar is shown.
        binding.sectionTabbar.setVisibility(hasTabs ? View.VISIBLE : View.GONE);
    }

    /**
     * Dark or light overrides are chosen at call time from the app's dark mode state, falling back
     * to the base theme for slugs without an override.
     */
    private void updateSectionTabTheme(TabLayout.Tab tab, boolean selected) {
        TextView textView = tab.getCustomView() != null ? (TextView) tab.getCustomView() : null;
        if (textView != null) {
            String slug = (String) tab.getTag();
            Map<String, BoltTheme.CollectionParent> themes = AppUtils.isAppInDarkmode() ? darkSectionTabBarThemes : lightSectionTabBarThemes;
            BoltTheme.CollectionParent theme = themes.get(slug);
            if (theme == null) {
                theme = baseSectionTabBarTheme;
            }

            if (selected) {
                textView.setTextColor(theme.selected_font_colour);
                textView.setTypeface(theme.selected_font);
                theme.selected_fontstyle.transform(textView);
                theme.selected_fontstyle.apply(textView, 14);
            } else {
                textView.setTextColor(theme.font_colour);
                textView.setTypeface(theme.font);
                theme.fontstyle.transform(textView);
                theme.fontstyle.apply(textView, 14);
            }
        }
    }

    /**
     * A missing theme object returns the base theme instance itself; otherwise a duplicate of the
     * base is overlaid with the JSON colours and fonts, and its fonts are loaded.
     */
    private BoltTheme.CollectionParent loadSectionTheme(JSONObject theme) {
        if (theme == null) {
            return baseSectionTabBarTheme;
        }

        BoltTheme.CollectionParent parent = baseSectionTabBarTheme.duplicate();
        parent.applyColours(theme, false);
        parent.applyFonts(theme, false);
        parent.loadFonts(false);

        return parent;
    }

    /**
     * Rebuilds the timeline tab bar for activeSection; tabs are tagged with feed ids so selectFeed
     * and the listener can map a tab back to its feed.
     */
    private void loadTimelineTabs() {
        binding.tabbar.removeAllTabs();
        binding.tabbar.clearOnTabSelectedListeners();

        int visibleTimelineTabs = 0;
        int tabsCount = adapter.getItemCount();
        for (int i = 0; i < tabsCount; i++) {
            FeedReference feed = adapter.getFeed(i);

            // Without an active section, feeds belonging to a known section are left out
            boolean exclude;
            // With sections {news, sport} and no active section, a feed with parents [] or
            // [archive] gets a tab, while a feed with [sport] or [archive, news] is left out; with
            // an active section, only feeds listing that slug get a tab.
            if (activeSection == null) {
                exclude = !feed.collectionParents.isEmpty();
                if (exclude) {
                    for (String parent : feed.collectionParents) {
                        exclude = sections.contains(parent);
                        if (exclude) {
                            break;
                        }
                    }
                }
            } else {
                exclude = !feed.collectionParents.contains(activeSection);
            }

            if (exclude) {
                continue;
            }

            TabLayout.Tab tab = binding.tabbar.newTab();
            tab.setTag(adapter.getFeedId(i));

            TextView textView = new TextView(App.getContext());
            textView.setText(adapter.getPageTitle(i));
            textView.setMaxLines(1);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            tab.setCustomView(textView);

            updateTimelineTabTheme(tab, tab.isSelected(), feed.getTheme());

            // Hidden feeds still receive a tab so indexes and tags stay aligned, but the tab view
            // is GONE and does not count as visible.
            boolean hidden = adapter.isHidden(i);
            if (!hidden) {
                visibleTimelineTabs++;
            }
            tab.view.setVisibility(hidden ? View.GONE : View.VISIBLE);

            binding.tabbar.addTab(tab, false);
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                // The timeline bar is shown if sections exist or more than one timeline tab is
                // visible; the toolbar elevation is then zeroed while the bar is shown and
                // restored when it is hidden. Without an AppCompat action bar the tab bar
                // visibility is left as it is.
                if (binding.sectionTabbar.getVisibility() == View.VISIBLE || visibleTimelineTabs > 1) {
                    // Show all timelines tabbar
                    binding.tabbar.setVisibility(View.VISIBLE);
                    actionBar.setElevation(0f);
                } else {
                    // Hide complete tabbar
                    binding.tabbar.setVisibility(View.GONE);
                    actionBar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
                }
            }
        }

        binding.tabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String feedId = (String) tab.getTag();
                FeedReference feed = adapter.firstFeedWithId(feedId);

                // track current index before selecting feed
                int index = binding.viewpager.getCurrentItem();

                // Trigger pager with firstFeedWithId descriptor
                selectFeed(feed, true);
                updateTimelineTabTheme(tab, true);

                // Analytics fire only for outer taps; a tab selected from within selectFeed leaves
                // isSelectingFeed set when this line runs.
                if (!isSelectingFeed) {
                    // track current tab and index
                    String tabId = (String) tab.getTag();
                    String fromId = adapter.getFeedId(index);
                    String tabScreen = viewModel.getAnalyticsScreenName(tabId);
                    String fromScreen = viewModel.getAnalyticsScreenName(fromId);
                    App.getAnalytics().trackTimelinePickerTapped(
                            tabScreen, tabId, fromScreen, fromId, tabGroup, filterGroup);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTimelineTabTheme(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the already selected timeline tab scrolls its timeline back to the top.
                scrollToTop();
            }
        });
    }

    /**
     * Resolves the tab's feed from its id tag; if the adapter no longer has that feed, the tab
     * keeps its current style.
     */
    private void updateTimelineTabTheme(TabLayout.Tab tab, boolean selected) {
        String feedId = (String) tab.getTag();
        FeedReference feed = adapter.firstFeedWithId(feedId);
        if (feed != null) {
            updateTimelineTabTheme(tab, selected, feed.getTheme());
        }
    }

    /**
     * Only the text colour comes from the feed's theme, with the global theme as the fallback; the
     * typeface and font style always come from the global theme.
     */
    private void updateTimelineTabTheme(TabLayout.Tab tab, boolean selected, FeedReference.FeedTheme feedTheme) {
        TextView textView = tab.getCustomView() != null? (TextView) tab.getCustomView() : null;
        if (textView != null) {
            if (selected) {
                textView.setTextColor(feedTheme != null? feedTheme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour());
                textView.setTypeface(App.getTheme().getTimelinepicker_selected_font());
                App.getTheme().timelinepicker_selected_fontstyle.transform(textView);
                App.getTheme().timelinepicker_selected_fontstyle.apply(textView, 14);
            } else {
                textView.setTextColor(feedTheme != null? feedTheme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour());
                textView.setTypeface(App.getTheme().getTimelinepicker_font());
                App.getTheme().timelinepicker_fontstyle.transform(textView);
                App.getTheme().timelinepicker_fontstyle.apply(textView, 14);
            }

            // mark the view for re-layout so the new style is applied
            textView.forceLayout();
        }
    }

    /**
     * A null feed selects the global theme colours, an empty title and no toolbar logo; this is
     * the error path in onCreateView.
     */
    private void applyFeedTheme(FeedReference feed) {
        FeedReference.FeedTheme theme = feed != null ? feed.getTheme() : null;

        // For a feed, the status bar takes the feed's toolbar background colour; without one it
        // takes the global timeline picker background.
        int statusBarColour = feed != null ? theme.getToolbarBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour();
        int toolbarTintColour = feed != null ? theme.getToolbarTintColour() : App.getTheme().getTimeline_toolbar_tintColour();
        int tabbarBackground = feed != null ? theme.getTimelinePickerBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour();
        int tabbarLineColour = feed != null ? theme.getTimelinepicker_tintColour() : App.getTheme().getTimelinepicker_tintColour();
        int tabFontColour = feed != null ? theme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour();
        int selectedFontColour = feed != null ? theme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour();
        String toolbarLogoUrl = theme != null && theme.toolbarLogoImageUrl != null ? theme.toolbarLogoImageUrl.toExternalForm() : null;
        String title = feed != null ? feed.title : "";

        // Timeline Tabbar
        binding.tabbar.setTabGravity(baseSectionTabBarTheme.timeline_alignment);
        binding.tabbar.setTabTextColors(tabFontColour, selectedFontColour);
        binding.tabbar.setSelectedTabIndicatorColor(tabbarLineColour);
        TabLayout.Tab selectedTab = binding.tabbar.getTabAt(binding.tabbar.getSelectedTabPosition());
        // The indicator is hidden (height 0) when no timeline tab is selected or the selected
        // tab's view is GONE.
        boolean hasSelectedTimelineTab = selectedTab != null && selectedTab.view.getVisibility() != View.GONE;
        binding.tabbar.setSelectedTabIndicatorHeight(hasSelectedTimelineTab? App.getTheme().getTimelinepicker_selected_lineheight() : 0);
        binding.tabbar.setBackgroundColor(tabbarBackground);

        // Section Tabbar
        binding.sectionTabbar.setTabGravity(baseSectionTabBarTheme.collection_alignment);
        binding.sectionTabbar.setBackgroundColor(baseSectionTabBarTheme.background_colour);
        binding.sectionTabbar.setSelectedTabIndicatorColor(baseSectionTabBarTheme.tint_colour);
        int selectedSectionPosition = binding.sectionTabbar.getSelectedTabPosition();
        // The section indicator likewise drops to 0 height when no section tab is selected.
        binding.sectionTabbar.setSelectedTabIndicatorHeight(selectedSectionPosition != TabLayout.Tab.INVALID_POSITION? App.getTheme().getTimelinepicker_selected_lineheight() : 0);

        // Toolbar Accessories
        Activity activity = getActivity();
        // Status bar and toolbar are restyled only when the host activity implements
        // ActionBarHelper.AppearanceUpdater; otherwise only the tab bars change.
        if (activity instanceof ActionBarHelper.AppearanceUpdater) {
            ThemeUtils.themeStatusBar(activity.getWindow(), statusBarColour);

            ActionBarHelper.AppearanceUpdater appearanceUpdater = (ActionBarHelper.AppearanceUpdater) activity;
            appearanceUpdater.updateToolbarAppearance(null, null, toolbarTintColour, statusBarColour);
            appearanceUpdater.applyDynamicActionBar(title, toolbarLogoUrl);
        }
    }

    /**
     * Must be called before onCreateView for the listener to run.
     */
    public void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the current page by jumping to page 0 and back without animation; e.g. on
        // page 3 the pager visits 0, then 3. The flag stops onPageSelected from running selectFeed
        // for page 0, which would otherwise switch tabs and theme to the first feed. The save and
        // restore that follow re-sync tabs and theme with the current page.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            int currentPageIndex = binding.viewpager.getCurrentItem();

            // Ignore page change callbacks while the current item is re-applied
            ignorePageChangedListener = true;
            binding.viewpager.setCurrentItem(0, false);
            binding.viewpager.setCurrentItem(currentPageIndex, false);
            ignorePageChangedListener = false;
            savePersistentState();
            restorePersistentState();
            ensureSelectedTabsVisible();
        }
    }
}
