/*
 * Builds the bottom navigation from the config's visible tabs and swaps the chosen tab's fragment
 * into the content view. It also themes the toolbar through TabToolbar. show() interprets each
 * intent: either a dynamic timeline with the tab bar hidden and an up button, or a tab chosen from
 * the restored name, the intent's tab name, or the first visible tab. selectTab() is the single
 * path that updates selectedTab, the navigation selection, the content fragment and the options
 * menu. Each fragment themes the toolbar by running its onCreateView callback, and TabToolbar
 * keeps the current tint and logo so that menus rebuilt later and logos loaded later match the
 * most recent request.
 */
package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.fragment.WebViewFragment;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The main screen: the config's visible custom_tabs in the bottom navigation, the selected tab's
 * fragment in the content view, and the toolbar the tab (or its fragment) themes. Started with
 * TIMELINE_DYNAMIC_ID or TIMELINE_DYNAMIC it shows that dynamic timeline instead, over the tabs.
 */
public class TabContainerActivity extends BaseActivity implements ActionBarHelper.AppearanceUpdater {

    /**
     * Extra keys read by show(); a deep link opens this screen with them to pick a tab, a timeline
     * feed and story, a web query or a dynamic timeline.
     */
    public static final String TCSA_SELECTED_TAB_NAME = "TCSA_SELECTED_TAB_NAME";
    public static final String TCSA_SELECTED_FEED_ID = "TCSA_SELECTED_FEED_ID";
    public static final String TCSA_SELECTED_STORY_ID = "TCSA_SELECTED_STORY_ID";
    public static final String WEB_ENCODED_QUERY = "WEB_ENCODED_QUERY";
    public static final String TAB_GROUP = "TAB_GROUP";
    public static final String FILTER_GROUP = "FILTER_GROUP";
    public static final String TIMELINE_DYNAMIC_ID = "TIMELINE_DYNAMIC_ID";
    public static final String TIMELINE_DYNAMIC = "TIMELINE_DYNAMIC";
    public static final String RETAIN_CONTENT_CAROUSEL_STATE = "RETAIN_CONTENT_CAROUSEL_STATE";

    /**
     * Holds the selected tab's name across recreation; show() prefers it to the intent's tab name.
     */
    private static final String STATE_SELECTED_TAB = "TabContainerActivity.SELECTED_TAB";

    private ActivityTabcontainerBinding binding;
    private TabToolbar tabToolbar;
    private final List<BoltConfig.CustomTab> tabs = new ArrayList<>();
    /**
     * Null while a dynamic timeline is showing, and while no tab has been selected yet.
     */
    private BoltConfig.CustomTab selectedTab;
    /**
     * When true, back closes the screen directly and the toolbar gets no tab buttons.
     */
    private boolean isDynamic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_tabcontainer);
        binding.setTheme(App.getTheme());
        setSupportActionBar(binding.toolbar);
        // Must exist before show() and configureNavigationBar() run, because the fragments'
        // onCreateView callbacks and the menu callbacks use it.
        tabToolbar = new TabToolbar(this, binding.toolbar, binding.toolbarFrame, binding.toolbarCustomView);

        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, getSupportFragmentManager());

        configureNavigationBar();

        // On recreation the saved tab is restored, and show() then drops the intent's feed, story
        // and web query so they are not applied a second time.
        String restoredTab = savedInstanceState != null ? savedInstanceState.getString(STATE_SELECTED_TAB) : null;
        show(getIntent(), restoredTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedTab != null) {
            outState.putString(STATE_SELECTED_TAB, selectedTab.name);
        }
    }

    private void configureNavigationBar() {
        BoltTheme theme = App.getTheme();

        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            // Hidden tabs are skipped, and the list stops at the bar's maximum item count; with a
            // maximum of 5 and 7 visible tabs, the last 2 are never shown.
            if (!tab.hidden && tabs.size() < binding.navigationbar.getMaxItemCount()) {
                tabs.add(tab);
            }
        }

        Menu menu = binding.navigationbar.getMenu();
        menu.clear();
        for (int i = 0; i < tabs.size(); i++) {
            BoltConfig.CustomTab tab = tabs.get(i);
            // Both the item id and the order are the index in tabs, so the selection listener maps
            // an item back with tabs.get(item.getItemId()).
            menu.add(Menu.NONE, i, i, tabTitle(tab)).setIcon(tabIcon(theme, tab.name));
        }

        int[][] states = new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} };
        // Clearing the bar's icon tint keeps the colours that tabIcon baked into each state
        // drawable.
        binding.navigationbar.setItemIconTintList(null);
        binding.navigationbar.setItemTextColor(new ColorStateList(states,
                new int[] { theme.getTimeline_tabbar_selectedTintColour(), theme.getTimeline_tabbar_tintColour() }));
        binding.navigationbar.setBackgroundColor(theme.getTimeline_tabbar_backgroundColour());
        // A single tab needs no bar.
        binding.navigationbar.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);

        binding.navigationbar.setOnItemSelectedListener(item -> {
            BoltConfig.CustomTab tab = tabs.get(item.getItemId());
            // selectTab sets selectedTab before it calls setSelectedItemId, so the listener call
            // that setSelectedItemId triggers sees the same tab and does not track the tap or
            // select the tab again.
            if (tab != selectedTab) {
                App.getAnalytics().trackTabBarTapped(tab.name);
                selectTab(tab, null, null, null, false, null, null);
            }
            return true;
        });
        // Tapping the tab that is already selected scrolls its content to the top.
        binding.navigationbar.setOnItemReselectedListener(item -> scrollToTop());
    }

    // The tab's icon from the theme's menu_iconImages, with its selected image and colours where the theme has them
    private static Drawable tabIcon(BoltTheme theme, String tabName) {
        String image = theme.menu_iconImages.get(tabName);
        // With no selected image for the tab, the normal image serves both states. A key present
        // but mapped to null gives a null selected icon, and then the plain icon is used.
        String selectedImage = theme.selected_menu_iconImages.containsKey(tabName) ? theme.selected_menu_iconImages.get(tabName) : image;
        Integer colour = theme.menu_iconColours.get(tabName);
        Integer selectedColour = theme.selected_menu_iconColours.get(tabName);

        Drawable icon = theme.getIcon(image);
        Drawable selectedIcon = theme.getIcon(selectedImage);
        // If either image is missing, the untinted icon, which may itself be null, is used without
        // state colours.
        if (icon == null || selectedIcon == null) {
            return icon;
        }

        StateListDrawable stateIcon = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the checked state is added
        // first and the empty catch-all last.
        stateIcon.addState(new int[] { android.R.attr.state_checked },
                BoltTheme.getTintedDrawable(selectedIcon, selectedColour != null ? selectedColour : theme.getTimeline_tabbar_selectedTintColour()));
        stateIcon.addState(new int[] {},
                BoltTheme.getTintedDrawable(icon, colour != null ? colour : theme.getTimeline_tabbar_tintColour()));
        return stateIcon;
    }

    private void show(Intent intent, String restoredTab) {
        boolean retain = intent.getBooleanExtra(RETAIN_CONTENT_CAROUSEL_STATE, false);
        String tabGroup = intent.getStringExtra(TAB_GROUP);
        String filterGroup = intent.getStringExtra(FILTER_GROUP);
        String dynamicId = intent.getStringExtra(TIMELINE_DYNAMIC_ID);
        String dynamicName = intent.getStringExtra(TIMELINE_DYNAMIC);

        // Either extra switches to a dynamic timeline; when both are set, the feed id wins.
        if (!TextUtils.isEmpty(dynamicId) || !TextUtils.isEmpty(dynamicName)) {
            // A dynamic timeline is pushed over the tabs: no tab bar, back goes to the screen below
            isDynamic = true;
            selectedTab = null;
            binding.navigationbar.setVisibility(View.GONE);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The dynamic timeline starts with the plain timeline toolbar (empty title, toolbar
            // shown), which its fragment can then change.
            Runnable onCreateView = () -> tabToolbar.applyTab(BoltConfig.TabType.timeline, "", false);
            showFragment(!TextUtils.isEmpty(dynamicId)
                    ? TimelineGroupFragment.createForFeedId(dynamicId, retain, tabGroup, filterGroup, onCreateView)
                    : TimelineGroupFragment.createDynamic(dynamicName, retain, tabGroup, filterGroup, onCreateView));
            return;
        }

        isDynamic = false;
        // A later intent can leave dynamic mode, so the bar, and the up button's absence, are
        // restored here.
        binding.navigationbar.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        boolean restoring = restoredTab != null;
        BoltConfig.CustomTab tab = visibleTab(restoring ? restoredTab : intent.getStringExtra(TCSA_SELECTED_TAB_NAME));
        // An unknown or hidden tab name falls back to the first visible tab. If every tab is
        // hidden, the first configured tab is used, which assumes the config has at least one tab.
        if (tab == null) {
            tab = tabs.isEmpty() ? App.getConfig().tabs.get(0) : tabs.get(0);
        }

        selectTab(tab,
                restoring ? null : intent.getStringExtra(TCSA_SELECTED_FEED_ID),
                restoring ? null : intent.getStringExtra(TCSA_SELECTED_STORY_ID),
                restoring ? null : intent.getStringExtra(WEB_ENCODED_QUERY),
                retain, tabGroup, filterGroup);
    }

    private BoltConfig.CustomTab visibleTab(String name) {
        for (BoltConfig.CustomTab tab : tabs) {
            if (tab.name.equals(name)) {
                return tab;
            }
        }
        return null;
    }

    private void selectTab(BoltConfig.CustomTab tab, String feedId, String storyId, String webEncodedQuery,
                           boolean retain, String tabGroup, String filterGroup) {
        selectedTab = tab;

        int index = tabs.indexOf(tab);
        // A hidden tab has index -1 and leaves the bar's selection alone; the equality check
        // avoids re-selecting the item that is already checked.
        if (index >= 0 && binding.navigationbar.getSelectedItemId() != index) {
            binding.navigationbar.setSelectedItemId(index);
        }

        showFragment(createTabFragment(tab, feedId, storyId, webEncodedQuery, retain, tabGroup, filterGroup,
                () -> tabToolbar.applyTab(tab)));
        // Rebuilds the toolbar buttons for the new tab.
        invalidateOptionsMenu();
    }

    private void showFragment(Fragment fragment) {
        // An unsupported tab type yields null, and the previous content stays in place.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(binding.contentview.getId(), fragment)
                    .commit();
        }
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(binding.contentview.getId());
    }

    private void scrollToTop() {
        Fragment fragment = currentFragment();
        if (fragment instanceof TimelineGroupFragment) {
            ((TimelineGroupFragment) fragment).scrollToTop();
        } else if (fragment instanceof StorefrontGroupFragment) {
            ((StorefrontGroupFragment) fragment).scrollToTop();
        } else if (fragment instanceof TimelineFragment) {
            ((TimelineFragment) fragment).scrollToTop();
        } else if (fragment instanceof WebViewFragment) {
            ((WebViewFragment) fragment).scrollToTop();
        }
    }

    private boolean isScrolledToTop() {
        Fragment fragment = currentFragment();
        if (fragment instanceof TimelineGroupFragment) {
            return ((TimelineGroupFragment) fragment).isScrolledToTop();
        } else if (fragment instanceof StorefrontGroupFragment) {
            return ((StorefrontGroupFragment) fragment).isScrolledToTop();
        } else if (fragment instanceof TimelineFragment) {
            // A TimelineFragment counts as at its top when its vertical scroll position is 0.
            return ((TimelineFragment) fragment).getScrollYPosition() == 0;
        }
        // Fragments that cannot report their scroll position count as at the top, so back leaves
        // them at once.
        return true;
    }

    @Override
    public void onBackPressed() {
        // A timeline scrolled down goes back to its top first
        if (!isDynamic && !isScrolledToTop()) {
            scrollToTop();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is shown only for a dynamic timeline, and it closes this screen to return to the
        // screen below.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A null tab adds no buttons, so a dynamic timeline's toolbar has no buttons.
        tabToolbar.populateMenu(menu, isDynamic ? null : selectedTab);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not the tab's buttons fall through to the default handling.
        return tabToolbar.onMenuItemSelected(item, isDynamic ? null : selectedTab) || super.onOptionsItemSelected(item);
    }

    // ActionBarHelper.AppearanceUpdater

    @Override
    public void applyDynamicActionBar(String title, String logoUrl) {
        tabToolbar.applyDynamicActionBar(title, logoUrl);
    }

    @Override
    public void updateToolbarAppearance(String theme, Typeface typeface, int textColour, int backgroundColour) {
        // The theme name is not used; only the font and colours reach the toolbar.
        tabToolbar.updateAppearance(typeface, textColour, backgroundColour);
    }

    /**
     * The fragment that shows a custom tab, by the tab's type.
     * @param feedId the timeline's feed, or the storefront's filter group, to select
     * @param storyId the story to show in the timeline
     * @param webEncodedQuery a query appended to a web tab's URL
     * @param onCreateView run when the fragment creates its view (the host themes its toolbar for the tab)
     */
    public static Fragment createTabFragment(BoltConfig.CustomTab tab, String feedId, String storyId, String webEncodedQuery,
                                             boolean retainCarouselState, String tabGroup, String filterGroup, Runnable onCreateView) {
        // Each tab type maps to its own fragment, and feedId reaches only the timeline and
        // storefront types.
        switch (tab.type) {
            case timeline:
                return TimelineGroupFragment.create(tab.name, feedId, storyId, retainCarouselState, tabGroup, filterGroup, onCreateView);
            case storefront:
                return StorefrontGroupFragment.create(tab.name, feedId, tab.parameters, onCreateView);
            case settings:
                return SettingsFragment.create(tab.name, onCreateView);
            case saved_timeline:
                return SavedTimelineFragment.create(tab.name, onCreateView);
            case webview:
                // A web tab scrolls unless parameters.scrollable is false.
                return WebViewFragment.create(tab.name, webTabUrl(tab, webEncodedQuery), tab.parameters.optBoolean("scrollable", true), onCreateView);
            default:
                App.getLog().w("Tab %s has no screen for type %s", tab.name, tab.type);
                return null;
        }
    }

    // A web tab's parameters.url (relative to the live domain if it has no scheme), with the deep link's query added
    private static String webTabUrl(BoltConfig.CustomTab tab, String webEncodedQuery) {
        // optString gives "" for a missing url, so the tab then gets a null URL.
        String url = tab.parameters.optString("url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Uri uri = Uri.parse(url);
        // A relative url is joined to sourceBaseUrl with exactly one slash: "news/a" and "/news/a"
        // both become base + "/news/a".
        if (uri.getScheme() == null) {
            uri = Uri.parse(App.INSTANCE.sourceBaseUrl + (url.startsWith("/") ? "" : "/") + url);
        }
        if (!TextUtils.isEmpty(webEncodedQuery)) {
            String query = uri.getEncodedQuery();
            // The deep link's query is appended to any existing one: url "page?a=1" with query
            // "b=2" gives "page?a=1&b=2".
            uri = uri.buildUpon().encodedQuery(TextUtils.isEmpty(query) ? webEncodedQuery : query + "&" + webEncodedQuery).build();
        }
        return uri.toString();
    }

    /**
     * The tab's title: the localisable string tab_&lt;name&gt;_title, else the tab's name.
     */
    public static String tabTitle(BoltConfig.CustomTab tab) {
        // Locale.US keeps the formatted key the same under every device locale: tab "home" looks
        // up "tab_home_title".
        String title = StringUtils.getNamedLocalisableString(String.format(Locale.US, "tab_%s_title", tab.name));
        return TextUtils.isEmpty(title) ? tab.name : title;
    }

    /**
     * The toolbar of a screen that shows a custom tab (this one and ExternalTabActivity): its colours, title or logo,
     * and the tab's trailing toolbar buttons.
     */
    public static class TabToolbar {
        private final AppCompatActivity activity;
        private final Toolbar toolbar;
        private final View toolbarFrame;
        private final FrameLayout toolbarCustomView;
        /**
         * The colour used to tint the buttons that populateMenu adds; updateAppearance replaces
         * it.
         */
        private int tintColour;
        private Typeface titleTypeface;
        /**
         * The logo most recently requested; an image load that finishes late compares its URL
         * against this value before showing anything.
         */
        private String logoUrl;

        public TabToolbar(AppCompatActivity activity, Toolbar toolbar, View toolbarFrame, FrameLayout toolbarCustomView) {
            this.activity = activity;
            this.toolbar = toolbar;
            this.toolbarFrame = toolbarFrame;
            this.toolbarCustomView = toolbarCustomView;
            this.tintColour = App.getTheme().getTimeline_toolbar_tintColour();
        }

        public void applyTab(BoltConfig.CustomTab tab) {
            applyTab(tab.type, tabTitle(tab), tab.toolbarHidden);
        }

        /**
         * The toolbar's look for a tab of this type, before its fragment adjusts it.
         */
        public void applyTab(BoltConfig.TabType type, String title, boolean hidden) {
            BoltTheme theme = App.getTheme();
            toolbarFrame.setVisibility(hidden ? View.GONE : View.VISIBLE);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Elevation is reset on every tab change, since a fragment may have changed it.
                actionBar.setElevation(activity.getResources().getDimension(R.dimen.toolbar_elevation));
            }

            switch (type) {
                case settings:
                    updateAppearance(theme.getSettings_toolbar_titleFont(), theme.getSettings_toolbar_tintColour(), theme.getSettings_toolbar_backgroundColour());
                    showTitle(title);
                    break;
                case saved_timeline:
                    updateAppearance(theme.getSaved_toolbar_titleFont(), theme.getSaved_toolbar_tintColour(), theme.getSaved_toolbar_backgroundColour());
                    showTitle(title);
                    break;
                case webview:
                    updateAppearance(theme.getCustom_web_toolbar_titleFont(), theme.getCustom_web_toolbar_tintColour(), theme.getCustom_web_toolbar_backgroundColour());
                    showTitle(title);
                    break;
                default:
                    // Timelines and storefronts: the app's timeline toolbar, which their fragments then theme
                    updateAppearance(null, theme.getTimeline_toolbar_tintColour(), theme.getTimeline_toolbar_backgroundColour());
                    // An empty title with no logo URL shows the theme's timeline logo, if it has
                    // one, else an empty title.
                    applyDynamicActionBar("", null);
                    break;
            }
        }

        public void updateAppearance(Typeface typeface, int textColour, int backgroundColour) {
            // Stored before the menu is invalidated, so the rebuilt buttons use the new tint and
            // later titles use the new font.
            tintColour = textColour;
            titleTypeface = typeface;

            toolbarFrame.setBackgroundColor(backgroundColour);
            toolbar.setBackgroundColor(backgroundColour);
            toolbar.setTitleTextColor(textColour);
            if (toolbar.getNavigationIcon() != null) {
                // The up arrow follows the text colour too.
                toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(toolbar.getNavigationIcon(), textColour));
            }
            ThemeUtils.themeStatusBar(activity.getWindow(), backgroundColour);

            // Re-tint the toolbar buttons
            activity.invalidateOptionsMenu();
        }

        /**
         * Shows the logo at logoUrl (a URL or a bundle image), else the theme's timeline logo, else the title.
         */
        public void applyDynamicActionBar(String title, String logoUrl) {
            // Recorded before the asynchronous load, so the callback can tell whether a newer call
            // has replaced it.
            this.logoUrl = logoUrl;
            if (!TextUtils.isEmpty(logoUrl)) {
                // If the image fails to load, the callback receives null, and the title or the
                // theme's logo is shown instead.
                BoltBundle.activeBundle.getBitmapDrawable(logoUrl, drawable -> {
                    // A later call may have changed the logo meanwhile
                    if (TextUtils.equals(logoUrl, this.logoUrl)) {
                        if (drawable != null) {
                            showLogo(drawable);
                        } else {
                            showTitleOrThemeLogo(title);
                        }
                    }
                });
            } else {
                showTitleOrThemeLogo(title);
            }
        }

        private void showTitleOrThemeLogo(String title) {
            Drawable logo = App.getTheme().getTimeline_toolbarImage();
            if (logo != null) {
                showLogo(logo);
            } else {
                showTitle(title);
            }
        }

        private void showLogo(Drawable logo) {
            // The title is cleared so that only the logo shows in the custom view.
            setTitle("");
            ActionBarHelper.setLogoForActionBarView(activity, toolbarCustomView, logo);
        }

        private void showTitle(String title) {
            // Clearing logoUrl makes any pending logo load fail the check in its callback, so it
            // cannot cover this title.
            this.logoUrl = null;
            toolbarCustomView.removeAllViews();
            setTitle(title);
        }

        private void setTitle(String title) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // A null or empty title shows as "".
                actionBar.setTitle(TextUtils.isEmpty(title) ? "" : BoltTheme.styledStringWithFont(title, titleTypeface));
            }
        }

        /**
         * Adds the tab's trailing toolbar buttons (type url), with the theme's toolbar_buttonIcons.
         */
        public void populateMenu(Menu menu, BoltConfig.CustomTab tab) {
            if (tab == null) return;

            BoltTheme theme = App.getTheme();
            // Each item id is the icon's index in toolbarIcons, non-url icons included, so
            // onMenuItemSelected maps an id straight back to its icon; skipped icons just leave
            // gaps in the ids.
            for (int i = 0; i < tab.toolbarIcons.size(); i++) {
                BoltConfig.CustomTab.ToolbarIcon icon = tab.toolbarIcons.get(i);
                if (icon.type == BoltConfig.CustomTab.ToolbarIcon.Type.url) {
                    MenuUtils.addMenuItem(menu, i, icon.name, theme.getIcon(theme.toolbar_buttonIcons.get(icon.name)), ColorStateList.valueOf(tintColour));
                }
            }
        }

        /**
         * Opens a toolbar button's link, the localisable string toolbar_button_&lt;name&gt;_url.
         * @return true if the item was one of the tab's buttons
         */
        public boolean onMenuItemSelected(MenuItem item, BoltConfig.CustomTab tab) {
            // Ids outside the tab's icons belong to other menu items, and returning false lets the
            // activity handle them.
            if (tab == null || item.getItemId() < 0 || item.getItemId() >= tab.toolbarIcons.size()) {
                return false;
            }

            BoltConfig.CustomTab.ToolbarIcon icon = tab.toolbarIcons.get(item.getItemId());
            // Button "share" reads the string "toolbar_button_share_url".
            String url = StringUtils.getNamedLocalisableString(String.format(Locale.US, "toolbar_button_%s_url", icon.name));
            if (TextUtils.isEmpty(url)) {
                App.getLog().w("Toolbar button %s has no url", icon.name);
            } else {
                App.getAnalytics().trackToolbarIconTapped(url);
                App.handleDeepLink(activity, Uri.parse(url), new App.DeepLinkSource("Toolbar"), false);
            }
            // The tap counts as handled even when no url is configured, so it goes no further.
            return true;
        }
    }
}
