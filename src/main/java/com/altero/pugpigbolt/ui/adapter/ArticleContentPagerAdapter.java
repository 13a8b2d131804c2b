/*
 * Supplies ContentFragment pages to a ViewPager2, where each pager position is a pair of stories
 * (left, right) forming a single page or a two-page spread. In feed mode, buildSpreadPages groups
 * the story list: spreads always holds the affinity-based grouping, and pages holds either that
 * grouping or one story per page, depending on allowSpreads and on whether any story declares an
 * affinity. In URL mode both lists are the same empty list, and one fragment shows the URL. Item
 * ids are hashes of the stories' URLs, so a page keeps its id when setItems shifts it. The lookup
 * methods map between pager positions, story indexes and PDF URLs.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

import java.util.ArrayList;
import java.util.List;

public class ArticleContentPagerAdapter extends FragmentStateAdapter  {

    private List<Story> articles;
    /**
     * Pager positions index this list; either side of a pair may be null, but buildSpreadPages
     * never adds a pair with both sides null.
     */
    private List<Pair<Story,Story>> pages;
    private List<Pair<Story,Story>> spreads;
    private final FragmentManager fragmentManager;
    private final String sourceScreen;
    private final String feedId;
    public final boolean allowSpreads;
    private final String url;
    /**
     * Set by buildSpreadPages when any story's affinity is other than none, even in a pass that
     * ignores affinity.
     */
    public boolean hasSpreads = false;

    public ArticleContentPagerAdapter(ContentActivity activity, String sourceScreen, String url) {
        super(activity);
        this.sourceScreen = sourceScreen;
        this.feedId = null;
        this.articles = null;
        this.url = url;
        this.allowSpreads = false;
        this.spreads = this.pages = new ArrayList<>();
        fragmentManager = activity.getSupportFragmentManager();
    }

    public ArticleContentPagerAdapter(ContentActivity activity, String sourceScreen, String feedId, List<Story> articles, boolean enablePageSpreads) {
        super(activity);
        this.sourceScreen = sourceScreen;
        this.feedId = feedId;
        this.articles = articles;
        this.url = null;
        this.allowSpreads = enablePageSpreads;
        // Spreads are built first because that pass sets hasSpreads, which decides whether pages
        // reuses it or gets a one-per-page build.
        spreads = buildSpreadPages(true);
        if (this.hasSpreads && enablePageSpreads) {
            this.pages = spreads;
        } else {
            this.pages = buildSpreadPages(false);
        }
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    public void setItems(List<Story> items, int currentPagerPosition) {
        // The story on screen is captured before the list is replaced, so the pager can follow it
        // to its new position.
        Story lastViewedStory = getBestStoryForIndex(currentPagerPosition);
        this.articles = items;
        spreads = buildSpreadPages(true);
        if (this.hasSpreads && this.allowSpreads) {
            this.pages = spreads;
        } else {
            this.pages = buildSpreadPages(false);
        }
        if (lastViewedStory != null) {
            int pagerIndex = getSpreadIndexOf(lastViewedStory);
            // Example: the pager shows story S at position 3, and after the rebuild S sits at 5,
            // so only notifyItemMoved(3, 5) is sent; a missing or unmoved story falls through to a
            // full refresh.
            if (pagerIndex != -1 && currentPagerPosition != pagerIndex) {
                notifyItemMoved(currentPagerPosition, pagerIndex);
                return;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Fragment createFragment(int pagerPosition) {
        ContentFragment fragment = new ContentFragment();
        Bundle args =  new Bundle();
        args.putString("SOURCE_SCREEN", sourceScreen);
        if (url != null) {
            args.putString("URL", url);
        } else {
            args.putString("FEED_ID", feedId);
            if (pages.size() > 0) {
                if (pagerPosition < pages.size()) {
                    Pair<Story, Story> pagePos = pages.get(pagerPosition);
                    // Only one story of a spread is passed, the left one or else the right; a
                    // position past the end gets no STORY_JSON.
                    String storyJson = ((Story)(pagePos.first!=null?pagePos.first:pagePos.second)).toString();
                    args.putString("STORY_JSON", storyJson);
                }
            }
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one page, which is the single URL page in URL mode.
        return pages.size()>0?pages.size():1;
    }

    public ContentFragment getFragment(int position) {
        // FragmentStateAdapter tags its fragments "f" plus the item id, so this finds a fragment
        // only while it is attached.
        return (ContentFragment)fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /**
     * Matches by absolute URL and returns 0 both for a null story and for no match.
     */
    public int getStoryIndex(Story story) {
        if (story != null) {
            for (int i = 0; i < articles.size(); i++) {
                if (story.getAbsoluteUrl().equals(articles.get(i).getAbsoluteUrl())) {
                    return i;
                }
            }
        }
        return 0;
    }

    public Story getBestStoryForIndex(int pagerIndex) {
        if (pagerIndex >= 0 && pagerIndex < pages.size()) {
            Pair<Story,Story> spread = pages.get(pagerIndex);
            return spread.first != null ? spread.first : spread.second;
        } else {
            return null;
        }
    }

    /**
     * Returns the index, in article order, of the first article matching either side of the
     * spread; out-of-range positions give 0.
     */
    public int spreadIndexToStoryIndex(int pagerIndex) {
        if (pagerIndex >= 0 && pagerIndex < pages.size()) {
            Pair<Story,Story> spread = pages.get(pagerIndex);
            for (int j = 0; j < articles.size(); j++) {
                Story story = articles.get(j);
                if (spread.first != null && spread.first.getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
                    return j;
                } else if (spread.second != null && spread.second.getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
                    return j;
                }
            }
        }
        return 0;
    }

    public int getSpreadIndexOf(Story story) {
        return getSpreadIndexOf(story, -1);
    }

    public int getSpreadIndexOf(Story story, int defaultValue) {
        for (int i = 0; i < pages.size(); i++) {
            Pair<Story,Story> spread = pages.get(i);
            if (spread.first != null && spread.first.getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
                return i;
            } else if (spread.second != null && spread.second.getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
                return i;
            }
        }
        return defaultValue;
    }

    public Pair<Story, Story> getSpreadPagesContainingPdfUrl(String pdfUrl) {
        if (TextUtils.isEmpty(pdfUrl)) {
            return null;
        } else {
            return pages.stream().filter(spread ->
                    (spread.first!=null && spread.first.getPdfUrl().equals(pdfUrl)) ||
                    (spread.second!=null && spread.second.getPdfUrl().equals(pdfUrl))).findFirst().orElse(null);
        }
    }

    /**
     * Unlike getSpreadPagesContainingPdfUrl, this searches spreads, so it finds the affinity
     * pairing even when pages holds one story per page.
     */
    public Pair<Story, Story> getFullSpreadPagesFromStory(Story story) {
        String pdfUrl = story.getPdfUrl();
        if (TextUtils.isEmpty(pdfUrl)) {
            return null;
        } else {
            return spreads.stream().filter(spread ->
                    (spread.first!=null && spread.first.getPdfUrl().equals(pdfUrl)) ||
                    (spread.second!=null && spread.second.getPdfUrl().equals(pdfUrl))).findFirst().orElse(null);
        }
    }

    /**
     * Stories with no affinity, or no PDF URL, or any story when useAffinity is false, become lone
     * pages. A pending saveArticle is first flushed as a lone left page. A left story is held back
     * waiting for a partner. A right story pairs with whatever is held, possibly null. An auto
     * story as the very first article becomes a right-hand page alone; later it pairs with a held
     * story or is held itself. Example with PDF-backed autos A, B, C: A gives (null, A), B is
     * held, and C gives (B, C).
     */
    private ArrayList<Pair<Story,Story>> buildSpreadPages(boolean useAffinity) {
        int columnCounter = 0;
        ArrayList<Pair<Story,Story>> pages = new ArrayList<>();
        Story saveArticle = null;
        for (Story article : articles) {
            Story.SpreadAffinity affinity = article.getSpreadAffinity();
            if (affinity != Story.SpreadAffinity.none) {
                hasSpreads = true;
            }
            if (!useAffinity || TextUtils.isEmpty(article.getPdfUrl())) {
                affinity = Story.SpreadAffinity.none;
            }
            // A lone LEFT will be 'moved' to stick with its proper RIGHT partner if possible
            // (meaning loss of pairing in current spread vs saner spread later)
            if (affinity != Story.SpreadAffinity.none) {
                if (affinity == Story.SpreadAffinity.auto) {
                    // columnCounter counts every article, including those with no affinity, so
                    // only the first article in the list takes this branch.
                    if (columnCounter == 0) {
                        pages.add(Pair.create(saveArticle, article));
                    } else {
                        if (saveArticle != null) {
                            pages.add(Pair.create(saveArticle, article));
                            saveArticle = null;
                        } else {
                            saveArticle = article;
                        }
                    }
                } else if (affinity == Story.SpreadAffinity.left) {
                    if (saveArticle != null) {
                        pages.add(Pair.create(saveArticle, null));
                    }
                    saveArticle = article;
                } else if (affinity == Story.SpreadAffinity.right) {
                    pages.add(Pair.create(saveArticle, article));
                    saveArticle = null;
                }
            } else {
                if (saveArticle != null) {
                    pages.add(Pair.create(saveArticle, null));
                }
                pages.add(Pair.create(article, null));
                saveArticle = null;
            }
            columnCounter++;
        }
        // A story still held at the end is emitted as a lone left page.
        if (saveArticle != null) {
            pages.add(Pair.create(saveArticle, null));
        }
        return pages;
    }

    @Override
    public long getItemId(int position) {
        if (pages.size() > 0 && position < pages.size()) {
            Pair<Story,Story> spread = pages.get(position);
            // The id comes from both sides' absolute and PDF URLs, with an empty side adding
            // nothing, so the same pair keeps its id wherever it moves and its fragment can be
            // kept.
            String hash = (spread.first!=null?
                    spread.first.getAbsoluteUrl()+spread.first.getPdfUrl():
                    "")
                + (spread.second!=null?
                    spread.second.getAbsoluteUrl()+spread.second.getPdfUrl():
                    "");
            return hash.hashCode();
        }
        // Positions past the list, including the single placeholder page, fall back to the default
        // position-based id.
        return super.getItemId(position);
    }

    @Override
    public boolean containsItem(long itemId) {
        // FragmentStateAdapter needs this whenever getItemId is overridden; it answers by scanning
        // every current position, so the cost grows with the page count.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == itemId) {
                return true;
            }
        }
        return false;
    }

}
