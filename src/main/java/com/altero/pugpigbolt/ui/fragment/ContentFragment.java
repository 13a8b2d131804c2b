/*
 * Shows one piece of content in a ContentView: either an external deep-link URL or a story passed
 * as JSON, loaded into a web or PDF layout inflated from a stub. onCreateView resolves the URL
 * through a URL rewriter, picks the layout, wires the view delegate and sets up paywall and
 * advert. The view stays transparent until the delegate reports it ready, then fades in. onResume
 * starts a timer that marks the story read and tracks the screen, and onPause cancels that timer.
 * Paywall setup registers an auth-change callback keyed by hashCode that refreshes paywall, blur
 * and advert state; onDestroy removes it with the advert and app bar listener.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.ContentView;
import com.altero.pugpigbolt.ui.views.ContentViewDelegate;

import java.util.Map;

public class ContentFragment extends Fragment
{
    /**
     * Argument keys read in onCreateView; a non-empty URL takes precedence, and STORY_JSON and
     * FEED_ID are then ignored.
     */
    public static final String STORY_JSON = "STORY_JSON";
    public static final String FEED_ID = "FEED_ID";
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";
    public static final String URL = "URL";

    private FragmentContentBinding binding;
    private ContentView contentView;
    /**
     * Guards showContents so the fade-in and external lookup run once per created view; reset at
     * the start of onCreateView.
     */
    private boolean hasShownContents = false;
    private Story story = null;
    private String feedId = null;
    /**
     * Holds either the deep-link URL from the arguments or the source URL derived from the story's
     * rewriter; showContents only does a lookup when this is non-null and story is still null.
     */
    private String externalUrl = null;
    private View advertView;
    /**
     * Ensures the paywall-displayed event is sent once per fragment instance even though
     * trackScreenFromStory runs on every resume.
     */
    private boolean hasTrackedPaywallDisplay;
    /**
     * Created in onResume and cancelled and cleared in onPause, so a story only counts as read
     * after 3 uninterrupted seconds in the foreground.
     */
    private CountDownTimer setReadTimer;
    private String sourceScreen = null;
    private LoadingMaskHelper loadingMaskHelper;

    /**
     * Keeps the spacer height and the paywall's bottom padding equal to the visible part of the
     * app bar; e.g. a 150 px bar with offset -50 gives 100 px.
     */
    private final AppBarLayout.OnOffsetChangedListener appbarOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        // Starts at -1 so the padding check below treats the first callback as the initial one.
        private int prevVerticalOffset = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (prevVerticalOffset == verticalOffset) {
                return; // no change in offset, nothing to do.
            }
            contentView.onAppBarOffsetChanged(verticalOffset);
            setSpaceHeight(appBarLayout.getHeight() + verticalOffset);

            // update height of paywall if needed
            if (binding.paywallContainer.getVisibility() == View.VISIBLE || prevVerticalOffset == -1) {
                binding.paywallContainer.setPadding(0, 0, 0, appBarLayout.getHeight() + verticalOffset);
            }

            prevVerticalOffset = verticalOffset;
        }
    };
    /**
     * Set once configurePaywall passes its guards; stops a second child-fragment replacement and a
     * second auth listener registration.
     */
    private boolean hasConfiguredPaywall = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reset because the fragment instance can outlive its view and be given a new one.
        hasShownContents = false;
        story = null;

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false);
        binding.setTheme(App.getTheme());
        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, App.getTheme().getContent_backgroundColour());

        String url = null;
        String advertUnitId = null;

        // With no arguments, externalUrl is null and sourceScreen is the empty string.
        externalUrl = getArguments() != null ? getArguments().getString(URL) : null;
        sourceScreen = getArguments() != null ? getArguments().getString(SOURCE_SCREEN) : "";

        // Deep-link path: the URL goes through the app-wide rewriter, and the screen prefix is
        // forced to "/Deeplink" for analytics names.
        if (!TextUtils.isEmpty(externalUrl)) {
            url = App.getURLWriter().noxyURL(externalUrl);
            sourceScreen = "/Deeplink";
        } else {
            String storyJson = getArguments() != null ? getArguments().getString(STORY_JSON) : null;
            story = storyJson != null ? new Story(storyJson) : null;
            feedId = getArguments() != null ? getArguments().getString(FEED_ID) : null;
            if (story != null) {
                // Prefers the activity's feed reference; otherwise fetches the feed synchronously,
                // except for the saved feed, which uses the app-wide rewriter.
                FeedReference feedReference = getActivity() instanceof ContentActivity ? ((ContentActivity) getActivity()).feedReference : null;
                if (feedReference==null && feedId!=null && !StoryManager.getSavedFeedId().equals(feedId)) {
                    feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
                }

                // The chosen rewriter yields both the URL to load and the source URL kept in
                // externalUrl.
                URLRewriter theURLRewriter = feedReference != null ? feedReference.urlRewriter : App.getURLWriter();
                if (theURLRewriter != null) {
                    url = theURLRewriter.noxyURL(story != null ? story.getAbsoluteUrl() : null);
                    externalUrl = theURLRewriter.sourceURL(story.getAbsoluteUrl());
                }

                advertUnitId = story.getAdUnitId();
            }
            else {
                App.getLog().w("No story for content JSON");
            }
        }
        // advertUnitId is still null on the deep-link path, so no advert is shown there.
        showAdViewIfNeeded(advertUnitId);
        if (getActivity() instanceof ContentActivity) {
            // Sets the initial spacer from the activity's current offset, since the listener only
            // fires on later changes.
            setSpaceHeight(((ContentActivity) getActivity()).getAppBarVerticalOffset());
            ((ContentActivity) getActivity()).getAppbar().addOnOffsetChangedListener(appbarOffsetChangedListener);
        }

        // For PDF stories the story's pdfUrl replaces the rewritten URL and the PDF layout is
        // chosen.
        boolean hasPDF = story != null && !TextUtils.isEmpty(story.getPdfUrl());

        int layoutId = hasPDF ? R.layout.fragment_content_pdf : R.layout.fragment_content_web;
        if (hasPDF) {
            url = story.getPdfUrl();
        }

        // getViewStub returns null once the stub has been inflated, so the layout is only inflated
        // while the stub is still present.
        ViewStub viewStub = binding.contentContainer.getViewStub();
        if (viewStub != null) {
            viewStub.setLayoutResource(layoutId);
            viewStub.inflate();
        }

        contentView = (ContentView)binding.contentContainer.getRoot();
        ((View) contentView).setAlpha(0);
        contentView.setDelegate(new ContentViewDelegate() {
            @Override
            public void onContentReady() {
                showContents();
            }

            @Override
            public ContentActivity contentActivity() {
                return (ContentActivity)getActivity();
            }

            @Override
            public ContentFragment contentFragment() {
                return ContentFragment.this;
            }

            @Override
            public void showAppbar(boolean show) {
                ContentActivity contentActivity = contentActivity();
                if (contentActivity != null) {
                    contentActivity.showToolbar(show);
                }
            }
        });

        if (!TextUtils.isEmpty(url))
        {

            // The activity supplies the spread pair containing this PDF URL; without a
            // ContentActivity or with a null pair, no URL is given to the content view.
            if (hasPDF) {
                Pair<Story, Story> spreadPages = null;
                String spreadPageUrl1 = null;
                String spreadPageUrl2 = null;
                boolean isSingle = true;

                if (getActivity() instanceof ContentActivity) {
                    spreadPages = ((ContentActivity)getActivity()).getSpreadPagesContainingPdfUrl(url);
                    isSingle =!((ContentActivity)getActivity()).allowSpreads();
                }

                if (spreadPages != null) {
                    Story.SpreadAffinity affinity = Story.SpreadAffinity.none;
                    if (spreadPages.first != null) {
                        spreadPageUrl1 = spreadPages.first.getPdfUrl();
                        affinity = spreadPages.first.getSpreadAffinity();
                    }
                    if (spreadPages.second != null) {
                        spreadPageUrl2 = spreadPages.second.getPdfUrl();
                    }

                    // A page without spread affinity is shown on its own even when spreads are allowed
                    isSingle = isSingle || (spreadPageUrl1 != null && affinity == Story.SpreadAffinity.none);

                    if (isSingle) {
                        contentView.setContentUrl(spreadPageUrl1, false);
                        contentView.setStory(story);
                    }
                    else {
                        contentView.setSpreadContentUrls(spreadPageUrl1, spreadPageUrl2);
                        contentView.setSpreadStories(spreadPages.first, spreadPages.second);
                    }
                }

            } else {
                // Web content also passes whether the story is resource intensive.
                contentView.setContentUrl(url, story != null && story.isResourceIntensive());
                contentView.setStory(story);
            }

            // Deep links have no story yet; their paywall is configured after the lookup in
            // showContents.
            if (story != null) {
                configurePaywall();
            }
        }
        else
        {
            App.getLog().w("No URL for content link");
        }

        return binding.getRoot();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (setReadTimer != null) {
            setReadTimer.cancel();
            setReadTimer = null;
        }

        if (contentView != null) {
            contentView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only unlocked, unread stories get the timer: 3000 ms total, with the 1000 ms ticks
        // ignored.
        if (story != null && !App.getPaywallManager().isLocked(story) && !StoryManager.hasReadStory(story)) {
            setReadTimer = new CountDownTimer(3000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {

                }

                @Override
                public void onFinish()
                {
                    StoryManager.setStoryRead(story);
                }
            };
            setReadTimer.start();
        }

        // Runs on every resume, so the screen is re-sent each time the fragment returns.
        trackScreenFromStory(story);

        if (contentView != null) {
            contentView.onResume();
        }
    }

    @Override
    public void onDestroy()
    {
        // Key matches the hashCode used for addOnAuthChanged in configurePaywall.
        App.getAuth().removeOnAuthChanged(hashCode());

        if (contentView != null) {
            contentView.onDestroy();
            contentView.setDelegate(null);
        }
        removeAdViewIfNeeded();

        // Mirrors the listener registration in onCreateView.
        if (getActivity() instanceof ContentActivity) {
            ((ContentActivity) getActivity()).getAppbar().removeOnOffsetChangedListener(appbarOffsetChangedListener);
        }

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();


    }

    // Set the height of the spacer view that follows the app bar offset
    private void setSpaceHeight(int height) {
        ViewGroup.LayoutParams spaceParams = binding.spacer.getLayoutParams();
        spaceParams.height = height;
        binding.spacer.setLayoutParams(spaceParams);
    }

    /**
     * Relays visibility changes from the host to the content view.
     */
    public void onVisibilityChanged(boolean isVisible) {
        if (contentView != null) {
            contentView.onVisibilityChanged(isVisible);
        }
    }

    // Helpers
    // -------

    private void trackScreenFromStory(Story story) {
        // Story is null for deep links until the lookup completes.
        if (story == null) return;

        // Mark the story as viewed in its feed
        if (feedId != null && !StoryManager.getSavedFeedId().equals(feedId)) {
            FeedReference.updateStoryViewedInFeed(story);
        }

        // Track it in analytics
        String screenName = String.format("%s/ArticleView/%s/%s", sourceScreen, story.getFeedId(),
                story.getId());
        App.getAnalytics().setScreen(getActivity(), screenName, null, story);

        if (!hasTrackedPaywallDisplay && App.getPaywallManager().isLocked(story)) {
            App.getAnalytics().trackPaywallDisplayed(story, null, null);
            hasTrackedPaywallDisplay = true;
        }
    }

    private void showContents() {
        if (!hasShownContents) {
            hasShownContents = true;

            // Deep link without a story: the story is looked up asynchronously, and the callback
            // moves to the UI thread (skipped if detached) before configuring paywall, story and
            // analytics.
            if (externalUrl != null && story==null) {
                StoriesFeed.lookUp(externalUrl, external -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            story = external;
                            if (contentView != null) {
                                configurePaywall();
                                contentView.setStory(story);
                            }
                            trackScreenFromStory(story);
                        });
                    }
                });

            }

            ((View) contentView).animate()
                    .alpha(1)
                    .start();
            // The loading mask is hidden at the same time as the fade-in starts.
            loadingMaskHelper.hide();
        }
    }

    private void showAdViewIfNeeded(String adUnitId) {
        // No advert when there is no unit id, no ad provider, or the user's disable_adverts
        // attribute is "true".
        if (TextUtils.isEmpty(adUnitId) || App.getAdProvider() == null || "true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts")))
            return;

        // An existing advert view is reused by re-showing its container, e.g. after an auth change
        // hid it.
        if (advertView != null) {
            binding.advertContainer.setVisibility(View.VISIBLE);
        } else {
            Bundle params = new Bundle();

            // Required parameters
            params.putString("platform", "app");
            params.putString("site", "mobile");      // Treat the Bolt app as a mobile site
            params.putString("position", "bottom_leaderboard");

            // Recommended parameters
            if (story != null) {
                // Story taxonomy entries are passed as string-array targeting parameters.
                Map<String, String[]> taxonomy = story.getTaxonomy();
                for (String key : taxonomy.keySet()) {
                    String[] values = taxonomy.get(key);
                    params.putStringArray(key, values);
                }
            }

            advertView = App.getAdProvider().adViewForId(getActivity(), adUnitId, params, new AdProvider.AdListener() {
                @Override
                public void onAdLoaded() {
                    // Nothing
                }

                @Override
                public void onAdFailed() {
                    // A failed load hides the container but keeps advertView, so later calls only
                    // re-show the container.
                    binding.advertContainer.setVisibility(View.GONE);
                }
            });

            if (advertView != null) {
                binding.advertContainer.addView(advertView);
                binding.advertContainer.setBackgroundColor(App.getTheme().content_ad_background_colour);
                binding.advertContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called from onDestroy; clears advertView so a new one would be built on the next call.
     */
    private void removeAdViewIfNeeded() {
        if (advertView != null) {
            App.getAdProvider().destroyAdView(advertView);
            binding.advertContainer.removeAllViews();
            advertView = null;
        }
    }

    private void configurePaywall() {

        // isStateSaved guards the commit below, which would throw IllegalStateException after
        // state is saved; isAdded requires a host for the child fragment manager.
        if (hasConfiguredPaywall || story == null || isStateSaved() || !isAdded()) {
            return;
        }

        hasConfiguredPaywall = true;

        PaywallManager pw = App.getPaywallManager();

        // Check whether the article has been locked and attempt to
        // update the state.
        pw.read(story);

        // The paywall fragment is added even when unlocked; the container's visibility decides
        // whether it shows.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.paywall_container, pw.getFragment(story))
                .commit();

        // Queried after pw.read so the lock state reflects that update.
        boolean locked = pw.isLocked(story);
        binding.paywallContainer.setVisibility(locked ? View.VISIBLE : View.GONE);

        applyPaywallFeatures(locked);

        // If the paywall is unlocked but metered, show the conversion banner
        if (pw.isPaywallUnlocked(story))
        {
            Fragment convertBanner = App.getPaywallManager().getBannerFragment(story);
            if (convertBanner != null)
            {
                binding.paywallBannerContainer.setVisibility(View.VISIBLE);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.paywall_banner_container, convertBanner)
                        .commit();
            }
        }

        // The type comes from container visibility, so it must be set after both containers are
        // updated.
        contentView.setPaywallType(visiblePaywallType());

        // On auth changes, visibility of both containers, blur, accessibility and paywall type are
        // recomputed on the UI thread, skipped if the fragment is detached.
        App.getAuth().addOnAuthChanged(hashCode(), authInfo -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    binding.paywallContainer.setVisibility(pw.isLocked(story)?View.VISIBLE:View.GONE);
                    binding.paywallBannerContainer.setVisibility(pw.isPaywallUnlocked(story)?View.VISIBLE:View.GONE);

                    if (contentView != null) {
                        applyPaywallFeatures(pw.isLocked(story));
                        contentView.onAuthChanged();
                        contentView.setPaywallType(visiblePaywallType());
                    }

                    String newAdvertId = story != null ? story.getAdUnitId() : null;
                    boolean hasAdvert = binding.advertContainer.getVisibility() == View.VISIBLE;
                    boolean needsAdvert = !TextUtils.isEmpty(newAdvertId) && (App.getAdProvider() != null) && !"true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"));

                    // Only acts on a mismatch: hides a container no longer needed, or shows one
                    // through showAdViewIfNeeded when newly needed.
                    if (hasAdvert && !needsAdvert) {
                        binding.advertContainer.setVisibility(View.GONE);
                    }
                    else if (!hasAdvert && needsAdvert) {
                        showAdViewIfNeeded(newAdvertId);
                    }
                });
            }
        });
    }

    private void applyPaywallFeatures(boolean locked) {
        View theView = (View)contentView;
        if (theView != null) {
            // Blur needs RenderEffect, available from Android 12 (API S); radius 30 on both axes,
            // and null clears it.
            if (App.getTheme().paywall_overlay_blur == BoltTheme.PaywallBlurType.regular && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                theView.setRenderEffect(locked ? RenderEffect.createBlurEffect(30, 30, Shader.TileMode.CLAMP) : null);
            }
            // Locked content and all its descendants are hidden from accessibility services.
            theView.setImportantForAccessibility(locked ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Standard when the full paywall is visible, metered when only the banner is, otherwise null,
     * including before the binding exists.
     */
    private BoltConfig.Paywall.PaywallType visiblePaywallType() {
        if (binding != null) {
            if (binding.paywallContainer.getVisibility() == View.VISIBLE) {
                return BoltConfig.Paywall.PaywallType.standard;
            } else if (binding.paywallBannerContainer.getVisibility() == View.VISIBLE) {
                return BoltConfig.Paywall.PaywallType.metered;
            }
        }
        return null;
    }

    /**
     * Returns the helper created in onCreateView, so it is null before the view is created.
     */
    public LoadingMaskHelper getLoadingMaskHelper() {
        return loadingMaskHelper;
    }
}
