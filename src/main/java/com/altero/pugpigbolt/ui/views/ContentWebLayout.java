/*
 * Shows one story's web page in a WebView and passes page events to a ContentViewDelegate. The
 * host must call setDelegate before setContentUrl, because setContentUrl reads the delegate's
 * activity. setContentUrl configures the WebView, adds a JavaScript bridge when WebViewHelper
 * accepts the URL, and loads the page at once unless the content is resource intensive.
 * Resource-intensive pages are loaded in onResume and blanked in onPause. The first page start or
 * finish runs showContent, which adds the scroll listeners that show or hide the app bar and
 * record scroll depth. onDestroy reports the deepest scroll bucket reached, and the inner client
 * handles redirects and load errors.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.UriUtils;

import org.json.JSONObject;

public class ContentWebLayout extends ConstraintLayout implements ContentView {

    private ContentViewDelegate delegate;
    private BoltWebView webView;
    private Story story;

    /**
     * Set on the first scroll change. Until then onAppBarOffsetChanged ignores offsets, so the
     * layout is not resized before the user has scrolled.
     */
    private boolean hasScrolled=false;
    /**
     * Deepest bottom-of-viewport position seen so far, compared against lastContentHeight (the
     * content height scaled by density) in trackScrollDepthEvent.
     */
    private float maxScrollOffset = 0f;
    private float lastContentHeight = 0f;

    /**
     * Makes showContent run only once, and lets onVisibilityChanged pause or resume the WebView
     * only after a page has started.
     */
    private boolean hasShownContents;
    private boolean isResourceIntensive = false;

    /**
     * A null value is reported to the page as "none" by the bridge's paywallState method.
     */
    private BoltConfig.Paywall.PaywallType paywallState = null;

    public ContentWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new ContentWebViewClient());
        if (App.getAdProvider() != null) {
            App.getAdProvider().registerWebAdView(webView);
        }
    }

    @Override
    public void setDelegate(ContentViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setPaywallType(BoltConfig.Paywall.PaywallType paywallType) {
        // The page is told only when the value really changes, so repeated calls with the same
        // type post no update.
        if (this.paywallState != paywallType) {
            this.paywallState = paywallType;
            PugpigBridgeService.postUpdate(this.webView, "paywallState");
        }
    }


    @Override
    public void setContentUrl(String url, boolean isResourceIntensiveContent) {
        this.url = url;
        this.isResourceIntensive = isResourceIntensiveContent;
        // This dereferences delegate, so setDelegate must already have been called.
        WebViewHelper.configureWebView(delegate.contentActivity(), webView, "Content", false);
        if (WebViewHelper.isBridgeSafeUrl(url)) {
            // The bridge is registered as "pugpigBridgeService" only for URLs that
            // WebViewHelper.isBridgeSafeUrl accepts; other pages get no bridge.
            webView.addJavascriptInterface(new PugpigBridgeService() {
                @JavascriptInterface
                public String paywallState() {
                    JSONObject result = new JSONObject();
                    if (paywallState == BoltConfig.Paywall.PaywallType.metered) {
                        JSONUtils.put(result, "paywall", "metered");
                    } else if (paywallState == BoltConfig.Paywall.PaywallType.standard) {
                        JSONUtils.put(result, "paywall", "standard");
                    } else {
                        JSONUtils.put(result, "paywall", "none");
                    }
                    return result.toString();
                }

                @JavascriptInterface
                public void clearForwardTouchesWithin() {
                    if (webView != null) {
                            webView.clearStealTouchAreas();
                    }
                }

                @JavascriptInterface
                public void forwardTouchesWithin(String selectors) {
                    if (webView != null) {
                        webView.addStealTouchAreasFromJson(selectors);
                    }
                }

                @JavascriptInterface
                @Override
                public String baseUrl() {
                    // The source URL is returned as a quoted JSON string literal, not as a bare
                    // string.
                    return JSONObject.quote(App.getURLWriter().sourceURL(url));
                }

                @JavascriptInterface
                @Override
                public void openImageGallery(String imageUrl) {
                    /**
                     * Launch the ImageGalleryActivity
                     */
                    if (delegate != null) {
                        ImageGalleryActivity.start(delegate.contentActivity(), imageUrl, story);
                    }
                }

                @JavascriptInterface
                @Override
                public void trackAnalyticsEvent(String eventJson) {
                    App.getAnalytics().trackSendJSONAnalyticsEvent(eventJson, story, null, null);
                }

                @JavascriptInterface
                @Override
                public void playAudio(String audioJSON) {
                    // Nothing happens for empty input, a payload without a "url", or a missing
                    // activity. The story is passed as a new Story built from its augmented JSON,
                    // or as null.
                    if (delegate != null && !TextUtils.isEmpty(audioJSON)) {
                        JSONObject audio = JSONUtils.parse(audioJSON);
                        if (TextUtils.isEmpty(audio.optString("url"))) {
                            return;
                        }
                        ContentActivity activity = delegate.contentActivity();
                        if (activity == null) {
                            return;
                        }
                        AudioUtil.handleAudioPlayload(activity,
                                (story != null) ? new Story(story.getAugmentedStoryJsonObject()) : null,
                                audio);
                    }
                }

                @JavascriptInterface
                @Override
                public void openAudioPlayer() {
                    // Uses only the view's context, so it works even when no delegate is set.
                    AudioPlayerActivity.start(getContext());
                }

            }, "pugpigBridgeService");
        }
        // don't load web urls until the content fragment says they're ok
        if (!isResourceIntensiveContent) {
            loadUrl();
        }
    }

    @Override
    public void setSpreadContentUrls(String leftUrl, String rightUrl) {
        // Spreads are not supported here, so both spread setters throw.
        throw new IllegalArgumentException("Spreads not supported for web content");
    }

    @Override
    public void setStory(Story story) {
        this.story = story;
    }

    @Override
    public void setSpreadStories(Story leftStory, Story rightStory) {
        throw new IllegalArgumentException("Spreads not supported for web content");
    }

    @Override
    public void onAppBarOffsetChanged(int verticalOffset) {
        // A verticalOffset equal to minus the app bar height means the bar is fully collapsed, and
        // the height becomes 0. An offset of 0 means fully expanded, and MATCH_PARENT is restored.
        // For example, with a 168 px bar, -168 gives 0 and -80 leaves the height unchanged.
        if (!hasScrolled) {
            return;
        }

        if (verticalOffset == -delegate.contentActivity().getAppbar().getHeight()) {
            getLayoutParams().height = 0;
        } else if (verticalOffset == 0) {
            getLayoutParams().height = LayoutParams.MATCH_PARENT;
        }
    }



    /**
     * The last URL given to setContentUrl. It is read by loadUrl, by the bridge's baseUrl, and by
     * the error handler as the page to check against alias domains.
     */
    private String url;

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Downloadables need to load on the fragment.
        if (isResourceIntensive) return;

        // Only suspend this if we've shown content before
        if (hasShownContents) {
            if (visible) webView.onResume();
            else         webView.onPause();
        }
    }

    @Override
    public void onAuthChanged() {
        // Pushes two update scripts so the page can re-read both authorisation statuses.
        if (webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
        }
    }

    /**
     * True only when onPause ran while App.foregroundActivity() was null. onResume resumes the
     * WebView only in that case, so each WebView pause is matched by one resume.
     */
    boolean isInBackground = false;
    @Override
    public void onResume() {
        // Resource-intensive pages reload on every resume because onPause replaced them with
        // about:blank.
        if (isResourceIntensive) {
            loadUrl();
        } else {
            if (isInBackground) {
                webView.onResume();
            }
        }
        isInBackground = false;
    }

    @Override
    public void onPause() {
        isInBackground = (App.foregroundActivity() == null);
        if (isResourceIntensive) {
            if (delegate != null) {
                // The loading mask covers the view while the page is blanked.
                delegate.contentFragment().getLoadingMaskHelper().show();
            }
            webView.loadUrl("about:blank");
        } else {
            if (isInBackground) {
                webView.onPause();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Scroll depth is reported here, once per layout, before the WebView is torn down.
        trackScrollDepthEvent();

        if (webView != null) {
            // The listener is cleared and the WebView is detached from its parent before destroy
            // is called.
            webView.setOnOverScrolledListener(null);
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(webView);
            }
            webView.destroy();
        }
    }

    private void showContent() {

        // Called from both onPageStarted and onPageFinished, and from every page after that, so
        // this guard keeps the listeners and onContentReady to a single run.
        if (hasShownContents) {
            return;
        }

        hasShownContents = true;

        // Image viewing is turned on for the WebView one second after the first page start.
        postDelayed(() -> {
            ImageGalleryActivity.enableImageViewingForWebView(webView);
        }, 1000);

        webView.setOnOverScrolledListener(new BoltWebView.OnOverScrolledListener() {

            // These flags remember whether the previous callback was already clamped at that edge,
            // so a held over-scroll acts only once.
            private boolean previouslyOverScrolledTop = false;
            private boolean previouslyOverScrolledBottom = false;

            @Override
            public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                if (delegate == null) return;

                // A clamped Y at scrollY 0 is the top edge. A clamped Y with a positive scrollY is
                // the bottom edge.
                boolean overScrolledTop = clampedY && scrollY == 0;
                if (overScrolledTop && previouslyOverScrolledTop) { // no double scroll
                    return;
                }
                previouslyOverScrolledTop = overScrolledTop;

                if (overScrolledTop) {
                    delegate.showAppbar(true);
                    // Moves eventTimestamp 500 ms ahead, so the scroll listener ignores changes
                    // during that window.
                    eventTimestamp = System.currentTimeMillis() + idleDelay;
                    return;
                }

                boolean overScrolledBottom = clampedY && scrollY > 0;
                if (overScrolledBottom && previouslyOverScrolledBottom) { // no double scroll
                    return;
                }
                previouslyOverScrolledBottom = overScrolledBottom;

                if (overScrolledBottom) {
                    // Records where the bottom over-scroll happened. The scroll listener then acts
                    // only after the page has moved back up by at least the app bar height.
                    overScrollY = scrollY;
                    if (overScrollY > getAppbarHeight()) {
                        eventTimestamp = System.currentTimeMillis() + idleDelay;
                        delegate.showAppbar(false);
                    }
                }
            }
        });

        webView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (!hasScrolled) {
                hasScrolled = true;
            }

            if (delegate == null) {
                return;
            }

            // track scroll progress for analytics;
            long currentTimestamp = System.currentTimeMillis();
            // Both the view width and the content height are multiplied by density before they go
            // to analytics and to the depth tracker.
            float density = App.getDevice().density();
            Point point = new Point(scrollX, scrollY);
            Size size = new Size((int) (webView.getWidth() * density), (int) (webView.getContentHeight() * density));
            updateLastScrollPercentageBucket(point, size);
            App.getAnalytics().didScroll(delegate.contentActivity(), point, size);

            // Do not fire multiple scroll events in quick succession as
            // Scrolling down fires a lot of these in succession.
            if (currentTimestamp < eventTimestamp) {
                return;
            }

            int appbarHeight = getAppbarHeight();
            boolean shouldUpdateAppBar = false;

            // The app bar changes only past its own height. For example, with a 150 px bar and
            // overScrollY 2000, scrollY 1900 gives 100 and nothing happens, while scrollY 1800
            // gives 200 and the update goes ahead.
            if (scrollY > appbarHeight) {
                // Do not fire if we are overscrolling
                shouldUpdateAppBar = overScrollY == -1 || (overScrollY - scrollY) >= appbarHeight;
            }

            if (!shouldUpdateAppBar) {
                return;
            }

            // we are scrolling, check velocity
            long delta = currentTimestamp - eventTimestamp;
            eventTimestamp = currentTimestamp;

            // Avoid dividing by a zero delta, so use 1 as a minimum.
            delta = delta == 0 ? 1 : delta;
            // For example, 40 px over 10 ms gives 4.0, which hides the bar. -20 px over 10 ms
            // gives -2.0, which shows it. Values from -1.0 to 3.0 change nothing.
            double velocity = Display.dpToPixels(scrollY - oldScrollY )/(float)delta;

            if (velocity < -1.0) {
                //some delay to prevent bouncing
                delegate.showAppbar(true);
                eventTimestamp = currentTimestamp + idleDelay;
            } else if (velocity > 3.0) {
                delegate.showAppbar(false);
                eventTimestamp = currentTimestamp + idleDelay;
            }
        });

        // Called once, after both listeners are in place.
        delegate.onContentReady();
    }

    /**
     * Starts at 0, so the first scroll change passes the quick-succession check.
     */
    private long eventTimestamp;
    private final long idleDelay = 500;

    /**
     * -1 means no bottom over-scroll has been seen.
     */
    private int overScrollY = -1;

    private void updateLastScrollPercentageBucket(Point scrollPos, Size contentSize) {
        // incrementally update the last scroll percentage bucket as the user is scrolling.
        maxScrollOffset = Math.max(maxScrollOffset, scrollPos.y + webView.getHeight() + 15);
        lastContentHeight = contentSize.getHeight();
    }

    private void trackScrollDepthEvent() {
        if (App.getConfig().scrollDepthBuckets.isEmpty()) {
            return;
        }

        // For example, 1800 / 2000 * 100 gives 90. If no scroll ever happened, this is 0/0, which
        // is NaN, so every comparison below is false and nothing is tracked.
        float scrollPercentage = maxScrollOffset / lastContentHeight * 100;

        BoltConfig.ScrollDepthBucket deepestBucket = null;

        // iterate every possible scroll depth bucket and register the highest one
        for (BoltConfig.ScrollDepthBucket bucket : App.getConfig().scrollDepthBuckets) {
            // Picks the largest bucket percentage that is above 0 and strictly below the scroll
            // percentage, whatever the list order. With 90% and buckets 25, 50, 75 and 100, it
            // picks 75.
            if (scrollPercentage > bucket.percentage &&
                    bucket.percentage > (deepestBucket != null ? deepestBucket.percentage : 0)) {
                deepestBucket = bucket;
            }
        }
        if (deepestBucket != null) {
            App.getAnalytics().trackScrollDepth(deepestBucket.label, this.story);
        }
    }

    private int getAppbarHeight() {
        ContentActivity contentActivity = delegate.contentActivity();
        // Returns 0 when there is no activity, so any positive scrollY then counts as past the app
        // bar.
        return contentActivity != null ? contentActivity.getAppbar().getHeight() : 0;
    }

    private void loadUrl() {
        if (url != null) {
            // Config query parameters are injected before redirects are applied, so redirect rules
            // see the full URL. A null url loads nothing.
            String realUrl = WebViewHelper.injectConfigQueryParamsForUrl(url);
            // redirects are applied after the config query params have been injected
            realUrl = App.getConfig().applyRedirects(realUrl);

            webView.loadBoltUrl(realUrl);
        }
    }

    private class ContentWebViewClient extends WebViewHelperClient {
        /**
         * currentlyFailingUrl is the main-frame URL that last errored; the next request for it is
         * not rerouted. currentlyRedirectTargetUrl is the last main-frame redirect target, so
         * errors on it count as main-page errors.
         */
        private String currentlyFailingUrl;
        private String currentlyRedirectTargetUrl;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showContent();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Font size is injected both when the page becomes visible and when it finishes
            // loading.
            WebViewHelper.injectFontSize(view, url);
            showContent();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            WebViewHelper.injectFontSize(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean shouldOverride = false;

            // Only main-frame loads can be overridden. Redirects are recorded and allowed through.
            // Other loads try the activity's navigateToUrl, then launchUrl with an "ArticleView"
            // deep-link source.
            if (request.isForMainFrame()) {
                if (request.isRedirect()) {
                    currentlyRedirectTargetUrl = request.getUrl().toString();
                } else {
                    currentlyRedirectTargetUrl = null;
                    String uri = request.getUrl().toString();

                    if (delegate != null && !uri.equals(currentlyFailingUrl)) {
                        // we can try to override the url first to navigate this activity.
                        shouldOverride = delegate.contentActivity().navigateToUrl(uri);
                        if (!shouldOverride) {
                            shouldOverride = launchUrl(delegate.contentActivity(), view,
                                            uri, new App.DeepLinkSource("ArticleView", story));
                        }
                    }
                }
                // The failing URL is forgotten after any main-frame request, so the bypass for it
                // applies at most once.
                currentlyFailingUrl = null;
            }

            return shouldOverride;
        }

        @Override
        public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onWebViewReceivedError(view, errorCode, description, failingUrl);
            App.getLog().i("Content load error %d %s / %s", errorCode, description, failingUrl);

            String currentUrl = view.getUrl();
            // Because && binds tighter than ||, the error counts if the current page is non-null
            // and equals the failing URL, or if the recorded redirect target equals it.
            if (currentUrl != null && currentUrl.equals(failingUrl)
                    || (currentlyRedirectTargetUrl !=null && currentlyRedirectTargetUrl.equals(failingUrl))) {
                currentlyFailingUrl = failingUrl;

                // The alias-domain check uses the layout's url, or the WebView's original URL when
                // url is null.
                String contentUrl = url != null ? url : view.getOriginalUrl();
                if (contentUrl != null) currentUrl = contentUrl;

                // Integer division: 404 gives 4 and 500 gives 5, while negative WebView error
                // codes give 0 or less and are skipped.
                if ((errorCode / 100) >= 4) {
                    Uri uri = Uri.parse(currentUrl);
                    String host = uri.getHost();
                    // A failure on an alias-domain host opens the page in a custom tab and
                    // finishes the content activity.
                    if (App.getConfig().aliasDomains.contains(host)) {
                        UriUtils.launchCustomTabActivityUri(delegate.contentActivity(), uri);
                        delegate.contentActivity().finish();
                    }
                }
            }
        }
    }
}
