/*
 * Hosts a table-of-contents view inside a swipe-to-refresh holder, with a header area for a banner
 * and a promo slot, and drives refreshing of the document the contents describe.
 * setTableOfContents chooses a provider class from the document's toc_style category, the config
 * or a built-in default, creates a new provider only when that class differs from the current one,
 * then attaches its view and sizes the container. The banner and promo slot are removed and
 * re-added to the header container whenever either changes or the provider is positioned. Once
 * enableTableOfContentsRefresh runs, the container observes the document's state and
 * downloadProgress, updates the progress bar and the "refreshed ago" label, and reschedules that
 * label through a delayed selector; destroy cancels the pending update and removes the observers.
 * viewDidLoad must run before any call that positions header elements or toggles pull-to-refresh,
 * since those use the views it looks up.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPTiledTableOfContentsProvider;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.StackedTableOfContentsProvider;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Date;

public class PPTableOfContentsContainer extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Swipe-to-refresh layout that receives the provider's view; stays null until viewDidLoad
     * finds it.
     */
    private SwipeRefreshLayout tocHolder;
    private PPTableOfContentsBanner _tableOfContentsBanner;
    private PromoSlot _promoSlot;
    private PPAbstractTableOfContentsProvider _tocProvider;
    private Label _tableOfContentsRefresh;
    private ProgressBar _tableOfContentsRefreshProgress;
    private LinearLayout _tableOfContentsHeaderContainer;
    /**
     * Remembers which document received the observers, so removal targets that same document even
     * if the provider later reports a different one.
     */
    private Document observedDocument;

    public PPTableOfContentsContainer(Context context) {
        super(context);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Looks up child views by id, so it only works after the layout has been inflated into this
     * container.
     */
    public void viewDidLoad() {
        _tableOfContentsHeaderContainer = (LinearLayout) findViewById(R.id.headerContainer) ;
        tocHolder = (SwipeRefreshLayout) findViewById(R.id.tableOfContentsViewHolder);
    }


    /**
     * Cancels the self-rescheduling label update by its selector name so it cannot fire after
     * teardown, then unregisters the document observers.
     */
    public void destroy() {
        Dispatch.cancelPreviousPerformRequestsWithSelector(PPTableOfContentsContainer.this, "updateRefreshedAgo", null);
        removeDocumentObservers();
    }

    public PPAbstractTableOfContentsProvider tableOfContentsProvider() { return _tocProvider; }

    public void styleTableOfContents(Document document) {
        // Only standard providers get document styling; other provider types are left untouched.
        if (tableOfContentsProvider() instanceof  PPStandardTableOfContentsProvider) {
            ((PPStandardTableOfContentsProvider)tableOfContentsProvider()).styleToc(document);
        }
    }

    /**
     * Returns the new provider only when one was created; it returns null when doc is null or when
     * the current provider already has the needed class, and in that case the existing provider is
     * kept and is not given this document. The banner is reconfigured on every non-null call, and
     * the theme namespace is pushed around banner and provider setup so their theme lookups
     * resolve under it.
     */
    public PPAbstractTableOfContentsProvider setTableOfContents(Document doc, String themeNamespace, PPContentViewTableOfContentsInterface contentObjectView) {
        if (doc == null) { return null; }
        PPAbstractTableOfContentsProvider tocProviderCreated = null;
        PPTheme.currentTheme().pushThemeNamespace(themeNamespace);
        configureBanner(doc);
        Class<? extends PPAbstractTableOfContentsProvider> newTableOfContentsProviderClass = PPTableOfContentsContainer.tableOfContentsProviderClassForDocument(doc);
        // Compares exact classes, so a subclass of the current provider's class still counts as
        // different and triggers a new provider.
        if (tableOfContentsProvider() == null || !tableOfContentsProvider().getClass().equals(newTableOfContentsProviderClass)) {
            tocProviderCreated = createTableOfContentsProvider(newTableOfContentsProviderClass, contentObjectView, doc, themeNamespace);
        }
        PPTheme.currentTheme().popThemeNamespace(themeNamespace);
        return tocProviderCreated;
    }

    /**
     * Only stores the provider; attaching its view is done by positionTocProvider, which the
     * private setter also calls.
     */
    public void setTocProvider(PPAbstractTableOfContentsProvider _tocProvider) {
        this._tocProvider = _tocProvider;
    }

    /**
     * Passing the same slot is a no-op; a replaced slot is detached from its parent first, and
     * passing null just removes the old one.
     */
    public void setPromoSlot(PromoSlot promoSlot) {
        if (_promoSlot == promoSlot) { return; }
        if (_promoSlot != null) { PPViewUtils.removeFromSuperView(_promoSlot); }
        this._promoSlot = promoSlot;
        this.positionHeaderElements();
    }

    /* Places the promo slot in the header once the TOC provider view has been attached */
    public void positionPromoSlot() {
        // Does nothing until the provider's view has a parent, so the slot is placed only after
        // positionTocProvider has attached that view.
        if (this._tocProvider != null) {
            View tocProviderView = this._tocProvider.tableOfContentsView();
            if (tocProviderView != null  && tocProviderView.getParent() != null)
            {
                if(_promoSlot != null)
                {
                    // Detach first, since Android refuses to add a view that already has a parent.
                    PPViewUtils.removeFromSuperView(_promoSlot);
                    // Height comes from the container's layout width, which positionTocProvider
                    // sets to a pixel value before this runs through positionHeaderElements.
                    float height = _promoSlot.promoHeightForWidth(getLayoutParams().width);
                    _tableOfContentsHeaderContainer.addView(_promoSlot);
                    PPViewUtils.setViewFrame(_promoSlot, LayoutParams.MATCH_PARENT, height, 0);
                    showPromoSlot();
                }
            }
        }
    }

    void showPromoSlot() {
        if (_promoSlot != null) {
            _promoSlot.setVisibility(VISIBLE);
        }
    }

    /**
     * Order matters: the label must be found before enablePullToRefreshIfNeeded, which enables the
     * gesture only when the label exists, and observers are added before the first update.
     * Requires a provider, because the document is read from it.
     */
    public void enableTableOfContentsRefresh() {
        _tableOfContentsRefresh = (Label)findViewById(R.id.tableOfContentsRefresh);
        _tableOfContentsRefreshProgress = (ProgressBar) findViewById(R.id.tableOfContentsRefreshProgress);
        PPTheme.currentTheme().styleTableOfContentsRefresh(_tableOfContentsRefresh, _tableOfContentsRefreshProgress);

        _tableOfContentsRefresh.setVisibility(VISIBLE);

        enablePullToRefreshIfNeeded();

        addDocumentObservers();
        updateRefreshProgress();
        updateRefreshedAgo();
    }

    /**
     * Progress is the document's downloadProgress scaled by 100 and clamped, e.g. 0.42 gives 42,
     * 1.25 gives 100 and -0.5 gives 0; the bar is visible only while the document is downloading.
     */
    public void updateRefreshProgress() {
        if(_tableOfContentsRefreshProgress != null) {
            Document doc = _tocProvider.document();
            if(doc != null) {
                _tableOfContentsRefreshProgress.setVisibility((PPDocumentUtils.isDownloading(doc)) ? VISIBLE : GONE);

                int downloadProgress = (int) (doc.downloadProgress() * 100);
                if(downloadProgress < 0) {
                    downloadProgress = 0;
                }
                if(downloadProgress > 100) {
                    downloadProgress= 100;
                }
                _tableOfContentsRefreshProgress.setProgress(downloadProgress);
            }
        }
    }

    /**
     * Label text is "Refreshing…" while downloading, otherwise the relative time since the last
     * download, otherwise the pull-to-refresh prompt. The method then reschedules itself: after 10
     * seconds when the last download was under a minute ago (e.g. 30 seconds ago), else after 60
     * seconds. The chain stops if the label or the document is null.
     */
    public void updateRefreshedAgo() {
        if(_tableOfContentsRefresh != null) {
            Document doc = _tocProvider.document();
            if(doc != null) {
                String newText;
                if(PPDocumentUtils.isDownloading(doc)) {
                    newText = PPStringUtils.getLocalizedCharSequence("pugpig_label_toc_refreshing", "Refreshing…").toString();
                } else if (doc.lastDownloadedDate() != null) {
                    newText = PPStringUtils.getRelativeStringSince(doc.lastDownloadedDate());
                } else {
                    newText = PPStringUtils.getLocalizedCharSequence("pugpig_label_toc_pull_to_refresh", "Pull to refresh").toString();
                }
                _tableOfContentsRefresh.setText(newText);

                int nextUpdateSeconds = 60;
                if(doc.lastDownloadedDate() != null && (new Date().getTime() - doc.lastDownloadedDate().getTime()) < 60 * 1000) {
                    nextUpdateSeconds = 10;
                }

                // Each tick also refreshes the progress bar, so the bar stays current even between
                // downloadProgress notifications.
                updateRefreshProgress();
                PPDispatchUtils.performNewSelectorAfterDelay(PPTableOfContentsContainer.this, "updateRefreshedAgo", null, nextUpdateSeconds);
            }
        }
    }

    /**
     * Stops the spinner once a download has ended; it is left alone while downloading or when it
     * is not showing.
     */
    public void updateRefreshingState() {
        Document doc = _tocProvider.document();
        if(doc != null && tocHolder.isRefreshing() && !PPDocumentUtils.isDownloading(doc)) {
            tocHolder.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        Document doc = _tocProvider.document();
        if(PPDocumentUtils.isDownloaded(doc)) {
            PPDocumentUtils.setState(doc, 1);
            PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
        } else {
            if(!PPDocumentUtils.isDownloading(doc)) {
                tocHolder.setRefreshing(false);
            }
        }
    }

    /**
     * Detaches the provider view from any earlier parent, adds it to the holder and sizes the
     * container: width -1 means the full screen width in pixels, otherwise the provider width is
     * truncated, e.g. 320.7 becomes 320. If the view does not exist yet, the method retries itself
     * after a zero delay.
     */
    public void positionTocProvider() {
        View tocProviderView = tableOfContentsProvider().tableOfContentsView();
        if (tocProviderView != null) {
            if (tocProviderView.getParent() != null) {
                // View has already been added to another view hierarchy
                ((ViewGroup)tocProviderView.getParent()).removeView(tocProviderView);
            }

            this.tocHolder.addView(tocProviderView);
            enablePullToRefreshIfNeeded();

            float width = tableOfContentsProvider().tableOfContentsWidth();
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.width = (int) ((width == -1) ? getContext().getResources().getDisplayMetrics().widthPixels : width);
            setLayoutParams(lp);
            this.positionHeaderElements();
        } else {
            Dispatch.performSelectorAfterDelay(this, "positionTocProvider", null, 0);
        }
    }

    /**
     * Only full-width providers (width -1) follow the cover view's new width; fixed-width ones
     * keep their size, but header elements are repositioned in either case.
     */
    public void didRotateFromInterfaceOrientation(final FrameLayout coverView) {
        if (tableOfContentsProvider() != null && tableOfContentsProvider().tableOfContentsWidth() == -1) {
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.width = coverView.getWidth();
            setLayoutParams(lp);
            invalidate();
        }

        this.positionHeaderElements();
    }

    /**
     * Cycles the holder's enabled flag and leaves it enabled, but only when refresh was enabled,
     * so a holder disabled for lack of a label stays off.
     */
    public void onDrawerStateChanged() {
        if(_tableOfContentsRefresh != null) {
            tocHolder.setEnabled(false);
            tocHolder.setEnabled(true);
        }
    }


    /*
     * Private methods
     */

    private static Class<? extends PPAbstractTableOfContentsProvider> tableOfContentsProviderClassForDocument(Document doc) {
        // Resolution order: the toc_style category is parsed into properties and its "type" is
        // looked up first in the config's tocProviders map (the mapped value is a class name),
        // then among built-in names ("tiled", "standard" or "sections", "stacked"), then the
        // "TableOfContentsProvider Class" config entry, and finally the standard provider. For
        // example, "sections" without a config entry gives the standard provider, while an unknown
        // type falls through to the config default.
        Class<? extends PPAbstractTableOfContentsProvider> retval = null;
        Class<? extends PPAbstractTableOfContentsProvider> defaultProviderClass = PPStandardTableOfContentsProvider.class;

        String type = doc.categoryWithScheme("http://schema.pugpig.com/toc_style");
        if (type != null) {
            Dictionary style = PPStringUtils.dictionaryFromPugpigPropertyString(type);

            if (style != null && style.objectForKey("type") != null) {
                // Reuses type, replacing the raw category string with the parsed "type" value.
                if ((type = style.stringForKey("type")) != null) {
                    //  Check for providers defined in the config
                    Dictionary customProviders = PPConfig.sharedConfig().tocProviders();
                    if (customProviders != null && customProviders.objectForKey(type) != null) {
                        Class<? extends PPAbstractTableOfContentsProvider> tocProviderClass = (Class<? extends PPAbstractTableOfContentsProvider>) (PPCustomClassHelper.classFromName((String) customProviders.objectForKey(type), "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class));
                        if (tocProviderClass != null) {
                            retval = tocProviderClass;
                        }
                    }
                    //  Use built-in types if no custom one is defined in the config
                    if (retval == null) {
                        switch (type) {
                            case "tiled":
                                retval = PPTiledTableOfContentsProvider.class;
                                break;
                            case "standard":
                            case "sections":
                                retval = PPStandardTableOfContentsProvider.class;
                                break;
                            case "stacked":
                                retval = StackedTableOfContentsProvider.class;
                                break;
                        }
                    }
                }
            }
        }

        //  Need a default PPTableOfContentsProvider class.
        if (retval == null) {
            retval = (Class<? extends PPAbstractTableOfContentsProvider>) PPCustomClassHelper.classFromName(PPConfig.sharedConfig().stringForKey("TableOfContentsProvider Class"), "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
        }
        if (retval == null) {
            retval = defaultProviderClass;
        }
        return retval;
    }

    private PPTableOfContentsBanner tableOfContentsBanner() { return _tableOfContentsBanner; }

    /**
     * A replaced banner's content view is removed from its parent; re-setting the same banner
     * skips the removal but still repositions the header.
     */
    private void setTableOfContentsBanner(PPTableOfContentsBanner tocBanner) {
        if (this._tableOfContentsBanner != null && this._tableOfContentsBanner != tocBanner) {
            PPViewUtils.removeFromSuperView(this._tableOfContentsBanner.contentView());
        }
        this._tableOfContentsBanner = tocBanner;
        this.positionHeaderElements();
    }

    /**
     * The banner type comes from the document's banner_style category, or from the theme when that
     * is missing or empty; the parsed properties (empty when there is no category) go to the
     * banner as its feed configuration. If initFromType yields null, the previous banner is
     * removed and nothing else happens.
     */
    private void configureBanner(Document doc) {
        Dictionary bannerProperties = new Dictionary();
        String bannerType = null;

        String bannerStylePro = (doc != null) ? doc.categoryWithScheme("http://schema.pugpig.com/banner_style") : null;
        if (bannerStylePro != null) {
            bannerProperties = PPStringUtils.dictionaryFromPugpigPropertyString(bannerStylePro);
            bannerType = (String) bannerProperties.objectForKey("type");
        }

        if (bannerType == null || bannerType.isEmpty()) {
            bannerType = PPTheme.currentTheme().stringForKey("TableOfContents.Banner.Type", null);
        }

        setTableOfContentsBanner(PPTableOfContentsBanner.initFromType(bannerType));
        if (tableOfContentsBanner() == null) {
            return;
        }

        tableOfContentsBanner().setFeedConfiguration(bannerProperties);
        tableOfContentsBanner().configureWithDocument(doc);
        // Setting the same banner again re-runs header positioning now that the banner is
        // configured, so its content view is placed.
        this.setTableOfContentsBanner(tableOfContentsBanner());
    }

    private void setTableOfContentsProvider(PPAbstractTableOfContentsProvider newTocProvider) {
        this.setTocProvider(newTocProvider);
        this.positionTocProvider();
    }

    /**
     * The class needs an accessible no-argument constructor; those failures are only logged and
     * null is returned, leaving the current provider in place. The document and namespace are set
     * before initWithContentView, and the object that call returns is what gets installed, while
     * the method returns the created instance.
     */
    private PPAbstractTableOfContentsProvider createTableOfContentsProvider(Class<? extends PPAbstractTableOfContentsProvider> tocProviderClass, PPContentViewTableOfContentsInterface contentView, Document doc, String themeNamespace) {
        PPAbstractTableOfContentsProvider instance = null;
        try {
            instance = tocProviderClass.newInstance();
        } catch (IllegalAccessException e) {
            PPLog.Log("IllegalAccessException: %s", e.getMessage());
        } catch (InstantiationException e) {
            PPLog.Log("InstantiationException: %s", e.getMessage());
        }
        if(instance != null) {
            instance.setDocument(doc);
            instance.setThemeNamespace(themeNamespace);
            this.setTableOfContentsProvider(instance.initWithContentView(contentView));
        }
        return instance;
    }

    /**
     * The content view is removed from any parent before the null check, then re-added with the
     * banner's own layout params.
     */
    private void positionBanner() {
        if(tableOfContentsBanner() == null) {
            return;
        }
        View contentView = tableOfContentsBanner().contentView();
        PPViewUtils.removeFromSuperView(contentView);
        if(contentView == null) {
            return;
        }
        _tableOfContentsHeaderContainer.addView(contentView, tableOfContentsBanner().layoutParams());
    }

    /**
     * Both elements are removed and appended afresh, so when both are placed the promo slot sits
     * ahead of the banner in the header.
     */
    private void positionHeaderElements() {
        this.positionPromoSlot();
        this.positionBanner();
    }
    
    /**
     * Pull-to-refresh is on only when the refresh label was found; otherwise the holder is
     * disabled.
     */
    private void enablePullToRefreshIfNeeded() {
        if(_tableOfContentsRefresh != null) {
            tocHolder.setEnabled(true);
            tocHolder.setOnRefreshListener(this);
        } else {
            tocHolder.setEnabled(false);
        }
    }

    private void addDocumentObservers() {
        Document doc = _tocProvider.document();
        if(doc != null) {
            doc.addObserver(this, "downloadProgress", 0, null);
            doc.addObserver(this, "state", 0, null);
            observedDocument = doc;
        }
    }

    private void removeDocumentObservers() {
        if (observedDocument != null) {
            observedDocument.removeObserver(this, "downloadProgress");
            observedDocument.removeObserver(this, "state");
            observedDocument = null;
        }
    }

    /**
     * Called by name for the observed keys: a state change updates the label and may stop the
     * spinner, and a downloadProgress change updates the bar.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary changes, Object context) {
        if(keyPath.equals("state")) {
            updateRefreshedAgo();
            updateRefreshingState();
        }
        else if(keyPath.equals("downloadProgress")) {
            updateRefreshProgress();
        }
    }
}
