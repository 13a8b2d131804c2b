/*
 * Shows a web search page in a browser controller. A static search URL, shared by all instances,
 * is set from an OPDS feed by configureWithFeed, and canPerformGlobalSearch reports whether one
 * exists. Each instance loads that URL, with the user's search token appended when there is one.
 * It subscribes to auth change notifications in init and unsubscribes in onDestroy. Each change
 * re-derives the URL and reloads only if it differs from the one last loaded.
 */
package com.altero.pugpig.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class GlobalSearchViewController extends BrowserViewController {

    /**
     * The URL last loaded, kept so that repeated auth notifications do not reload an unchanged
     * page.
     */
    private URL activeSearchUrl;

    /**
     * Null when the configured feed advertises no search link.
     */
    static protected URL globalSearchUrl;
    public static boolean canPerformGlobalSearch() {
        return globalSearchUrl != null;
    }

    public static void configureWithFeed(OPDSFeed feed) {
        // If the feed advertises search, point at the search page under its base URL
        globalSearchUrl = feed.stringFromQuery("/atom:feed/atom:link[@rel='search']/@href") != null ? URLUtils.URLWithString("/search.html", feed.baseURL()) : null;
    }

    @Override
    public void init() {
        super.init();

        PPTheme.currentTheme().setOrientation(this, "Picker.GlobalSearch.LockOrientation");

        // Subscribe to auth status changes
        NotificationCenter.addObserver(this, "authStatusChanged", "KGAuthChangeNotification", null);
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        KGAnalyticsManager.sharedInstance().setScreen("/Search");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // Add space for status bar
        ((FrameLayout.LayoutParams) view().getLayoutParams()).topMargin = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);

        // A bottom navigation bar is added only when the config has a search tab; the web view's
        // bottom margin then matches the bar height so the bar does not cover the page.
        if (PPConfig.sharedConfig().hasTabOfType("search")) {
            getLayoutInflater().inflate(R.layout.bottom_navigation, view());
            BottomNavigationView toolbar = (BottomNavigationView) findViewById(R.id.navigationbar);
            if (toolbar != null) {
                int height = PPTheme.dimenResourceValueInPixels(R.dimen.bottom_navigation_height);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                params.gravity = Gravity.BOTTOM;
                toolbar.setLayoutParams(params);
                ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin = height;
                toolbar.setSelectedTab("search");
            }
        }
        PPTheme theme = PPTheme.currentTheme();
        setBackgroundColor(theme.colorForKey("Picker.GlobalSearch.BackgroundColor"));

        // The first call loads the page, since activeSearchUrl starts out null.
        reloadIfSearchUrlChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribe from auth status changes
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    private void reloadIfSearchUrlChanged() {
        URL searchUrl = this.searchUrl();

        // Only a differing URL is recorded; if the new URL is null it is recorded but nothing is
        // loaded, so the page already shown stays.
        if (! URLUtils.URLIsEqualToURL(searchUrl, this.activeSearchUrl)) {
            this.activeSearchUrl = searchUrl;

            if (this.activeSearchUrl != null) {
                loadURL(this.activeSearchUrl);
            }
        }
    }

    private URL searchUrl()
    {
        if (GlobalSearchViewController.globalSearchUrl == null) {
            return null;
        }

        PPPurchasesManager sharedManager = PPPurchasesManager.sharedManager();

        String token = sharedManager.userInfoKey("http://schema.pugpig.com/attribute/user_search_token");

        // Without a token, the plain search URL is returned.
        if (!TextUtils.isEmpty(token)) {
            String url = globalSearchUrl.toExternalForm();

            String separator;

            // The separator depends on whether the URL already has a query: with no '?' it is "?";
            // for "search.html?a=1" it is "&"; for "search.html?" ending in '?' it is empty.
            int index = url.indexOf('?');

            if (index == -1) {
                separator = "?";
            } else if (index + 1 < url.length()) {
                separator = "&";
            } else {
                separator = "";
            }

            // The token is appended exactly as stored.
            return URLUtils.URLWithString(url + separator  + token);
        }

        return globalSearchUrl;
    }

    /**
     * Registered by name as the observer method in init; a change in auth status may change the
     * token, and so the search URL.
     */
    private void authStatusChanged() {
        reloadIfSearchUrlChanged();
    }
}
