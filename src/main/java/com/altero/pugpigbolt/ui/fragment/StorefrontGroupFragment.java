/*
 * Shows a storefront as one pager page per filter group, with a tab bar kept in step with the
 * pager. create packs the timeline group, an optional filter and a JSON params object into the
 * arguments. onCreateView reads them (from saved state when present), parses "key", "group_by" and
 * "groups" from params, then watches the catalog feed. On each successful emission it rebuilds the
 * visible group list, the pager adapter and the tabs, then reselects the filter remembered in
 * shared preferences. A failed emission shows an error view with retry. The selected filter is
 * written back to shared preferences on pause and on state save, keyed per timeline group.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.adapter.StorefrontPagerAdapter;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StorefrontGroupFragment extends Fragment
{
	private final static String TIMELINE_GROUP = "TIMELINE_GROUP";
	private final static String FILTER = "FILTER";
	private final static String PARAMS = "PARAMS";
	/**
	 * Prefix of the shared preferences key for the selected filter; the full key is this plus "_"
	 * plus the timeline group.
	 */
	private final static String STATE_SELECTED_FILTER = "SELECTED_FILTER";

	private String timelineGroup;
	private JSONObject params;
	private String key;
	private BoltTheme.Storefront theme;
	/**
	 * Filter groups that currently have pages, in page order; positions in this list are used
	 * directly as pager page and tab positions, and the same list is handed to the pager adapter.
	 */
	private final ArrayList<String> visibleFilterGroups = new ArrayList<>();
	/**
	 * Name of the feed attribute that filter groups are matched against, or null when params has
	 * no "group_by".
	 */
	private String filterGroupKey;
	private ArrayList<String> filterGroups;
	/**
	 * Run at the start of every onCreateView, right after the layout is inflated and before
	 * arguments are read.
	 */
	private Runnable onCreateViewListener;
	private ViewPager2.OnPageChangeCallback pageChangedListener;
	private LoadingMaskHelper loadingMaskHelper;
	private LoadingErrorViewHelper errorViewHelper;

	private FragmentStorefrontgroupBinding binding;

	/**
	 * params must be non-null because it is stored as its JSON text; the listener is set on the
	 * instance rather than in the arguments.
	 */
	public static StorefrontGroupFragment create(String timelineGroup, String filter, JSONObject params, Runnable onCreateViewListener) {
		StorefrontGroupFragment fragment = new StorefrontGroupFragment();
		Bundle args = new Bundle();
		args.putString(TIMELINE_GROUP, timelineGroup);
		args.putString(FILTER, filter);
		args.putString(PARAMS, params.toString());
		fragment.setArguments(args);
		fragment.setOnCreateViewListener(onCreateViewListener);

		return fragment;
	}

	@Nullable @Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_storefrontgroup, container, false);
		if (onCreateViewListener != null) {
			onCreateViewListener.run();
		}

		// Saved state is preferred because onSaveInstanceState copies the arguments into it, so it
		// holds the same TIMELINE_GROUP and PARAMS keys.
		Bundle params = savedInstanceState != null ? savedInstanceState : getArguments();
		timelineGroup = params != null ? params.getString(TIMELINE_GROUP) : "";
		// The initial filter is always read from the arguments; writing it to preferences here
		// lets restorePersistentState select that tab once the feed has loaded.
		String filter = getArguments() != null ? getArguments().getString(FILTER) : null;
		if (filter != null) {
			setActiveFilterForGroup(timelineGroup, filter);
		}
		String paramsStr = params != null ? params.getString(PARAMS) : null;
		this.params = JSONUtils.parse(paramsStr);
		key = this.params.optString("key");
		filterGroupKey = JSONUtils.string(this.params, "group_by", null);
		filterGroups = JSONUtils.getStringArrayList(this.params.optJSONArray("groups"));

		// With no theme for this key, the background stays unset, the mask uses colour 0, and
		// applyStorefrontTheme and updateTab change nothing.
		theme = App.getTheme().storefront.get(key);
		if (theme != null) {
			binding.container.setBackgroundColor(theme.background_colour);
		}

		loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, theme != null ? theme.background_colour : 0);
		errorViewHelper = new LoadingErrorViewHelper(binding.storefrontgroupError);
		errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title));
		errorViewHelper.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
		errorViewHelper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
		errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
		errorViewHelper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
		errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));
		// Retry only shows the mask and asks the feed to update; the observer below handles
		// whatever state that produces.
		errorViewHelper.retryButton.setOnClickListener(view -> {
			showLoadingMask();

			App.getCatalogFeed().update();
		});

		// Bound to the view lifecycle, so it stops with the view. A group is visible when at least
		// one authorised feed matches its filter. For example, with timeline group "news",
		// group_by "region" and groups ["uk","us"], the filter for "uk" is {timeline_groups=news,
		// region=uk}; if only a uk feed matches, the list becomes ["uk"].
		App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), result -> result.filteredByAuthorisedFeeds().fold((feeds) -> {
			visibleFilterGroups.clear();

			for (String group : filterGroups) {
				Map<String, String> groupFilter = filterForGroup(group);
				for (FeedReference feed : feeds) {
					if (feed.matchesFilter(groupFilter)) {
						visibleFilterGroups.add(group);
						// Stops at the first match, so each group is added at most once.
						break;
					}
				}
			}

			// Fallback so the pager always has at least one page, including when params lists no
			// groups.
			if (visibleFilterGroups.isEmpty()) {
				visibleFilterGroups.add("ALL");
			}

			configureStorefrontGroup();

			return null;
		}, failure -> {
			// Resets the toolbar to the storefront-level theme, since no filter group applies
			// while in error.
			applyStorefrontTheme(null);
			showError(failure);

			return null;
		}));

		return binding.getRoot();
	}

	/**
	 * Pager must be configured before the tab bar, which reads the adapter's count and titles;
	 * restoring the selection comes last because it needs both.
	 */
	private void configureStorefrontGroup(){
		binding.storefrontgroupError.setVisibility(View.GONE);
		loadingMaskHelper.hide();
		errorViewHelper.hide();
		configureStorefrontPager();
		configureTabBar();
		restorePersistentState();
	}

	@Override
	public void onResume() {
		super.onResume();

		int previousSelectedTabPosition = binding.tabbar.getSelectedTabPosition();

		// Center the scroll indicator regardless of the scrollable width
		if (previousSelectedTabPosition != -1) {
			TabLayout.Tab tab = binding.tabbar.getTabAt(previousSelectedTabPosition);
			if (tab != null) {
				// Posted so the scroll runs after the tab bar has been laid out.
				binding.tabbar.post(() -> binding.tabbar.setScrollPosition(tab.getPosition(), 0F, true));
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();

		savePersistentState();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(pageChangedListener != null) {
			binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keep the creation arguments so a restored fragment can read them from the saved state
		if (getArguments() != null) {
			// Without this copy, a recreated fragment would find no timeline group or params in
			// savedInstanceState.
			outState.putAll(getArguments());
		}

		savePersistentState();
	}

	public void scrollToTop(){
		StorefrontPagerAdapter adapter = (StorefrontPagerAdapter)binding.viewpager.getAdapter();
		// Null when no adapter is set yet or the adapter has no fragment for the current page.
		StorefrontFragment fragment = adapter != null ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null;

		if (fragment != null) {
			fragment.scrollToTop();
		}
	}

	public boolean isScrolledToTop(){
		StorefrontPagerAdapter adapter = (StorefrontPagerAdapter)binding.viewpager.getAdapter();
		StorefrontFragment fragment = adapter != null ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null;

		// Reports false, not true, when no page fragment is available.
		return fragment != null && fragment.getScrollYPosition() == 0;
	}

	public void goToPage(int page){
		RecyclerView.Adapter<?> adapter = binding.viewpager.getAdapter();

		// Out-of-range page numbers are ignored rather than clamped.
		if(adapter != null && adapter.getItemCount() > page && page >= 0){
			binding.viewpager.setCurrentItem(page);
		}
	}

	/**
	 * Stored under "SELECTED_FILTER_" plus the timeline group; apply() writes asynchronously.
	 */
	public static void setActiveFilterForGroup(String timelineGroup, String filter) {
		App.getSharedPreferences().edit()
				.putString(STATE_SELECTED_FILTER + "_" + timelineGroup, filter)
				.apply();
	}

	private void savePersistentState()
	{
		// Save the selected filter
		int index = binding.tabbar.getSelectedTabPosition();
		// When no tab is selected, an empty string is stored, which later matches no filter group.
		String selectedFilterGroup = index != -1 ? ((StorefrontPagerAdapter)binding.viewpager.getAdapter()).getFilterGroup(index) : "";

		setActiveFilterForGroup(timelineGroup, selectedFilterGroup);
	}

	private void restorePersistentState()
	{
		// Restore the selected filter
		String selectedFilter = App.getSharedPreferences().getString(STATE_SELECTED_FILTER + "_" + timelineGroup, null);
		// Looks up the remembered filter's position in the adapter. getTabAt returns null for an
		// index outside the tab range, so a missing or unknown filter leaves the selection
		// unchanged.
		int index = ((StorefrontPagerAdapter)binding.viewpager.getAdapter()).indexOfFilterGroup(selectedFilter);

		TabLayout.Tab tab = binding.tabbar.getTabAt(index);

		if (tab != null) {
			selectTabWithoutAnalyticsEvent(tab);

			// Center the scroll indicator regardless of the scrollable width
			binding.tabbar.post(() -> binding.tabbar.setScrollPosition(tab.getPosition(), 0F, true));
		}
	}

	private void showLoadingMask(){
		loadingMaskHelper.show();
		errorViewHelper.hide();
	}

	private void showError(FeedFailure feedFailure) {
		errorViewHelper.message.setText(feedFailure.getMessage());
		// For NO_AUTHORISED_FEEDS the retry button is hidden but still takes up layout space.
		errorViewHelper.retryButton.setVisibility(feedFailure.getType() == FeedFailure.Type.NO_AUTHORISED_FEEDS ? View.INVISIBLE : View.VISIBLE);
		errorViewHelper.fadeIn();
		loadingMaskHelper.hide();
	}

	private void configureStorefrontPager(){
		StorefrontPagerAdapter adapter = new StorefrontPagerAdapter(getChildFragmentManager(), getLifecycle(), this, visibleFilterGroups);
		// Keeps one page on each side of the current page alive.
		binding.viewpager.setOffscreenPageLimit(1);
		binding.viewpager.setAdapter(adapter);

		// With a single page, swiping is disabled.
		if(visibleFilterGroups.size() == 1){
			binding.viewpager.setUserInputEnabled(false);
		}

		// The pager is rebuilt on every feed emission, so the old callback is removed to avoid
		// stacking duplicates.
		if(pageChangedListener != null) {
			binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
		}

		pageChangedListener = new ViewPager2.OnPageChangeCallback()
		{
			@Override
			public void onPageSelected(int position)
			{
				//Handle appearance changes in the calling Activity
				applyStorefrontTheme(visibleFilterGroups.get(position));

				//Select the appropriate TabBar icon
				if (binding.tabbar.getSelectedTabPosition() != position){
					selectTabWithoutAnalyticsEvent(binding.tabbar.getTabAt(position));
				}
			}
		};

		binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
	}

	private void configureTabBar(){
		StorefrontPagerAdapter adapter = (StorefrontPagerAdapter)binding.viewpager.getAdapter();
		// One tab per adapter page; each starts with inactive styling.
		int count = adapter.getItemCount();
		binding.tabbar.removeAllTabs();
		for (int i = 0; i < count; i++) {
			TabLayout.Tab tab = binding.tabbar.newTab();
			Context context = App.getContext();
			TextView tabText = new TextView(context);
			tabText.setText(adapter.getPageTitle(i));
			tabText.setMaxLines(1);
			tabText.setSingleLine(true);
			tabText.setEllipsize(TextUtils.TruncateAt.END);
			tabText.setGravity(Gravity.CENTER_VERTICAL);
			tab.setCustomView(tabText);
			binding.tabbar.addTab(tab);
			updateTab(tab, false);
		}

		// With several tabs, the toolbar takes the first group's theme and loses its elevation so
		// the visible tab bar sits below it. With one tab, the bar is hidden and the toolbar
		// elevation is restored.
		if (count > 1) {
			applyStorefrontTheme(visibleFilterGroups.get(0));
			binding.tabbar.setVisibility(View.VISIBLE);
			((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(0F);
		} else {
			applyStorefrontTheme(null);
			binding.tabbar.setVisibility(View.GONE);
			((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
		}

		binding.tabbar.setSelectedTabIndicatorHeight(App.getTheme().getTimelinepicker_selected_lineheight());
		// Removing before adding keeps a single registration across repeated reconfiguration.
		binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
		binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
	}

	/**
	 * Start colours for the next tab bar animation; 0 is fully transparent, so the first animation
	 * fades in from transparent.
	 */
	private int previousTabTintColour = 0;
	private int previousTabBackground = 0;

	private void applyStorefrontTheme(String filterGroup){
		if(theme != null) {
			int toolbarTintColor = theme.toolbar_tint_colour;
			int toolbarBackgroundColour = theme.toolbar_background_colour;
			String logoImage = theme.toolbar_logo_image;

			// When there is no entry for this group (including a null group), the storefront-level
			// toolbar values are used and the tab bar is not animated.
			BoltTheme.Storefront.FilterGroup group = theme.filtergroups.get(filterGroup);
			if (group != null) {
				int backgroundColor = group.background_colour;
				int tintColor = group.tint_colour;

				// Animate the tab indicator and background
				AnimatorSet colorSet = new AnimatorSet();
				ObjectAnimator tabTintAnimator = ObjectAnimator.ofArgb(binding.tabbar, "selectedTabIndicatorColor", previousTabTintColour, tintColor);
				colorSet.play(tabTintAnimator).with(ObjectAnimator.ofArgb(binding.tabbar, "backgroundColor",
						previousTabBackground, backgroundColor));
				colorSet.start();
				// Remembered so the next animation starts from the colours now showing.
				previousTabTintColour = tintColor;
				previousTabBackground = backgroundColor;

				toolbarTintColor = group.toolbar_tint_colour;
				toolbarBackgroundColour = group.toolbar_background_colour;
				logoImage = group.toolbar_logo_image;
			}

			FragmentActivity activity = getActivity();
			// Toolbar appearance and logo are only pushed to activities that implement
			// AppearanceUpdater.
			if (activity instanceof ActionBarHelper.AppearanceUpdater) {
				ActionBarHelper.AppearanceUpdater helper = (ActionBarHelper.AppearanceUpdater)activity;
				helper.updateToolbarAppearance(null, null, toolbarTintColor, toolbarBackgroundColour);
				// An empty or missing logo gives a null URL.
				String logoUrl = !TextUtils.isEmpty(logoImage) ? BitmapUtils.sourceImageFromSourceSet(logoImage).url : null;
				helper.applyDynamicActionBar("", logoUrl);
			}
		}
	}

    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener()
	{
		@Override
		public void onTabSelected(TabLayout.Tab tab)
		{
			// Read before selectTab moves the pager, so analytics gets the group being left.
			int index = binding.viewpager.getCurrentItem();
			String previousFilterGroup = index != -1 && (index < visibleFilterGroups.size()) ? visibleFilterGroups.get(index) : null;
			selectTab(tab);

			//Analytics
			TextView tabText = (TextView)tab.getCustomView();
			String tabTitle = tabText != null ? (String)tabText.getText() : null;
			App.getAnalytics().trackStorefrontFilterTapped(tabTitle, timelineGroup, previousFilterGroup);
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab)
		{
			// Restores inactive styling on the tab being left.
			updateTab(tab, false);
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab)
		{
			// Tapping the current tab again scrolls its page to the top.
			scrollToTop();
		}
	};

	private void selectTabWithoutAnalyticsEvent(TabLayout.Tab tab)
	{
		// Detaching the listener stops tab.select() from firing analytics or selectTab a second
		// time. It also stops onTabUnselected from running, so the previously selected tab is
		// restyled by hand below.
		binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
		int selectedIndex = binding.tabbar.getSelectedTabPosition();
		if(selectedIndex != -1) {
			updateTab(binding.tabbar.getTabAt(selectedIndex), false);
		}
		tab.select();
		selectTab(tab);
		binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
	}

	private void selectTab(TabLayout.Tab tab)
	{
		updateTab(tab, true);
		// Jumps to the page without a scroll animation.
		binding.viewpager.setCurrentItem(tab.getPosition(), false);
	}

	private void updateTab(TabLayout.Tab tab, boolean active)
	{
		// Position is -1 for a tab not attached to the bar; otherwise it indexes
		// visibleFilterGroups.
		if(theme != null && tab.getPosition() != -1) {
			String filterGroup = visibleFilterGroups.get(tab.getPosition());
			BoltTheme.Storefront.FilterGroup group = theme.filtergroups.get(filterGroup);
			if (group != null) {
				Drawable icon = tab.getIcon();
				if (icon != null) {
					icon.clearColorFilter();
					// The previous filter is cleared first, then the icon is tinted with the
					// group's selected or normal font colour; SRC_ATOP keeps the icon's own
					// transparency.
					icon.setColorFilter(active ? group.selected_font_colour : group.font_colour, android.graphics.PorterDuff.Mode.SRC_ATOP);
				}
				TextView tabText = tab.getCustomView() != null ? (TextView)tab.getCustomView() : null;
				if (tabText != null) {
					tabText.setTypeface(active ? theme.getFilterpicker_selected_font() : theme.getFilterpicker_font());
					tabText.setTextColor(active ? group.selected_font_colour : group.font_colour);
				}
			}
		}
	}

	public void setOnCreateViewListener(Runnable onCreateViewListener) {
		this.onCreateViewListener = onCreateViewListener;
	}

	/**
	 * Each entry is added only when its value is non-null, so a missing timeline group or group_by
	 * key just narrows the match less.
	 */
	private Map<String, String> filterForGroup(String group) {
		Map<String, String> filter = new HashMap<>();
		if (timelineGroup != null) {
			filter.put("timeline_groups", timelineGroup);
		}
		if (filterGroupKey != null) {
			filter.put(filterGroupKey, group);
		}

		return filter;
	}

	public StorefrontFragment fragmentForGroup(String group) {
		// Pages use the same filter that decided the group's visibility, so every visible page has
		// at least one matching feed.
		return StorefrontFragment.create(timelineGroup, group, filterForGroup(group), params);
	}

	public String titleForGroup(String filterGroup) {
		// Looks up the localised string named "storefront_" + key + "_filter_" + group; for key
		// "shop" and group "uk" that is "storefront_shop_filter_uk".
		return StringUtils.getNamedLocalisableString("storefront_" + key +"_filter_" + filterGroup);
	}
}
