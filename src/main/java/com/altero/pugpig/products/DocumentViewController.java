/*
 * Runs the reading screen for one document at a time. Opening a document builds a filtered data
 * source from the document's own source, using a predicate, page format, spread orientation,
 * purchase state, target page and shuffle tracking, and hands it with a filtered image store to
 * the page control. Navigation requests fall through a chain of lookups until one finds the page:
 * the plain source, a predicate-filtered copy, the other orientation's alternate link, then dual
 * PDF/HTML links. Observations on the page control and the current document, and notifications for
 * subscription changes, progressive reloads and data-source readiness, lead back into rebuilding
 * the source, saving the last page to a per-document file, and showing or hiding the paywall after
 * a delay. Fields such as activePageFormat, activeOrientation, trackedPageShuffleGap and
 * delayedTargetPage carry state between these paths, so setCurrentDocument must run before the
 * data source is rebuilt.
 */
package com.altero.pugpig.products;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPPredicate;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.BottomNavigationView;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.OnlineSearch;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Reads and writes inherited state from ContentViewController directly, such as _currentDocument,
 * _pageControl, _paywall, spreadMode, dualMode and hasTab, so the order of calls below decides
 * which values each step sees.
 */
public class DocumentViewController extends ContentViewController
{
    /**
     * The file name is joined to the document's configuration path, so each document keeps its own
     * saved position; the two keys name the entries that saveState writes and restoreState reads.
     */
    static final private String kPageControlFileName = "pageControlState.plist";
    static final private String kPageControlStateTokenKey = "token";
    static final private String kPageControlStateTimestampKey = "timestamp";

    /**
     * Holds a requested page while the document cannot be shown yet; a later rebuild called with a
     * null target picks it up, and it is cleared only once a data source with at least one page
     * has been opened.
     */
    private URL delayedTargetPage = null;

    /**
     * Rounded page number last seen by the fractionalPaneNumber observer. openDataSource resets it
     * to -1, so landing on page 0 gives a delta of 1, which counts as a page change.
     */
    private int trackedVisiblePage;

    @Override
    public void init()
    {
        super.init();

        themePrefix = "Document";

        PPTheme.currentTheme().setOrientation(this, "Document.LockOrientation");
    }


    /**
     * Calls state() without a null check, so a current document must be set. The notification is
     * cancelled only while this controller is the top activity and the state is 0, 1 or 5; any
     * other state keeps it.
     */
    private void cancelCompletedNotifications()
    {
        if (Application.topActivity() instanceof DocumentViewController) {
            if (this._currentDocument.state()==0 || this._currentDocument.state()==1 || this._currentDocument.state() == 5) {
                DocumentNotificationManager.sharedManager().cancel(this._currentDocument);
            }
        }
    }


    /**
     * Returns false without touching the page control if the token is unknown in the unfiltered
     * source. Otherwise it builds a filtered copy with the token's URL as target page, and
     * switches to that copy only if the token also resolves inside it.
     */
    private boolean goToPageForUniqueTokenWithPredicate(PPUniquePageToken token, Predicate<Dictionary> predicate, boolean animated)
    {
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, _currentDocument.dataSource());
        if (pageNumber == -1) return false;

        // Captured before the source is built; onContentSizeChanged later compares the page
        // control's orientation against this value to decide whether to rebuild.
        activeOrientation = pageControl().activeOrientation();

        URL targetUrl = _currentDocument.dataSource().urlForPageNumber(pageNumber);

        PPDataSource filteredDataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(
                _currentDocument.dataSource(), predicate, activePageFormat, spreadOrientation(), isPurchased(),
                targetUrl, trackedPageShuffleGap, trackedShuffleUrl);

        int pageNumberInFilteredDataSource = PPUniquePageToken.pageNumberForUniquePageToken(token, filteredDataSource);

        if (pageNumberInFilteredDataSource != -1) {
            // The image store is derived from the document's full store to match the filtered
            // pages, and it must be opened before setPageNumber so the page index refers to the
            // new source.
            openDataSource(filteredDataSource, filteredDataSource.filteredImageStoreFromOriginal(_currentDocument.imageStore()));
            pageControl().setPageNumber(pageNumberInFilteredDataSource, animated);
            return true;
        } else
            return false;

    }

    /**
     * A URL with a non-empty fragment is handed to the inner control together with the fragment as
     * an anchor, which bypasses the token fallbacks. For example, a link ending in #intro that
     * maps to page 4 calls moveToPageNumber(4, "intro", animated). A URL without a fragment is
     * turned into a unique URL token and goes through the full goToPageForUniqueToken chain.
     */
    private boolean goToPageForUrl(URL url, boolean animated)
    {
        int pageNumber = _currentDocument.dataSource().pageNumberForURL(url);
        if (pageNumber!=-1 && url!=null && url.getRef()!=null && !TextUtils.isEmpty(url.getRef())) {
            return pageControl().innerPagedDocControlEx().moveToPageNumber(pageNumber, url.getRef(), animated);
        }
        if (pageNumber!=-1) {
            PPUniquePageToken uniqueToken = PPUniquePageToken.uniqueURLPageTokenForPageNumber(pageNumber, _currentDocument.dataSource());
            return goToPageForUniqueToken(uniqueToken, animated);
        }
        return false;
    }

    /**
     * Works like the token-based variant but keys on the URL itself: the filtered source is built
     * with url as its target page, and success requires that url resolves in it. On false the
     * current data source stays open.
     */
    private boolean goToPageForUrlWithPredicate(URL url, Predicate<Dictionary> predicate, boolean animated)
    {
        activeOrientation = pageControl().activeOrientation();

        PPDataSource filteredDataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(
                _currentDocument.dataSource(), predicate, activePageFormat, spreadOrientation(), isPurchased(),
                url, trackedPageShuffleGap, trackedShuffleUrl);

        int pageNumber = filteredDataSource.pageNumberForURL(url);

        if (pageNumber != -1) {
            openDataSource(filteredDataSource, filteredDataSource.filteredImageStoreFromOriginal(_currentDocument.imageStore()));
            pageControl().setPageNumber(pageNumber, animated);
            return true;
        } else
            return false;
    }

    /**
     * Does nothing until the page control and its cover view exist. A null cover keeps whatever
     * image is already shown.
     */
    private void loadCoverImage()
    {
        if (pageControl() != null && pageControl().coverView() != null) {

            try {

                Bitmap cover = _currentDocument.coverImage();

                if (cover!=null) pageControl().coverView().setImageBitmap(cover);

            } catch (OutOfMemoryError e) {
                PPLog.Log("Out of memory error, cover image for %s (%s)", _currentDocument.uuid(), e.getMessage());
            }


        }
    }


    /**
     * Returns without navigating if either the page control or the document is missing. Every
     * other path ends on either the saved page or page 0.
     */
    private void restoreState()
    {
        if (pageControl()==null || _currentDocument==null) return;

        String filePath = StringUtils.stringByAppendingPathComponent(_currentDocument.configurationPath(), kPageControlFileName);
        Dictionary stateInfo = Dictionary.withContentsOfFile(filePath);

        // A missing or unreadable state file skips straight to page 0.
        if (stateInfo != null) {
            int timeoutInSeconds = PPConfig.sharedConfig().returnToFrontPageTimeoutInSeconds();
            Date timestamp = (Date) stateInfo.objectForKey(kPageControlStateTimestampKey);
            PPUniquePageToken token = PPUniquePageToken.uniqueTokenWithSerialisedDictionary(
                    (Dictionary) stateInfo.objectForKey(kPageControlStateTokenKey),
                    _currentDocument.cache());

            // Do we time out and return to the front page?
            long interval =  (timestamp == null) ? 0 : (timestamp.getTime() - new Date().getTime())/1000;
            if (timeoutInSeconds <= 0 || interval >= -timeoutInSeconds) {
                // Navigation can fall back to a filtered or alternate source, so a restored page
                // may open a different data source than the one just built.
                if (token != null && goToPageForUniqueToken(token, false)) {
                    return;
                }
            }
        }

        // Either timed out, or failed to navigate to the last page.
        pageControl().setPageNumber(0, false);
    }

    /**
     * Skips saving when no data source is open, so an empty or unloaded control does not overwrite
     * a previous position.
     */
    private void saveState()
    {
        if (_currentDocument==null || pageControl()==null || pageControl().dataSource()==null) return;

        String filePath = StringUtils.stringByAppendingPathComponent(_currentDocument.configurationPath(), kPageControlFileName);
        Dictionary stateInfo = new Dictionary();
        stateInfo.setObject(new Date(), kPageControlStateTimestampKey);

        // The file is written only when the current page has a token. If serialisation returns
        // null, the file holds just a timestamp, and restoreState then finds no token and opens
        // page 0.
        if(pageControl().uniqueTokenForCurrentPage()!=null){
            Dictionary serialised = pageControl().uniqueTokenForCurrentPage().serialisableDictionaryWithCache(_currentDocument.cache());
            if (serialised != null) {
                stateInfo.setObject(serialised, kPageControlStateTokenKey);
            }

            stateInfo.writeToFile(filePath);
        }


    }

    /**
     * Both shuffle and page tracking are reset before the superclass installs the source, so the
     * fractionalPaneNumber observer treats the next position as fresh. The cast assumes any
     * non-null source is a DocumentExtendedDataSource.
     */
    @Override
    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore)
    {

        trackedVisiblePage = -1;
        trackedPageShuffleGap = 0;

        if (_documentActionsView!=null) _documentActionsView.setDataSource((DocumentExtendedDataSource) dataSource);
        super.openDataSource(dataSource, imageStore);

        refreshToolbarIcons();

        // After the superclass opens the source, the contents selection is synced to the page
        // control's current page; a null source skips this.
        if (dataSource!=null) {

            PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(pageControl().pageNumber(), dataSource);
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(token);
        }
    }

    /**
     * Order matters. The contents view is closed and the old source cleared before the document is
     * switched, and setCurrentDocument sets dualMode and activePageFormat, which the rebuild at
     * the end reads. The cover and orientation are prepared before the first source is built.
     */
    public void openDocument(Document document, URL targetPage)
    {
        if (pageControl()==null) return;

        if (tableOfContentsIsOpen()) {
            hideTableOfContents(true);
        }

        clearDataSource();
        setCurrentDocument(document);
        DocumentManager.sharedManager().setCurrentlyReadingDocument(_currentDocument);


        if (_documentActionsView != null) {
            _documentActionsView.setCurrentDocument(_currentDocument);
        }

        // Uses &= so that an explicit target page turns automatic contents opening off without
        // ever turning it back on.
        shouldAutomaticallyOpenTOC &= (targetPage==null); // If you're opening a specific page, shouldn't open TOC

        setTableOfContentsForDocument(document, targetPage == null);

        // The observer is scoped to this document, so readiness notices from other documents do
        // not reach newDataSourceIsAvailable.
        NotificationCenter.addObserver(this, "newDataSourceIsAvailable", Document.DataSourceReadyNotification, document);
        loadCoverImage();

        // Starts shuffle tracking at -1 for the first build; openDataSource then resets it to 0.
        trackedPageShuffleGap = -1;
        pageControl().updateActiveOrientation();

        // A document that has a preview and is not purchased is tracked as a preview open; all
        // other documents are tracked as full opens.
        if (PPDocumentUtils.hasPreview(document) && !document.isPurchased()) {
            KGAnalyticsManager.sharedInstance().trackPreviewOpen(document);
        } else {
            KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
        }
        updateDocumentDataSourceWithTargetPage(targetPage);
    }


    //******************** status
    public boolean shouldDownloadProgressively()
    {
        // The global config switch overrides everything else.
        if(!PPConfig.sharedConfig().enableProgressiveDownload()){
            return false;
        }

        // Only documents whose source type is "application/atom+xml" qualify. They qualify while
        // no data source exists yet, or once one exists with at least one page; an existing source
        // with zero pages returns false.
        if (_currentDocument != null && "application/atom+xml".equals(_currentDocument.sourceType())) {
            return !_currentDocument.hasDataSource() || (_currentDocument.dataSource() != null && _currentDocument.dataSource().numberOfPages() > 0);
        } else {
            return false;
        }
    }


    /**
     * A fully downloaded document is viewable on its own. A partly downloaded one also needs
     * progressive mode, a state other than 6 or 0, and a data source.
     */
    @Override
    protected boolean isCurrentDocumentViewable()
    {
        if (currentDocumentIsDownloaded())
            return true;
        else return shouldDownloadProgressively() && _currentDocument!=null && _currentDocument.state()!=6
                && _currentDocument.state()!=0 && _currentDocument.dataSource()!=null;
    }



    private void setZoomable()
    {
        if (_currentDocument == null || pageControl() == null) return;

        this.pageControl().setZoomable(PPDocumentUtils.isZoomable(_currentDocument));
    }


    /**
     * Returns early for the same document, so observers are not added twice. Observers on the old
     * document are removed before the field changes, and the new document's observers, zoom,
     * spread and dual flags and page format are set in that order, because pageFormatForDocument
     * reads dualMode.
     */
    private void setCurrentDocument(Document document)
    {
        if (document == _currentDocument) return;

        // configure document
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
            _currentDocument.removeObserver(this, "downloadProgress");
        }

        _currentDocument = document;

        // Tabbed documents disable the document actions and change navigation bar visibility
        // through the hasTab field.
        boolean hasTab = PPConfig.sharedConfig().isTabbedDocument(_currentDocument);
        this.hasTab = hasTab;

        if(_documentActionsView!=null){
            _documentActionsView.enableActions(!hasTab);
        }
        updateNavigationBar();

        if (_currentDocument != null) {
            _currentDocument.addObserver(this, "state", 0, null);
            _currentDocument.addObserver(this, "coverImage", 0, null);
            _currentDocument.addObserver(this, "downloadProgress", 0, null);

            setZoomable();

            spreadMode = PPDocumentUtils.hasAttribute(_currentDocument, "spread");
            dualMode = PPDocumentUtils.hasAttribute(_currentDocument, "dual");

            // retrieve article format preferences
            String format = pageFormatForDocument();
            activePageFormat = format;

            // Uses _pageControl without a null check, so a page control must exist whenever a
            // non-null document is set. Progressive updates are bound to the document only when
            // shouldDownloadProgressively holds; otherwise null is passed.
            _pageControl.setProgressiveUpdates(shouldDownloadProgressively() ? _currentDocument:null);
        }
    }

    /**
     * Outside dual mode the result is null. In dual mode it is the first stored format for the
     * document's uuid, or "pdf" when the document, the stored dictionary or the list is missing or
     * empty. For example, a stored ["html"] gives "html", and no entry gives "pdf".
     */
    private String pageFormatForDocument()
    {
        String pageFormat = null;
        if (!dualMode) return pageFormat;
        if (_currentDocument == null) return "pdf"; // default to pdf
        UserDefaults defaults = new UserDefaults();
        Dictionary dict = defaults.dictionaryForKey("KGDocumentPageFormats");

        if (dict!=null) {
            ArrayList<String> ids = (ArrayList<String>) dict.objectForKey(_currentDocument.uuid());

            if(ids != null && !ids.isEmpty()) {
                pageFormat = ids.get(0);
            } else
                return "pdf"; // default to pdf
        } else {
            return "pdf"; // default to pdf
        }
        return pageFormat;
    }

    /**
     * Forces the format to null outside dual mode. A non-null format is stored as a one-element
     * list under the document uuid, matching the first-element read in pageFormatForDocument; a
     * null format removes the entry, so the next read falls back to "pdf".
     */
    private void setPageFormat(String pageFormat)
    {
        if (!dualMode) pageFormat = null;
        activePageFormat = pageFormat;

        if (_currentDocument == null) return;

        UserDefaults defaults = new UserDefaults();
        Dictionary dict = defaults.dictionaryForKey("KGDocumentPageFormats");
        if (dict==null) dict = new Dictionary();

        if (pageFormat!=null) {
            dict.setObject(new ArrayList<String>(Arrays.asList(pageFormat)), _currentDocument.uuid());
        } else
            dict.removeObjectForKey(_currentDocument.uuid());
        // The whole dictionary is written back and synchronised, so the choice persists for later
        // openings of this document.
        defaults.setObject(dict, "KGDocumentPageFormats");
        defaults.synchronize();
    }

    /**
     * Uses the current page's "icon" link as the snapshot. Only file URLs are decoded; any other
     * link, including a missing one, sets a null snapshot. The cast assumes the open source is a
     * DocumentExtendedDataSource.
     */
    private void setPaywallSnapshot()
    {
        if (_paywall==null || pageControl()==null) return;

        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl().dataSource();

        URL urlString = dataSource.linkForPageNumber(pageControl().pageNumber(), "icon");
        Bitmap snapshot = (URLUtils.isFileURL(urlString)) ? BitmapUtils.decodeFile(urlString.getPath()) : null;
        _paywall.setSnapshot(snapshot);
        _paywall.layoutSubviews();
    }

    /**
     * Hides the add-to layout and the toolbar before the paywall becomes visible, then passes the
     * inner paged control so the paywall can adjust its interaction.
     */
    private void showPaywall()
    {
        if (_paywall==null) return;

        if (_addToLayout!=null) _addToLayout.setVisibility(View.GONE);
        hideToolbar(false, true);
        _paywall.setVisibility(View.VISIBLE);
        if (pageControl()!=null) _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
    }


    /**
     * The selector is named by string, so renaming updatePaywallForCurrentPane would break this
     * call without a compile error. The half-second delay leaves time for the page control to
     * settle after scrolling, reloads or configuration changes.
     */
    private void updatePaywallAsync()
    {
        if (_paywall==null) return;
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updatePaywallForCurrentPane", null, 0.5);
    }


    /**
     * Cancels any pending showPaywall first, so a paywall scheduled for an earlier page cannot
     * appear over the new one. The paywall is hidden unless the source is extended and the control
     * is in full-page mode.
     */
    private void updatePaywall(int paneNumber)
    {
        if (_paywall==null) return;

        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "showPaywall", null);

        _paywall.setDocument(_currentDocument);

        refreshToolbarIconStates();

        boolean hideWebView = true;

        if (pageControl().dataSource() instanceof DocumentExtendedDataSource && pageControl().isFullPageMode()) {
            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl().dataSource();
            int pageNumber = pageControl().pageNumber();

            // the paywall is only shown for a paid page on a valid pane
            boolean pageFree = pageNumberIsFree(pageNumber) || !(paneNumber >= 0 && paneNumber < pageControl().numberOfPanes());
            hideWebView = (pageFree);
            if (!hideWebView) {
                if (pageNumber > -1) {
                    // While its contents are filled in, the paywall is kept INVISIBLE rather than
                    // VISIBLE if it was not already showing; the zero-delay showPaywall call below
                    // then reveals it.
                    if (_paywall.getVisibility() != View.VISIBLE) {
                        _paywall.setVisibility(View.INVISIBLE);
                    }

                    _paywall.setTitle(dataSource.titleForPageNumber(pageNumber));

                    AtomEntry entry = PPDataSourceUtils.entryForPageNumber(dataSource, pageNumber);
                    // When a feed entry exists, its section and headline are passed as intent info
                    // and the authors come from the entry; otherwise the authors come from the
                    // data source.
                    if (entry!=null) {
                        String section = dataSource.sectionForPageNumber(pageNumber);
                        String headline = dataSource.titleForPageNumber(pageNumber);
                        _paywall.setFormattedIntentInfo(new String[] { section, headline });

                        _paywall.setAuthors(entry.author());
                    } else {
                        _paywall.setAuthors(dataSource.authorForPageNumber(pageNumber));
                    }
                    _paywall.setSummary(dataSource.summaryForPageNumber(pageNumber));

                    _paywall.refreshButtons();
                    setPaywallSnapshot();
                }

                PPDispatchUtils.performNewSelectorAfterDelay(this, "showPaywall", null, 0);
            }
        }

        if (hideWebView) _paywall.setVisibility(View.GONE);
        // Runs on both the shown and the hidden path, so the web view's interaction always matches
        // the paywall's final visibility.
        _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
    }


    /**
     * Rounds the fractional pane position to the nearest pane: 1.6 becomes 2, and 1.4 becomes 1.
     */
    protected void updatePaywallForCurrentPane()
    {
        if (pageControl()==null) return;

        int fractionalPaneNumber = Math.round(pageControl().fractionalPaneNumber());
        updatePaywall(fractionalPaneNumber);
    }

    //**********************************************************************************************
    //********************** SUBSCRIBER DATA

    private boolean isSubscriber = PPPurchasesManager.sharedManager().isSubscriber();

    /**
     * The cached isSubscriber flag is compared with the manager's current value, so repeated auth
     * notifications with no real change do nothing.
     */
    private void subscriptionStateChanged()
    {
        if (pageControl()==null) return;



        // only reload the document data source if subscriber status has changed
        if (isSubscriber == PPPurchasesManager.sharedManager().isSubscriber()) {
            return;
        }

        // The flag is flipped rather than re-read; this gives the same result because the early
        // return has already shown that the two values differ.
        isSubscriber = !isSubscriber;

        // Toggles a body class on the page control's content so pages can style for subscribers;
        // the cast requires the control to be a PPPagedDocControl.
        if(isSubscriber){
            ((PPPagedDocControl)pageControl()).addBodyClass("pp-is-subscribed");
        }else{
            ((PPPagedDocControl)pageControl()).removeBodyClass("pp-is-subscribed");
        }

        // The source is rebuilt at the current page's URL only when it carries subscription
        // attributes, because those may change which pages the predicate keeps.
        if (_currentDocument != null && PPDataSourceUtils.dataSourceHasSubsAttributes(_currentDocument.dataSource()) && pageControl().dataSource()!=null) {
            // your status as a subscriber may have changed, so reload the page
            URL targetPage = pageControl().dataSource().urlForPageNumber(pageControl().pageNumber());
            updateDocumentDataSourceWithTargetPage(targetPage);
        }

        // The user info map is copied into the custom data dictionary under "ppUserInfo", or that
        // entry is removed when no user info exists, and the dictionary is then set back on the
        // page control.
        Dictionary dict = (Dictionary) pageControl().customDataDictionary();
        Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
        if (userInfo != null) {
            dict.setObject(userInfo.map(), "ppUserInfo");
        } else {
            dict.removeObjectForKey("ppUserInfo");
        }
        pageControl().setCustomDataDictionary(dict);

        updatePaywall(pageControl().paneNumber());

        promoSlotsChanged();
    }

    /**
     * Defaults to a full rebuild that also resets the search source and full-page mode.
     */
    private void updateDocumentDataSourceWithTargetPage(URL targetPage)
    {
        updateDocumentDataSourceWithTargetPage(targetPage, false);
    }

    /**
     * With preserveView true, the search control's data source and the full-page mode are left
     * alone; onContentSizeChanged uses this so an orientation switch does not change the view
     * mode.
     */
    private void updateDocumentDataSourceWithTargetPage(URL targetPage, boolean preserveView)
    {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        DocumentManager.sharedManager().setCurrentlyReadingDocument(_currentDocument);


        PPDataSource dataSource = null;
        DocumentImageStore imageStore = null;

        // A stored delayed target is used only when the caller gives no explicit target.
        if (targetPage==null && delayedTargetPage!=null) {
            targetPage = delayedTargetPage;
        }

        if (isCurrentDocumentViewable()) {
            // e.g. for Custom datasource -> time to kick off opening the document now
            if (PPDataSourceUtils.isCustomDataSource(_currentDocument.dataSource())) {
                appDelegate().openDocument(_currentDocument, targetPage);
                return;
            }

            Predicate<Dictionary> predicate = PPPredicate.defaultPredicateForDocument(_currentDocument);

            activeOrientation = pageControl().activeOrientation();

            // Builds the filtered source from the document's default predicate, the current page
            // format, orientation, purchase state, target page and shuffle tracking, so shuffle
            // pages can be placed relative to the last tracked shuffle URL.
            dataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(
                    _currentDocument.dataSource(), predicate, activePageFormat, spreadOrientation(), isPurchased(),
                    targetPage, trackedPageShuffleGap, trackedShuffleUrl);
            imageStore = dataSource.filteredImageStoreFromOriginal(_currentDocument.imageStore());

            if (_searchControl != null && !preserveView) _searchControl.setDataSource(dataSourceForSearchControl());
        } else {
            // A document that cannot be shown yet keeps the target for a later rebuild; in state 0
            // the current source is also cleared.
            delayedTargetPage = targetPage;
            if (_currentDocument.state()==0) {
                clearDataSource();
            }
        }

        // A source with no pages is not opened, and the delayed target then survives for the next
        // attempt.
        if (dataSource != null && dataSource.numberOfPages()>0) {
            openDataSource(dataSource, imageStore);

            setTableOfContentsDataSource((DocumentExtendedDataSource) _currentDocument.dataSource());

            // navigate to target page
            if (targetPage != null) {
                // A target that cannot be reached falls back to page 0; without a target, the
                // saved position is restored instead.
                if (!goToPageForUrl(targetPage, false)) {
                    pageControl().setPageNumber(0, false);
                }
            } else {
                restoreState();
            }

            delayedTargetPage = null;

            // Without a picker, the superclass receives a synthetic fullPageMode change so its
            // full-page handling runs for the newly opened source.
            if (!hasPicker) {
                super.observeValueForKeyPath("fullPageMode", pageControl(), new Dictionary(), null);
            }

            // Contents opening that was deferred until data arrived is retried once, then the flag
            // is cleared.
            if (shouldReattemptAutoOpenToConDatasourceUpdate && isCurrentDocumentViewable()) {
                autoOpenTableOfContents();
                shouldReattemptAutoOpenToConDatasourceUpdate = false;
            }
        }

        updateNavigationBar();

        cancelCompletedNotifications();

        if(!preserveView){
            pageControl().setFullPageMode(isCurrentDocumentViewable());
        }
    }

    //**********************************************************************************************
    //******************** Dual

    boolean goToDualHTMLPageForUniqueToken(PPUniquePageToken token, boolean animated)
    {
        if (!dualMode) return false;

        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) this._pageControl.dataSource();
        int targetPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, "alternate/pdf", dataSource);
        if (targetPageNumber != -1) {
            _pageControl.setPageNumber(targetPageNumber, animated);
            return true;
        }
        return false;
    }

    /**
     * Finds the token's page in the document's full source, reads that page's "alternate/pdf"
     * links, and moves to the first one that exists in the page control's source. Returns false if
     * the token or every link is unknown.
     */
    boolean goToDualPDFPageForUniqueToken(PPUniquePageToken token, boolean animated)
    {
        if (!dualMode) return false;

        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) _currentDocument.dataSource();
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource);

        // check if dual version available
        if (pageNumber == -1) return false;

        ArrayList<URL> dualUrls = dataSource.linksForPageNumber(pageNumber, "alternate/pdf");
        if (dualUrls != null) {
            DocumentExtendedDataSource pdfDataSource = (DocumentExtendedDataSource) _pageControl.dataSource();
            for (URL url : dualUrls) {
                int targetPageNumber = pdfDataSource.pageNumberForURL(url);
                if (targetPageNumber != -1) {
                    _pageControl.setPageNumber(targetPageNumber, animated);
                    return true;
                }
            }
        }

        return false;
    }

    //************* OVERRIDES *****************

    @Override
    public void closeViewController()
    {
        if (hasPicker || (canZoomPages && pageControl().isFullPageMode())) {
            returnToThumbnailView();
        } else if (pageControl() != null && pageControl().pageNumber() > 0) {
            pageControl().setPageNumber(0, true);
        } else {
            dismissViewController();
        }
    }

    /**
     * In spread mode without online search, searches run over a copy filtered only to portrait,
     * with no predicate. Otherwise they run over the document's full source.
     */
    protected DocumentExtendedDataSource dataSourceForSearchControl()
    {
        if (spreadMode && !PPConfig.sharedConfig().enableOnlineSearch()) {
            return (DocumentExtendedDataSource) PPDataSource.dataSourceWithPredicate(_currentDocument.dataSource(), null, activePageFormat, "portrait", isPurchased());
        } else {
            return (DocumentExtendedDataSource) _currentDocument.dataSource();
        }
    }

    /**
     * Installs an online search factory only when online search is enabled, an endpoint is set and
     * it parses as a URL. The document link with rel "search" supplies the template.
     */
    @Override
    protected void configureSearchMode()
    {
        if (PPConfig.sharedConfig().enableOnlineSearch() && appDelegate().activeEndpoint()!=null) {
            final URL endpointUrl = URLUtils.URLWithString(appDelegate().activeEndpoint());
            if (endpointUrl==null) return;

            String templateUrl = null;
            for (Object link : (ArrayList<?>) _currentDocument.links()) {
                Dictionary ld = (Dictionary) link;
                String rel = (String) ld.objectForKey("rel");
                if (rel != null && rel.equals("search")) {
                    templateUrl = (String) ld.objectForKey("href");
                    break;
                }
            }

            if (templateUrl!=null) {
                // The "{query}" placeholder is swapped for a plain-text marker so it passes
                // through URL resolution against the endpoint, then turned into "%s" for
                // OnlineSearch. For example, a relative href "search?q={query}" resolves against
                // the endpoint and ends in "search?q=%s".
                String tempStringURI = templateUrl.replace("{query}", "PP______query______PP");
                URL searchUrl = URLUtils.URLWithString(tempStringURI, endpointUrl);

                if (searchUrl!=null) {
                    final String finalEndpointTemplate = searchUrl.toExternalForm().replace("PP______query______PP", "%s");

                    searchControl().searchFactory =  new SearchControl.SearchFactory() {
                        @Override
                        public Search buildSearch(String query, DocumentDataSource dataSource) {
                            return new OnlineSearch(query, dataSource, finalEndpointTemplate);
                        }
                    };
                } // if searchUrl
            } // if endpointTemplate
        } // if online search
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl pagedDocControl, URL url)
    {
        // dualMode is switched off for the first lookup so the token chain skips the dual PDF/HTML
        // fallbacks, then restored. A page that exists only in the other format is instead reached
        // by switching format below.
        boolean handled = false;

        boolean isDual = dualMode;
        dualMode = false;

        handled = goToPageForUrl(url, true);

        dualMode = isDual;
        if (!handled && isDual) {
            // get page format for this URL
            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) _currentDocument.dataSource();
            int pageNumber = dataSource.pageNumberForURL(url);
            // The page's page-format property becomes the stored format, which may be null and
            // then removes the stored preference. The source is rebuilt with the clicked URL as
            // target.
            if (pageNumber != -1) {
                String format = PPDataSourceUtils.propertyForPageNumber(dataSource, pageNumber, "http://schema.pugpig.com/pageformat", null);
                setPageFormat(format);
                updateDocumentDataSourceWithTargetPage(url);
                handled = true;
            }

        }

        // Links not resolved here go to the superclass.
        if (!handled) {
            handled = super.documentDidClickLink(pagedDocControl, url);
        }
        return handled;

    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl pagedDocControl, URL commandUrl)
    {
        // Only the predicate command host is handled here. Its "predicate" and "url" query
        // parameters give a filter and a target page. The superclass is always called afterwards,
        // whether or not this branch navigated.
        if (commandUrl.getHost().equals("pugpigPredicate")) {
            Dictionary params = URLUtils.URLQueryParameters(commandUrl);

            Predicate<Dictionary> predicate = PPPredicate.predicateWithPugpigPredicateCommandString((String) params.objectForKey("predicate"));
            URL targetURL = URLUtils.URLWithString((String) params.objectForKey("url"));
            goToPageForUrlWithPredicate(targetURL, predicate, true);
        }

        super.documentDidExecuteCommand(pagedDocControl, commandUrl);
    }


    /**
     * Tries the lookups in order until one succeeds: the superclass lookup, a filtered source
     * built from the token's default categories, the other orientation's alternate link in spread
     * mode, then the dual PDF and dual HTML mappings.
     */
    @Override
    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated)
    {
        // Don't animate if the data source says not to for this page
        boolean animatePage = animated && !PPDataSourceUtils.shouldNotAnimateToPageNumber(_currentDocument.dataSource(), PPUniquePageToken.pageNumberForUniquePageToken(token, _currentDocument.dataSource()));

        boolean foundPage = super.goToPageForUniqueToken(token, animatePage);

        // check filtered versions
        if (!foundPage) {
            Predicate<Dictionary> predicate = PPPredicate.predicateForPageWithDefaultCategoriesFromDocument(token, _currentDocument);
            foundPage = goToPageForUniqueTokenWithPredicate(token, predicate, animatePage);
        }

        // check the alternate for the other orientation
        if (!foundPage && spreadMode) foundPage = pageControl().goToPageForUniqueToken(
                                                        token,
                                                        StringUtils.machineFormat("alternate/%s",
                                                                ContentViewController.stringFromOrientation(pageControl().activeOrientation() == 1 ? 2 : 1)),
                                                        animatePage);


        // Try Dual PDF and HTML pages for this token
        if (!foundPage) foundPage = goToDualPDFPageForUniqueToken(token, animated);
        if (!foundPage) foundPage = goToDualHTMLPageForUniqueToken(token, animated);

        return foundPage;
    }

    /**
     * Does nothing outside dual mode or when the current page has no "alternate/pdf" link;
     * otherwise it stores "pdf" as the format and rebuilds targeting that link.
     */
    @Override
    protected void overlayButtonPressed()
    {
        if (!dualMode) return;

        URL url = ((DocumentExtendedDataSource) pageControl().dataSource()).linkForPageNumber(pageControl().pageNumber(), "alternate/pdf");
        if (url != null) {
            setPageFormat("pdf");
            updateDocumentDataSourceWithTargetPage(url);
        }
    }

    /**
     * A purchased document makes every page free; otherwise the open data source decides for each
     * page.
     */
    @Override
    boolean pageNumberIsFree(int pageNumber)
    {
        return isPurchased() || (pageControl() != null && PPDataSourceUtils.isPageFree(pageControl().dataSource(), pageNumber));
    }

    protected boolean isPurchased()
    {
        return PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument);
    }

    /**
     * Without a picker there is nothing to return to, so the view goes back to page 0 instead.
     */
    @Override
    protected void returnToDocumentPicker()
    {
        if (!hasPicker && pageControl()!=null) {
            pageControl().setPageNumber(0);
        } else {
            super.returnToDocumentPicker();
        }
    }

    /**
     * Assumes the page control exists, since observers are added on it without a null check. The
     * auth and progressive reload notifications call subscriptionStateChanged and pageReloaded by
     * name.
     */
    @Override
    protected void addObservers()
    {
        super.addObservers();
        NotificationCenter.addObserver(this, "subscriptionStateChanged", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "pageReloaded", "PPProgressivePageReloaded", null);

        pageControl().addObserver(this, "fractionalPaneNumber", 0, null);
        pageControl().addObserver(this, "fractionalPageNumber", 0, null);
    }

    /**
     * The readiness observer is removed while _currentDocument is still set, because it is scoped
     * to that document; setCurrentDocument(null) then drops the document's own observers.
     */
    @Override
    protected void removeObservers()
    {
        super.removeObservers();

        if (_currentDocument!=null) {
            NotificationCenter.removeObserver(this, Document.DataSourceReadyNotification, _currentDocument);
        }

        setCurrentDocument(null);
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPProgressivePageReloaded", null);

        if (pageControl()!=null) {
            pageControl().removeObserver(this, "fractionalPaneNumber");
            pageControl().removeObserver(this, "fractionalPageNumber");
        }
    }

    /**
     * Snapshots run only for a fully downloaded document with an open source, and are stopped
     * otherwise.
     */
    @Override
    protected void scheduleSnapshotter()
    {
        if (_pageControl==null) return;

        boolean shouldSnapshot = currentDocumentIsDownloaded() && _pageControl.dataSource()!=null;
        if (shouldSnapshot)
        {
            _pageControl.startSnapshotting();
        } else {
            _pageControl.stopSnapshotting();
        }
    }


    //********************** NOTIFICATIONS ***********************

    @Override
    protected void updateNavigationBar(){
        // The bar is shown only for tabbed documents, and only while there are no pages to show or
        // the contents view is visible. The contents container gets matching bottom padding.
        BottomNavigationView navigationBar = (BottomNavigationView) findViewById(R.id.navigationbar);
        if(navigationBar!=null){
            if (_currentDocument!=null) navigationBar.setSelectedTab("document", _currentDocument.uuid());

            boolean isAvailable = _pageControl!=null && _pageControl.dataSource()!=null && _pageControl.dataSource().numberOfPages() > 0;

            boolean visible = hasTab && (!isAvailable || tableOfContentsVisible);

            navigationBar.setVisibility(visible?View.VISIBLE:View.GONE);

            /** This is to stop the webviews being covered by the bottom nav bar, in the TOC and other fragments */

            if (_tableOfContentsContainer != null) {
                int paddingBottom = visible ? PPTheme.dimenResourceValueInPixels(R.dimen.bottom_navigation_height) : 0;
                _tableOfContentsContainer.setPadding(0,0,0, paddingBottom);
            }
        }
    }

    /**
     * In dual mode, the page shown may sit in a different format from the contents source, so it
     * is first mapped there through its token or its "alternate/pdf" links; when a mapping is
     * found, the default handling is skipped.
     */
    @Override
    protected void updateTableOfContentsSelection(int thumbPageNumber){
        if(_pageControl==null || _pageControl.dataSource()==null || tableOfContentsProvider()==null){
            return;
        }
        // In dual mode, map the current page onto the table of contents data source
        if (dualMode) {
            PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(thumbPageNumber, _pageControl.dataSource());
            if (token != null) {

                DocumentExtendedDataSource tocDataSource = tableOfContentsProvider().dataSource();
                int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, tocDataSource);
                // If the token is not in the contents source: on a PDF page, the contents page
                // that links to it through "alternate/pdf" is searched; on an HTML page, the first
                // of the current page's PDF links found in the contents source is used.
                if (pageNumber == -1) {
                    if ("pdf".equals(activePageFormat)) {
                        // current page is pdf, but not found in content datasource
                        pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, "alternate/pdf", tocDataSource);
                    } else {
                        // find the pdf corresponding to the current page and update that
                        DocumentExtendedDataSource pdfDataSource = (DocumentExtendedDataSource) _pageControl.dataSource();
                        ArrayList<URL> dualUrls = pdfDataSource.linksForPageNumber(thumbPageNumber, "alternate/pdf");
                        if (dualUrls != null) {
                            for(URL url : dualUrls) {
                                pageNumber = tocDataSource.pageNumberForURL(url);
                                if (pageNumber != -1) {
                                    break;
                                }
                            }
                        }
                    }
                }
                if (pageNumber != -1) {
                    token = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, tocDataSource);
                    if (token != null) {
                        tableOfContentsProvider().updateContentsSelectionForPageWithToken(token);

                        return;  // selection updated, so skip the default handling
                    }
                }
            }
        }
        super.updateTableOfContentsSelection(thumbPageNumber);
    }


    //********************** NOTIFICATIONS EEND ***********************

    protected void pageReloaded()
    {
        updateToolbar();
        updatePaywallAsync();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updatePaywallAsync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateNavigationBar();
    }

    /**
     * Ignores notices for other documents and documents not downloading progressively; otherwise
     * it rebuilds with no explicit target, so a delayed target or the saved position applies.
     */
    public void newDataSourceIsAvailable(Notification notification)
    {
        if (notification.object() == _currentDocument && shouldDownloadProgressively()) {
           updateDocumentDataSourceWithTargetPage(null);
        }
    }


    /**
     * The superclass sees every change first. Changes on the page control drive state saving,
     * analytics, the paywall and shuffle tracking; changes on the current document drive rebuilds
     * and teardown.
     */
    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        super.observeValueForKeyPath(keyPath, object, change, context);

        if (object == pageControl()) {
            switch (keyPath) {
                case "fullPageMode":
                    becomeScreen();
                    updatePaywallAsync();
                    break;
                case "pageNumber":
                    // Each page change writes the position to disk, and a page view is tracked
                    // only in full-page mode.
                    saveState();
                    prioritisePageNumber(pageControl().pageNumber());
                    if(pageControl().isFullPageMode()){
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), _currentDocument);
                    }
                    updatePaywallAsync();
                    break;
                case "thumbPageNumber":
                    if (_documentActionsView != null) _documentActionsView.setCurrentPageNumber((int) pageControl().thumbPageNumber());
                    break;
                case "fractionalPaneNumber":

                    // Check if you're on a different page than before
                    // E.g. helps with shuffle pages
                    float newPage = (float) Math.round(pageControl().fractionalPageNumber());
                    float delta = pageControl().fractionalPageNumber() - (float)trackedVisiblePage;

                    if (delta < -0.95f || delta > 0.95f) {

                        trackedVisiblePage = (int)newPage;

                        // Also reset the shuffle gap if this page has one and save the shuffle URL
                        if (pageControl().dataSource() instanceof PPDataSource) {
                            int thePage = pageControl().pageNumber();
                            if (thePage >= 0) {
                                // A page with a shuffle gap stores that gap and its URL. Each
                                // later page change without a gap counts the stored gap down
                                // towards 0: a gap of 3 set on page 10 becomes 2, 1 and 0 over the
                                // next three pages. The next rebuild passes these values on.
                                int gap = ((PPDataSource) pageControl().dataSource()).shuffleGapForPageNumber(thePage);
                                if (gap != -1) { // valid gap
                                    trackedPageShuffleGap = gap;
                                    trackedShuffleUrl = pageControl().dataSource().urlForPageNumber(thePage);
                                } else if (trackedPageShuffleGap > 0) {
                                    trackedPageShuffleGap--;
                                }
                            }
                        }
                    }

                    updatePaywallAsync();
                    break;
            }

        } else if (object == _currentDocument) {

            // Changes other than state are handled here and then return; a cover image update
            // replaces the cover only when the image and the cover view both exist.
            if (!keyPath.equals("state")) {
                if (keyPath.equals("coverImage")) {
                    PPLog.Log("CVC: observeValueForKeyPath: document, coverImage");
                    Bitmap coverImage = ((Bitmap) _currentDocument.coverImage());
                    if (coverImage != null && pageControl() != null && pageControl().coverView() != null) {
                        pageControl().coverView().setImageBitmap(coverImage);
                    }
                }
                return;
            }

            int currentState = _currentDocument.state();
            // In state 5 the contents lock mode is updated. Without progressive download, the
            // source is rebuilt at the current thumbnail page's URL, or with no target if nothing
            // is open; progressive documents rebuild through newDataSourceIsAvailable instead.
            if (currentState==5) {
                setTableOfContentsLockMode();
                if (!shouldDownloadProgressively()) {
                    URL targetPage = (pageControl()!=null) && pageControl().dataSource()!=null ? pageControl().dataSource().urlForPageNumber((int)pageControl().thumbPageNumber()) : null;
                    updateDocumentDataSourceWithTargetPage(targetPage);
                }
            }  else if (currentState==6 || currentState==0) {
                setTableOfContentsLockMode();
                KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(this._currentDocument);
                clearDataSource();
                openDataSource(null, null);
            }

            if (_currentDocument!=null && _currentDocument.state()==5 && pageControl()!=null && !pageControl().isFullPageMode()) {
                KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(_currentDocument);
            }

            // The contents view is hidden when there is no document or control, or in states 6 and
            // 0. It is shown only when automatic opening is still wanted, download is not
            // progressive, and the state is 5 or 1.
            if (_currentDocument==null || pageControl()==null || _currentDocument.state()==6 || _currentDocument.state()==0) {
                hideTableOfContents(true);
            }
            else if (shouldAutomaticallyOpenTOC && !shouldDownloadProgressively() && (_currentDocument.state()==5 || _currentDocument.state()==1)) {
                hideTableOfContents(false);
            }

            cancelCompletedNotifications();


            scheduleSnapshotter();

            updateToolbar();
        }
    }

    // Give time for the view to resize, then check if the orientation has changed and reload
    @Override
    protected void onContentSizeChanged() {

        if (spreadMode && pageControl() != null) {

            view().post(new Runnable() {
                @Override
                public void run() {

                    // The view controller can get unloaded here, so check we still have a page control to avoid a crash
                    if (pageControl() == null) return;

                    // On an orientation change, the source is rebuilt at the current page's
                    // alternate link for the new orientation, with preserveView true. If that link
                    // is null, the rebuild falls back to a delayed target or the saved position.
                    if (pageControl().activeOrientation() != activeOrientation) {

                        int pageNumber = pageControl().pageNumber();
                        PPDataSource dataSource = (PPDataSource) pageControl().dataSource();

                        if (dataSource != null) {
                            URL url = dataSource.linkForPageNumber(pageNumber, StringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation())));
                            updateDocumentDataSourceWithTargetPage(url, true);
                        }
                    }
                }
            });

        }
    }

    //********************** NOTIFICATIONS END ***********************

    @Override
    public void viewDidLoad() {
        // Starts shuffle tracking at -1 before any source is built, matching openDocument.
        super.viewDidLoad();
        trackedPageShuffleGap = -1;
    }

    @Override
    public void viewDidUnload() {
        // Saves before the superclass unloads, since saveState needs the page control and its data
        // source.
        saveState();
        super.viewDidUnload();
    }

    private void prioritisePageNumber(int dstPageNumber)
    {
    }
}
