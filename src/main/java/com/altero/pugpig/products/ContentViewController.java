/*
 * Runs the reading screen for one Document. viewDidLoad builds the paged content control, the
 * toolbar, a table-of-contents drawer, a search panel, a paywall, a notice overlay and an overlay
 * button. After that, page, full-page-mode and document-state changes arrive in
 * observeValueForKeyPath, and toolbar taps arrive in handleIconClick, which fans out to search,
 * scrapbook, share, text size, night mode, audio and archive actions. Most methods read the shared
 * page control, current Document and AppDelegate, and many dereference pageControl() or toolbar()
 * directly, so they expect viewDidLoad to have run first. openDataSource attaches a document's
 * data and clearDataSource detaches it, while addObservers registrations are undone by
 * removeObservers during viewDidUnload.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.BottomNavigationView;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlDelegate;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.ResizeTextFragment;
import com.altero.pugpig.ui.RippleImageView;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.tableofcontents.PPTableOfContentsContainer;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.JSONUtils;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.util.JSONUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as delegate for the page control, toolbars, table of contents and promo slots, and as its
 * own back-press handler. Several callbacks are reached through method-name strings given to
 * Dispatch, NotificationCenter and control events, so those methods must keep their names.
 */
@SuppressWarnings("ConstantConditions")
public class ContentViewController extends AppCompatViewController implements PagedDocControlDelegate, PPContentViewTableOfContentsInterface, PPToolbarDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler {
    /**
     * Logo drawable shared by every instance. -1 means not yet looked up, so viewDidLoad resolves
     * toolbarlogo from the theme only on the first load; 0 means the theme has none.
     */
    private static int defaultToolbarLogoResource = -1;
    /**
     * Optional view found by R.id.addtolayout, may be null; it is hidden whenever search or
     * sharing opens.
     */
    View _addToLayout;
    private AppDelegate _appDelegate;
    private ImageView _backgroundImage;
    private FrameLayout _containerView;
    protected Document _currentDocument;
    private URL _currentPageURL;
    private WebView _currentWebView;
    /**
     * Toolbar colour captured in viewDidLoad before any page style is applied;
     * updateToolbarForPageNumber falls back to it when a page sets no usable backgroundcolor.
     */
    private int _defaultToolbarColor;
    protected PPDocumentActionsView _documentActionsView;
    private DrawerLayout _drawerContainer;
    /**
     * Mirror of the KGNightMode user default; nightModeChange compares against it so the
     * night-mode body class is only added or removed on a real change.
     */
    private boolean _nightModeEnabled;
    protected PPPagedDocControl _pageControl;
    PaywallView _paywall;
    SearchControl _searchControl;
    private RelativeLayout _searchPopoverView;
    private PPSearchToolbar _searchToolbar;
    protected PPTableOfContentsContainer _tableOfContentsContainer;
    private PPToolbar _tableOfContentsToolbar;
    private PPToolbar _toolbar;
    protected int activeOrientation;
    protected String activePageFormat;
    boolean canZoomPages;
    protected boolean dualMode;
    boolean hasPicker;
    protected boolean hasTab;
    protected RippleImageView overlayButton;
    private PPPopoverManager popoverManager;
    /**
     * Starts from config in setup; a document's toc_style autoopen key can turn it on, but nothing
     * in this class turns it off again.
     */
    boolean shouldAutomaticallyOpenTOC;
    /**
     * Set by setTableOfContentsForDocument when auto-open was wanted but the document was not yet
     * viewable.
     */
    protected boolean shouldReattemptAutoOpenToConDatasourceUpdate;
    /**
     * When true, orientationRelatedPageNumbersForURL follows alternate landscape and portrait
     * links, and ToC selection maps pages through those links.
     */
    protected boolean spreadMode;
    /**
     * Last drawer state this class recorded; the drawer listener compares it with the real drawer
     * state so updateNavigationBar runs only when the two differ.
     */
    public boolean tableOfContentsVisible;
    protected String themePrefix;
    int trackedPageShuffleGap;
    URL trackedShuffleUrl;
    /**
     * Audio items per page number, filled lazily by getAudioForCurrentPage and emptied whenever
     * the data source is attached or cleared, because the keys are page numbers of one data
     * source.
     */
    protected HashMap<Integer, ArrayList<AudioItem>> _cachedDocumentAudioItems = new HashMap<>();
    private PagedDocThumbnailControl _thumbnailControl = null;
    /**
     * Starts true and flips on each thumbnail toggle that is not ignored because of an in-progress
     * swipe.
     */
    private boolean wasFullMode = true;
    /**
     * One Runnable handed both to the archive confirmation and to the document actions view, so
     * both paths run the same archiveCurrentDocument steps.
     */
    private final Runnable _archiveAction = new Runnable() {
        @Override
        public void run() {
            archiveCurrentDocument();
        }
    };
    /**
     * True only while the toolbar is hidden because the current page's header style asked for
     * display none and the toolbar had been visible; it lets a later page bring the toolbar back
     * without revealing one hidden by scrolling.
     */
    private boolean hiddenToolbarForPage = false;
    /**
     * Target state of hideToolbar, set before any animation finishes; the animation listeners read
     * it to decide the final visibility.
     */
    private boolean toolbarIsHidden = false;
    /**
     * Built lazily by buildNoticeOverlay and reused for every notice; its child 0 is the message
     * label.
     */
    private View noticeOverlay = null;

    /**
     * Inflates the default documentview layout; the other constructor takes a caller's layout,
     * which must still contain every view id looked up in viewDidLoad.
     */
    public ContentViewController() {
        super(R.layout.documentview);
    }

    public ContentViewController(int viewResourceId) {
        super(viewResourceId);
    }

    /**
     * Clears the currently-reading mark, closes search, archives, then refreshes icons, because
     * the archive, update, ToC and other icon validities depend on whether the document is still
     * downloaded.
     */
    private void archiveCurrentDocument() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        closeSearch();
        PPDocumentUtils.archive(_currentDocument);
        refreshToolbarIcons();
    }

    /**
     * Creates the dimmed overlay and centred label on first use and afterwards only swaps the
     * text. The cast of child 0 to Label relies on the theme's labelWithName returning a Label;
     * the full-view frame set here is replaced by the centred rect that showNoticeOverlay passes
     * to addSubview.
     */
    private View buildNoticeOverlay(String message) {
        final Rect rect = new Rect(0, 0, view().getWidth(), view().getHeight());

        if (noticeOverlay == null) {
            noticeOverlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(noticeOverlay, rect);
            noticeOverlay.setBackgroundColor(Color.argb(153, 0, 0, 0)); // 0.6

            RelativeLayout.LayoutParams relativeLayoutParams;
            TextView label = PPTheme.currentTheme().labelWithName("Document.ScrapbookOverlay", 22, Color.BLACK);

            label.setGravity(Gravity.CENTER);
            PPViewUtils.setViewFrame(label, rect);
            label.setTextColor(Color.WHITE);
            label.setLayoutParams(relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            ((RelativeLayout) noticeOverlay).addView(label, relativeLayoutParams);
        }

        ((Label) ((ViewGroup) noticeOverlay).getChildAt(0)).setText(message);
        // Re-measures after the text change, since the label wraps its content.
        noticeOverlay.requestLayout();
        return noticeOverlay;
    }

    /**
     * A ScrapbookingViewController can act on any page; otherwise the document must be downloaded,
     * a page control present, the page free, and the data source must allow scrapbooking that page
     * number.
     */
    private boolean canScrapbookPage(int pageNumber) {
        return this instanceof ScrapbookingViewController || (currentDocumentIsDownloaded() && _pageControl != null && pageNumberIsFree(pageNumber) && PPDataSourceUtils.canScrapbookPageNumber(_pageControl.dataSource(), pageNumber));
    }

    /**
     * removeObservers runs before the page control is destroyed and nulled because it detaches
     * listeners through pageControl(); setPageControl(null) then releases the old control's
     * memory.
     */
    private void cleanUpAllReferences() {
        PromoSlotsManager.sharedInstance().popDelegate(this);

        removeObservers();

        if (currentWebview() != null) {
            currentWebview().destroy();
        }

        if (_documentActionsView != null) {
            _documentActionsView.destroy();
        }

        if (pageControl() != null) {
            pageControl().destroy();
        }

        if (popoverManager != null) {
            popoverManager.destroyAll();
        }

        setPageControl(null);
        setToolbar(null);
    }

    /**
     * Hides the keyboard using the search control's window token, then hides both the results
     * popover and the search toolbar; all three search views must already exist from viewDidLoad.
     */
    private void closeSearch() {
        InputMethodManager inputMethodManager = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);
        }

        _searchPopoverView.setVisibility(View.GONE);
        _searchToolbar.setVisibility(View.GONE);
    }

    /**
     * Returns a landscape-shaped thumbnail size as a fraction of the screen, used by viewDidLoad
     * for both thumbnail orientations.
     */
    private Size computeThumbSize() {
        float displayDensity = getResources().getDisplayMetrics().density;
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;

        // Swaps so width is the longer side whatever the current rotation.
        if (height > width) {
            float temp = width;

            width = height;
            height = temp;
        }

        // Scale grows with density but is capped at 0.2. Density 2.625 gives 0.375, capped to 0.2,
        // so a 1080x2340 screen becomes 2340x1080 and yields 468x216; density 1.0 gives about
        // 0.143, so 1280x800 yields 182x114.
        float scale = Math.min(0.2f, displayDensity / 7.0f);

        return new Size((int)(scale * width), (int)(scale * height));
    }

    /**
     * Wraps view in a right-aligned panel on a full-size RelativeLayout; a click reaching the
     * outer layout calls the method named by closeSelector on this controller with no delay.
     * view's background must be a ColorDrawable, since its colour is copied to the panel.
     */
    private RelativeLayout createPopover(View view, final String closeSelector) {
        final PPTheme currentTheme = PPTheme.currentTheme();
        RelativeLayout relativeLayout = new RelativeLayout(getContext());

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dispatch.performSelectorAfterDelay(ContentViewController.this, closeSelector, null, 0.0);
            }
        });

        int dimensionPixelSize = Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setBackgroundColor(((ColorDrawable)view.getBackground()).getColor());
        frameLayout.setId(R.id.documentPaddedContainer);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);

        view.setLayoutParams(layoutParams);
        frameLayout.addView(view);

        RelativeLayout.LayoutParams relativeLayoutParams;
        frameLayout.setLayoutParams(relativeLayoutParams = new RelativeLayout.LayoutParams(dimensionPixelSize, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The top margin equals the toolbar height so the panel starts below the toolbar; the 30
        // px left margin is added only when popover_width is positive.
        relativeLayoutParams.setMargins(dimensionPixelSize > 0 ? 30 : 0, toolbar().getHeight(), 0, 0);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Elevation over a bounds outline gives the panel a shadow; skipped when popover_width is
        // not positive.
        if (dimensionPixelSize > 0) {
            frameLayout.setClipToPadding(false);
            frameLayout.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            frameLayout.setElevation(currentTheme.scaleToDisplayDensity(50.0f));
        }

        relativeLayout.addView(frameLayout);

        return relativeLayout;
    }

    private WebView currentWebview() {
        return _currentWebView;
    }

    /**
     * Returns null when there is no data source or the current page is out of range. Otherwise it
     * returns the cached list for that page, building it on first use from the page entry's
     * enclosure links whose type starts with audio/. An empty list is cached for pages without
     * audio, so the entry query is not repeated.
     */
    private ArrayList<AudioItem> getAudioForCurrentPage() {
        ArrayList<AudioItem> audioItems = null;
        int pageNumber = _pageControl.pageNumber();
        DocumentDataSource docDataSource = pageControl().dataSource();

        if (docDataSource != null && pageNumber < docDataSource.numberOfPages() && pageNumber >= 0) {
            audioItems = _cachedDocumentAudioItems.get(pageNumber);

            if (audioItems == null) {
                audioItems = new ArrayList<AudioItem>();

                AtomEntry entryForPageNumber = PPDataSourceUtils.entryForPageNumber(docDataSource, pageNumber);

                if (entryForPageNumber != null) {
                    // Each enclosure arrives as a Dictionary of link attributes such as type,
                    // href, title, duration and icon.
                    ArrayList enclosures = entryForPageNumber.attributesForNodeFromQuery("atom:link[@rel='enclosure']");

                    if (enclosures != null) {
                        Iterator it = enclosures.iterator();

                        while (it.hasNext()) {
                            Dictionary dictionary = (Dictionary) it.next();
                            String mimeType = dictionary.stringForKey("type");

                            if (mimeType != null && mimeType.startsWith("audio/")) {
                                String href = dictionary.stringForKey("href");

                                if (!TextUtils.isEmpty(href)) {
                                    // A relative href is resolved against the feed's base URL
                                    // before being parsed as a Uri; the icon is resolved the same
                                    // way.
                                    Uri audioUri = Uri.parse(URLUtils.URLWithString(href, entryForPageNumber.feed().baseURL()).toString());

                                    JSONObject metadata = new JSONObject();

                                    JSONUtil.put(metadata, "title", dictionary.stringForKey("title"));

                                    String section = _currentDocument.name();
                                    String categoryWithScheme = entryForPageNumber.categoryWithScheme("http://schema.pugpig.com/section");

                                    if (!TextUtils.isEmpty(categoryWithScheme)) {
                                        // With document name Spring and section category Travel
                                        // the subtitle becomes Spring — Travel; with no category
                                        // it is just Spring.
                                        section = String.format("%s — %s", section, categoryWithScheme);
                                    }

                                    JSONUtil.put(metadata, "subtitle",  section);

                                    String duration = dictionary.stringForKey("duration");

                                    if (!TextUtils.isEmpty(duration)) {
                                        // Duration is truncated to a whole number before being
                                        // stored as text: 185.9 becomes 185.
                                        JSONUtil.put(metadata, "length", String.valueOf((int) Double.parseDouble(duration)));
                                    }

                                    String icon = dictionary.stringForKey("icon");

                                    if (!TextUtils.isEmpty(icon)) {
                                        JSONUtil.put(metadata, "image_uri", URLUtils.URLWithString(icon, entryForPageNumber.feed().baseURL()).toString());
                                    }

                                    audioItems.add(new AudioItem(audioUri, metadata));
                                }
                            }
                        }
                    }
                }

                // Cached even when empty.
                _cachedDocumentAudioItems.put(pageNumber, audioItems);
            }
        }

        return audioItems;
    }

    private void hideNoticeOverlay() {
        if (noticeOverlay != null) {
            ViewGroup viewGroup = (ViewGroup)noticeOverlay.getParent();

            if (viewGroup != null) {
                viewGroup.removeView(noticeOverlay);
            }
        }
    }

    /**
     * A missing web view counts as being at the top, so AutoTop logic keeps the toolbar shown
     * until a web view is reported.
     */
    private boolean isPageAtTop() {
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }

    /**
     * True when the fractional pane number is within 0.00001 of a whole number: 3.000004 counts as
     * settled, 2.5 mid-swipe does not. The toggles use it to ignore taps during a page transition.
     */
    private boolean isPageControlNotScrolling() {
        float acc = pageControl().fractionalPaneNumber();

        return Math.abs(acc - (float)Math.round(acc)) <= 1.0E-5f;
    }

    /**
     * Notification callback for PPNightModeChangeNotification; re-reads the stored flag and, only
     * when it changed, adds or removes the pp-is-nightmode body class and repaints the page
     * background.
     */
    private void nightModeChange() {
        boolean nightMode = new UserDefaults().boolForKey("KGNightMode");

        if (nightMode != _nightModeEnabled) {
            _nightModeEnabled = nightMode;

            if (_nightModeEnabled) {
                pageControl().addBodyClass("pp-is-nightmode");
            } else {
                pageControl().removeBodyClass("pp-is-nightmode");
            }

            updatePageControlColour();
        }
    }

    /**
     * handleIconClick reports the archive tap handled only when confirmArchive returns non-null;
     * _archiveAction is the work handed to it.
     */
    private boolean promptToArchiveCurrentDocument() {
        return PPDocumentUtils.confirmArchive(_currentDocument, _archiveAction) != null;
    }

    /**
     * Reached by name from scrapbookAddItem. Adds each page, then tracks analytics and shows the
     * toggle in its remove state; an exception part-way leaves pages added before it in place,
     * resets the toggle to add and logs the message.
     */
    private void saveScrapbookPages(ArrayList<Integer> pageNumbers) {
        try {
            Iterator it = pageNumbers.iterator();

            while (it.hasNext()) {
                appDelegate().scrapbook().addPageNumber((Integer) it.next(), _currentDocument);
            }

            KGAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());
            scrapbookToggleShowRemove();
        } catch (Exception e) {
            scrapbookToggleShowAdd();
            PPLog.Log("Failed to add page to scrapbook! (%s)", e.getMessage());
        }
    }

    /**
     * Shows the saving notice for half a second and defers saveScrapbookPages by 0.01 s, so the
     * save runs after this call returns; the method name string must match saveScrapbookPages.
     */
    private void scrapbookAddItem(ArrayList<Integer> pageNumbers) {
        showNoticeOverlay(PPStringUtils.get(R.string.pugpig_label_scrapbook_saving), 0.5f);
        Dispatch.performSelectorAfterDelay(this, "saveScrapbookPages", pageNumbers, 0.01f);
    }

    /**
     * Skips the notice when the removing string is empty, but still defers unsaveScrapbookPages by
     * name in the same way.
     */
    private void scrapbookRemoveItem(ArrayList<Integer> scrapbookIndexes) {
        String removingMessage = PPStringUtils.get(R.string.pugpig_label_scrapbook_removing);

        if (!PPStringUtils.isNullOrEmpty(removingMessage)) {
            showNoticeOverlay(removingMessage, 0.5f);
        }

        Dispatch.performSelectorAfterDelay(this, "unsaveScrapbookPages", scrapbookIndexes, 0.01f);
    }

    /**
     * Unselects both scrapbook icons and labels the direct toggle with the add string; does
     * nothing before the toolbar exists.
     */
    private void scrapbookToggleShowAdd() {
        if (toolbar() != null) {
            setScrapbookToggleState(false, "scrapbooktoggle", null);
            setScrapbookToggleState(false, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_add));
        }
    }

    /**
     * Selects both scrapbook icons and labels the direct toggle with the remove string; does
     * nothing before the toolbar exists.
     */
    private void scrapbookToggleShowRemove() {
        if (toolbar() != null) {
            setScrapbookToggleState(true, "scrapbooktoggle", null);
            setScrapbookToggleState(true, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_remove));
        }
    }

    /**
     * Callback for PPSearchQueryChanged; reveals the results popover on the first change of a
     * query and raises it above its sibling views.
     */
    private void searchQueryChange() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }
    }

    private void setBackgroundImage(ImageView imageView) {
        _backgroundImage = imageView;
    }

    private void setContainerView(FrameLayout frameLayout) {
        _containerView = frameLayout;
    }

    private void setCurrentWebview(WebView webView) {
        _currentWebView = webView;
    }

    /**
     * Control-event target registered in addObservers; it only records the web view the page
     * control reports, which double-tap zoom, scroll-driven toolbar logic and isPageAtTop all
     * read.
     */
    private void setObserversOnWebview(WebView webView) {
        setCurrentWebview(webView);
    }

    /**
     * Releases the previous control's memory before replacing it; passing null just releases.
     */
    private void setPageControl(PPPagedDocControl pagedDocControl) {
        if (_pageControl != null) {
            _pageControl.releaseMemory();
        }

        _pageControl = pagedDocControl;
    }

    /**
     * A null iconText leaves the icon's label unchanged, which is how the plain scrapbooktoggle
     * icon is updated.
     */
    private void setScrapbookToggleState(boolean selected, String iconName, String iconText) {
        toolbar().setIconSelectedState(iconName, selected);

        if (iconText != null) {
            toolbar().setIconText(iconName, iconText);
        }
    }

    /**
     * The touch listener returns true, so every touch on the drawer is consumed and none falls
     * through to the page underneath.
     */
    private void setTableOfContentsContainer(PPTableOfContentsContainer container) {
        _tableOfContentsContainer = container;
        _tableOfContentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    private void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    /**
     * Called from init; canZoomPages needs both a document picker and the config flag.
     */
    private void setup() {
        _appDelegate = (AppDelegate)Application.delegate();

        shouldAutomaticallyOpenTOC = PPConfig.sharedConfig().enableAutoOpenToC();
        hasPicker = _appDelegate.hasDocumentPicker;
        canZoomPages = hasPicker && PPConfig.sharedConfig().enableCanZoomPages();

        // this sets whether or not we go back to main page first or close app
        setOnBackPressedHandler(this);
    }

    /**
     * Detaches the reused overlay if it is still attached, re-adds it centred, and schedules
     * hideNoticeOverlay after duration seconds. At density 2 the box is 600x120 px, so in a
     * 1080x1920 view it sits at x 240, y 900.
     */
    private void showNoticeOverlay(String message, float duration) {
        PPTheme currentTheme = PPTheme.currentTheme();
        View overlay = buildNoticeOverlay(message);

        if (overlay.getParent() != null) {
            PPViewUtils.removeFromSuperView(overlay);
        }

        float overlayWidth = currentTheme.scaleToDisplayDensity(300.0f);
        float overlayHeight = currentTheme.scaleToDisplayDensity(60.0f);
        PPViewUtils.addSubview(view(), overlay, new Rect((view().getWidth() - overlayWidth) * 0.5f, (view().getHeight() - overlayHeight) * 0.5f, overlayWidth, overlayHeight), 45);
        Dispatch.performSelectorAfterDelay(this, "hideNoticeOverlay", null, duration);
    }

    /**
     * Closes the ToC drawer and hides the add-to view, tints the search toolbar to match the main
     * toolbar, then either focuses an empty query field or re-shows the existing results.
     */
    private void showSearch() {
        hideTableOfContents(true);

        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());
        _searchToolbar.setVisibility(View.VISIBLE);

        // Reaches the query field as child 0 of the toolbar's third child, so this depends on the
        // search toolbar's layout order.
        EditText editText = (EditText) ((LinearLayout) _searchToolbar.getChildAt(2)).getChildAt(0);

        if (editText == null || editText.getText() == null || editText.getText().length() == 0) {
            _searchToolbar.takeFocus();
            _searchPopoverView.setVisibility(View.GONE);
        } else {
            _searchToolbar.clearFocus();
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }

        KGAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    /**
     * A screenshot is shared only when the page has no share image relation and its data source
     * allows screenshots; the URL flag is read independently. Always returns true, marking the tap
     * handled.
     */
    private boolean showSharingActionSheet() {
        boolean shareURL;
        boolean shareScreenshot;
        String imageRelation;

        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        int pageNumber = pageControl().pageNumber();
        DocumentDataSource documentDataSource = _pageControl.dataSource();
        imageRelation = PPDataSourceUtils.shareImageRelationForPageNumber(documentDataSource, pageNumber);
        shareScreenshot = imageRelation == null && PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), pageNumber);
        shareURL = PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), pageNumber);

        String format = PPStringUtils.get(R.string.pugpig_sharing_bodyformat);

        ShareManager.share(Application.topActivity(),_pageControl.innerPagedDocControlEx(), format, imageRelation, shareURL, shareScreenshot);
        KGAnalyticsManager.sharedInstance().trackShareOpened();
        return true;
    }

    /**
     * Thin inverse of hideToolbar, kept so callers can say show rather than hide.
     */
    private void showToolbar(boolean show, boolean animated) {
        hideToolbar(!show, animated);
    }

    /**
     * Maps 1 to landscape and every other value to portrait; the result also forms the
     * alternate/landscape or alternate/portrait link relation.
     */
    public static String stringFromOrientation(int orientation) {
        return orientation == 1 ? "landscape" : "portrait";
    }

    private PPTableOfContentsContainer tableOfContentsContainer() {
        return _tableOfContentsContainer;
    }

    /**
     * Falls back to unlocked when no ToC provider is set.
     */
    private int tableOfContentsDrawerLockMode() {
        return tableOfContentsProvider() != null ? tableOfContentsProvider().drawerLayoutLockMode() : DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    /**
     * Uses the results popover's visibility as the open flag.
     */
    private boolean toggleSearch() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            showSearch();
        } else {
            closeSearch();
        }

        return true;
    }

    /**
     * Ignored mid-swipe. A nonzero horizontal translation of the container view is taken as open,
     * so the drawer is asked to close; otherwise it is asked to open.
     */
    private boolean toggleTableOfContents() {
        if (isPageControlNotScrolling()) {
            hideTableOfContents(_containerView.getTranslationX() != 0.0f);
        }

        return true;
    }

    /**
     * Flips the provider's edit mode and mirrors it on the reorder icon; with no provider it only
     * returns true.
     */
    private boolean toggleTableOfContentsEdit() {
        if (tableOfContentsProvider() != null) {
            boolean editMode = !tableOfContentsProvider().editMode();

            tableOfContentsProvider().setEditMode(editMode);

            if (_tableOfContentsToolbar != null) {
                _tableOfContentsToolbar.setIconSelectedState("reorder", editMode);
            }
        }

        return true;
    }

    /**
     * Ignored mid-swipe. With zooming enabled the page control toggles full-page mode; otherwise
     * the thumbnail strip is faded in or out over 0.5 and its hidden flag kept in step.
     */
    private boolean toggleThumbnailView() {
        if (isPageControlNotScrolling()) {
            if (canZoomPages) {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            } else {
                boolean thumbnailsShown = thumbnailControl().getVisibility() == View.VISIBLE;

                Animation.setHidden(thumbnailControl(), thumbnailsShown, 24, 0.5f);
                thumbnailControl().setHidden(thumbnailsShown);
            }

            wasFullMode = !wasFullMode;
        }

        return true;
    }

    /**
     * Reached by name from scrapbookRemoveItem; removes each scrapbook index in list order, then
     * tracks analytics and shows the toggle in its add state.
     */
    private void unsaveScrapbookPages(ArrayList<Integer> scrapbookIndexes) {
        Iterator it = scrapbookIndexes.iterator();

        while (it.hasNext()) {
            appDelegate().scrapbook().removePageAtIndex((Integer)it.next());
        }

        KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());
        scrapbookToggleShowAdd();
    }

    /**
     * Starts a user-requested purchase for the current document; refreshToolbarIcons makes the
     * update icon valid only for a downloaded document in state 1.
     */
    private boolean updateCurrentDocument() {
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
        return true;
    }

    /**
     * Notification callback; pushes the stored fontSize to the page control only when it differs
     * from the current one.
     */
    private void updateFontSize() {
        float fontSize = new UserDefaults().floatForKey("fontSize");

        if (fontSize != pageControl().fontSize()) {
            pageControl().setFontSize(fontSize);
        }
    }

    /**
     * Applies the page's header_style property to the toolbar: visibility, ToC icon, logo or
     * title, and background colour. Only the first property value is parsed into a Dictionary; a
     * missing data source or an out-of-range page leaves the styles null, so defaults are used.
     */
    private void updateToolbarForPageNumber(int pageNumber) {
        boolean hasBackgroundColor = false;

        DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)pageControl().dataSource();
        ArrayList<String> propertiesForPageNumber = (documentExtendedDataSource == null || pageNumber <= -1 || pageNumber >= documentExtendedDataSource.numberOfPages()) ? null : documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style");

        Dictionary headerStyles = (propertiesForPageNumber == null || propertiesForPageNumber.size() <= 0) ? null : PPStringUtils.dictionaryFromPugpigPropertyString(propertiesForPageNumber.get(0));
        boolean hideTOC = headerStyles != null && headerStyles.objectForKey("hide_toc") != null;

        if (documentExtendedDataSource != null && toolbar() != null) {
            if (headerStyles != null && "none".equalsIgnoreCase((String)headerStyles.objectForKey("display"))) {
                // Records the hide as page-driven only when the toolbar was visible, so moving to
                // a normal page later shows it again but does not undo a hide made by scrolling.
                hiddenToolbarForPage = toolbarIsHidden ? false : true;
                hideToolbar(true, true);
            } else if (hiddenToolbarForPage) {
                hiddenToolbarForPage = false;
                showToolbar(true, true);
            }

            // hide_toc removes the navigation icon; on other pages it comes back as
            // tableofcontents, except in a ScrapbookingViewController.
            if (hideTOC && toolbar().getNavigationIcon() != null) {
                toolbar().setNavigationIcon((String) null);
            } else if (!hideTOC && toolbar().getNavigationIcon() == null && !(this instanceof ScrapbookingViewController)) {
                toolbar().setNavigationIcon("tableofcontents");
            }
        }

        int backgroundColor = _defaultToolbarColor;
        int logoResource = defaultToolbarLogoResource;
        String title = PPStringUtils.get(R.string.pugpig_title_toolbar);

        if (TextUtils.isEmpty(title)) {
            title = null;
        }

        String display = headerStyles != null ? (String)headerStyles.objectForKey("display") : null;

        if (display != null) {
            String lowerCase = display.toLowerCase(Locale.getDefault());

            // The image( prefix is matched case-insensitively. image(Cover-Logo.png) becomes
            // Cover_Logo.png once every character other than letters, digits, underscore and dot
            // is replaced, then Cover_Logo when the extension is dropped, and that name is looked
            // up as a theme image.
            if (lowerCase.startsWith("image(") && lowerCase.endsWith(")")) {
                display = display.substring(6, lowerCase.length() - 1).replaceAll("[^a-zA-Z0-9_.]", "_");
                logoResource = PPTheme.currentTheme().imageForResourceName(PPStringUtils.stringByRemovingFileExtension(display));
            } else if (lowerCase.equals("image")) {
                if (logoResource == 0) {
                    logoResource = R.drawable.logo;
                }
            } else if (lowerCase.equals("section")) {
                title = null;
            } else if (lowerCase.equals("title")) {
                title = documentExtendedDataSource.titleForPageNumber(pageNumber);
            } else {
                // text(Hello World) becomes Hello World; slicing display rather than lowerCase
                // keeps the original case.
                if (lowerCase.startsWith("text(") && lowerCase.endsWith(")")) {
                    title = display.substring(5, lowerCase.length() - 1);
                }
            }
        }

        // Any path that left title null falls back to the page's section name when the page is in
        // range.
        if (title == null && documentExtendedDataSource != null && pageNumber > -1 && pageNumber < documentExtendedDataSource.numberOfPages()) {
            title = documentExtendedDataSource.sectionForPageNumber(pageNumber);
        }

        PPToolbar toolbar = toolbar();

        // A positive logo resource replaces the title; otherwise the logo is cleared and the title
        // shown.
        if (logoResource > 0) {
            toolbar.setLogo(logoResource);
            toolbar().setTitle(null);
        } else {
            toolbar.setLogo(0);
            toolbar().setTitle(title);
        }

        String backgroundColorString = headerStyles != null ? (String)headerStyles.objectForKey("backgroundcolor") : null;

        if (backgroundColorString != null) {
            int colorFromString = PPColorUtils.colorFromString(backgroundColorString);

            // Only a parsed colour other than 65793 is applied; otherwise the default toolbar
            // colour stays.
            if (colorFromString != 65793) {
                hasBackgroundColor = true;
            }

            if (hasBackgroundColor) {
                backgroundColor = colorFromString;
            }
        }

        // Writes the colour only when it differs.
        if (toolbar().backgroundColor() != backgroundColor) {
            toolbar().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Runs after each scroll gesture with the gesture's distanceY, which is positive when the
     * finger moves up. A visible paywall forces the toolbar shown; with no web view nothing
     * changes; AutoTop at the top shows it; a pull that puts scrollY below -36 dp hides it.
     */
    private void updateToolbarForScrollChange(Float distanceY) {
        WebView currentWebview = currentWebview();

        if (!(_paywall != null && _paywall.getVisibility() == View.VISIBLE)) {
            if (currentWebview == null) {
                return;
            }

            PPToolbarVisibility toolbarVisibility = PPConfig.sharedConfig().toolbarVisibility();

            if (toolbarVisibility != PPToolbarVisibility.AutoTop || !(currentWebview.getScrollY() <= 0.0f)) {
                if (currentWebview.getScrollY() < PPTheme.currentTheme().scaleToDisplayDensity(-36.0f)) {
                    hideToolbar(true, true);
                    return;
                }

                // Sensitivity doubles to 2 only for Auto at the top. At density 3 the hide
                // threshold is 3 px (6 at the top) and the show threshold -30 px (-60 at the top);
                // smaller moves leave the toolbar as it is.
                float sensitivity = (toolbarVisibility != PPToolbarVisibility.Auto || currentWebview.getScrollY() > 0.0f) ? 1.0f : 2.0f;

                if (distanceY.floatValue() > PPTheme.currentTheme().scaleToDisplayDensity(1.0f) * sensitivity) {
                    hideToolbar(true, true);
                } else if (distanceY.floatValue() < sensitivity * PPTheme.currentTheme().scaleToDisplayDensity(-10.0f)) {
                    hideToolbar(false, true);
                }

                return;
            }
        }

        hideToolbar(false, true);
    }

    /**
     * Applies the chosen scrapbook action to the current page and all its orientation-related
     * pages. Remove maps each page to its scrapbook index and skips pages not saved; Add saves
     * them all; any other label, such as Scrapbook, opens the scrapbook.
     */
    void actionSheetClickedButtonAtIndex(CharSequence[] actions, int index) {
        // only act on a valid current page
        if (pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < pageControl().numberOfPages()) {
            // Related page numbers come back in descending order.
            ArrayList<Integer> relatedPageNumbers = orientationRelatedPageNumbersForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()), (DocumentExtendedDataSource)_currentDocument.dataSource());
            String labelScrapbook = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
            String labelRemove = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
            String labelAdd = PPStringUtils.get(R.string.pugpig_scrapbooking_add);
            String action = actions[index].toString();

            if (action.equals(labelRemove)) {
                ArrayList<Integer> scrapbookIndexes = new ArrayList<Integer>();
                Iterator<Integer> it = relatedPageNumbers.iterator();

                while (it.hasNext()) {
                    int scrapbookIndex = appDelegate().scrapbook().indexForPageNumber(it.next(), _currentDocument);

                    if (scrapbookIndex != -1) {
                        scrapbookIndexes.add(scrapbookIndex);
                    }
                }

                if (scrapbookIndexes.size() > 0) {
                    scrapbookRemoveItem(scrapbookIndexes);
                }
            } else if ((!action.equals(labelScrapbook) || pageNumberIsFree(pageControl().pageNumber())) && action.equals(labelAdd)) {
                if (relatedPageNumbers.size() > 0) {
                    scrapbookAddItem(relatedPageNumbers);
                }
            } else {
                appDelegate().openScrapbook();
            }
        }
    }

    /**
     * Registers callbacks by method-name string and by key: text size, night mode and search query
     * notifications; two page-control events with masks 0x02000000 and 0x08000000; and the
     * fullPageMode, thumbPageNumber and pageNumber keys, which arrive in observeValueForKeyPath.
     * viewDidLoad calls it only after the page control and search control exist, and
     * removeObservers undoes each registration.
     */
    void addObservers() {
        NotificationCenter.addObserver(this, "updateFontSize", "PPTextSizeChangeNotification", null);
        NotificationCenter.addObserver(this, "nightModeChange", "PPNightModeChangeNotification", null);
        NotificationCenter.addObserver(this, "searchQueryChange", "PPSearchQueryChanged", null);
        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview", 0x02000000);
        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "onContentSizeChanged", 0x08000000);
        pageControl().addObserver(this, "fullPageMode", 1, null);
        pageControl().addObserver(this, "thumbPageNumber", 0, null);
        pageControl().addObserver(this, "pageNumber", 0, null);
        _searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
    }

    /**
     * Adds an invisible button at the bottom end corner of the container with 32 dp margins;
     * updateOverlayButton later gives it a thumbnail and shows it. A press calls
     * overlayButtonPressed, which does nothing here.
     */
    protected void addOverlayButton() {
        overlayButton = new RippleImageView(this);

        overlayButton.setForegroundResource(R.drawable.ripple_image);
        overlayButton.setElevation(32.0f);
        overlayButton.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        overlayButton.setImageDrawable(null);
        overlayButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlayButton.setContentDescription(StringUtils.getLocalizedString("pugpig_content_overlay_button_back", "Back to PDF"));

        overlayButton.setOnClickListener((View view) -> overlayButtonPressed());
        overlayButton.setVisibility(View.INVISIBLE);

        // Height is a quarter of the shorter screen side capped at 130 dp, and width three
        // quarters of that. A 1080 px short side gives 270, below the 341 px cap at density 2.625,
        // so the button is 202x270.
        final int minAxis = Math.min(Application.deviceWidth(), Application.deviceHeight());
        final int maxPixelSize = (int) PPTheme.dpToPixels(130.0f);
        final int dynamicSize = minAxis / 4;
        final int preferredSize;

        if (dynamicSize > maxPixelSize) {
            preferredSize = maxPixelSize;
        } else {
            preferredSize = dynamicSize;
        }

        final int buttonHeight = preferredSize;
        final int buttonWidth = (int) (preferredSize * 0.75f);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.BOTTOM | Gravity.END);

        layoutParams.setMargins(0, 0, (int) PPTheme.dpToPixels(32.0f), (int) PPTheme.dpToPixels(32.0f));

        _containerView.addView(overlayButton, layoutParams);
    }

    AppDelegate appDelegate() {
        return _appDelegate;
    }

    /**
     * Opens the drawer 200 ms later on the main thread when auto-open is enabled;
     * hideTableOfContents still keeps it closed if the document is not viewable by then.
     */
    protected void autoOpenTableOfContents() {
        if (shouldAutomaticallyOpenTOC) {
            final Handler delay = new Handler(Looper.getMainLooper());

            delay.postDelayed(() -> hideTableOfContents(false), 200);
        }
    }

    ImageView backgroundImage() {
        return _backgroundImage;
    }

    /**
     * Tells analytics which screen is showing: the synopsis with no page control or data source,
     * the current page in full-page mode, otherwise the navigator.
     */
    protected void becomeScreen() {
        if (pageControl() == null || pageControl().dataSource() == null) {
            KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(_currentDocument);
        } else if (pageControl().isFullPageMode()) {
            KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), _currentDocument);
        } else {
            KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(_currentDocument);
        }
    }

    /**
     * Detaches in order: ToC selection and data source first, then snapshotting is stopped before
     * the page control loses its data source and image store. The audio cache is emptied because
     * its page numbers belong to the old source.
     */
    void clearDataSource() {
        if (tableOfContentsProvider() != null) {
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(null);
            tableOfContentsProvider().setDataSource(null);
        }

        pageControl().stopSnapshotting();
        pageControl().setDataSource(null);
        pageControl().setImageStore(null);
        _cachedDocumentAudioItems.clear();

        if (searchControl() != null) {
            searchControl().setDataSource(null);
        }
    }

    void closeViewController() {
        returnToDocumentPicker();
    }

    /**
     * Hook called from openDataSource once the search views exist; empty here.
     */
    protected void configureSearchMode() {
    }

    FrameLayout containerView() {
        return _containerView;
    }

    /**
     * Builds a list dialog that passes the tapped index, with the same actions array, to
     * actionSheetClickedButtonAtIndex, which matches the label against the localized scrapbook
     * strings.
     */
    AlertDialog createActionSheet(final CharSequence[] actions) {
        final AlertDialog.Builder actionSheetBuilder = new AlertDialog.Builder(this);
        actionSheetBuilder.setItems(actions, (DialogInterface dialog, int which) -> actionSheetClickedButtonAtIndex(actions, which));

        return actionSheetBuilder.create();
    }

    boolean currentDocumentIsDownloaded() {
        return PPDocumentUtils.isDownloaded(_currentDocument);
    }

    URL currentPageURL() {
        return _currentPageURL;
    }

    @Override
    public void destroyPopover(String name) {
        popoverManager.destroy(name);
    }

    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();

        if (pageControl() != null) {
            pageControl().releaseMemory();
        }
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        // Re-lays out the page control first, then lets the ToC container adjust to the container
        // view, then runs the content-size hook.
        if (pageControl() != null) {
            pageControl().layoutSubviews();
        }

        tableOfContentsContainer().didRotateFromInterfaceOrientation(containerView());
        onContentSizeChanged();
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl pagedDocControl, URL url) {
        // Opens non-file URLs, and file URLs whose path exists, through the browser helper,
        // tracking each. A null URL or missing local file is ignored, yet true is still returned,
        // so the page control treats every link as handled.
        if (url != null && ((!URLUtils.isFileURL(url) || FileManager.fileExistsAtPath(url.getPath())))) {
            KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
            PPBrowserHelper.openURL(url);
        }

        return true;
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl pagedDocControl, URL url) {
        // Dispatches command URLs by host: onImageClick, playAudio, trackAnalyticsEvent and
        // browseproductlist are handled here, the app delegate may route the URL next, and
        // anything left goes to the JavaScript bridge.
        String host = url.getHost();

        if (host.equals("onImageClick")) {
            // The path minus its leading slash is handed to the image viewer launcher:
            // /images/a.jpg becomes images/a.jpg.
            ViewLauncher launcher = ViewLauncher.launcherForClass(ImageViewController.class, pagedDocControl, url.getPath().substring(1));

            // Styles and initializes the viewer, then tracks the shown image by last path
            // component, using ? when the page is out of range or has no URL.
            launcher.onInit((ViewController viewController) -> {
                ImageViewController imageViewController = (ImageViewController) viewController;

                PPTheme.currentTheme().styleFullscreenImageView(imageViewController);
                PPTheme.currentTheme().setOrientation(imageViewController, "ImageViewer.LockOrientation");

                imageViewController.init();

                URL imageURL;
                String lastPathComponent = "?";

                if (imageViewController.pageNumber() < imageViewController.numberOfPages()) {
                    imageURL = imageViewController.urlForPageNumber(imageViewController.pageNumber());

                    if (imageURL != null) {
                        lastPathComponent = URLUtils.URLLastPathComponent(imageURL);
                    }
                }

                KGAnalyticsManager.sharedInstance().trackFullScreenImage(lastPathComponent);
            });

            presentViewController(launcher);

            return;
        } else if (host.equalsIgnoreCase("playAudio")) {
            // The query is URL-decoded and parsed as a JSON object with url, title, detail,
            // duration and icon; an empty query or missing url ends the command with nothing
            // shown.
            String query = URLUtils.decode(url.getQuery());

            if (!TextUtils.isEmpty(query)) {
                JSONObject params = JSONUtils.parse(query);
                String audioUrl = params.optString("url");

                if (!TextUtils.isEmpty(audioUrl)) {
                    JSONObject metadata = new JSONObject();

                    JSONUtil.put(metadata, "title", params.optString("title"));
                    JSONUtil.put(metadata, "subtitle", params.optString("detail"));

                    String duration = params.optString("duration");

                    if (!TextUtils.isEmpty(duration)) {
                        JSONUtil.put(metadata, "length", String.valueOf((int) Double.parseDouble(duration)));
                    }

                    String icon = params.optString("icon");

                    if (!TextUtils.isEmpty(icon)) {
                        JSONUtil.put(metadata, "image_uri", icon);
                    }

                    AudioItem audioItem = new AudioItem(Uri.parse(audioUrl), metadata);

                    // The single item is shown in an audio bottom sheet.
                    AudioActionsBottomSheet audioActionsBottomSheet = new AudioActionsBottomSheet(new ArrayList<AudioItem>(Collections.singleton(audioItem)));
                    audioActionsBottomSheet.show(getSupportFragmentManager(), "");

                    return;
                }
            }

            return;
        } else if (host.equals("trackAnalyticsEvent")) {
            KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(url.getQuery());
            return;
        } else if (host.equalsIgnoreCase("browseproductlist") || appDelegate().routeInternalAppURL(url)) {
            return;
        }

        JavascriptBridge.sharedBridge().didExecuteCommand(pagedDocControl, url);
    }

    boolean goToPageForUniqueToken(PPUniquePageToken uniquePageToken, boolean animated) {
        // Returns whether the page control could move to the token's page; searchSelectionChanged
        // highlights a result only on success.
        return pageControl().goToPageForUniqueToken(uniquePageToken, animated);
    }

    @Override
    public boolean handleIconClick(String iconName) {
        // Maps toolbar icon names to actions; true means handled and unknown names return false.
        // tableofcontents and backtableofcontents both toggle the drawer.
        switch(iconName) {
            case "update":
                return updateCurrentDocument();
            case "back":
                onBackPressed();
                return true;
            case "reorder":
                return toggleTableOfContentsEdit();
            case "backtableofcontents":
                return toggleTableOfContents();
            case "tableofcontents":
                return toggleTableOfContents();
            case "search":
                return toggleSearch();
            case "scrapbookdirecttoggle":
                return scrapbookPage(false);
            case "scrapbooktoggle":
                return scrapbookPage(true);
            case "thumbnails":
                return toggleThumbnailView();
            case "textresize":
                // Cycles through the configured font sizes: with 3 sizes and current index 2 the
                // next index is (2+1)%3 = 0.
                return PugpigProducts.setContentFontSize((PugpigProducts.contentFontSize() + 1) % PPConfig.sharedConfig().fontSizes().size());
            case "textresizedynamic": {
                // Presents the resize fragment at its preferred size as a popover on the end edge,
                // 20 dp below the toolbar and 15 dp in from the sides, tagged resizetext.
                final ResizeTextFragment resizeTextFragment = new ResizeTextFragment();
                resizeTextFragment.themePrefix = themePrefix;

                final Size prefSize = resizeTextFragment.getPreferredContentSize();
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) prefSize.width, (int) prefSize.height, Gravity.END);

                int margin = (int) PPTheme.dpToPixels(20.0f);
                int side = (int) PPTheme.dpToPixels(15.0f);

                layoutParams.setMargins(side, toolbar().getHeight() + margin, side, margin);

                presentPopover(resizeTextFragment, layoutParams, "resizetext");

                return true;
            }
            case "audioarticle": {
                ArrayList<AudioItem> audioItems = getAudioForCurrentPage();

                if (audioItems != null && !audioItems.isEmpty()) {
                    AudioActionsPopupWindow audioActionsPopupWindow = new AudioActionsPopupWindow(this, audioItems);
                    // Drops the popup under the toolbar, shifted so its right edge lines up with
                    // the toolbar's: the x offset is the toolbar width minus the popup content
                    // width.
                    audioActionsPopupWindow.showAsDropDown(toolbar(), toolbar().getMeasuredWidth() - audioActionsPopupWindow.getContentView().getMeasuredWidth(), 0);
                }

                return true;
            }
            case "share":
                return showSharingActionSheet();
            case "nightmodetoggle": {
                // Snapshotting stops and stored images are cleared before the mode flips; the icon
                // state is updated and snapshotting rescheduled only if the setting actually
                // changed.
                pageControl().stopSnapshotting();
                pageControl().imageStore().removeAllImages();

                boolean nightMode = !PugpigProducts.contentNightMode();
                boolean nightModeChanged = PugpigProducts.setContentNightMode(nightMode);

                if (nightModeChanged) {
                    toolbar().setIconSelectedState(iconName, nightMode);
                    scheduleSnapshotter();
                }

                return nightModeChanged;
            }
            case "archive":
                return promptToArchiveCurrentDocument();
            default:
                return false;
        }
    }

    @Override
    public boolean hasHandledBackPress() {
        // Always returns true, so the back press is consumed by the first matching step: pop a
        // fragment, close search, close a scrapbook screen, open the ToC when auto-open applies in
        // full-page mode, return to the picker, or close the app.
        boolean retVal = true;

        // first, check if there's anything in the stack to back down from
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (_searchPopoverView != null && _searchPopoverView.getVisibility() == View.VISIBLE) {
            closeSearch();
        } else if (this instanceof ScrapbookingViewController) {
            closeViewController();
        } else {
            if (shouldAutomaticallyOpenTOC && !tableOfContentsIsOpen() && pageControl() != null && pageControl().isFullPageMode()) {
                hideTableOfContents(false);
            } else if (hasPicker) {
                closeViewController();
            } else {
                appDelegate().closeApp();
            }
        }

        return retVal;
    }

    @Override
    public void hidePopover(String name) {
        popoverManager.hide(name);
    }

    /**
     * A document that is not viewable is always closed, whatever hide asks. Nothing happens when
     * the drawer already has the requested state; opening first selects the current page in the
     * ToC, and either change updates the bottom navigation bar.
     */
    public void hideTableOfContents(boolean hide) {
        PPTableOfContentsContainer tableOfContentsContainer = tableOfContentsContainer();
        boolean closed = !tableOfContentsIsOpen();
        boolean close = isCurrentDocumentViewable() ? hide : true;

        if (close != closed) {
            if (close) {
                _drawerContainer.closeDrawer(tableOfContentsContainer);
                tableOfContentsVisible = false;
            } else {
                updateTableOfContentsSelection(_pageControl.pageNumber());
                _drawerContainer.openDrawer(tableOfContentsContainer);
                tableOfContentsVisible = true;
            }

            updateNavigationBar();
        }
    }

    /**
     * Does nothing when the toolbar is missing or already in the requested state. Animated changes
     * slide the toolbar by its height, setting VISIBLE when a show starts and GONE when a hide
     * ends; each checks toolbarIsHidden, so a request reversed mid-animation wins.
     */
    void hideToolbar(boolean hide, boolean animated) {
        if (_toolbar != null && hide != toolbarIsHidden) {
            toolbarIsHidden = hide;

            if (animated) {
                _toolbar.animate().translationY(hide ? -_toolbar.getHeight() : 0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);

                        if (toolbarIsHidden && _toolbar != null) {
                            _toolbar.setVisibility(View.GONE);
                        }
                    }

                    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);

                        if (!toolbarIsHidden && toolbar() != null) {
                            _toolbar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // System bars are hidden only when the toolbar is hidden in full-page mode.
                PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !hide);
            } else if (!hide) {
                _toolbar.setTranslationY(0.0f);
                _toolbar.setVisibility(View.VISIBLE);
            } else {
                _toolbar.setTranslationY(-toolbar().getHeight());
                _toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void init() {
        super.init();
        setup();
    }

    /**
     * Viewable means downloaded here; it gates drawer opening, ToC lock mode, auto-open and the
     * overlay button thumbnail.
     */
    protected boolean isCurrentDocumentViewable() {
        return currentDocumentIsDownloaded();
    }

    /**
     * Handles the page-control keys registered in addObservers, the current Document's state key
     * and a playing key; other keys are ignored.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        PPToolbarVisibility toolbarVisibilityConfig = PPConfig.sharedConfig().toolbarVisibility();

        if (object == pageControl()) {
            if (keyPath.equals("pageNumber")) {
                // On a page change in full-page mode the toolbar is shown unless visibility is
                // Auto; the ToC selection, toolbar and overlay button then follow the new page.
                if (toolbarVisibilityConfig != PPToolbarVisibility.Auto && pageControl().isFullPageMode()) {
                    hideToolbar(false, true);
                }
                updateTableOfContentsSelection(pageControl().pageNumber());
                updateToolbar();
                updateOverlayButton();
            } else if (keyPath.equals("fullPageMode")) {
                boolean isFullPageMode = pageControl().isFullPageMode();
                boolean show = true;

                // Full-page mode hides the toolbar except with Always, or with AutoTop while the
                // page is at the top; a page whose header hides the toolbar keeps it hidden in
                // either mode. Leaving full-page mode otherwise shows it.
                if (hiddenToolbarForPage || (isFullPageMode && ((toolbarVisibilityConfig != PPToolbarVisibility.AutoTop || !isPageAtTop()) && toolbarVisibilityConfig != PPToolbarVisibility.Always))) {
                    show = false;
                }

                showToolbar(show, true);

                if (_documentActionsView != null) {
                    // In full-page mode the actions view and its children are hidden from
                    // accessibility services.
                    _documentActionsView.setImportantForAccessibility(isFullPageMode ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }

                // the overlay button is only shown in full page mode when it has a thumbnail
                ImageView imgView = overlayButton;
                imgView.setVisibility(!isFullPageMode || imgView.getDrawable() == null ? View.INVISIBLE : View.VISIBLE);
            }
        } else if (object == _currentDocument && keyPath.equals("state")) {
            // State 5 re-evaluates the drawer lock and may auto-open the ToC; state 6 only
            // re-evaluates the lock.
            if (_currentDocument.state() == 5) {
                setTableOfContentsLockMode();
                autoOpenTableOfContents();
            } else if (_currentDocument.state() == 6) {
                setTableOfContentsLockMode();
            }
        } else if (keyPath.equals("playing")) {
            // Compares the old and new values by reference, so the toolbar refreshes whenever they
            // are different objects.
            if (change.objectForKey("old") != change.objectForKey("new")) {
                updateToolbar();
            }
        }
    }

    /**
     * Hook called after rotation and on the page control's content-size event; empty here.
     */
    protected void onContentSizeChanged() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Does not call super; a restored instance shows the splash screen instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        appDelegate().showSplashScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        becomeScreen();
    }

    /**
     * Attaches a document: image store, then data source, then the audio cache is cleared, search
     * mode configured once the search views exist, snapshotting restarted and the overlay button
     * refreshed.
     */
    void openDataSource(DocumentDataSource documentDataSource, DocumentImageStore documentImageStore) {
        pageControl().setImageStore(documentImageStore);
        pageControl().setDataSource(documentDataSource);
        _cachedDocumentAudioItems.clear();

        if (_searchControl != null && _searchPopoverView != null) {
            configureSearchMode();
        }

        scheduleSnapshotter();
        updateOverlayButton();
    }

    /**
     * Sorted in descending order, so [4, 10] becomes [10, 4].
     */
    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource documentExtendedDataSource) {
        ArrayList<Integer> pageNumbers = orientationRelatedPageNumbersForURL(url, documentExtendedDataSource, new HashSet<URL>());

        Collections.sort(pageNumbers, Collections.reverseOrder());

        return pageNumbers;
    }

    /**
     * Collects the URL's page number and, in spread mode, recursively the page numbers of its
     * alternate landscape and portrait links; a URL with no page number yields an empty list.
     * visitedURLs stops cycles: if page 4 links to landscape page 10 and page 10 links back to
     * page 4, the result is [4, 10].
     */
    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource documentExtendedDataSource, Set<URL> visitedURLs) {
        ArrayList<Integer> pageNumbers = new ArrayList<Integer>();

        visitedURLs.add(url);

        int pageNumberForURL = documentExtendedDataSource.pageNumberForURL(url);

        if (pageNumberForURL != -1) {
            pageNumbers.add(pageNumberForURL);

            if (spreadMode) {
                ArrayList<URL> relatedURLs = new ArrayList<URL>();
                ArrayList<URL> landscapeLinks = documentExtendedDataSource.linksForPageNumber(pageNumberForURL, "alternate/landscape");

                if (landscapeLinks != null) {
                    Iterator<URL> landscapeIterator = landscapeLinks.iterator();

                    while (landscapeIterator.hasNext()) {
                        URL landscapeURL = landscapeIterator.next();

                        if (!visitedURLs.contains(landscapeURL)) {
                            relatedURLs.add(landscapeURL);
                        }
                    }

                    // Links are marked visited before recursion, so a URL appearing in both lists,
                    // or reachable twice, is followed once.
                    visitedURLs.addAll(landscapeLinks);
                }

                ArrayList<URL> portraitLinks = documentExtendedDataSource.linksForPageNumber(pageNumberForURL, "alternate/portrait");

                if (portraitLinks != null) {
                    Iterator<URL> portraitIterator = portraitLinks.iterator();

                    while (portraitIterator.hasNext()) {
                        URL portraitURL = portraitIterator.next();

                        if (!visitedURLs.contains(portraitURL)) {
                            relatedURLs.add(portraitURL);
                        }
                    }

                    visitedURLs.addAll(portraitLinks);
                }

                Iterator<URL> relatedIterator = relatedURLs.iterator();

                while (relatedIterator.hasNext()) {
                    pageNumbers.addAll(orientationRelatedPageNumbersForURL(relatedIterator.next(), documentExtendedDataSource, visitedURLs));
                }
            }
        }

        return pageNumbers;
    }

    /**
     * Hook run when the overlay button is pressed; empty here.
     */
    protected void overlayButtonPressed() {
    }

    PPPagedDocControl pageControl() {
        return _pageControl;
    }

    /**
     * Every page counts as free here; the share, scrapbook and audio checks consult it for the
     * current page.
     */
    boolean pageNumberIsFree(int pageNumber) {
        return true;
    }

    @Override
    public String presentPopover(Fragment popover, FrameLayout.LayoutParams layoutParams, String popoverTag) {
        return popoverManager.present(popover, layoutParams, popoverTag);
    }

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    /**
     * Chooses the tocHero promo for the ToC. A promo with filter keys is taken, ending the search,
     * only if it passes the document filter; an eligible unfiltered promo is taken but later ones
     * may replace it. With [A unfiltered, B filtered and matching] B wins; with [A, C] both
     * unfiltered C wins; none found passes null.
     */
    @Override
    public void promoSlotsChanged() {
        PromoSlot promoSlot = null;
        ArrayList<PromoSlot> promosWithPlacement = PromoSlotsManager.sharedInstance().promosWithPlacement("tocHero");
        Document document = _currentDocument;

        if (promosWithPlacement != null && document != null) {
            Iterator<PromoSlot> it = promosWithPlacement.iterator();

            while (it.hasNext()) {
                PromoSlot next = it.next();

                if (PromoSlotsManager.sharedInstance().shouldShowPromo(next)) {
                    if (next.filterKeys() != null) {
                        if (PromoSlotsManager.sharedInstance().shouldShowFilteredPromoForDocument(next, document)) {
                            promoSlot = next;
                            break;
                        }
                    } else {
                        promoSlot = next;
                    }
                }
            }
        }

        tableOfContentsContainer().setPromoSlot(promoSlot);
    }

    /**
     * Sets per-page icon states: share enabled for a free shareable page, direct scrapbook enabled
     * by canScrapbookPage, both scrapbook toggles selected when the page is saved, night mode
     * selected, audio visible when the page has audio and is free, then the toolbar updates icons
     * from the page control and document context.
     */
    void refreshToolbarIconStates() {
        if (toolbar() != null) {
            boolean canShare = pageControl() != null && pageControl().pageNumber() > -1 && pageNumberIsFree(pageControl().pageNumber()) && PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber());

            toolbar().setIconEnabledState("share", canShare);
            toolbar().setIconEnabledState("scrapbookdirecttoggle", canScrapbookPage(pageControl().pageNumber()));

            if (!(this instanceof ScrapbookingViewController)) {
                // The page control's page is mapped through its URL to the document's own page
                // number, because the scrapbook lookup takes a document page number.
                boolean isScrapbooked = appDelegate().scrapbook() != null &&
                        pageControl() != null &&
                        pageControl().dataSource() != null &&
                        pageControl().pageNumber() > -1 &&
                        pageControl().pageNumber() < pageControl().numberOfPages() &&
                        _currentDocument != null &&
                        _currentDocument.dataSource() != null &&
                        appDelegate().scrapbook().indexForPageNumber(
                                _currentDocument.dataSource().pageNumberForURL(
                                        pageControl().dataSource().urlForPageNumber(pageControl().pageNumber())), _currentDocument) != -1;

                if (!isScrapbooked) {
                    scrapbookToggleShowAdd();
                } else {
                    scrapbookToggleShowRemove();
                }
            } else {
                // A ScrapbookingViewController always shows the remove state.
                scrapbookToggleShowRemove();
            }

            toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

            HashMap iconContext = new HashMap();
            if (!(_pageControl == null || _pageControl.innerPagedDocControlEx() == null)) {
                iconContext.put("KGPagedDocControl", _pageControl.innerPagedDocControlEx());
            }

            if (_currentDocument != null) {
                iconContext.put("KGDocument", _currentDocument);
            }

            boolean hasAudio;
            ArrayList<AudioItem> audioForCurrentPage = getAudioForCurrentPage();
            if (audioForCurrentPage == null || audioForCurrentPage.isEmpty()) {
                hasAudio = false;
            } else {
                hasAudio = true;
            }

            _toolbar.setIconVisibleState("audioarticle", hasAudio && pageNumberIsFree(pageControl().pageNumber()));
            _toolbar.updateToolbarIconsWithContext(iconContext);
        }
    }

    /**
     * Picks the navigation icon, marks each icon valid from whether the document is downloaded and
     * the data source has page entries, then refreshes per-page states before the toolbar rebuilds
     * its icons.
     */
    void refreshToolbarIcons() {
        if (toolbar() != null) {
            if (isCurrentDocumentViewable()) {
                toolbar().setNavigationIcon(hasTab ? "backtableofcontents" : "tableofcontents");
            } else if (this instanceof ScrapbookingViewController && Application.runningActivityOfType(DocumentViewController.class) != null) {
                toolbar().setNavigationIcon("back");
            } else if (!(this instanceof ScrapbookingViewController)) {
                PPToolbar toolbar = toolbar();
                boolean isPlain;

                isPlain = !hasTab;

                toolbar.setNavigationIcon(isPlain ? "home" : null);
            } else {
                toolbar().setNavigationIcon(PPConfig.sharedConfig().hasScrapbook() ? null : "back");
            }

            // A scrapbook screen takes page entries from showScrapbookIcon; otherwise from whether
            // the data source implements entryForPageNumber.
            boolean hasPageEntries = this instanceof ScrapbookingViewController ? ((ScrapbookingViewController) this).showScrapbookIcon() : PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource());
            toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
            toolbar().setIconValidity("scrapbooktoggle", hasPageEntries);
            toolbar().setIconValidity("scrapbookdirecttoggle", hasPageEntries);
            toolbar().setIconValidity("search", hasPageEntries || currentDocumentIsDownloaded());
            toolbar().setIconValidity("thumbnails", hasPageEntries || currentDocumentIsDownloaded());
            toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
            toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
            toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresize", hasPageEntries || currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresizedynamic", hasPageEntries || currentDocumentIsDownloaded());
            toolbar().setIconValidity("nightmodetoggle", hasPageEntries || currentDocumentIsDownloaded());
            refreshToolbarIconStates();
            toolbar().resetIcons();
        }
    }

    /**
     * Mirrors addObservers, and also drops the current Document's state and coverImage observers
     * and the DidBecomeActive notification; each part is guarded, so it can run after the page
     * control or search control is gone.
     */
    void removeObservers() {
        NotificationCenter.removeObserver(this, "PPTextSizeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPNightModeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPSearchQueryChanged", null);
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);

        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }

        if (pageControl() != null) {
            if (pageControl().innerPagedDocControlEx() != null) {
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview", 0x02000000);
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "onContentSizeChanged", 0x08000000);
            }

            pageControl().removeObserver(this, "fullPageMode");
            pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");
        }

        if (_searchControl != null) {
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
        }
    }

    void returnToDocumentPicker() {
        appDelegate().returnToDocumentPicker();
    }

    /**
     * Leaves for the picker unless zooming is enabled and a page is in full-page mode; then, if
     * not mid-swipe, it closes the ToC and animates back to the thumbnail view.
     */
    void returnToThumbnailView() {
        if (!canZoomPages || !pageControl().isFullPageMode()) {
            returnToDocumentPicker();
        } else if (isPageControlNotScrolling()) {
            hideTableOfContents(true);
            pageControl().setFullPageMode(false, true);
        }
    }

    /**
     * Snapshotting runs only while a data source is attached; called after opening a source, when
     * appearing and after a night-mode change.
     */
    protected void scheduleSnapshotter() {
        if (_pageControl != null) {
            if (_pageControl.dataSource() == null) {
                _pageControl.stopSnapshotting();
            } else {
                _pageControl.startSnapshotting();
            }
        }
    }

    /**
     * Offers Add or Remove plus Scrapbook for a page that can be scrapbooked, or Scrapbook alone
     * otherwise. With showActionSheet the list is shown; without it, entry 0 is applied at once.
     * Always returns true.
     */
    boolean scrapbookPage(boolean showActionSheet) {
        CharSequence[] actions;
        int pageNumberForURL;
        int indexForPageNumber;
        if (pageControl() == null || pageControl().pageNumber() < 0 || pageControl().pageNumber() >= pageControl().numberOfPages()) {
            pageNumberForURL = -1;
            indexForPageNumber = -1;
        } else {
            // pageNumberForURL is the document's own page number for the current page;
            // indexForPageNumber is its scrapbook index, -1 when not saved.
            pageNumberForURL = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            indexForPageNumber = appDelegate().scrapbook().indexForPageNumber(pageNumberForURL, _currentDocument);
        }
        String scrapbookLabel = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
        if (pageNumberForURL != -1 && canScrapbookPage(pageControl().pageNumber())) {
            CharSequence[] toggleActions = new CharSequence[2];
            if (indexForPageNumber == -1) {
                toggleActions[0] = PPStringUtils.get(R.string.pugpig_scrapbooking_add);
                toggleActions[1] = scrapbookLabel;
                if (!showActionSheet) {
                    actionSheetClickedButtonAtIndex(toggleActions, 0);
                }
            } else {
                toggleActions[0] = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
                toggleActions[1] = scrapbookLabel;
                if (!showActionSheet) {
                    actionSheetClickedButtonAtIndex(toggleActions, 0);
                }
            }
            actions = toggleActions;
        } else {
            // With no valid page only the Scrapbook entry is offered, and without the sheet
            // nothing happens.
            actions = new CharSequence[]{scrapbookLabel};
        }
        if (showActionSheet) {
            createActionSheet(actions).show();
        }
        return true;
    }

    SearchControl searchControl() {
        return _searchControl;
    }

    RelativeLayout searchPopoverView() {
        return _searchPopoverView;
    }

    /**
     * Search control callback. An empty result is tracked and highlighted without moving;
     * otherwise the result's page is opened through a unique token and, only if that succeeds,
     * highlighted, with search closed on phones.
     */
    void searchSelectionChanged() {
        if (_searchControl.currentResult() != null) {
            if (_searchControl.currentResult().isEmptyResult()) {
                KGAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);

                _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());
            } else if (goToPageForUniqueToken(PPUniquePageToken.uniquePageTokenForPageNumber(_searchControl.currentResult().pageNumber(), _searchControl.dataSource()), true)) {
                _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());

                if (PPTheme.isPhone()) {
                    closeSearch();
                }
            }
        }
    }

    @Override
    public void selectPageWithToken(PPUniquePageToken uniquePageToken) {
        // Ignored until a page control with a data source exists; otherwise it jumps to the chosen
        // page and closes the drawer.
        if (uniquePageToken != null && pageControl() != null && pageControl().dataSource() != null) {
            KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
            goToPageForUniqueToken(uniquePageToken, true);
            hideTableOfContents(true);
        }
    }

    void setCurrentPageURL(URL url) {
        _currentPageURL = url;
    }

    /**
     * Wraps the data source in a filter that hides the pages shouldHidePageNumberInToC reports for
     * the purchase status read once here; a later purchase needs this called again to change the
     * filter. It then selects the current page.
     */
    void setTableOfContentsDataSource(DocumentExtendedDataSource documentExtendedDataSource) {
        if (tableOfContentsProvider() != null && documentExtendedDataSource != null) {
            final boolean hasPurchasedDocument = PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument);
            final KGFilteredDataSource filteredDataSource = new KGFilteredDataSource(documentExtendedDataSource, new KGFilteredDataSource.FilterPredicate() {
                @Override
                public boolean apply(DocumentExtendedDataSource documentExtendedDataSource, int pageNumber) {
                    return !PPDataSourceUtils.shouldHidePageNumberInToC(documentExtendedDataSource, pageNumber, hasPurchasedDocument);
                }
            });
            tableOfContentsProvider().setDataSource(filteredDataSource);
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(pageControl().uniqueTokenForCurrentPage());
        }
    }

    void setTableOfContentsForDocument(Document document) {
        setTableOfContentsForDocument(document, true);
    }

    /**
     * Reads the document's toc_style category as a property string: autoopen and pulltorefresh can
     * only turn their flags on, and themenamespace picks the ToC theme. Pull-to-refresh starts off
     * for a ScrapbookingViewController.
     */
    void setTableOfContentsForDocument(Document document, boolean animate) {
        boolean shouldPullToRefresh = !(this instanceof ScrapbookingViewController) && PPConfig.sharedConfig().enablePullToRefresh();
        String category;
        String themeNamespace = null;

        if (document != null) {
            category = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
        } else {
            category = null;
        }

        if (category != null) {
            Dictionary dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(category);

            if (dictionary != null) {
                if (dictionary.objectForKey("autoopen") != null) {
                    shouldAutomaticallyOpenTOC = true;
                }

                if (dictionary.objectForKey("pulltorefresh") != null) {
                    shouldPullToRefresh = true;
                }

                themeNamespace = dictionary.stringForKey("themenamespace");
            }
        }

        PPAbstractTableOfContentsProvider tableOfContents = tableOfContentsContainer().setTableOfContents(document, themeNamespace, this);

        if (shouldPullToRefresh) {
            tableOfContentsContainer().enableTableOfContentsRefresh();
        }

        if (_tableOfContentsToolbar != null && tableOfContents != null) {
            if (hasTab) {
                _tableOfContentsToolbar.setNavigationIcon((String) null);
            }

            _tableOfContentsToolbar.setIconValidity("reorder", tableOfContents.hasEditMode());
            _tableOfContentsToolbar.resetIcons();
        }

        // When auto-open applies but the document cannot be viewed yet, the wish is recorded in
        // shouldReattemptAutoOpenToConDatasourceUpdate instead.
        if (animate && shouldAutomaticallyOpenTOC) {
            if (isCurrentDocumentViewable()) {
                autoOpenTableOfContents();
            } else {
                shouldReattemptAutoOpenToConDatasourceUpdate = true;
            }
        }

        tableOfContentsContainer().styleTableOfContents(_currentDocument);
        setTableOfContentsLockMode();
    }

    /**
     * A non-viewable document starts from locked closed and a viewable one from the provider's
     * mode. If the provider asks for LOCK_MODE_LOCKED_CLOSED while the drawer is open,
     * LOCK_MODE_LOCKED_OPEN is applied.
     */
    void setTableOfContentsLockMode() {
        boolean currentDocumentViewable = isCurrentDocumentViewable();
        int lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        if (currentDocumentViewable) {
            lockMode = tableOfContentsDrawerLockMode();
        }
        // a locked drawer keeps its current open or closed state
        if (lockMode != DrawerLayout.LOCK_MODE_UNLOCKED) {
            lockMode = tableOfContentsIsOpen() ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        }
        _drawerContainer.setDrawerLockMode(lockMode);
    }

    protected String spreadOrientation() {
        return spreadMode ? stringFromOrientation(activeOrientation) : null;
    }

    /**
     * False until viewDidLoad has found the drawer container.
     */
    public boolean tableOfContentsIsOpen() {
        return _drawerContainer != null && _drawerContainer.isDrawerOpen(tableOfContentsContainer());
    }

    protected PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        return tableOfContentsContainer().tableOfContentsProvider();
    }

    PagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    public PPToolbar toolbar() {
        return _toolbar;
    }

    /**
     * Shows the bottom navigation bar only with a tab, and pads the ToC bottom by the bar's height
     * so items are not covered; without the bar view nothing changes.
     */
    protected void updateNavigationBar() {
        BottomNavigationView bottomNavigationView = (BottomNavigationView)findViewById(R.id.navigationbar);

        if (bottomNavigationView != null) {
            bottomNavigationView.setVisibility(hasTab ? View.VISIBLE : View.GONE);

            if (_tableOfContentsContainer != null) {
                int height = hasTab ? PPTheme.dimenResourceValueInPixels(R.dimen.bottom_navigation_height) : 0;
                _tableOfContentsContainer.setPadding(0, 0, 0, height);
            }
        }
    }

    /**
     * Shows the button only in full-page mode for a viewable document whose page has a
     * navigationthumbnail link to a local file that decodes to a bitmap. With no page control or a
     * negative page it is hidden and its image left as it was.
     */
    protected void updateOverlayButton() {
        boolean showButton = false;

        if (_pageControl != null && _pageControl.pageNumber() >= 0) {
            URL linkForPageNumber;
            BitmapDrawable bitmapDrawable;

            if (isCurrentDocumentViewable() && URLUtils.isFileURL(linkForPageNumber = ((DocumentExtendedDataSource)pageControl().dataSource()).linkForPageNumber(_pageControl.pageNumber(), "navigationthumbnail")) && (bitmapDrawable = new BitmapDrawable(getResources(), linkForPageNumber.getPath())).getBitmap() != null) {
                overlayButton.setImageDrawable(bitmapDrawable);
                showButton = true;
            }

            if (!showButton) {
                overlayButton.setImageDrawable(null);
            }

            if (!_pageControl.isFullPageMode()) {
                showButton = false;
            }
        }

        overlayButton.setVisibility(showButton ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * With themePrefix Document the key is Document.Page.DarkBackgroundColor in night mode and
     * Document.Page.BackgroundColor otherwise, with -1 as the fallback.
     */
    protected void updatePageControlColour() {
        _pageControl.setBackgroundColor(PPTheme.currentTheme().colorForKey(StringUtils.machineFormat("%s.Page.%sBackgroundColor", themePrefix, _nightModeEnabled ? "Dark" : ""), -1));
    }

    /**
     * In spread mode the ToC may list only one orientation's pages; when the token is not in the
     * ToC's data source, the page is mapped through the alternate link for the page control's
     * active orientation and that page's token is used.
     */
    protected void updateTableOfContentsSelection(int pageNumber) {
        if (pageControl() != null && pageControl().dataSource() != null && tableOfContentsProvider() != null) {
            PPUniquePageToken uniquePageTokenForPageNumber = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, pageControl().dataSource());

            if (spreadMode) {
                DocumentExtendedDataSource documentExtendedDataSourceWithUniqueToken = tableOfContentsProvider().dataSource();

                if (PPUniquePageToken.pageNumberForUniquePageToken(uniquePageTokenForPageNumber, documentExtendedDataSourceWithUniqueToken) == -1) {
                    uniquePageTokenForPageNumber = PPUniquePageToken.uniquePageTokenForPageNumber(PPUniquePageToken.pageNumberForUniquePageToken(uniquePageTokenForPageNumber, StringUtils.machineFormat("alternate/%s", stringFromOrientation(_pageControl.activeOrientation())), documentExtendedDataSourceWithUniqueToken), documentExtendedDataSourceWithUniqueToken);
                }
            }

            tableOfContentsProvider().updateContentsSelectionForPageWithToken(uniquePageTokenForPageNumber);
        }
    }

    /**
     * Restyles the toolbar for the current page, then refreshes per-page icon states even when
     * there is no page control.
     */
    protected void updateToolbar() {
        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }

        refreshToolbarIconStates();
    }

    /**
     * Builds the whole screen in order: the popover manager first, the ToC container before the
     * drawer that is its parent, the page control before the paywall and body classes, and
     * addObservers only once the page control and search control exist. The toolbar delegate is
     * set last.
     */
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        final PPTheme currentTheme = PPTheme.currentTheme();

        popoverManager = new PPPopoverManager(this, (ViewGroup) findViewById(R.id.popoversContainer));

        if (defaultToolbarLogoResource == -1) {
            defaultToolbarLogoResource = currentTheme.imageForResourceName("toolbarlogo");
        }

        _addToLayout = findViewById(R.id.addtolayout);

        setTableOfContentsContainer((PPTableOfContentsContainer) findViewById(R.id.tableOfContentsContainer));
        tableOfContentsContainer().viewDidLoad();

        // Popped in cleanUpAllReferences, so promo changes reach promoSlotsChanged while the
        // screen is loaded.
        PromoSlotsManager.sharedInstance().pushDelegate(this);

        // The drawer must be the ToC container's direct parent.
        _drawerContainer = (DrawerLayout) tableOfContentsContainer().getParent();

        final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 536870912, 100663296 });

        // A 20 px wide shadow on the drawer's start edge.
        gradientDrawable.setSize(20, 1);
        _drawerContainer.setDrawerShadow(gradientDrawable, Gravity.START);
        _drawerContainer.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerClosed(final View view) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);

                // Updates the flag and navigation bar only if hideTableOfContents has not already
                // recorded this state.
                if (tableOfContentsIsOpen() != tableOfContentsVisible) {
                    tableOfContentsVisible = false;
                    updateNavigationBar();
                }
            }

            public void onDrawerOpened(final View view) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);

                if (tableOfContentsIsOpen() != tableOfContentsVisible) {
                    tableOfContentsVisible = true;
                    updateNavigationBar();
                }
            }

            public void onDrawerSlide(final View view, final float slideOffset) {
            }

            public void onDrawerStateChanged(final int newState) {
                if (_tableOfContentsContainer != null) {
                    _tableOfContentsContainer.onDrawerStateChanged();
                }
            }
        });
        setContainerView((FrameLayout) findViewById(R.id.containerView));
        setBackgroundImage((ImageView) findViewById(R.id.backgroundImage));
        (_tableOfContentsToolbar = (PPToolbar) findViewById(R.id.tableOfContentsToolbar)).setDelegate(this);

        // With a document picker the page control sits over a document actions view and shows a
        // synopsis when zooming is allowed; without one a cover-style control is used with a 150
        // dp thumbnail strip.
        if (hasPicker) {
            _documentActionsView = new PPDocumentActionsView(getContext());

            PPViewUtils.addSubview(containerView(), _documentActionsView, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
            _documentActionsView.setArchiveDocumentAction(_archiveAction);

            final PPPagedDocControlWithSynopsis pagedDocControl = new PPPagedDocControlWithSynopsis(getContext());

            setPageControl(pagedDocControl);
            pagedDocControl.setShowSynopsis(canZoomPages);

            PPViewUtils.addSubview(containerView(), pagedDocControl, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
        } else {
            final PPPagedDocControlWithCover pagedDocControlWithCover = new PPPagedDocControlWithCover(getContext());

            setPageControl(pagedDocControlWithCover);

            PPViewUtils.addSubview(containerView(), pagedDocControlWithCover, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);

            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            _thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            _thumbnailControl.setVisibility(View.GONE);

            PPViewUtils.addSubview(containerView(), _thumbnailControl, new Rect(0.0f, 0.0f, containerView().getWidth(), currentTheme.scaleToDisplayDensity(150.0f)), 10);
            _thumbnailControl.setPageSeparation(10.0f);

            final Size thumbSize = computeThumbSize();

            // Portrait thumbnails swap the landscape size, so 468x216 landscape gives 216x468
            // portrait.
            _thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
            _thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));
        }

        final int tableOfContentsLogo = currentTheme.imageForResourceName("tableofcontentslogo");

        if (tableOfContentsLogo != 0) {
            _tableOfContentsToolbar.setLogo(tableOfContentsLogo);
        } else {
            _tableOfContentsToolbar.setTitle(PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
        }

        setToolbar((PPToolbar) findViewById(R.id.documentToolbar));
        _paywall = new PaywallView(getContext());

        // The paywall is laid out below the toolbar using the toolbar's height at this moment.
        PPViewUtils.addSubview(containerView(), _paywall, new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight() - toolbar().getHeight()), 10);
        pageControl().setPaywall(_paywall);

        if (ContentViewController.defaultToolbarLogoResource != 0) {
            toolbar().setLogo(ContentViewController.defaultToolbarLogoResource);
        }

        // Captured before any page style changes the toolbar colour.
        _defaultToolbarColor = toolbar().backgroundColor();
        tableOfContentsContainer().setBackgroundColor(currentTheme.colorForKey("TableOfContents.BackgroundColor"));
        containerView().setBackgroundColor(currentTheme.colorForKey("Document.BackgroundColor"));

        final int backgroundImageResource = currentTheme.imageForKey("Document.BackgroundImage");

        if (backgroundImageResource != 0) {
            backgroundImage().setImageResource(backgroundImageResource);
        }

        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));

        if (_documentActionsView != null) {
            _documentActionsView.setReservedThumbnailAreaWithTop(0.725f);
        }

        // The thumbnail band starts at 0.275 of the height and ends at 0.725, the same boundary
        // the actions view reserves from.
        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);
        pageControl().layoutSubviews();
        pageControl().setDelegate(this);
        pageControl().setImageViewingEnabled(true);
        pageControl().setMonitorPageUpdates(pageControl().dataSource() != null);
        pageControl().setScrollEnabled(true);
        pageControl().initFontSizeFromUserDefaults();
        // Body classes go to the page content: night mode, then the configured Body Class or
        // pp-is-android, phone or tablet, and pp-is-subscribed for subscribers.
        _nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");
        updatePageControlColour();

        if (_nightModeEnabled) {
            pageControl().addBodyClass("pp-is-nightmode");
        }

        final String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");

        if (bodyClass != null && bodyClass.length() > 0) {
            pageControl().addBodyClass(bodyClass);
        } else {
            pageControl().addBodyClass("pp-is-android");
        }

        pageControl().addBodyClass(PPTheme.isPhone() ? "pp-is-phone" : "pp-is-tablet");

        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        // The page control's custom data gets the purchases manager's user info under ppUserInfo
        // when there is any.
        final Dictionary customDataDictionary = pageControl().customDataDictionary();
        final Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();

        if (userInfo != null) {
            customDataDictionary.setObject(userInfo.map(), "ppUserInfo");
        }

        pageControl().setCustomDataDictionary(customDataDictionary);

        if (_thumbnailControl != null) {
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
        }

        // One result per page, with the built-in bar hidden because the search toolbar supplies
        // the query field.
        _searchControl = new SearchControl(this.getContext());
        _searchControl.maxResultsPerPage = 1;
        _searchControl.setPlaceholder(PPStringUtils.get(R.string.pugpig_search_placeholder));
        _searchControl.setShowSearchBar(false);

        currentTheme.styleSearchControl(_searchControl, themePrefix);

        // A tap outside the results panel calls closeSearch by name.
        _searchPopoverView = createPopover(_searchControl, "closeSearch");

        containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        _searchPopoverView.setVisibility(View.GONE);

        _searchToolbar = (PPSearchToolbar) findViewById(R.id.searchToolbar);
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            public void searchTextChanged(final String searchTerm) {
                searchControl().setSearchTerm(searchTerm);
            }

            public void startSearch(final String searchTerm) {
                searchControl().searchText(searchTerm);
            }
        });
        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            public boolean handleIconClick(final String iconName) {
                switch (iconName) {
                    case "back": {
                        closeSearch();
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        });

        // Read once at load, so the scroll listener does not see a later change to this config.
        final boolean alwaysVisible = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always;

        pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(final MotionEvent motionEvent) {
                // Zooms the web view to 5x at the tap point, or back to 1x when already zoomed,
                // only for zoomable pages in full-page mode with the paywall gone; returning false
                // leaves the event unconsumed.
                if (_currentWebView != null && pageControl() != null && pageControl().isZoomable() && _paywall.getVisibility() == View.GONE && pageControl().isFullPageMode()) {
                    _currentWebView.zoomToScale((_currentWebView.zoomScale() > 1.0f) ? 1.0f : 5.0f, motionEvent.getX(), motionEvent.getY());
                }

                return false;
            }

            public boolean onScroll(final MotionEvent downEvent, final MotionEvent moveEvent, final float distanceX, final float distanceY) {
                if (!alwaysVisible && !hiddenToolbarForPage) {
                    // Skipped with Always visibility or while the page has hidden the toolbar;
                    // otherwise updateToolbarForScrollChange is dispatched by name with distanceY.
                    PPDispatchUtils.performNewSelectorAfterDelay(ContentViewController.this, "updateToolbarForScrollChange", distanceY, 0.0);
                }

                return false;
            }
        });

        addOverlayButton();

        addObservers();

        toolbar().setDelegate(this);
        _searchPopoverView.bringToFront();
    }

    @Override
    public void viewDidUnload() {
        // Releases references and observers before destroying the ToC container and calling super.
        cleanUpAllReferences();
        if (_tableOfContentsContainer != null) {
            _tableOfContentsContainer.destroy();
        }
        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // Marks this document as being read, then refreshes promo, icons and page toolbar style
        // before restarting snapshotting.
        DocumentManager.sharedManager().setCurrentlyReadingDocument(_currentDocument);
        promoSlotsChanged();
        refreshToolbarIcons();

        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }

        scheduleSnapshotter();
        // Keeps the soft keyboard hidden when the window appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

        if (pageControl() != null) {
            // Snapshotting stops while hidden; viewWillAppear restarts it through
            // scheduleSnapshotter.
            pageControl().stopSnapshotting();
        }
    }

    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
        // Resizes the ToC container for system bars before the new orientation is laid out.
        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), toInterfaceOrientation);
    }
}
