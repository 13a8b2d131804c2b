/*
 * Hosts a story timeline rendered by a shared HTML page in a WebView and exposes a JavaScript
 * bridge that the page uses to pull its configuration and story JSON and to call back for
 * navigation, audio, analytics and paywall handling. onCreate reads the arguments and registers
 * broadcast actions, onCreateView styles the error view and shows the loading mask, and
 * initTimeline configures the WebView and starts the load. Readiness comes in two stages:
 * isPageReady is set on the first onPageFinished, which arms a watchdog, and isTimelineReady is
 * set when the page calls timelineIsReady. If the watchdog fires first, or the current URL fails
 * to load, showError blanks the page and offers a retry that runs reloadWebView again. Subclasses
 * supply the feed id, stories, extra timeline info, analytics groups and the URL rewriter.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class TimelineFragment extends Fragment {

    /**
     * Argument key for an optional story id, which timelineInfo appends to sourceURL as a "#"
     * fragment.
     */
    public static final String TIMELINE_STORY_ID = "TIMELINE_STORY_ID";
    /**
     * Argument key for a flag that is passed unchanged to ContentActivity.start when an article is
     * opened.
     */
    public static final String RETAIN_CAROUSEL_STATE = "RETAIN_CAROUSEL_STATE";

    public static final String FILTER_GROUP = "FILTER_GROUP";
    public static final String TAB_GROUP = "TAB_GROUP";

    /**
     * Null unless the arguments carry TIMELINE_STORY_ID; while null, no fragment is added to
     * sourceURL.
     */
    protected String timelineStoryId = null;
    protected boolean retainCarouselState = false;

    protected WebView webView = null;

    private LoadingErrorViewHelper errorViewHelper = null;

    /**
     * Set on the first onPageFinished after each reloadWebView and reset there, so the watchdog is
     * armed at most once per load.
     */
    protected boolean isPageReady = false;
    /**
     * Becomes true only when the page calls timelineIsReady. Until then, load errors and the
     * watchdog may show the error view, onPause leaves the WebView running and text size
     * broadcasts are ignored.
     */
    protected boolean isTimelineReady = false;
    private LoadingMaskHelper loadingMaskHelper;
    /**
     * Milliseconds, counted from onPageFinished rather than from the start of the load.
     */
    private final static int timelineGuardTimeout = 10000;
    /**
     * Posted on the WebView so reloadWebView can cancel it with removeCallbacks; it does nothing
     * if the page reported ready in time.
     */
    private final Runnable timelineWatchdog = () -> {
        if (!isTimelineReady) {
            App.getLog().d("Timeline %s failed to load content (watchdog) - should reset timelines?", getFeedId());
            showError();
        }
    };
    private AppBroadcastReceiver broadcastReceiver;
    /**
     * Filled in onCreate and then handed to AppBroadcastReceiver.register; each action runs a
     * bridge update script so the page re-reads that state.
     */
    protected HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastReceiverActions = new HashMap<>();
    abstract String getFeedId();

    abstract FeedReference getFeedReference();

    protected abstract Map<String, JSONObject> getTimelineInfo();
    protected abstract JSONArray getStories();

    protected abstract String getType();

    abstract String getTitle();
    protected abstract String getAnalyticsScreenName();
    protected abstract String getAnalyticsTabGroup();
    protected abstract String getAnalyticsFilterGroup();
    protected abstract URLRewriter getUrlRewriter();

    /**
     * Called from the WebView scroll listener on every scroll change; the default does nothing.
     */
    protected void timelineDidScrollY(int scrollY, int oldScrollY) {}

    protected SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        timelineStoryId = getArguments() != null ? getArguments().getString(TIMELINE_STORY_ID) : null;
        retainCarouselState = getArguments() != null && getArguments().getBoolean(RETAIN_CAROUSEL_STATE);
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.StoryMarkedRead, (bundle) -> updateTimelineReadStories());
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SavedTimelineUpdated, (bundle) -> updateTimelineSavedStories());
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.TextSizeChanged, (bundle) -> {
            // Font size is injected again only for a ready timeline, because earlier loads get it
            // from onPageFinished anyway.
            if (isTimelineReady && webView != null) WebViewHelper.injectFontSize(webView, webView.getUrl());
        });
        // Registered against the application context and unregistered in onDestroy.
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), broadcastReceiverActions);
        super.onCreate(savedInstanceState);
    }

    private ViewGroup paywallOverlayContainerView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timeline, container, false);

        webView = rootView.findViewById(R.id.timeline_webview);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);

        // Pull to refresh starts disabled; the field is protected, so subclasses can turn it on.
        swipeRefresh.setEnabled(false);

        paywallOverlayContainerView = rootView.findViewById(R.id.paywall_banner_container);

        errorViewHelper = new LoadingErrorViewHelper(rootView.findViewById(R.id.timeline_error));
        errorViewHelper.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        errorViewHelper.title.setTypeface(App.getTheme().getTimeline_error_intro_font());
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_title));
        errorViewHelper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        errorViewHelper.message.setTypeface(App.getTheme().getTimeline_error_description_font());
        errorViewHelper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));
        errorViewHelper.retryButton.setOnClickListener(v -> onRetryButtonClicked());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_retry));
        errorViewHelper.retryButton.setTypeface(App.getTheme().getTimeline_error_retry_button_font());

        // The mask covers the WebView until showTimeline or showError hides it.
        loadingMaskHelper = new LoadingMaskHelper(rootView.findViewById(R.id.loading_mask), App.getTheme().getTimeline_backgroundColour());
        loadingMaskHelper.show();

        // Must come after the helpers above exist, because initTimeline ends in reloadWebView,
        // which hides the error view and shows the mask.
        initTimeline();

        // Keyed by this fragment's hashCode so onDestroy can remove the same listener. On an auth
        // change, the page is told to refresh both authorisation statuses, and the paywall banner
        // check runs if a banner is showing.
        App.getAuth().addOnAuthChanged(hashCode(), (key) -> {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
            if (onAuthChangePaywallBanner != null) {
                onAuthChangePaywallBanner.run();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing is skipped before readiness; timelineIsReady pauses the WebView itself if the
        // fragment is no longer resumed by then.
        if (webView != null && isTimelineReady) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics screen is reported again on every resume, not just once.
        App.getAnalytics().setScreen(getActivity(), getAnalyticsScreenName(), getFeedId(), null, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister();
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }
        // The WebView is detached from its parent before destroy().
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(webView);
            }
            webView.destroy();
        }
        // Uses the same hashCode key that was passed to addOnAuthChanged in onCreateView.
        App.getAuth().removeOnAuthChanged(hashCode());
        super.onDestroy();
    }

    /**
     * Builds the feed path "/t/<feedId>" and maps it through the URL rewriter; for example, feed
     * id "news" becomes sourceURL("/t/news"). A null or empty feed id gives "".
     */
    private String getSourceUrl() {
        String feedId = getFeedId();
        String sourceURLPath = !TextUtils.isEmpty(feedId) ?
            getUrlRewriter().sourceURL(String.format("/t/%s", feedId)) : "";
        return sourceURLPath;
    }

    /**
     * Prefixes the subclass type with "/"; used as the analytics screen name and passed to
     * ContentActivity.
     */
    private String getScreenName() {
        return "/" + getType();
    }

    public void scrollToTop() {
        webView.scrollTo(0, 0);
    }

    // returns -1 if the Timeline has never been active
    public int getScrollYPosition() {
        return webView != null ? webView.getScrollY() : -1;

    }
    // PRIVATE IMPLEMENTATION

    // WebView creation and initialisation

    protected void reloadWebView() {
        // The pending watchdog is cancelled and both flags are cleared so the new load arms a
        // fresh watchdog and ignores the old readiness state.
        webView.removeCallbacks(timelineWatchdog);
        isPageReady = false;
        isTimelineReady = false;

        if (errorViewHelper != null) {
            errorViewHelper.hide();
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.show();
        }

        URLRewriter rewriter = getUrlRewriter();
        // Every timeline loads the same HTML page through noxyURL; the feed-specific details come
        // later, when the page calls timelineInfo on the bridge.
        webView.loadUrl(rewriter.noxyURL(App.getBoltTimelineHtmlUrl()));
    }

    /**
     * Configures the WebView once, registers the bridge, the scroll hook and the client callbacks,
     * and then starts the first load.
     */
    private void initTimeline() {

        WebViewHelper.configureWebView(getActivity(), webView,  getTitle(),false);

        // Added before any load so the page's scripts can reach the bridge as
        // "pugpigBridgeService"; subclasses can supply their own bridge by overriding
        // getTimelineBridge.
        webView.addJavascriptInterface(getTimelineBridge(), "pugpigBridgeService");

        webView.setOnScrollChangeListener(
                (View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) ->
                        timelineDidScrollY(scrollY, oldScrollY));

        webView.setWebViewClient(new WebViewHelperClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                WebViewHelper.injectFontSize(view, url);

                // Only the first finish after a reload arms the watchdog. Later finishes, such as
                // the about:blank page loaded by showError, do nothing until reloadWebView resets
                // isPageReady.
                if (!isPageReady) {
                    isPageReady = true;

                    // wait for the timeline timeout and show error view if the timeline hasn't been initialised
                    if (!isTimelineReady) {
                        webView.postDelayed(timelineWatchdog, timelineGuardTimeout);
                    }
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                WebViewHelper.injectFontSize(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webview, final WebResourceRequest request) {
                String tabGroup = getAnalyticsTabGroup();
                String filterGroup = getAnalyticsFilterGroup();
                // Link handling is delegated to the shared client logic, tagged with this
                // timeline's type and analytics groups.
                return WebViewHelperClient.standardShouldOverrideUrlLoading(getActivity(), webview, request, new App.DeepLinkSource(getType(), null, tabGroup, filterGroup));
            }

            @Override
            public void onWebViewReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                super.onWebViewReceivedError(view, errorCode, description, failingUrl);
                App.getLog().i("Timeline load error %d %s / %s", errorCode, description, failingUrl);
                String currentUrl = view.getUrl();
                // Only a failure of the page's current URL before readiness shows the error view;
                // failures of other URLs are just logged.
                if (!isTimelineReady && currentUrl != null && currentUrl.equals(failingUrl)) {
                    showError();
                }
            }
        });

        reloadWebView();
    }

    // Helper Methods

    protected void onRetryButtonClicked() {
        // Stops any load in progress before starting a fresh one.
        webView.stopLoading();
        reloadWebView();
    }

    protected void updateTimeline(final String updateAction) {
        if (webView != null) {
            // A null action sends a plain "stories" update. Otherwise the action is quoted into a
            // payload object; for example, "refresh" becomes { 'updateAction': "refresh" }.
            String script = updateAction == null ?
                PugpigBridgeService.getUpdateScriptFor("stories") :
                PugpigBridgeService.getUpdateScriptFor("stories", "{ 'updateAction': " + JSONObject.quote(updateAction) + " }");
            webView.evaluateJavascript(script, null);
        }
    }

    private void updateTimelineReadStories() {
        if (webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("readStories"), null);
        }
    }

    private void updateTimelineSavedStories() {
        if (webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("savedStories"), null);
        }
    }

    protected void showTimeline() {
        if (loadingMaskHelper != null) {
            loadingMaskHelper.hide();
        }
    }

    protected void showError() {
        // The visibility check keeps a second call, from a watchdog or a load error, from refading
        // the view and reloading the blank page.
        if (errorViewHelper != null && !errorViewHelper.isVisible()) {
            if (loadingMaskHelper != null) {
                loadingMaskHelper.hide();
            }
            // The message tells a timeout apart from being offline, based on the device's
            // connectivity when the error is shown.
            errorViewHelper.message.setText(StringUtils.getLocalisableString(App.getDevice().isConnected() ?
                R.string.timeline_loading_error_readytimeout : R.string.not_online_message));
            errorViewHelper.fadeIn();
            webView.stopLoading();
            // Replacing the page stops a half-loaded timeline from appearing behind the error
            // view; retry restores it through reloadWebView.
            webView.loadUrl("about:blank");
        }
    }

    private String localizeURLForTimeline(URL url) {
        return getUrlRewriter().noxyURL(url.toExternalForm());
    }

    /**
     * Each bridge carries this timeline's tab and filter groups for analytics.
     */
    protected TimelineBridge getTimelineBridge() {
        TimelineBridge bridge = new TimelineBridge();
        bridge.setAnalyticsProperties(getAnalyticsTabGroup(), getAnalyticsFilterGroup());
        return bridge;
    }

    /**
     * Tag used when the paywall banner fragment is placed in the banner container.
     */
    final String PAYWALL_BANNER_TAG = "com.altero.pugpigbolt.ui.fragment.TimelineFragment.PAYWALL_BANNER_TAG";
    /**
     * Set when a banner is shown and run by the auth listener; it hides the banner and clears
     * itself once the user is authorised for the banner's feed.
     */
    Runnable onAuthChangePaywallBanner = null;
    /**
     * Feed id of the story whose banner is currently shown, used to avoid adding the same banner
     * twice.
     */
    private String paywallBannerId = null;

    /**
     * The page calls these methods through the JavaScript interface, which runs them off the UI
     * thread, so UI work is posted to the main looper or runOnUiThread.
     */
    @SuppressWarnings("WeakerAccess")
    protected class TimelineBridge extends PugpigBridgeService {
        protected final static String SCRIPT_STORIES = "stories";

        @Override
        @JavascriptInterface
        public void trackAnalyticsEvent(String payload) {
            App.getAnalytics().trackSendTimelineAnalyticsEvent(getScreenName(), payload, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
        }

        @Override
        @JavascriptInterface
        public void playAudio(String audioPayload) {
            // An empty payload, a missing "url" or a detached fragment means no audio; the "story"
            // object is optional and becomes null when absent.
            if (TextUtils.isEmpty(audioPayload)) return;
            JSONObject payloadObject = JSONUtils.parse(audioPayload);
            if (TextUtils.isEmpty(payloadObject.optString("url"))) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            JSONObject storyObject = payloadObject.optJSONObject("story");
            AudioUtil.handleAudioPlayload(activity, storyObject != null ? new Story(storyObject) : null, payloadObject);

        }

        @Override
        @JavascriptInterface
        public void openAudioPlayer() {
            AudioPlayerActivity.start(getContext());
        }

        /**
         * Returns the page's configuration as JSON: themeURL, sourceURL, timelineType and
         * debugLogs, plus the subclass entries from getTimelineInfo.
         */
        @JavascriptInterface
        public String timelineInfo() {
            StringBuilder themeUrls = new StringBuilder("[");
            boolean needsComma = false;
            for(URL url : App.getConfig().timelineCSSURLs) {
                // A comma goes only between entries, so two CSS URLs give ["a","b"] and none gives
                // [].
                if (needsComma) themeUrls.append(',');
                themeUrls.append('"').append(localizeURLForTimeline(url)).append('"');
                needsComma = true;
            }
            themeUrls.append(']');

            String sourceURL = getSourceUrl();
            // For example, sourceURL ".../t/news" with story id "s1" becomes ".../t/news#s1".
            if (timelineStoryId != null) sourceURL = String.format("%s#%s", sourceURL, timelineStoryId);

            // debugLogs is true in debug mode or when the user log level is at least DEBUG.
            JSONObject jsonObject = JSONUtils.parse("{\"themeURL\": " + themeUrls + ", " +
                "\"sourceURL\": \"" + sourceURL + "\"," +
                "\"timelineType\": \"" + TimelineFragment.this.getType() + "\"," +
                "\"debugLogs\": " + (AppUtils.isDebugMode() || App.getLog().getUserLogLevel().atLeast(Log.LogLevel.DEBUG) ? true : false) + "}");

            // Subclass entries are added on top of the base keys.
            Map<String, JSONObject> timelineInfo = getTimelineInfo();
            for(Map.Entry<String, JSONObject> entry : timelineInfo.entrySet()) {
                JSONUtils.put(jsonObject, entry.getKey(), entry.getValue());
            }

            return jsonObject.toString();
        }

        @JavascriptInterface
        public String stories() {
            // Wraps the subclass array's JSON text in an object under "stories".
            return "{\"stories\": " + getStories() + "}";
        }

        @JavascriptInterface
        public void viewArticle(final String storyJSONString) {
            // A locked story with no URL opens the paywall; any other story opens ContentActivity
            // with the raw JSON the page sent.
            if(storyJSONString != null) {
                final Story story = new Story(storyJSONString);
                if(App.getPaywallManager().isLocked(story) && TextUtils.isEmpty(story.getUrl())) {
                    PaywallActivity.start(TimelineFragment.this.getActivity(), story, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                } else {
                    ContentActivity.start(TimelineFragment.this.getActivity(), getScreenName(), TimelineFragment.this.getFeedId(), getFeedReference(), storyJSONString, retainCarouselState);
                }

            }
        }

        @JavascriptInterface
        public String shouldViewWidget(final String widget) {
            if (widget != null) {
                final Story story = new Story(widget);
                if (!TextUtils.isEmpty(story.getId())) {
                    final PaywallManager paywallManager = App.getPaywallManager();
                    paywallManager.read(story);
                    if (!paywallManager.isLocked(story)) {
                        // manage visibility of the paywall banner
                        if (paywallManager.isPaywallUnlocked(story)) {
                            final String widgetFeedId = story.getFeedId();
                            // Checked here to avoid posting needless work, and again on the main
                            // thread because another call may set paywallBannerId in between.
                            if (!widgetFeedId.equals(paywallBannerId)) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (!widgetFeedId.equals(paywallBannerId)) {
                                        final Fragment bannerFragment = App.getPaywallManager().getBannerFragment(story);
                                        final String currentBannerTag = PAYWALL_BANNER_TAG;
                                        if (bannerFragment != null) {
                                            // The id is recorded only when there is a banner
                                            // fragment, so a null fragment lets a later widget try
                                            // again.
                                            paywallBannerId = widgetFeedId;
                                            paywallOverlayContainerView.setVisibility(View.VISIBLE);

                                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                                            transaction.replace(R.id.paywall_banner_container, bannerFragment, currentBannerTag).commit();

                                            onAuthChangePaywallBanner = () -> {
                                                // Checks against whichever feed's banner is current
                                                // when the auth change happens.
                                                if (App.getAuth().isAuthorisedForFeed(paywallBannerId)) {
                                                    paywallOverlayContainerView.setVisibility(View.GONE);
                                                    onAuthChangePaywallBanner = null;
                                                    paywallBannerId = null;
                                                }
                                            };
                                        }
                                    }
                                });
                            }
                        }
                        return "true";
                    } else {
                        // A locked story opens the paywall on the main thread and returns "false";
                        // the activity check skips this if the fragment has been detached.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            FragmentActivity activity = TimelineFragment.this.getActivity();
                            if (activity != null) {
                                PaywallActivity.start(activity, story, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                            }
                        });
                    }

                }

            }
            return "false";
        }

        /**
         * A null payload or a detached fragment is ignored, so the flag stays false and the
         * watchdog can still show the error.
         */
        @JavascriptInterface
        public void timelineIsReady(final String payload) {
            if (payload != null && TimelineFragment.this.getActivity() != null) {
                TimelineFragment.this.getActivity().runOnUiThread(() -> {
                    JSONObject response = JSONUtils.parse(payload);
                    App.getLog().d("Timeline %s successfully loaded content (v %s)", getFeedId(), response.optString("version"));
                    // Once this is set, the pending watchdog does nothing when it fires.
                    isTimelineReady = true;

                    if (!TimelineFragment.this.isResumed()) {
                        // onPause skipped pausing while the timeline wasn't ready, so a timeline
                        // that becomes ready in the background is paused here.
                        webView.onPause();
                    }
                    showTimeline();
                });
            }
        }

        @JavascriptInterface
        public void forwardTouchesWithin(String json) {
            if (webView != null) {
                ((BoltWebView)webView).addStealTouchAreasFromJson(json);
            }
        }

        @JavascriptInterface
        public void clearForwardTouchesWithin() {
            if (webView != null) {
                ((BoltWebView)webView).clearStealTouchAreas();
            }
        }
    }
}
