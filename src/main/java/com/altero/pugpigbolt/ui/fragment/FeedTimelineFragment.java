/*
 * Timeline screen for one feed, built on TimelineFragment's web view: it downloads the feed's
 * stories, hands them and the feed metadata to the page, and may show a banner advert. onCreate
 * resolves the feed through the parent fragment's FeedResultViewModel, starts a first download and
 * registers broadcast handlers. Responses are handled on the main thread, where they update the
 * stored stories, the timestamps the page reads through the JavaScript bridge and the
 * pull-to-refresh spinner. The timeline appears only once the first successful response and the
 * base class's timeline readiness both hold; a failed first response shows the error state
 * instead.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.viewmodel.FeedResultViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedTimelineFragment extends TimelineFragment {
    private static final String FEED_ID = "com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment.FEED_ID";

    /**
     * Obtained from the parent fragment's ViewModelProvider, so this fragment must be nested
     * inside another fragment or onCreate throws.
     */
    private FeedResultViewModel viewModel = null;

    /*
     * Reference to the feed that populates this Fragment.
     */
    private FeedReference feedReference = null;

    /*
     * Response from StoryFeed
     */

    private StoriesFeed.Response storyFeedResponse = StoriesFeed.Response.EMPTY;

    /**
     * Built in onCreate; handleResponse formats with it, so responses rely on onCreate having run
     * first.
     */
    private DateFormat dateFormat;

    /*
     * Content state.
     */
    private boolean isContentReady = false;

    /*
     * Map of data to update the timelines timestamp info.
     */
    private final JSONObject updateTimeInfo = new JSONObject();

    /**
     * True from the end of onCreateView until onDestroyView; the broadcast handlers skip their
     * work while there is no view.
     */
    private boolean hasCreatedView = false;

    /*
     * Ad support state.
     */
    private View adView = null;
    private ViewGroup adContainerView = null;

    protected String tabGroup = null;
    protected String filterGroup = null;

    /**
     * Running total of absolute scroll distance, counted only until the feed is marked viewed.
     */
    private int totalScrolledY = 0;

    /**
     * Story id and carousel flag are stored under literal keys; this class itself reads back only
     * FEED_ID, TAB_GROUP and FILTER_GROUP.
     */
    public static Fragment create(String feedId, String storyId, Boolean retainCarouselState, String tabGroup, String filterGroup) {
        FeedTimelineFragment f = new FeedTimelineFragment();

        Bundle args = new Bundle();
        args.putString(FEED_ID, feedId);
        args.putString("TIMELINE_STORY_ID", storyId);
        args.putBoolean("RETAIN_CAROUSEL_STATE", retainCarouselState);
        args.putString("TAB_GROUP", tabGroup);
        args.putString("FILTER_GROUP", filterGroup);

        f.setArguments(args);

        return f;
    }

    //region Fragment overrides

    /*
     *  Create a fragment from an associated view by way of a FeedId.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String feedId = getArguments() != null ? getArguments().getString(FEED_ID) : null;

        viewModel = new ViewModelProvider(requireParentFragment()).get(FeedResultViewModel.class);
        feedReference = (feedId != null) ? viewModel.getFeedReference(feedId) : null;

        tabGroup = getArguments() != null ? getArguments().getString("TAB_GROUP") : null;
        filterGroup = getArguments() != null ? getArguments().getString("FILTER_GROUP") : null;

        // Kick off an initial download...
        asyncDownload(true, null);

        // A foregrounded app re-downloads with stale data allowed, but only while the view exists.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.ApplicationForegrounded, bundle -> {
            // App Foregrounded; run download again..
            if (hasCreatedView) {
                asyncDownload(true, null);
            }
        });

        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SessionExpired, bundle -> {
            // Session expired after renewal; we may have a brand new state; reload for it to take effect.
            if (hasCreatedView) {
                reloadWebView();
            }
        });

        // Date formatter to use for updating timeline info:
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Formats times as UTC ISO-8601; both timestamps start at creation time so the page has
        // values before any response.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(new Date()));
        JSONUtils.put(updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        //noinspection ConstantConditions
        if (App.getAdProvider() != null) {
            // The web view is registered with the ad provider before the banner is set up.
            App.getAdProvider().registerWebAdView(webView);
        }

        adContainerView = view.findViewById(R.id.timeline_advert_container);
        initAd();

        swipeRefresh.setColorSchemeColors(App.getTheme().getTimeline_pull_to_refresh_icon_colour());
        swipeRefresh.setProgressBackgroundColorSchemeColor(App.getTheme().getTimeline_pull_to_refresh_background_colour());

        // A pull waits for a fresh response instead of the short stale timeout, and passes
        // DownloadMethod.User so a successful result also prefetches the feed's editions.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            App.getAnalytics().trackTimelinePullToRefresh(getFeedId(), getAnalyticsTabGroup(), getAnalyticsFilterGroup());
            asyncDownload(false, DownloadMethod.User);
        });

        hasCreatedView = true;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        swipeRefresh.setOnRefreshListener(null);
        hasCreatedView = false;

        // Teardown runs only when an ad view was actually created.
        if (null != adView && null != adContainerView) {
            App.getAdProvider().destroyAdView(adView);
            adContainerView.removeAllViews();
            adView = null;
        }
    }

    //endregion

    //region Overrides
    @Override
    FeedReference getFeedReference() {
        return feedReference;
    }

    @Override
    String getFeedId() {
        return null != feedReference ? feedReference.identifier : null;
    }

    @Override
    String getTitle() {
        if (null != feedReference) {
            // e.g. a draft feed titled "Sport" gives "[Draft] Sport".
            return feedReference.isDraft ? "[Draft] " + feedReference.title : feedReference.title;
        } else {
            return "";
        }
    }

    @Override
    protected String getType() {
        return ScreenType.Timeline.name();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return viewModel.getAnalyticsScreenName(this.getFeedId());
    }

    @Override
    protected String getAnalyticsTabGroup() {
        return this.tabGroup;
    }

    @Override
    protected String getAnalyticsFilterGroup() {
        return this.filterGroup;
    }

    @Override
    @NonNull
    protected URLRewriter getUrlRewriter() {
        // Without a resolved feed the app-wide rewriter is used, so this never returns null.
        return feedReference != null ? feedReference.urlRewriter : App.getURLWriter();
    }

    @Override
    protected JSONArray getStories() {
        return storyFeedResponse.getStories();
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        Map<String, JSONObject> feedInfo = new HashMap<>();

        if(feedReference != null) {
            feedInfo.put("feedReference", feedReference.rawEntry);
        }

        // Page specific metadata
        JSONObject metadata = storyFeedResponse.getMetadata();

        // Empty metadata is left out, so the page may receive only the feedReference entry or an
        // empty map.
        if(!(metadata.length() == 0)){
            feedInfo.put("metadata", metadata);
        }

        return feedInfo;
    }

    @Override
    protected TimelineFragment.TimelineBridge getTimelineBridge() {
        return new FeedTimelineFragment.FeedTimelineBridge();
    }

    class FeedTimelineBridge extends TimelineFragment.TimelineBridge {
        /**
         * handleResponse passes this name to PugpigBridgeService.getUpdateScriptFor to build the
         * script that tells the page to update its timestamp.
         */
        protected static final String SCRIPT_UPDATE_TIME = "updateTime";

        @JavascriptInterface
        public String updateTime() {
            return updateTimeInfo.toString();
        }
    }

    @Override
    protected void onRetryButtonClicked() {
        // Retry allows stale data, so a cached copy can satisfy it within the short timeout.
        asyncDownload(true, null);

        super.onRetryButtonClicked();
    }

    @Override
    protected void timelineDidScrollY(int oldY, int newY) {
        String feedId = getFeedId();

        // e.g. with a major screen size of 2000px the feed is marked viewed after more than 1000px
        // of movement; up and down both count because of the absolute value.
        if (!TextUtils.isEmpty(feedId) && !FeedReference.hasViewedFeed(feedId)) {
            totalScrolledY += Math.abs(oldY - newY);

            if (totalScrolledY > App.getDevice().getScreenMajorSize() / 2) {
                FeedReference.setFeedViewed(feedId);
            }
        }
    }

    @Override
    protected void showTimeline() {
        // Content arriving alone shows nothing until the base class's isTimelineReady is also
        // true; swipe refresh is enabled only once the timeline is shown.
        if (isContentReady && isTimelineReady) {
            super.showTimeline();
            swipeRefresh.setEnabled(true);
        }
    }
    //endregion

    //region Async retrieval and handling of response

    /*
     * Downloads the feed needed to populate the view.  When stale portions are allowed it uses a
     * short timeout and falls back to stale data; otherwise it waits for a fresh response.
     */

    private void asyncDownload(boolean allowStalePortions, @Nullable DownloadMethod downloadMethod) {
        // With no feed nothing is fetched, so content never becomes ready.
        if (feedReference == null) {
            return;
        }

        // Stale allowed means Timeout(2L) with stale fallback caching; otherwise
        // Timeout.distantFuture with standard HTTP caching.
        Timeout timeout = allowStalePortions ? new Timeout(2L) : Timeout.distantFuture;
        CachePolicy cachePolicy = allowStalePortions ? CachePolicy.HTTP_STANDARD_STALE_FALLBACK : CachePolicy.HTTP_STANDARD;

        // Handle the response on the main thread.
        StoriesFeed.fetch(feedReference, cachePolicy, timeout, response -> new Handler(Looper.getMainLooper()).post(() -> {
            handleResponse(response);

            // Prefetch runs only for a successful user refresh; the initial, retry and foreground
            // loads pass null.
            if (downloadMethod != null && response.isSuccessful()) {
                App.getEditionLibrary().prefetch(feedReference.identifier, downloadMethod);
            }
        }));
    }

    private void handleResponse(StoriesFeed.Response response) {
        boolean isResponseSuccess = response.isSuccessful();

        App.getLog().i("Timeline updated: feedId:%s sent-%s changed-%s (%s)", getFeedId(), isContentReady, response.hasChanged(), dateFormat.format(new Date(response.getResponseTimestamp())));

        // A failed response keeps the earlier stories, but the timestamps below are still moved to
        // its time.
        if (isResponseSuccess) {
            this.storyFeedResponse = response;
        }

        Date lastUpdatedDate = new Date(response.getResponseTimestamp());

        // Update model for updating the time displayed in the timeline:
        JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(lastUpdatedDate));
        JSONUtils.put(updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        // Hold this value locally; the condition can change when we reset the flag.
        boolean timelineIsPullToRefresh = swipeRefresh != null ? swipeRefresh.isRefreshing() : false;

        if (timelineIsPullToRefresh) {
            swipeRefresh.setRefreshing(false);
        }

        // The update script runs only once the base class reports the page ready.
        if (isPageReady) {
            // Update the JavaScript model for the timestamp.
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(FeedTimelineBridge.SCRIPT_UPDATE_TIME), null);
        }

        // The reason is "PullToRefresh" only when the spinner was showing, and null otherwise.
        updateTimeline(timelineIsPullToRefresh ? "PullToRefresh" : null);

        // Trigger (if valid) only if we are currently loading.
        if (!isContentReady) {
            if (isResponseSuccess) {
                // Flag that we have loaded content.
                isContentReady = true;

                // Show timeline; this will only show once the timeline is also ready.
                showTimeline();
            } else {
                // Failed to load and no stale content exists; show retry.
                showError();
            }
        }
    }
    //endregion

    //region Ad code

    private void initAd() {
        if (feedReference != null) {
            // The unit id comes from the feed itself, then from a category with the ad unit
            // scheme; an advert is made only if an id is found and the user's disable_adverts
            // attribute is not "true".
            String dfpAdUnitId = null;

            if (App.getAdProvider() != null) {
                // First, by way of the feed reference's ad unit id
                dfpAdUnitId = feedReference.dfpAdUnitId;

                // Second, by way of the scheme
                if (TextUtils.isEmpty(dfpAdUnitId)) {
                    Category adCategory = (feedReference).categoryWithScheme("http://schema.pugpig.com/dfpadunitid");

                    if (null != adCategory) {
                        dfpAdUnitId = adCategory.term;
                    }
                }

                if (!TextUtils.isEmpty(dfpAdUnitId) && !"true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"))) {
                    Bundle extras = new Bundle();
                    extras.putString("platform", "app");
                    extras.putString("site", "mobile");
                    extras.putString("position", "bottom_leaderboard");

                    Map<String, String[]> taxonomy = feedReference.taxonomy();

                    // Each taxonomy key becomes a string-array extra next to the fixed platform,
                    // site and position targeting values.
                    for (String key : taxonomy.keySet()) {
                        extras.putStringArray(key, taxonomy.get(key));
                    }

                    adView = App.getAdProvider().adViewForId(getActivity(), dfpAdUnitId, extras, new AdProvider.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The container is shown or hidden according to how the ad load ends.
                            adContainerView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailed() {
                            adContainerView.setVisibility(View.GONE);
                        }
                    });

                    // adViewForId may return null; then nothing is added and onDestroyView skips
                    // the ad teardown.
                    if (null != adView) {
                        adContainerView.addView(adView);
                        adContainerView.setBackgroundColor(App.getTheme().timeline_ad_background_colour);
                    }
                }
            }
        }
    }

    //endregion
}
