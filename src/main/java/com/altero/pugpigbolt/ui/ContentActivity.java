/*
 * Shows a list of stories in a ViewPager2 and keeps the toolbar, menu, alternate button and
 * scrubber in step with the page shown. onCreate themes the screen, then either shows one
 * deep-linked article or calls loadStories. loadStories picks a fetch path from the feed reference
 * or feed id and hands the result to showStories on the UI thread. showStories builds the adapter
 * and opens at the start story, and every later page change goes through onPageShown, which tracks
 * swipes, saves the reading position and refreshes the chrome. Most methods do nothing until both
 * the adapter and the articles list are set.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityContentBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.fragment.ScrubberFragment;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads an edition (feed) page by page from a given story, or a single article reached by a deep link.
 * Hosts a ContentFragment per page (or spread of PDF pages) and the scrubber to jump between them.
 */
public class ContentActivity extends BaseActivity {

    /**
     * Intent extras read in onCreate; start fills all of them except DEEP_LINK.
     */
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";
    public static final String FEED_ID = "FEED_ID";
    public static final String JSON = "JSON";
    public static final String DEEP_LINK = "DEEP_LINK";
    public static final String RETAIN_CAROUSEL_STATE = "RETAIN_CAROUSEL_STATE";
    /**
     * Private because only start writes it, as FeedReference.toBundleString, and onCreate decodes
     * it with feedFromBundleString.
     */
    private static final String FEED_REFERENCE = "FEED_REFERENCE";

    private static final String SCRUBBER_TAG = "ContentActivity.SCRUBBER";
    /**
     * Item ids for the toolbar menu, built in onCreateOptionsMenu and dispatched in
     * onOptionsItemSelected.
     */
    private static final int MENU_NAVIGATE = 1;
    private static final int MENU_SAVE = 2;
    private static final int MENU_SHARE = 3;

    /**
     * May stay null. It is set from the intent or, once the catalog resolves a feed id, by
     * loadStories. The navigator menu item and the URL rewriting in navigateToUrl depend on it.
     */
    public FeedReference feedReference;

    private ActivityContentBinding binding;
    private ArticleContentPagerAdapter adapter;
    private LoadingErrorViewHelper errorViewHelper;
    private List<Story> articles;
    private String sourceScreen;
    private String feedId;
    private boolean retainCarouselState;
    /**
     * The last offset from the app bar listener: 0 when fully expanded, and more negative the
     * further the bar has scrolled away.
     */
    private int appBarVerticalOffset = 0;
    /**
     * -1 means no page has been shown yet, so the next onPageShown tracks no swipe.
     */
    private int currentPosition = -1;
    /**
     * True only while showStories installs the adapter and jumps to the start page, so page
     * callbacks fired then are ignored.
     */
    private boolean isSettingUpPages = false;

    public static void start(Activity activity, String screenName, String feedId, FeedReference feedReference, String storyJson, boolean retainCarouselState) {
        // Without an activity to launch from, nothing happens.
        if (activity == null) return;

        Intent intent = new Intent(activity, ContentActivity.class);
        intent.putExtra(SOURCE_SCREEN, screenName);
        intent.putExtra(FEED_ID, feedId);
        intent.putExtra(JSON, storyJson);
        intent.putExtra(RETAIN_CAROUSEL_STATE, retainCarouselState);
        if (feedReference != null) {
            intent.putExtra(FEED_REFERENCE, feedReference.toBundleString());
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_content);
        binding.setTheme(theme);
        setSupportActionBar(binding.toolbar);

        // A scrubber restored with a recreated screen has lost its stories: drop it
        Fragment restoredScrubber = getSupportFragmentManager().findFragmentByTag(SCRUBBER_TAG);
        if (restoredScrubber != null) {
            // commitNow removes the fragment before onCreate goes on, so findFragmentByTag in
            // onPageShown cannot return the stale scrubber.
            getSupportFragmentManager().beginTransaction().remove(restoredScrubber).commitNow();
        }

        int toolbarTint = theme.getContent_toolbar_tintColour();
        int toolbarBackground = theme.getContent_toolbar_backgroundColour();
        ThemeUtils.themeStatusBar(getWindow(), toolbarBackground);
        binding.toolbar.setBackgroundColor(toolbarBackground);
        binding.toolbar.setTitleTextColor(toolbarTint);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable logo = theme.getContent_toolbarImage();
            if (logo != null) {
                ActionBarHelper.setLogoForActionBar(this, actionBar, logo);
            }
        }
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), toolbarTint));

        // The cast selects the listener overload for the lambda; the stored offset feeds
        // getAppBarVerticalOffset.
        binding.appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> appBarVerticalOffset = verticalOffset);
        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, getSupportFragmentManager());

        // Starts invisible; updateAlternateButton changes it for each story through crossFadeTo.
        binding.alternateButton.setVisibility(View.INVISIBLE);
        binding.alternateButton.setOnClickListener(v -> openAlternate());

        errorViewHelper = new LoadingErrorViewHelper(binding.contentError);
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_title));
        errorViewHelper.title.setTextColor(theme.getTimeline_error_intro_text_colour());
        errorViewHelper.message.setTextColor(theme.getTimeline_error_description_text_colour());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_retry));
        errorViewHelper.retryButton.setTextColor(theme.getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(theme.getTimeline_error_retry_button_background_colour()));
        // Hidden until showStories finds nothing to show; the retry listener is set only on the
        // feed path below.
        errorViewHelper.hide();

        binding.viewpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Every page change, whether from a swipe or from setCurrentItem, passes through
                // onPageShown.
                onPageShown(position);
            }
        });

        Intent intent = getIntent();
        sourceScreen = intent.getStringExtra(SOURCE_SCREEN);
        feedId = intent.getStringExtra(FEED_ID);
        retainCarouselState = intent.getBooleanExtra(RETAIN_CAROUSEL_STATE, false);
        String feedBundleString = intent.getStringExtra(FEED_REFERENCE);
        feedReference = feedBundleString != null ? FeedReference.feedFromBundleString(feedBundleString) : null;

        String deepLink = intent.getStringExtra(DEEP_LINK);
        if (!TextUtils.isEmpty(deepLink)) {
            // A single article; its fragment looks the story up from the URL
            adapter = new ArticleContentPagerAdapter(this, sourceScreen, deepLink);
            binding.viewpager.setAdapter(adapter);
            // Returning here leaves articles null, so onPageShown, currentStory, the menu, the
            // scrubber and navigateToUrl do nothing for a deep-linked article.
            return;
        }

        String storyJson = intent.getStringExtra(JSON);
        Story startStory = !TextUtils.isEmpty(storyJson) ? new Story(storyJson) : null;
        // When the intent has no feed id, the start story's own feed is loaded.
        if (TextUtils.isEmpty(feedId) && startStory != null) {
            feedId = startStory.getFeedId();
        }

        // Retry repeats the whole load from the same start story.
        errorViewHelper.retryButton.setOnClickListener(v -> {
            errorViewHelper.hide();
            loadStories(startStory);
        });
        loadStories(startStory);
    }

    // Loads the edition's stories (the saved stories for the saved timeline), then shows them from the start story
    private void loadStories(Story startStory) {
        // showStories changes views, so the fetch result is posted to the UI thread.
        IRunnableWith<StoriesFeed.Response> onLoaded = response -> runOnUiThread(() -> showStories(response.getArticles(), startStory));

        // The paths are tried in order: a known feed reference, the saved-stories feed by id, and
        // a catalog lookup of the id. With no id, an empty list is passed on, which shows the
        // start story alone or the error.
        if (feedReference != null) {
            StoriesFeed.fetch(feedReference, Timeout.distantFuture, onLoaded);
        } else if (StoryManager.getSavedFeedId().equals(feedId)) {
            StoriesFeed.fetch(feedId, onLoaded);
        } else if (!TextUtils.isEmpty(feedId)) {
            App.getCatalogFeed().getFeedByFeedId(feedId, reference -> {
                // Kept so that the menu's navigator check and navigateToUrl can use the resolved
                // feed.
                feedReference = reference;
                StoriesFeed.fetch(reference, Timeout.distantFuture, onLoaded);
            });
        } else {
            showStories(new ArrayList<>(), startStory);
        }
    }

    private void showStories(List<Story> stories, Story startStory) {
        // The fetch can finish after the screen has closed.
        if (isFinishing() || isDestroyed()) return;

        // A story the edition no longer lists is still shown, on its own
        boolean hasStart = startStory == null || stories.stream().anyMatch(s -> s.getAbsoluteUrl().equals(startStory.getAbsoluteUrl()));
        // Example: edition [A, B, C] with start story D gives [D], and an empty edition with start
        // story A gives [A]. With no start story, an empty edition stays empty and shows the
        // error.
        if (!hasStart || stories.isEmpty()) {
            stories = startStory != null ? Collections.singletonList(startStory) : stories;
        }

        if (stories.isEmpty()) {
            App.getLog().w("ContentActivity: no stories for feed %s", feedId);
            errorViewHelper.message.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines));
            errorViewHelper.fadeIn();
            return;
        }

        articles = stories;
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        adapter = new ArticleContentPagerAdapter(this, sourceScreen, feedId, articles, landscape);

        // Opening at the start story is no swipe
        isSettingUpPages = true;
        binding.viewpager.setAdapter(adapter);
        binding.viewpager.setCurrentItem(startStory != null ? adapter.getSpreadIndexOf(startStory, 0) : 0, false);
        isSettingUpPages = false;
        // currentPosition is reset and onPageShown is called directly, because the page callback
        // was ignored during setup. The first page therefore tracks no swipe but still saves the
        // position and refreshes the toolbar, button and menu.
        currentPosition = -1;
        onPageShown(binding.viewpager.getCurrentItem());
    }

    private void onPageShown(int position) {
        // A position that onPageShown has already handled is not handled again.
        if (adapter == null || articles == null || isSettingUpPages || position == currentPosition) return;

        Story story = adapter.getBestStoryForIndex(position);
        if (currentPosition >= 0 && story != null) {
            // The direction comes from the index: moving from 2 to 3 tracks a forward swipe, and
            // from 3 to 2 a backward one. A null story tracks nothing.
            if (position > currentPosition) {
                App.getAnalytics().trackSwipeForward(story);
            } else {
                App.getAnalytics().trackSwipeBackward(story);
            }
        }
        currentPosition = position;

        if (story != null && retainCarouselState && !TextUtils.isEmpty(feedId)) {
            // Remember where the reader is, so the edition reopens here
            App.getEditionLibrary().setEditionUserState(feedId, story.getAbsoluteUrl(), story.getPartition());
        }

        // Each new page shows the toolbar again and rebuilds the menu for its story's save and
        // share state.
        showToolbar(true);
        updateAlternateButton(story);
        invalidateOptionsMenu();

        ScrubberFragment scrubber = (ScrubberFragment) getSupportFragmentManager().findFragmentByTag(SCRUBBER_TAG);
        if (scrubber != null && story != null) {
            // Keeps an open scrubber on the story now shown.
            scrubber.setCurrentPosition(story);
        }
    }

    private Story currentStory() {
        // Null before the stories load and on the deep-link path.
        return adapter != null && articles != null ? adapter.getBestStoryForIndex(binding.viewpager.getCurrentItem()) : null;
    }

    // The alternate button shows the story's alternate version (alt_url) with its thumbnail (alt_thumbnail_url)
    private void updateAlternateButton(Story story) {
        // A story with no alternate URL gets no thumbnail, even if it names one.
        String thumbnail = story != null && !TextUtils.isEmpty(story.getAlternateUrl()) ? story.getAlternateThumbnailUrl() : null;
        if (TextUtils.isEmpty(thumbnail)) {
            binding.alternateButton.crossFadeTo(null);
            return;
        }

        BoltBundle.activeBundle.getBitmapDrawable(thumbnail, drawable -> {
            // The thumbnail loads asynchronously. If the reader has moved to another story by
            // then, compared by reference, the thumbnail is dropped.
            if (story == currentStory()) {
                binding.alternateButton.crossFadeTo(drawable);
            }
        });
    }

    private void openAlternate() {
        Story story = currentStory();
        if (story == null || TextUtils.isEmpty(story.getAlternateUrl())) return;

        String url = story.getAlternateUrl();
        // Turning to the page inside this edition comes first; only an alternate outside it goes
        // to the app's deep-link handling.
        if (!navigateToUrl(url)) {
            App.handleDeepLink(this, Uri.parse(url), new App.DeepLinkSource("ArticleView", story), false);
        }
    }

    private void openScrubber() {
        if (adapter == null || articles == null) return;

        ScrubberFragment scrubber = new ScrubberFragment();
        // The scrubber gets every article and the pager position converted by
        // spreadIndexToStoryIndex into a story index.
        scrubber.setItems(articles, adapter.spreadIndexToStoryIndex(binding.viewpager.getCurrentItem()));
        scrubber.setEventListener(new ScrubberFragment.EventListener() {
            @Override
            public void onSelected(Story story, int pageNumber) {
                App.getAnalytics().trackScrubberItemSelected(story, pageNumber);
                binding.viewpager.setCurrentItem(adapter.getSpreadIndexOf(story, binding.viewpager.getCurrentItem()), false);
            }

            @Override
            public void onOpen() {
                App.getAnalytics().trackScrubberOpen(feedId);
            }

            @Override
            public void onClose() {
                App.getAnalytics().trackScrubberClose(feedId);
            }
        });
        // The tag lets onPageShown find the scrubber and lets onCreate drop a restored copy.
        scrubber.show(getSupportFragmentManager(), SCRUBBER_TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Story story = currentStory();
        // The menu stays empty until a story is current.
        if (story == null) return true;

        BoltTheme theme = App.getTheme();
        ColorStateList tint = ColorStateList.valueOf(theme.getContent_toolbar_tintColour());

        boolean navigatorAllowed = feedReference != null && feedReference.allowNavigator();
        // The navigator needs an edition that allows it and more than one article.
        if (navigatorAllowed && articles.size() > 1) {
            MenuUtils.addMenuItem(menu, MENU_NAVIGATE, "", theme.getContent_navigate_iconImage(), tint);
        }
        if (theme.getContent_saveButton_visibility() == BoltTheme.ContentButtonVisibility.normal) {
            boolean saved = StoryManager.isSaved(story.getXId());
            // The icon shows the current saved state; onOptionsItemSelected toggles that state and
            // rebuilds the menu.
            MenuUtils.addMenuItem(menu, MENU_SAVE, "", saved ? theme.getContent_unsave_iconImage() : theme.getContent_save_iconImage(), tint);
        }
        if (theme.getContent_shareButton_visibility() == BoltTheme.ContentButtonVisibility.normal && story.isShareable()) {
            MenuUtils.addMenuItem(menu, MENU_SHARE, "", theme.getContent_share_iconImage(), tint);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Story story = currentStory();
        switch (item.getItemId()) {
            case MENU_NAVIGATE:
                openScrubber();
                return true;
            case MENU_SAVE:
                if (story != null) {
                    if (StoryManager.isSaved(story.getXId())) {
                        // Toggles by the story's XId: a saved story is removed, and any other
                        // story is added.
                        StoryManager.removeFromSaved(story, null);
                    } else {
                        StoryManager.addToSaved(story, null);
                    }
                    invalidateOptionsMenu();
                }
                return true;
            case MENU_SHARE:
                if (story != null) {
                    new ShareStory().shareItem(story);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    // Used by the content fragments and views

    /**
     * @return how much of the app bar shows (its height less how far it has scrolled away)
     */
    public int getAppBarVerticalOffset() {
        // Example: a 150-pixel app bar scrolled 60 pixels up has an offset of -60 and shows 90
        // pixels.
        return binding.appbar.getHeight() + appBarVerticalOffset;
    }

    public AppBarLayout getAppbar() {
        return binding.appbar;
    }

    public void showToolbar(boolean show) {
        // Animated; onPageShown expands it on every page change.
        binding.appbar.setExpanded(show, true);
    }

    public Pair<Story, Story> getSpreadPagesContainingPdfUrl(String pdfUrl) {
        // Null until the edition's stories are loaded.
        return adapter != null && articles != null ? adapter.getSpreadPagesContainingPdfUrl(pdfUrl) : null;
    }

    public boolean allowSpreads() {
        // Spreads only count when the adapter both allows them and has them.
        return adapter != null && adapter.allowSpreads && adapter.hasSpreads;
    }

    /**
     * Turns to the page of the story at url (a source or local server URL, any fragment ignored) if this edition has it.
     * @return true if the edition has the story
     */
    public boolean navigateToUrl(String url) {
        if (adapter == null || articles == null || TextUtils.isEmpty(url)) return false;

        // Both sides are compared in source form without a fragment. The URL goes through the
        // feed's rewriter, or through the app-wide writer when there is no feed reference, so
        // a.html#p2 matches a story at a.html.
        String target = withoutFragment((feedReference != null ? feedReference.urlRewriter : App.getURLWriter()).sourceURL(url));
        for (Story story : articles) {
            if (target.equals(withoutFragment(story.getAbsoluteUrl()))) {
                int index = adapter.getSpreadIndexOf(story);
                // A matching story with no spread index lets the search go on; the method returns
                // false if no match is found.
                if (index >= 0) {
                    binding.viewpager.setCurrentItem(index, false);
                    return true;
                }
            }
        }
        return false;
    }

    private static String withoutFragment(String url) {
        int hash = url != null ? url.indexOf('#') : -1;
        // Null gives "", so the equals checks never see null; "x#y" gives "x", and "x" stays "x".
        return hash >= 0 ? url.substring(0, hash) : (url != null ? url : "");
    }
}
