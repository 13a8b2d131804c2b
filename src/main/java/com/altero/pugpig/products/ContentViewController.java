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

@SuppressWarnings("ConstantConditions")
public class ContentViewController extends AppCompatViewController implements PagedDocControlDelegate, PPContentViewTableOfContentsInterface, PPToolbarDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler {
    private static int defaultToolbarLogoResource = -1;
    View _addToLayout;
    private AppDelegate _appDelegate;
    private ImageView _backgroundImage;
    private FrameLayout _containerView;
    protected Document _currentDocument;
    private URL _currentPageURL;
    private WebView _currentWebView;
    private int _defaultToolbarColor;
    protected PPDocumentActionsView _documentActionsView;
    private DrawerLayout _drawerContainer;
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
    boolean shouldAutomaticallyOpenTOC;
    protected boolean shouldReattemptAutoOpenToConDatasourceUpdate;
    protected boolean spreadMode;
    public boolean tableOfContentsVisible;
    protected String themePrefix;
    int trackedPageShuffleGap;
    URL trackedShuffleUrl;
    protected HashMap<Integer, ArrayList<AudioItem>> _cachedDocumentAudioItems = new HashMap<>();
    private PagedDocThumbnailControl _thumbnailControl = null;
    private boolean wasFullMode = true;
    private final Runnable _archiveAction = new Runnable() {
        @Override
        public void run() {
            archiveCurrentDocument();
        }
    };
    private boolean hiddenToolbarForPage = false;
    private boolean toolbarIsHidden = false;
    private View noticeOverlay = null;

    public ContentViewController() {
        super(R.layout.documentview);
    }

    public ContentViewController(int viewResourceId) {
        super(viewResourceId);
    }

    private void archiveCurrentDocument() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        closeSearch();
        PPDocumentUtils.archive(_currentDocument);
        refreshToolbarIcons();
    }

    private View buildNoticeOverlay(String str) {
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

        ((Label) ((ViewGroup) noticeOverlay).getChildAt(0)).setText(str);
        noticeOverlay.requestLayout();
        return noticeOverlay;
    }

    private boolean canScrapbookPage(int i) {
        return this instanceof ScrapbookingViewController || (currentDocumentIsDownloaded() && _pageControl != null && pageNumberIsFree(i) && PPDataSourceUtils.canScrapbookPageNumber(_pageControl.dataSource(), i));
    }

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

    private void closeSearch() {
        InputMethodManager inputMethodManager = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);
        }

        _searchPopoverView.setVisibility(View.GONE);
        _searchToolbar.setVisibility(View.GONE);
    }

    private Size computeThumbSize() {
        float displayDensity = getResources().getDisplayMetrics().density;
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;

        if (height > width) {
            float temp = width;

            width = height;
            height = temp;
        }

        float scale = Math.min(0.2f, displayDensity / 7.0f);

        return new Size((int)(scale * width), (int)(scale * height));
    }

    private RelativeLayout createPopover(View view, final String str) {
        final PPTheme currentTheme = PPTheme.currentTheme();
        RelativeLayout relativeLayout = new RelativeLayout(getContext());

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dispatch.performSelectorAfterDelay(ContentViewController.this, str, null, 0.0);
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
        relativeLayoutParams.setMargins(dimensionPixelSize > 0 ? 30 : 0, toolbar().getHeight(), 0, 0);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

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

    private ArrayList<AudioItem> getAudioForCurrentPage() {
        ArrayList<AudioItem> arrayList = null;
        int pageNumber = _pageControl.pageNumber();
        DocumentDataSource docDataSource = pageControl().dataSource();

        if (docDataSource != null && pageNumber < docDataSource.numberOfPages() && pageNumber >= 0) {
            arrayList = _cachedDocumentAudioItems.get(pageNumber);

            if (arrayList == null) {
                arrayList = new ArrayList<AudioItem>();

                AtomEntry entryForPageNumber = PPDataSourceUtils.entryForPageNumber(docDataSource, pageNumber);

                if (entryForPageNumber != null) {
                    ArrayList propertiesForPageNumber = entryForPageNumber.attributesForNodeFromQuery("atom:link[@rel='enclosure']");

                    if (propertiesForPageNumber != null) {
                        Iterator it = propertiesForPageNumber.iterator();

                        while (it.hasNext()) {
                            Dictionary dictionary = (Dictionary) it.next();
                            String stringForKey = dictionary.stringForKey("type");

                            if (stringForKey != null && stringForKey.startsWith("audio/")) {
                                String stringForKey2 = dictionary.stringForKey("href");

                                if (!TextUtils.isEmpty(stringForKey2)) {
                                    Uri parse = Uri.parse(URLUtils.URLWithString(stringForKey2, entryForPageNumber.feed().baseURL()).toString());

                                    JSONObject jSONObject = new JSONObject();

                                    JSONUtil.put(jSONObject, "title", (String)dictionary.stringForKey("title"));

                                    String section = _currentDocument.name();
                                    String categoryWithScheme = entryForPageNumber.categoryWithScheme("http://schema.pugpig.com/section");

                                    if (!TextUtils.isEmpty(categoryWithScheme)) {
                                        section = String.format("%s — %s", section, categoryWithScheme);
                                    }

                                    JSONUtil.put(jSONObject, "subtitle",  section);

                                    String stringForKey3 = dictionary.stringForKey("duration");

                                    if (!TextUtils.isEmpty(stringForKey3)) {
                                        JSONUtil.put(jSONObject, "length", String.valueOf((int) Double.parseDouble(stringForKey3)));
                                    }

                                    String stringForKey4 = dictionary.stringForKey("icon");

                                    if (!TextUtils.isEmpty(stringForKey4)) {
                                        JSONUtil.put(jSONObject, "image_uri", URLUtils.URLWithString(stringForKey4, entryForPageNumber.feed().baseURL()).toString());
                                    }

                                    arrayList.add(new AudioItem(parse, jSONObject));
                                }
                            }
                        }
                    }
                }

                _cachedDocumentAudioItems.put(pageNumber, arrayList);
            }
        }

        return arrayList;
    }

    private void hideNoticeOverlay() {
        if (noticeOverlay != null) {
            ViewGroup viewGroup = (ViewGroup)noticeOverlay.getParent();

            if (viewGroup != null) {
                viewGroup.removeView(noticeOverlay);
            }
        }
    }

    private boolean isPageAtTop() {
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }

    private boolean isPageControlNotScrolling() {
        float acc = pageControl().fractionalPaneNumber();

        return Math.abs(acc - (float)Math.round(acc)) <= 1.0E-5f;
    }

    private void nightModeChange() {
        boolean tpl = new UserDefaults().boolForKey("KGNightMode");

        if (tpl != _nightModeEnabled) {
            _nightModeEnabled = tpl;

            if (_nightModeEnabled) {
                pageControl().addBodyClass("pp-is-nightmode");
            } else {
                pageControl().removeBodyClass("pp-is-nightmode");
            }

            updatePageControlColour();
        }
    }

    private boolean promptToArchiveCurrentDocument() {
        return PPDocumentUtils.confirmArchive(_currentDocument, _archiveAction) != null;
    }

    private void saveScrapbookPages(ArrayList<Integer> arrayList) {
        try {
            Iterator it = arrayList.iterator();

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

    private void scrapbookAddItem(ArrayList<Integer> arrayList) {
        showNoticeOverlay(PPStringUtils.get(R.string.pugpig_label_scrapbook_saving), 0.5f);
        Dispatch.performSelectorAfterDelay(this, "saveScrapbookPages", arrayList, 0.01f);
    }

    private void scrapbookRemoveItem(ArrayList<Integer> arrayList) {
        String stringForKeyOfFile = PPStringUtils.get(R.string.pugpig_label_scrapbook_removing);

        if (!PPStringUtils.isNullOrEmpty(stringForKeyOfFile)) {
            showNoticeOverlay(stringForKeyOfFile, 0.5f);
        }

        Dispatch.performSelectorAfterDelay(this, "unsaveScrapbookPages", arrayList, 0.01f);
    }

    private void scrapbookToggleShowAdd() {
        if (toolbar() != null) {
            setScrapbookToggleState(false, "scrapbooktoggle", null);
            setScrapbookToggleState(false, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_add));
        }
    }

    private void scrapbookToggleShowRemove() {
        if (toolbar() != null) {
            setScrapbookToggleState(true, "scrapbooktoggle", null);
            setScrapbookToggleState(true, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_remove));
        }
    }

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

    private void setObserversOnWebview(WebView webView) {
        setCurrentWebview(webView);
    }

    private void setPageControl(PPPagedDocControl pPPagedDocControl) {
        if (_pageControl != null) {
            _pageControl.releaseMemory();
        }

        _pageControl = pPPagedDocControl;
    }

    private void setScrapbookToggleState(boolean z, String str, String str2) {
        toolbar().setIconSelectedState(str, z);

        if (str2 != null) {
            toolbar().setIconText(str, str2);
        }
    }

    private void setTableOfContentsContainer(PPTableOfContentsContainer pPTableOfContentsContainer) {
        _tableOfContentsContainer = pPTableOfContentsContainer;
        _tableOfContentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    private void setToolbar(PPToolbar pPToolbar) {
        _toolbar = pPToolbar;
    }

    private void setup() {
        _appDelegate = (AppDelegate)Application.delegate();

        shouldAutomaticallyOpenTOC = PPConfig.sharedConfig().enableAutoOpenToC();
        hasPicker = _appDelegate.hasDocumentPicker;
        canZoomPages = hasPicker && PPConfig.sharedConfig().enableCanZoomPages();

        // this sets whether or not we go back to main page first or close app
        setOnBackPressedHandler(this);
    }

    private void showNoticeOverlay(String str, float f) {
        PPTheme currentTheme = PPTheme.currentTheme();
        View buildNoticeOverlay = buildNoticeOverlay(str);

        if (buildNoticeOverlay.getParent() != null) {
            PPViewUtils.removeFromSuperView(buildNoticeOverlay);
        }

        float scaleToDisplayDensity = currentTheme.scaleToDisplayDensity(300.0f);
        float scaleToDisplayDensity2 = currentTheme.scaleToDisplayDensity(60.0f);
        PPViewUtils.addSubview(view(), buildNoticeOverlay, new Rect((view().getWidth() - scaleToDisplayDensity) * 0.5f, (view().getHeight() - scaleToDisplayDensity2) * 0.5f, scaleToDisplayDensity, scaleToDisplayDensity2), 45);
        Dispatch.performSelectorAfterDelay(this, "hideNoticeOverlay", null, f);
    }

    private void showSearch() {
        hideTableOfContents(true);

        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());
        _searchToolbar.setVisibility(View.VISIBLE);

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

    private boolean showSharingActionSheet() {
        boolean shareURL;
        boolean z;
        String str;

        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        int pageNumber = pageControl().pageNumber();
        DocumentDataSource documentDataSource = _pageControl.dataSource();
        str = PPDataSourceUtils.shareImageRelationForPageNumber(documentDataSource, pageNumber);
        z = str == null && PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), pageNumber);
        shareURL = PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), pageNumber);

        String format = PPStringUtils.get(R.string.pugpig_sharing_bodyformat);

        ShareManager.share(Application.topActivity(),_pageControl.innerPagedDocControlEx(), format, str, shareURL, z);
        KGAnalyticsManager.sharedInstance().trackShareOpened();
        return true;
    }

    private void showToolbar(boolean z, boolean z2) {
        hideToolbar(!z, z2);
    }

    public static String stringFromOrientation(int i) {
        return i == 1 ? "landscape" : "portrait";
    }

    private PPTableOfContentsContainer tableOfContentsContainer() {
        return _tableOfContentsContainer;
    }

    private int tableOfContentsDrawerLockMode() {
        return tableOfContentsProvider() != null ? tableOfContentsProvider().drawerLayoutLockMode() : DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    private boolean toggleSearch() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            showSearch();
        } else {
            closeSearch();
        }

        return true;
    }

    private boolean toggleTableOfContents() {
        if (isPageControlNotScrolling()) {
            hideTableOfContents(_containerView.getTranslationX() != 0.0f);
        }

        return true;
    }

    private boolean toggleTableOfContentsEdit() {
        if (tableOfContentsProvider() != null) {
            boolean z = !tableOfContentsProvider().editMode();

            tableOfContentsProvider().setEditMode(z);

            if (_tableOfContentsToolbar != null) {
                _tableOfContentsToolbar.setIconSelectedState("reorder", z);
            }
        }

        return true;
    }

    private boolean toggleThumbnailView() {
        if (isPageControlNotScrolling()) {
            if (canZoomPages) {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            } else {
                boolean z = thumbnailControl().getVisibility() == View.VISIBLE;

                Animation.setHidden(thumbnailControl(), z, 24, 0.5f);
                thumbnailControl().setHidden(z);
            }

            wasFullMode = !wasFullMode;
        }

        return true;
    }

    private void unsaveScrapbookPages(ArrayList<Integer> arrayList) {
        Iterator it = arrayList.iterator();

        while (it.hasNext()) {
            appDelegate().scrapbook().removePageAtIndex((Integer)it.next());
        }

        KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());
        scrapbookToggleShowAdd();
    }

    private boolean updateCurrentDocument() {
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
        return true;
    }

    private void updateFontSize() {
        float floatForKey = new UserDefaults().floatForKey("fontSize");

        if (floatForKey != pageControl().fontSize()) {
            pageControl().setFontSize(floatForKey);
        }
    }

    private void updateToolbarForPageNumber(int i) {
        boolean z = false;

        DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)pageControl().dataSource();
        ArrayList<String> propertiesForPageNumber = (documentExtendedDataSource == null || i <= -1 || i >= documentExtendedDataSource.numberOfPages()) ? null : documentExtendedDataSource.propertiesForPageNumber(i, "http://schema.pugpig.com/header_style");

        Dictionary headerStyles = (propertiesForPageNumber == null || propertiesForPageNumber.size() <= 0) ? null : PPStringUtils.dictionaryFromPugpigPropertyString(propertiesForPageNumber.get(0));
        boolean hideTOC = headerStyles != null && headerStyles.objectForKey("hide_toc") != null;

        if (documentExtendedDataSource != null && toolbar() != null) {
            if (headerStyles != null && "none".equalsIgnoreCase((String)headerStyles.objectForKey("display"))) {
                hiddenToolbarForPage = toolbarIsHidden ? false : true;
                hideToolbar(true, true);
            } else if (hiddenToolbarForPage) {
                hiddenToolbarForPage = false;
                showToolbar(true, true);
            }

            if (hideTOC && toolbar().getNavigationIcon() != null) {
                toolbar().setNavigationIcon((String) null);
            } else if (!hideTOC && toolbar().getNavigationIcon() == null && !(this instanceof ScrapbookingViewController)) {
                toolbar().setNavigationIcon("tableofcontents");
            }
        }

        int i2 = _defaultToolbarColor;
        int i3 = defaultToolbarLogoResource;
        String str = PPStringUtils.get(R.string.pugpig_title_toolbar);

        if (TextUtils.isEmpty(str)) {
            str = null;
        }

        String str2 = headerStyles != null ? (String)headerStyles.objectForKey("display") : null;

        if (str2 != null) {
            String lowerCase = str2.toLowerCase(Locale.getDefault());

            if (lowerCase.startsWith("image(") && lowerCase.endsWith(")")) {
                str2 = str2.substring(6, lowerCase.length() - 1).replaceAll("[^a-zA-Z0-9_.]", "_");
                i3 = PPTheme.currentTheme().imageForResourceName(PPStringUtils.stringByRemovingFileExtension(str2));
            } else if (lowerCase.equals("image")) {
                if (i3 == 0) {
                    i3 = R.drawable.logo;
                }
            } else if (lowerCase.equals("section")) {
                str = null;
            } else if (lowerCase.equals("title")) {
                str = documentExtendedDataSource.titleForPageNumber(i);
            } else {
                if (lowerCase.startsWith("text(") && lowerCase.endsWith(")")) {
                    str = str2.substring(5, lowerCase.length() - 1);
                }
            }
        }

        if (str == null && documentExtendedDataSource != null && i > -1 && i < documentExtendedDataSource.numberOfPages()) {
            str = documentExtendedDataSource.sectionForPageNumber(i);
        }

        PPToolbar toolbar = toolbar();

        if (i3 > 0) {
            toolbar.setLogo(i3);
            toolbar().setTitle(null);
        } else {
            toolbar.setLogo(0);
            toolbar().setTitle(str);
        }

        String str3 = headerStyles != null ? (String)headerStyles.objectForKey("backgroundcolor") : null;

        if (str3 != null) {
            int colorFromString = PPColorUtils.colorFromString(str3);

            if (colorFromString != 65793) {
                z = true;
            }

            if (z) {
                i2 = colorFromString;
            }
        }

        if (toolbar().backgroundColor() != i2) {
            toolbar().setBackgroundColor(i2);
        }
    }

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

                float f = (toolbarVisibility != PPToolbarVisibility.Auto || currentWebview.getScrollY() > 0.0f) ? 1.0f : 2.0f;

                if (distanceY.floatValue() > PPTheme.currentTheme().scaleToDisplayDensity(1.0f) * f) {
                    hideToolbar(true, true);
                } else if (distanceY.floatValue() < f * PPTheme.currentTheme().scaleToDisplayDensity(-10.0f)) {
                    hideToolbar(false, true);
                }

                return;
            }
        }

        hideToolbar(false, true);
    }

    void actionSheetClickedButtonAtIndex(CharSequence[] actions, int index) {
        // only act on a valid current page
        if (pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < pageControl().numberOfPages()) {
            ArrayList<Integer> orientationRelatedPageNumbersForURL = orientationRelatedPageNumbersForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()), (DocumentExtendedDataSource)_currentDocument.dataSource());
            String labelScrapbook = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
            String labelRemove = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
            String labelAdd = PPStringUtils.get(R.string.pugpig_scrapbooking_add);
            String str3 = actions[index].toString();

            if (str3.equals(labelRemove)) {
                ArrayList<Integer> arrayList = new ArrayList<Integer>();
                Iterator<Integer> it = orientationRelatedPageNumbersForURL.iterator();

                while (it.hasNext()) {
                    int i2 = appDelegate().scrapbook().indexForPageNumber(it.next(), _currentDocument);

                    if (i2 != -1) {
                        arrayList.add(i2);
                    }
                }

                if (arrayList.size() > 0) {
                    scrapbookRemoveItem(arrayList);
                }
            } else if ((!str3.equals(labelScrapbook) || pageNumberIsFree(pageControl().pageNumber())) && str3.equals(labelAdd)) {
                if (orientationRelatedPageNumbersForURL.size() > 0) {
                    scrapbookAddItem(orientationRelatedPageNumbersForURL);
                }
            } else {
                appDelegate().openScrapbook();
            }
        }
    }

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

    protected void autoOpenTableOfContents() {
        if (shouldAutomaticallyOpenTOC) {
            final Handler delay = new Handler(Looper.getMainLooper());

            delay.postDelayed(() -> hideTableOfContents(false), 200);
        }
    }

    ImageView backgroundImage() {
        return _backgroundImage;
    }

    protected void becomeScreen() {
        if (pageControl() == null || pageControl().dataSource() == null) {
            KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(_currentDocument);
        } else if (pageControl().isFullPageMode()) {
            KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), _currentDocument);
        } else {
            KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(_currentDocument);
        }
    }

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

    protected void configureSearchMode() {
    }

    FrameLayout containerView() {
        return _containerView;
    }

    AlertDialog createActionSheet(final CharSequence[] actions) {
        final AlertDialog.Builder actionSheetBuilder = new AlertDialog.Builder(this);
        actionSheetBuilder.setItems(actions, (DialogInterface dialog, int i) -> actionSheetClickedButtonAtIndex(actions, i));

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
        if (pageControl() != null) {
            pageControl().layoutSubviews();
        }

        tableOfContentsContainer().didRotateFromInterfaceOrientation(containerView());
        onContentSizeChanged();
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl pagedDocControl, URL url) {
        if (url != null && ((!URLUtils.isFileURL(url) || FileManager.fileExistsAtPath(url.getPath())))) {
            KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
            PPBrowserHelper.openURL(url);
        }

        return true;
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl pagedDocControl, URL url) {
        String host = url.getHost();

        if (host.equals("onImageClick")) {
            ViewLauncher launcher = ViewLauncher.launcherForClass(ImageViewController.class, pagedDocControl, url.getPath().substring(1));

            launcher.onInit((ViewController viewController) -> {
                ImageViewController imageViewController = (ImageViewController) viewController;

                PPTheme.currentTheme().styleFullscreenImageView(imageViewController);
                PPTheme.currentTheme().setOrientation(imageViewController, "ImageViewer.LockOrientation");

                imageViewController.init();

                URL url1;
                String lastPathComponent = "?";

                if (imageViewController.pageNumber() < imageViewController.numberOfPages()) {
                    url1 = imageViewController.urlForPageNumber(imageViewController.pageNumber());

                    if (url1 != null) {
                        lastPathComponent = URLUtils.URLLastPathComponent(url1);
                    }
                }

                KGAnalyticsManager.sharedInstance().trackFullScreenImage(lastPathComponent);
            });

            presentViewController(launcher);

            return;
        } else if (host.equalsIgnoreCase("playAudio")) {
            String decode = URLUtils.decode(url.getQuery());

            if (!TextUtils.isEmpty(decode)) {
                JSONObject parse = JSONUtils.parse(decode);
                String optString = parse.optString("url");

                if (!TextUtils.isEmpty(optString)) {
                    JSONObject jSONObject = new JSONObject();

                    JSONUtil.put(jSONObject, "title", parse.optString("title"));
                    JSONUtil.put(jSONObject, "subtitle", parse.optString("detail"));

                    String optString2 = parse.optString("duration");

                    if (!TextUtils.isEmpty(optString2)) {
                        JSONUtil.put(jSONObject, "length", String.valueOf((int) Double.parseDouble(optString2)));
                    }

                    String optString3 = parse.optString("icon");

                    if (!TextUtils.isEmpty(optString3)) {
                        JSONUtil.put(jSONObject, "image_uri", optString3);
                    }

                    AudioItem audioItem = new AudioItem(Uri.parse(optString), jSONObject);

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

    boolean goToPageForUniqueToken(PPUniquePageToken uniquePageToken, boolean z) {
        return pageControl().goToPageForUniqueToken(uniquePageToken, z);
    }

    @Override
    public boolean handleIconClick(String str) {
        switch(str) {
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
                return PugpigProducts.setContentFontSize((PugpigProducts.contentFontSize() + 1) % PPConfig.sharedConfig().fontSizes().size());
            case "textresizedynamic": {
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
                ArrayList<AudioItem> arrayList = getAudioForCurrentPage();

                if (arrayList != null && !arrayList.isEmpty()) {
                    AudioActionsPopupWindow audioActionsPopupWindow = new AudioActionsPopupWindow(this, arrayList);
                    audioActionsPopupWindow.showAsDropDown(toolbar(), toolbar().getMeasuredWidth() - audioActionsPopupWindow.getContentView().getMeasuredWidth(), 0);
                }

                return true;
            }
            case "share":
                return showSharingActionSheet();
            case "nightmodetoggle": {
                pageControl().stopSnapshotting();
                pageControl().imageStore().removeAllImages();

                boolean flag = !PugpigProducts.contentNightMode();
                boolean flag1 = PugpigProducts.setContentNightMode(flag);

                if (flag1) {
                    toolbar().setIconSelectedState(str, flag);
                    scheduleSnapshotter();
                }

                return flag1;
            }
            case "archive":
                return promptToArchiveCurrentDocument();
            default:
                return false;
        }
    }

    @Override
    public boolean hasHandledBackPress() {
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

    public void hideTableOfContents(boolean z) {
        PPTableOfContentsContainer tableOfContentsContainer = tableOfContentsContainer();
        boolean closed = !tableOfContentsIsOpen();
        boolean z2 = isCurrentDocumentViewable() ? z : true;

        if (z2 != closed) {
            if (z2) {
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

    void hideToolbar(boolean z, boolean z2) {
        if (_toolbar != null && z != toolbarIsHidden) {
            toolbarIsHidden = z;

            if (z2) {
                _toolbar.animate().translationY(z ? -_toolbar.getHeight() : 0.0f).setListener(new AnimatorListenerAdapter() {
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

                PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !z);
            } else if (!z) {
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

    protected boolean isCurrentDocumentViewable() {
        return currentDocumentIsDownloaded();
    }

    public void observeValueForKeyPath(String keyStr, Object objObj, Dictionary dictionary, Object obj) {
        PPToolbarVisibility toolbarVisibilityConfig = PPConfig.sharedConfig().toolbarVisibility();

        if (objObj == pageControl()) {
            if (keyStr.equals("pageNumber")) {
                if (toolbarVisibilityConfig != PPToolbarVisibility.Auto && pageControl().isFullPageMode()) {
                    hideToolbar(false, true);
                }
                updateTableOfContentsSelection(pageControl().pageNumber());
                updateToolbar();
                updateOverlayButton();
            } else if (keyStr.equals("fullPageMode")) {
                boolean isFullPageMode = pageControl().isFullPageMode();
                boolean z = true;

                if (hiddenToolbarForPage || (isFullPageMode && ((toolbarVisibilityConfig != PPToolbarVisibility.AutoTop || !isPageAtTop()) && toolbarVisibilityConfig != PPToolbarVisibility.Always))) {
                    z = false;
                }

                showToolbar(z, true);

                if (_documentActionsView != null) {
                    _documentActionsView.setImportantForAccessibility(isFullPageMode ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }

                // the overlay button is only shown in full page mode when it has a thumbnail
                ImageView imgView = overlayButton;
                imgView.setVisibility(!isFullPageMode || imgView.getDrawable() == null ? View.INVISIBLE : View.VISIBLE);
            }
        } else if (objObj == _currentDocument && keyStr.equals("state")) {
            if (_currentDocument.state() == 5) {
                setTableOfContentsLockMode();
                autoOpenTableOfContents();
            } else if (_currentDocument.state() == 6) {
                setTableOfContentsLockMode();
            }
        } else if (keyStr.equals("playing")) {
            if (dictionary.objectForKey("old") != dictionary.objectForKey("new")) {
                updateToolbar();
            }
        }
    }

    protected void onContentSizeChanged() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        appDelegate().showSplashScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        becomeScreen();
    }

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

    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource documentExtendedDataSource) {
        ArrayList<Integer> orientationRelatedPageNumbersForURL = orientationRelatedPageNumbersForURL(url, documentExtendedDataSource, new HashSet<URL>());

        Collections.sort(orientationRelatedPageNumbersForURL, Collections.reverseOrder());

        return orientationRelatedPageNumbersForURL;
    }

    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource documentExtendedDataSource, Set<URL> set) {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();

        set.add(url);

        int pageNumberForURL = documentExtendedDataSource.pageNumberForURL(url);

        if (pageNumberForURL != -1) {
            arrayList.add(pageNumberForURL);

            if (spreadMode) {
                ArrayList<URL> arrayList2 = new ArrayList<URL>();
                ArrayList<URL> linksForPageNumber = documentExtendedDataSource.linksForPageNumber(pageNumberForURL, "alternate/landscape");

                if (linksForPageNumber != null) {
                    Iterator<URL> it = linksForPageNumber.iterator();

                    while (it.hasNext()) {
                        URL url2 = it.next();

                        if (!set.contains(url2)) {
                            arrayList2.add(url2);
                        }
                    }

                    set.addAll(linksForPageNumber);
                }

                ArrayList<URL> linksForPageNumber2 = documentExtendedDataSource.linksForPageNumber(pageNumberForURL, "alternate/portrait");

                if (linksForPageNumber2 != null) {
                    Iterator<URL> it2 = linksForPageNumber2.iterator();

                    while (it2.hasNext()) {
                        URL url3 = it2.next();

                        if (!set.contains(url3)) {
                            arrayList2.add(url3);
                        }
                    }

                    set.addAll(linksForPageNumber2);
                }

                Iterator<URL> it3 = arrayList2.iterator();

                while (it3.hasNext()) {
                    arrayList.addAll(orientationRelatedPageNumbersForURL(it3.next(), documentExtendedDataSource, set));
                }
            }
        }

        return arrayList;
    }

    protected void overlayButtonPressed() {
    }

    PPPagedDocControl pageControl() {
        return _pageControl;
    }

    boolean pageNumberIsFree(int i) {
        return true;
    }

    @Override
    public String presentPopover(Fragment fragment, FrameLayout.LayoutParams layoutParams, String str) {
        return popoverManager.present(fragment, layoutParams, str);
    }

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {
        appDelegate().promoSlotExecute(promoSlot);
    }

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

    void refreshToolbarIconStates() {
        if (toolbar() != null) {
            boolean canShare = pageControl() != null && pageControl().pageNumber() > -1 && pageNumberIsFree(pageControl().pageNumber()) && PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber());

            toolbar().setIconEnabledState("share", canShare);
            toolbar().setIconEnabledState("scrapbookdirecttoggle", canScrapbookPage(pageControl().pageNumber()));

            if (!(this instanceof ScrapbookingViewController)) {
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
                scrapbookToggleShowRemove();
            }

            toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

            HashMap hashMap = new HashMap();
            if (!(_pageControl == null || _pageControl.innerPagedDocControlEx() == null)) {
                hashMap.put("KGPagedDocControl", _pageControl.innerPagedDocControlEx());
            }

            if (_currentDocument != null) {
                hashMap.put("KGDocument", _currentDocument);
            }

            boolean z5;
            ArrayList<AudioItem> audioForCurrentPage = getAudioForCurrentPage();
            if (audioForCurrentPage == null || audioForCurrentPage.isEmpty()) {
                z5 = false;
            } else {
                z5 = true;
            }

            _toolbar.setIconVisibleState("audioarticle", z5 && pageNumberIsFree(pageControl().pageNumber()));
            _toolbar.updateToolbarIconsWithContext(hashMap);
        }
    }

    void refreshToolbarIcons() {
        if (toolbar() != null) {
            if (isCurrentDocumentViewable()) {
                toolbar().setNavigationIcon(hasTab ? "backtableofcontents" : "tableofcontents");
            } else if (this instanceof ScrapbookingViewController && Application.runningActivityOfType(DocumentViewController.class) != null) {
                toolbar().setNavigationIcon("back");
            } else if (!(this instanceof ScrapbookingViewController)) {
                PPToolbar pPToolbar = toolbar();
                boolean isPlain;

                isPlain = !hasTab;

                pPToolbar.setNavigationIcon(isPlain ? "home" : null);
            } else {
                toolbar().setNavigationIcon(PPConfig.sharedConfig().hasScrapbook() ? null : "back");
            }

            boolean z = this instanceof ScrapbookingViewController ? ((ScrapbookingViewController) this).showScrapbookIcon() : PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource());
            toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
            toolbar().setIconValidity("scrapbooktoggle", z);
            toolbar().setIconValidity("scrapbookdirecttoggle", z);
            toolbar().setIconValidity("search", z || currentDocumentIsDownloaded());
            toolbar().setIconValidity("thumbnails", z || currentDocumentIsDownloaded());
            toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
            toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
            toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresize", z || currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresizedynamic", z || currentDocumentIsDownloaded());
            toolbar().setIconValidity("nightmodetoggle", z || currentDocumentIsDownloaded());
            refreshToolbarIconStates();
            toolbar().resetIcons();
        }
    }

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

    void returnToThumbnailView() {
        if (!canZoomPages || !pageControl().isFullPageMode()) {
            returnToDocumentPicker();
        } else if (isPageControlNotScrolling()) {
            hideTableOfContents(true);
            pageControl().setFullPageMode(false, true);
        }
    }

    protected void scheduleSnapshotter() {
        if (_pageControl != null) {
            if (_pageControl.dataSource() == null) {
                _pageControl.stopSnapshotting();
            } else {
                _pageControl.startSnapshotting();
            }
        }
    }

    boolean scrapbookPage(boolean z) {
        CharSequence[] charSequenceArr;
        int pageNumberForURL;
        int indexForPageNumber;
        if (pageControl() == null || pageControl().pageNumber() < 0 || pageControl().pageNumber() >= pageControl().numberOfPages()) {
            pageNumberForURL = -1;
            indexForPageNumber = -1;
        } else {
            pageNumberForURL = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            indexForPageNumber = appDelegate().scrapbook().indexForPageNumber(pageNumberForURL, _currentDocument);
        }
        String str4 = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
        if (pageNumberForURL != -1 && canScrapbookPage(pageControl().pageNumber())) {
            CharSequence[] charSequenceArr2 = new CharSequence[2];
            if (indexForPageNumber == -1) {
                charSequenceArr2[0] = PPStringUtils.get(R.string.pugpig_scrapbooking_add);
                charSequenceArr2[1] = str4;
                if (!z) {
                    actionSheetClickedButtonAtIndex(charSequenceArr2, 0);
                }
            } else {
                charSequenceArr2[0] = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
                charSequenceArr2[1] = str4;
                if (!z) {
                    actionSheetClickedButtonAtIndex(charSequenceArr2, 0);
                }
            }
            charSequenceArr = charSequenceArr2;
        } else {
            charSequenceArr = new CharSequence[]{str4};
        }
        if (z) {
            createActionSheet(charSequenceArr).show();
        }
        return true;
    }

    SearchControl searchControl() {
        return _searchControl;
    }

    RelativeLayout searchPopoverView() {
        return _searchPopoverView;
    }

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
        if (uniquePageToken != null && pageControl() != null && pageControl().dataSource() != null) {
            KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
            goToPageForUniqueToken(uniquePageToken, true);
            hideTableOfContents(true);
        }
    }

    void setCurrentPageURL(URL uRL) {
        _currentPageURL = uRL;
    }

    void setTableOfContentsDataSource(DocumentExtendedDataSource documentExtendedDataSource) {
        if (tableOfContentsProvider() != null && documentExtendedDataSource != null) {
            final boolean hasPurchasedDocument = PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument);
            final KGFilteredDataSource filteredDataSource = new KGFilteredDataSource(documentExtendedDataSource, new KGFilteredDataSource.FilterPredicate() {
                @Override
                public boolean apply(DocumentExtendedDataSource documentExtendedDataSource, int i) {
                    return !PPDataSourceUtils.shouldHidePageNumberInToC(documentExtendedDataSource, i, hasPurchasedDocument);
                }
            });
            tableOfContentsProvider().setDataSource(filteredDataSource);
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(pageControl().uniqueTokenForCurrentPage());
        }
    }

    void setTableOfContentsForDocument(Document document) {
        setTableOfContentsForDocument(document, true);
    }

    void setTableOfContentsForDocument(Document document, boolean animate) {
        boolean shouldPullToRefresh = !(this instanceof ScrapbookingViewController) && PPConfig.sharedConfig().enablePullToRefresh();
        String category;
        String str = null;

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

                str = dictionary.stringForKey("themenamespace");
            }
        }

        PPAbstractTableOfContentsProvider tableOfContents = tableOfContentsContainer().setTableOfContents(document, str, this);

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

    void setTableOfContentsLockMode() {
        boolean currentDocumentViewable = isCurrentDocumentViewable();
        int i = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        if (currentDocumentViewable) {
            i = tableOfContentsDrawerLockMode();
        }
        // a locked drawer keeps its current open or closed state
        if (i != DrawerLayout.LOCK_MODE_UNLOCKED) {
            i = tableOfContentsIsOpen() ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        }
        _drawerContainer.setDrawerLockMode(i);
    }

    protected String spreadOrientation() {
        return spreadMode ? stringFromOrientation(activeOrientation) : null;
    }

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

    protected void updateOverlayButton() {
        boolean z = false;

        if (_pageControl != null && _pageControl.pageNumber() >= 0) {
            URL linkForPageNumber;
            BitmapDrawable bitmapDrawable;

            if (isCurrentDocumentViewable() && URLUtils.isFileURL(linkForPageNumber = ((DocumentExtendedDataSource)pageControl().dataSource()).linkForPageNumber(_pageControl.pageNumber(), "navigationthumbnail")) && (bitmapDrawable = new BitmapDrawable(getResources(), linkForPageNumber.getPath())).getBitmap() != null) {
                overlayButton.setImageDrawable(bitmapDrawable);
                z = true;
            }

            if (!z) {
                overlayButton.setImageDrawable(null);
            }

            if (!_pageControl.isFullPageMode()) {
                z = false;
            }
        }

        overlayButton.setVisibility(z ? View.VISIBLE : View.INVISIBLE);
    }

    protected void updatePageControlColour() {
        _pageControl.setBackgroundColor(PPTheme.currentTheme().colorForKey(StringUtils.machineFormat("%s.Page.%sBackgroundColor", themePrefix, _nightModeEnabled ? "Dark" : ""), -1));
    }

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

    protected void updateToolbar() {
        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }

        refreshToolbarIconStates();
    }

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

        PromoSlotsManager.sharedInstance().pushDelegate(this);

        _drawerContainer = (DrawerLayout) tableOfContentsContainer().getParent();

        final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 536870912, 100663296 });

        gradientDrawable.setSize(20, 1);
        _drawerContainer.setDrawerShadow(gradientDrawable, Gravity.START);
        _drawerContainer.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerClosed(final View view) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);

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

            public void onDrawerSlide(final View view, final float n) {
            }

            public void onDrawerStateChanged(final int n) {
                if (_tableOfContentsContainer != null) {
                    _tableOfContentsContainer.onDrawerStateChanged();
                }
            }
        });
        setContainerView((FrameLayout) findViewById(R.id.containerView));
        setBackgroundImage((ImageView) findViewById(R.id.backgroundImage));
        (_tableOfContentsToolbar = (PPToolbar) findViewById(R.id.tableOfContentsToolbar)).setDelegate(this);

        if (hasPicker) {
            _documentActionsView = new PPDocumentActionsView(getContext());

            PPViewUtils.addSubview(containerView(), _documentActionsView, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
            _documentActionsView.setArchiveDocumentAction(_archiveAction);

            final PPPagedDocControlWithSynopsis pagedDocControl = new PPPagedDocControlWithSynopsis(getContext());

            setPageControl(pagedDocControl);
            pagedDocControl.setShowSynopsis(canZoomPages);

            PPViewUtils.addSubview(containerView(), pagedDocControl, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
        } else {
            final PPPagedDocControlWithCover pagedDocControl2 = new PPPagedDocControlWithCover(getContext());

            setPageControl(pagedDocControl2);

            PPViewUtils.addSubview(containerView(), pagedDocControl2, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);

            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            _thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            _thumbnailControl.setVisibility(View.GONE);

            PPViewUtils.addSubview(containerView(), _thumbnailControl, new Rect(0.0f, 0.0f, containerView().getWidth(), currentTheme.scaleToDisplayDensity(150.0f)), 10);
            _thumbnailControl.setPageSeparation(10.0f);

            final Size computeThumbSize = computeThumbSize();

            _thumbnailControl.setPortraitSize(new Size(computeThumbSize.height, computeThumbSize.width));
            _thumbnailControl.setLandscapeSize(new Size(computeThumbSize.width, computeThumbSize.height));
        }

        final int imageForResourceName2 = currentTheme.imageForResourceName("tableofcontentslogo");

        if (imageForResourceName2 != 0) {
            _tableOfContentsToolbar.setLogo(imageForResourceName2);
        } else {
            _tableOfContentsToolbar.setTitle(PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
        }

        setToolbar((PPToolbar) findViewById(R.id.documentToolbar));
        _paywall = new PaywallView(getContext());

        PPViewUtils.addSubview(containerView(), _paywall, new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight() - toolbar().getHeight()), 10);
        pageControl().setPaywall(_paywall);

        if (ContentViewController.defaultToolbarLogoResource != 0) {
            toolbar().setLogo(ContentViewController.defaultToolbarLogoResource);
        }

        _defaultToolbarColor = toolbar().backgroundColor();
        tableOfContentsContainer().setBackgroundColor(currentTheme.colorForKey("TableOfContents.BackgroundColor"));
        containerView().setBackgroundColor(currentTheme.colorForKey("Document.BackgroundColor"));

        final int imageForKey = currentTheme.imageForKey("Document.BackgroundImage");

        if (imageForKey != 0) {
            backgroundImage().setImageResource(imageForKey);
        }

        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));

        if (_documentActionsView != null) {
            _documentActionsView.setReservedThumbnailAreaWithTop(0.725f);
        }

        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);
        pageControl().layoutSubviews();
        pageControl().setDelegate(this);
        pageControl().setImageViewingEnabled(true);
        pageControl().setMonitorPageUpdates(pageControl().dataSource() != null);
        pageControl().setScrollEnabled(true);
        pageControl().initFontSizeFromUserDefaults();
        _nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");
        updatePageControlColour();

        if (_nightModeEnabled) {
            pageControl().addBodyClass("pp-is-nightmode");
        }

        final String stringForKey = PPConfig.sharedConfig().stringForKey("Body Class");

        if (stringForKey != null && stringForKey.length() > 0) {
            pageControl().addBodyClass(stringForKey);
        } else {
            pageControl().addBodyClass("pp-is-android");
        }

        pageControl().addBodyClass(PPTheme.isPhone() ? "pp-is-phone" : "pp-is-tablet");

        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        final Dictionary customDataDictionary = pageControl().customDataDictionary();
        final Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();

        if (userInfo != null) {
            customDataDictionary.setObject(userInfo.map(), "ppUserInfo");
        }

        pageControl().setCustomDataDictionary(customDataDictionary);

        if (_thumbnailControl != null) {
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
        }

        _searchControl = new SearchControl(this.getContext());
        _searchControl.maxResultsPerPage = 1;
        _searchControl.setPlaceholder(PPStringUtils.get(R.string.pugpig_search_placeholder));
        _searchControl.setShowSearchBar(false);

        currentTheme.styleSearchControl(_searchControl, themePrefix);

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
            public boolean handleIconClick(final String s) {
                switch (s) {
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

        final boolean alwaysVisible = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always;

        pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(final MotionEvent motionEvent) {
                if (_currentWebView != null && pageControl() != null && pageControl().isZoomable() && _paywall.getVisibility() == View.GONE && pageControl().isFullPageMode()) {
                    _currentWebView.zoomToScale((_currentWebView.zoomScale() > 1.0f) ? 1.0f : 5.0f, motionEvent.getX(), motionEvent.getY());
                }

                return false;
            }

            public boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float n, final float n2) {
                if (!alwaysVisible && !hiddenToolbarForPage) {
                    PPDispatchUtils.performNewSelectorAfterDelay(ContentViewController.this, "updateToolbarForScrollChange", n2, 0.0);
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
        cleanUpAllReferences();
        if (_tableOfContentsContainer != null) {
            _tableOfContentsContainer.destroy();
        }
        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        DocumentManager.sharedManager().setCurrentlyReadingDocument(_currentDocument);
        promoSlotsChanged();
        refreshToolbarIcons();

        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }

        scheduleSnapshotter();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

        if (pageControl() != null) {
            pageControl().stopSnapshotting();
        }
    }

    @Override
    public void willRotateToInterfaceOrientation(int i) {
        super.willRotateToInterfaceOrientation(i);
        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), i);
    }
}
