/*
 * Keeps one shared analytics context dictionary up to date with app, subscriber, connectivity,
 * orientation, edition and page details for whatever is on screen. Most track and setScreen calls
 * route into updateContextForPage, which merges a freshly built contextForPage result into the
 * shared dictionary and then removes the keys that no longer apply. Subscriber status is worked
 * out from the purchases manager, cached in a field and persisted in UserDefaults. Event callbacks
 * that carry nothing for the context are left empty here, and syncContext is an empty hook that
 * runs after context changes.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Context holder for analytics; init must run before use to seed subscriber status, connectivity
 * and orientation. Dictionary.setObject takes the value first and the key second throughout.
 */
public class KGAnalyticsContext implements KGAnalytics {

    /**
     * Prefix for custom attribute schemes; re-exposed through KGAnalyticsStrings.
     */
    static final String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";

    /**
     * Shared context of key to value pairs; init and setContext replace it, and the other methods
     * mutate it in place.
     */
    private Dictionary _context;
    private Dictionary _customUserProperties;
    private String _currentScreen;
    private Dictionary _customScreenProperties;

    /**
     * Values for the subscriber status key; the store and single-purchase values are suffixes
     * appended to a product name in syncSubscriberState.
     */
    static final String KGSubscriberTypeExisting = "ExistingSubscriber";
    static final String KGSubscriberTypeStore = "Subscriber";
    static final String KGSubscriberTypeSingle = "SinglePurchase";
    static final String KGSubscriberTypeInactive = "InactiveSubscriber";
    static final String KGSubscriberTypeNone = "None";

    /**
     * Empty until first read, so activeSubscriberType knows to load it from UserDefaults.
     */
    private String _activeSubscriberType = "";
    /**
     * Category keys copied into _context for the current document, kept so the next
     * updateContextForPage can remove them before adding the new document's.
     */
    private HashMap<String, Object> customDocProperties;

    /**
     * Set once network reachability observation is registered, so addObservers registers at most
     * one time.
     */
    private boolean addedObservers;

    /**
     * UserDefaults key where trackSingleIssuePurchase stores the last single-item product id that
     * syncSubscriberState checks.
     */
    static final String PPLastPurchasedSingleProductID = "PPLastPurchasedSingleProductID";



    /**
     * Every dictionary and map starts non-null, so context() and the custom property getters never
     * return null.
     */
    public KGAnalyticsContext() {
        _context = new Dictionary();
        _customUserProperties = new Dictionary();
        customDocProperties = new HashMap<String, Object>();
        _customScreenProperties = new Dictionary();
        addedObservers = false;
    }

    /**
     * Key names used in the context dictionary, plus scheme prefixes used to recognise custom
     * document categories.
     */
    public class KGAnalyticsStrings {
        static final String KGAnalyticsCustomTagScheme = "http://schema.pugpig.com/custom_tags/";
        static final String KGAnalyticsCustomAttributeScheme = CustomAttributeScheme;
        static final String KGAnalyticsCustomScheme = "http://schema.pugpig.com/custom_analytics/";
        static final String KGAnalyticsContextAppName = "KGAnalyticsContextAppName";
        static final String KGAnalyticsContextAppVersion = "KGAnalyticsContextAppVersion";
        static final String KGAnalyticsContextFeed = "KGAnalyticsContextFeed";
        static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";
        static final String KGAnalyticsContextConnectivity = "KGAnalyticsContextConnectivity";
        static final String KGAnalyticsContextOrientation = "KGAnalyticsContextOrientation";

        // Edition context
        static final String KGAnalyticsContextEditionName = "KGAnalyticsContextEditionName";
        static final String KGAnalyticsContextEditionCost = "KGAnalyticsContextEditionCost";
        static final String KGAnalyticsContextEditionUuid = "KGAnalyticsContextEditionUuid";

        // Page context
        static final String KGAnalyticsContextPageName = "KGAnalyticsContextPageName";
        static final String KGAnalyticsContextPageNumber = "KGAnalyticsContextPageNumber";
        static final String KGAnalyticsContextPageType = "KGAnalyticsContextPageType";
        static final String KGAnalyticsContextSection = "KGAnalyticsContextSection";
        static final String KGAnalyticsContextAuthor = "KGAnalyticsContextAuthor";

        // Audio context
        static final String KGAnalyticsContextAudioElapsedSeconds = "KGAnalyticsContextAudioElapsedSeconds";
        static final String KGAnalyticsContextAudioTotalSeconds = "KGAnalyticsContextAudioTotalSeconds";
    }

    /**
     * Lazily loads the status persisted by setActiveSubscriberType; a missing or empty stored
     * value becomes "None", and a non-empty result stays cached so later calls skip UserDefaults.
     */
    private String activeSubscriberType() {
        if(_activeSubscriberType == null || _activeSubscriberType.length() == 0) {
            UserDefaults ud = new UserDefaults();
            _activeSubscriberType = ud.stringForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            if(_activeSubscriberType == null || _activeSubscriberType.length() <= 0)
                _activeSubscriberType = KGSubscriberTypeNone;
        }
        return _activeSubscriberType;
    }

    public Dictionary context() {
        return _context;
    }


    /**
     * Builds a fresh dictionary of edition and page keys without touching the stored edition keys;
     * updateContextForPage merges it and removes keys for whichever argument is null. Either
     * argument may be null.
     */
    Dictionary contextForPage(PagedDocControl pagedDocControl, Document document) {

        Dictionary result = new Dictionary();

        // --- Document-level context information
        if (document != null) {
            result.setObject(document.name(), KGAnalyticsStrings.KGAnalyticsContextEditionName);
            // Sample takes priority over the authorisation check, so a sample edition that also
            // requires authorisation reports "Sample".
            String editionType = isSampleEdition(document) ? "Sample" : (document.requiresAuthorisation() ? "Paid" : "Free");
            result.setObject(editionType, KGAnalyticsStrings.KGAnalyticsContextEditionCost);
            result.setObject(document.uuid(), KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            result.setObject(document.author(), KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }

        // --- Page-level context information
        if (pagedDocControl != null) {

            // The cast throws ClassCastException unless the data source is a
            // DocumentExtendedDataSource.
            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)pagedDocControl.dataSource();

            int pageNumber = pagedDocControl.pageNumber();
            // Page keys are written only for a valid zero-based index, so a page control at -1 or
            // past the last page adds no page keys.
            if (pageNumber > -1 && dataSource != null && pageNumber < dataSource.numberOfPages()) {

                // The page type goes straight into the shared context, not into result; a null
                // type becomes "None".
                context().setObject(
                        defaultedString(dataSource.pageTypeForPageNumber(pageNumber), "None"),
                        KGAnalyticsStrings.KGAnalyticsContextPageType);

                // Page numbers are one-based and zero-padded to four digits: index 0 gives "0001",
                // index 41 gives "0042".
                result.setObject(String.format(Locale.US, "%04d", pageNumber+1), KGAnalyticsStrings.KGAnalyticsContextPageNumber);

                // Reads the edition name from the shared context, not from the document argument,
                // so it holds whatever an earlier merge stored. Example: edition "Spring" and
                // title "Intro" give "Spring: Intro".
                result.setObject(
                        String.format(Locale.US, "%s: %s", defaultedString((String) context().objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName), "None"), defaultedString(dataSource.titleForPageNumber(pageNumber), "None"))
                        , KGAnalyticsStrings.KGAnalyticsContextPageName);

                result.setObject(
                        defaultedString(dataSource.sectionForPageNumber(pagedDocControl.pageNumber()), "None"),
                        KGAnalyticsStrings.KGAnalyticsContextSection);

                // Overwrites any author taken from the document above, using "None" when the page
                // has no author.
                result.setObject(
                        defaultedString(dataSource.authorForPageNumber(pageNumber), "None"),
                        KGAnalyticsStrings.KGAnalyticsContextAuthor);
            }
        }

        return result;
    }

    public String currentScreen() {
        return _currentScreen;
    }

    public Dictionary customScreenProperties() {
        return _customScreenProperties;
    }

    public Dictionary customUserProperties() {
        return _customUserProperties;
    }


    /**
     * Maps the document's download failure code to a text reason; document must be non-null, and
     * any code without a case gives "unknown".
     */
    protected String failureReasonForDocument(Document document) {

        String reason = "unknown";

        // Download failure cause codes
        switch (document.downloadFailureCause()) {

            case -9:
                reason = "no internet connection";
                break;

            case -2:
                // Code -2 appends the pending exception's message, or "???" when there is no
                // exception or it has no message.
                String exceptionMessage = (document.pendingDownloadError == null) ? null : document.pendingDownloadError.getMessage();
                reason = StringUtils.machineFormat("download (%s)", exceptionMessage == null ? "???" : exceptionMessage);
                break;

            case -3:
                reason = "unpacking failed";
                break;

            case -5:
                reason = "cancelled";
                break;

            case -4:
                reason = "malformed";
                break;

            default:
                break;
        }

        return reason;
    }
    /**
     * Replaces the context with an empty dictionary, so keys set earlier (app name, feed, version)
     * are dropped and must be set again after init.
     */
    @Override
    public Object init() {
        setContext(new Dictionary());
        // Seeds subscriber status from the cached or persisted value without asking the purchases
        // manager; syncSubscriberState refreshes it.
        context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        addObservers();
        updateConnectivity();
        updateDeviceOrientation(null);
        syncContext();
        return this;
    }

    @Override
    public Object init(Dictionary params) {
        return init();
    }

    /**
     * Always reports disabled, and setEnabled below keeps no state.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Builds "/Edition/PageView", then "/" plus the document uuid when a document is given, then
     * "/" plus uniqueNameForPage. Example: uuid "abc" and page id "p7" give
     * "/Edition/PageView/abc/p7"; with no valid page the path ends in "/". pagedDocControl must be
     * non-null.
     */
    public String screenNameForPage(PagedDocControl pagedDocControl, Document document) {
        StringBuilder name = new StringBuilder("/Edition/PageView");

        if (document != null) {
            name.append (String.format(Locale.US, "/%s", document.uuid()));
        }

        String uniqueName = uniqueNameForPage(pagedDocControl);
        name.append(String.format(Locale.US, "/%s", uniqueName));
        return name.toString();
    }

    @Override
    public void setAppName(String appName) {
        context().setObject(appName, KGAnalyticsStrings.KGAnalyticsContextAppName);
    }

    /**
     * A null argument is stored as an empty dictionary, so _context stays non-null.
     */
    void setContext(Dictionary context) {
        if (context == null)
            context = new Dictionary();
        _context = context;
    }

    /**
     * Each screen change retries observer registration, which covers the case where no Activity
     * context existed at init.
     */
    public void setCurrentScreen(String currentScreen) {
        _currentScreen = currentScreen;
        addObservers();
    }

    /**
     * Null becomes an empty dictionary, so customScreenProperties() never returns null.
     */
    void setCustomScreenProperties(Dictionary properties) {
        if (properties == null)
            properties = new Dictionary();
        _customScreenProperties = properties;
    }

    @Override
    public void setCustomUserProperties(Dictionary properties) {
        if (properties == null)
            properties = new Dictionary();
        _customUserProperties = properties;
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setFeedName(String feedName) {
        context().setObject(feedName, KGAnalyticsStrings.KGAnalyticsContextFeed);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        updateContextForPage(pageControl, null);
    }

    /**
     * Unlike the one-argument form, this also sets the current screen to the page-view name.
     */
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
        updateContextForPage(pageControl, document);
        setCurrentScreen("/Edition/PageView");
    }

    /**
     * Looks up the visible page's URL in the scrapbook's own page numbering and reports the
     * scrapbook document at that index. scrapbook must be non-null; when the URL has no match or
     * the index is not below the page control's page count, nothing is updated.
     */
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook) {
        if (pageControl!=null && pageControl.dataSource()!=null) {
            URL pageURL = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());
            int scrapPageNumber = scrapbook.dataSource().pageNumberForURL(pageURL);
            if (scrapPageNumber>=0 && scrapPageNumber<pageControl.numberOfPages())
                setPageViewInPageControl(pageControl, scrapbook.documentForIndex(scrapPageNumber));
        }
    }

    /**
     * Passing no page control and no document removes both the page keys and the edition keys.
     */
    @Override
    public void setScreen(String screenName) {
        updateContextForPage(null, null);
        setCurrentScreen(screenName);
    }

    @Override
    public void setScreen(String screenName, Document document) {
        updateContextForPage(null, document);
        setCurrentScreen(screenName);
    }

    /**
     * The scrapbook is not used; edition and page keys are cleared the same way as in the
     * one-argument form.
     */
    @Override
    public void setScreen(String screenName, Scrapbook scrapbook) {
        updateContextForPage(null, null);
        setCurrentScreen(screenName);
    }

    @Override
    public void setVersion(String version) {
        context().setObject(version, KGAnalyticsStrings.KGAnalyticsContextAppVersion);
    }

    void syncContext() {
    }

    /**
     * Checks in a fixed order and takes the first match: Pugpig subscriber, store subscriber,
     * stored single-item purchase, logged in, otherwise "None". Example: a store subscription
     * named "Monthly" gives "MonthlySubscriber".
     */
    @Override
    public void syncSubscriberState() {
        String result = KGSubscriberTypeNone;

        if (PPPurchasesManager.sharedManager().isPugpigSubscriber())
            result = KGSubscriberTypeExisting;

        else if (PPPurchasesManager.sharedManager().isAppStoreSubscriber()) {
            result = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore() + KGSubscriberTypeStore;
        }
        else {
            // See if there's a single item purchase
            UserDefaults ud = new UserDefaults();
            String itemPurchaseProductId = ud.stringForKey(PPLastPurchasedSingleProductID);
            if (itemPurchaseProductId != null && !itemPurchaseProductId.isEmpty())
                result = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore() + KGSubscriberTypeSingle;
            else if (PPPurchasesManager.sharedManager().isLoggedIn())
                result = KGSubscriberTypeInactive;
        }

        // Writes only when the status changed, so repeated calls with the same result skip
        // UserDefaults and the context.
        setActiveSubscriberType(result);
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
    }

    @Override
    public void trackApplicationDidEnterBackground() {
    }

    @Override
    public void trackApplicationReset() {
    }

    /**
     * Returning to the foreground is another chance to register the reachability observer.
     */
    @Override
    public void trackApplicationWillEnterForeground() {
        addObservers();
    }

    /**
     * Archive, download, buy, preview, refresh and update events only refresh edition keys for the
     * document and clear the page keys.
     */
    @Override
    public void trackArchive(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackAudioAddEditionToQueue(String editionName) {

    }

    @Override
    public void trackAudioAddSectionToQueue(String sectionName) {

    }

    @Override
    public void trackAudioAddToQueue(AudioItem item) {

    }

    @Override
    public void trackAudioClear() {

    }

    @Override
    public void trackAudioOfflineToggle(boolean enabled) {

    }

    @Override
    public void trackAudioPause(AudioItem item, long position, long duration) {

    }

    @Override
    public void trackAudioPlay(AudioItem item, long position, long duration) {

    }

    @Override
    public void trackAudioPlayerAppear(Activity activity) {

    }

    @Override
    public void trackAudioSkipNext(AudioItem item, long position, long duration) {

    }

    @Override
    public void trackAudioSkipPrevious(AudioItem item, long position, long duration) {

    }

    @Override
    public void trackAudioStartedPlaying(AudioItem item, long position, long duration) {

    }

    @Override
    public void trackAudioTrackComplete(AudioItem item, long duration) {

    }

    @Override
    public void trackAutoArchiveDurationChanged(int numMonths) {

    }

    @Override
    public void trackAutoDownloadEnd(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackAutoDownloadFailed(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackAutoDownloadStart(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackBackgroundDownloadDeferred() {

    }

    @Override
    public void trackBackgroundEvent(String event, Document document, ArrayList<String> attributes) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackBackgroundEvent(String event, ArrayList<String> attributes) {
        trackBackgroundEvent(event, null, attributes);
    }

    @Override
    public void trackBackgroundPushFailed(String error) {

    }

    @Override
    public void trackBackgroundPushReceived() {

    }

    @Override
    public void trackBuyAction(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackCurrentScreenEvent(String event, String action, ArrayList<String> attributes) {

    }

    @Override
    public void trackCurrentScreenEvent(String event, ArrayList<String> attributes) {

    }

    @Override
    public void trackCustomHTMLInteraction(String message) {

    }

    @Override
    public void trackDeepLinkOpened(Uri deepLink) {

    }

    @Override
    public void trackDeveloperEvent(String message) {

    }

    /**
     * Skips the update when the context already holds this document's uuid, so reopening the same
     * edition keeps its existing page keys. A null document always updates, clearing edition keys.
     */
    @Override
    public void trackDocumentOpen(Document document) {
        String context = KGAnalyticsStrings.KGAnalyticsContextEditionUuid;
        String uuid = _context != null ? (String) _context.objectForKey(context) : null;
        if (document == null || !document.uuid().equals(uuid))
            updateContextForPage(null, document);
    }

    @Override
    public void trackDownloadAction(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackDownloadCancelled(Document document) {

    }

    @Override
    public void trackDownloadEnd(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackDownloadError(Document document, String error, URL url) {

    }

    @Override
    public void trackDownloadFailed(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackDownloadStart(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackExternalLinkOpened(String url) {

    }

    @Override
    public void trackFilterClicked(String category) {

    }

    @Override
    public void trackFirstRun() {

    }

    @Override
    public void trackFullScreenImage(String imageURL) {

    }

    /**
     * Login and logout can change the subscriber tier, so both recompute it.
     */
    @Override
    public void trackLogin() {
        syncSubscriberState();
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {

    }

    @Override
    public void trackLogout() {
        syncSubscriberState();
    }

    @Override
    public void trackMobileDownloadsChanged(boolean enabled) {

    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {

    }

    @Override
    public void trackNavigatorItemClicked() {

    }

    @Override
    public void trackNightModeChanged(boolean nightMode) {

    }

    @Override
    public void trackNotificationsChanged(boolean enabled) {

    }

    @Override
    public void trackOPDSFeedChecked(String url) {

    }

    @Override
    public void trackOPDSFeedError(String url) {

    }

    @Override
    public void trackPreviewAction(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackPreviewOpen(Document document) {
        String context = KGAnalyticsStrings.KGAnalyticsContextEditionUuid;
        String uuid = _context != null ? (String)_context.objectForKey(context) : null;
        if (document == null || !document.uuid().equals(uuid))
            updateContextForPage(null, document);
    }

    @Override
    public void trackPromoClicked(String promoId) {

    }

    @Override
    public void trackRefreshAction(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {

    }

    @Override
    public void trackSearchOpened() {

    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {

    }

    @Override
    public void trackShare(PagedDocControl pagedDocControl, String destination, boolean success) {

    }

    @Override
    public void trackShareOpened() {

    }

    /**
     * Stores the product id before recomputing, so the single-purchase branch of
     * syncSubscriberState sees this purchase at once.
     */
    @Override
    public void trackSingleIssuePurchase(String identifier, String itemName, double price, String locale, String transactionId) {
        UserDefaults ud = new UserDefaults();
        // synchronize follows each write so the value is persisted, not only held in memory.
        ud.setObject(identifier, PPLastPurchasedSingleProductID);
        ud.synchronize();
        syncSubscriberState();
    }

    @Override
    public void trackSubscriptionAction() {

    }

    @Override
    public void trackSubscriptionChosen(String onPage) {

    }

    /**
     * The purchase details are not stored; the status is recomputed from the purchases manager.
     */
    @Override
    public void trackSubscriptionPurchase(String identifier, String itemName, double price, String locale, String transactionId) {
        syncSubscriberState();
    }

    @Override
    public void trackTabTapped(String tabName) {

    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {

    }

    @Override
    public void trackTableOfContentsItemClicked() {

    }

    @Override
    public void trackTextResize(String sizeName) {

    }

    @Override
    public void trackUpdateAction(Document document) {
        updateContextForPage(null, document);
    }

    @Override

    public void trackUserDataCapture() {

    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {

    }

    @Override
    public void trackUserDataCaptureSkipped() {

    }

    /**
     * Registration is retried on each view appearance until an Activity context is available.
     */
    @Override
    public void trackViewWillAppear(ViewController viewController) {
        addObservers();
    }

    @Override
    public void trackViewWillDisappear(ViewController viewController) {

    }

    @Override
    public void trackWifiDownloadsChanged(boolean enabled) {

    }

    /**
     * Returns an id for the current page: the extended data source's unique id when it is
     * non-null, otherwise the last path component of the page URL. A plain data source yields ""
     * rather than null, so its URL is never consulted. An out-of-range page gives "".
     * pagedDocControl and its data source must be non-null.
     */
    public String uniqueNameForPage(PagedDocControl pagedDocControl) {
        DocumentDataSource dataSource = pagedDocControl.dataSource();
        int page = pagedDocControl.pageNumber();

        String pageName = "";

        if (page > -1 && page < dataSource.numberOfPages()) {
            String uniqueId = (dataSource instanceof DocumentExtendedDataSource) ? ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(page) : "";
            if (uniqueId == null) {
                URL url = dataSource.urlForPageNumber(page);
                pageName = (url == null) ? "" : lastPathComponent(url.getPath());
            }
            else
                pageName = uniqueId;
        }
        return pageName;
    }
    /**
     * Registered with NetworkReachability by name in addObservers, so it runs again whenever
     * reachability changes.
     */
    void updateConnectivity() {
        context().setObject(KGAnalyticsUtils.nameForConnection(), KGAnalyticsStrings.KGAnalyticsContextConnectivity);
        syncContext();
    }

    /**
     * Order matters: merge the new values first, then strip the previous document's custom keys,
     * then remove the edition or page keys whose argument is null. When pagedDocControl is null,
     * the custom screen properties keep their previous value.
     */
    void updateContextForPage(PagedDocControl pagedDocControl, Document document) {
        mergeDictionaries(context(), contextForPage(pagedDocControl, document));
        // Remove any custom doc properties.
        Set<String> keys = customDocProperties.keySet();
        // Removal runs before clear, because clearing the map first would empty this key set too.
        for (String key : keys)
            _context.removeObjectForKey(key);

        customDocProperties.clear();
        if (document == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionCost);
        }
        else {
            if (document.categories() != null) {
                for (Dictionary d : document.categories()) {
                    String type = d.stringForKey("scheme");
                    // Only categories whose scheme starts with the custom analytics prefix are
                    // copied. The full scheme is the context key and the term is the value, so
                    // scheme ".../custom_analytics/genre" with term "news" stores "news" under
                    // that whole string; a repeated scheme keeps the last term.
                    if (type != null && type.startsWith(KGAnalyticsStrings.KGAnalyticsCustomScheme)) {
                        String value = d.stringForKey("term");
                        if (value != null) {
                            customDocProperties.put(type, value);
                            _context.setString(value, type);
                        }
                    }
                }
            }
        }
        if (pagedDocControl == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageType);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageNumber);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextSection);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }
        else {
            DocumentDataSource dataSource = pagedDocControl.dataSource();
            if (dataSource instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource)dataSource;
                // Replaces the screen properties on every page change; a null result becomes an
                // empty dictionary in setCustomScreenProperties.
                setCustomScreenProperties(extendedDataSource.propertiesForPageNumber(pagedDocControl.pageNumber()));
            }
        }
    }


    /**
     * Anything other than portrait, including an undefined orientation, is reported as
     * "Landscape"; the notification is ignored.
     */
    void updateDeviceOrientation(Notification notification) {
        String orientationName = Application.orientation() == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
        context().setObject(orientationName, KGAnalyticsStrings.KGAnalyticsContextOrientation);
        syncContext();
    }

    /**
     * Registration needs Application.context() to be an Activity; otherwise the flag stays false
     * and later calls try again. The observer is named by the string "updateConnectivity", which
     * must keep matching that method's name.
     */
    private void addObservers() {

        if (addedObservers == false) {
            if (Application.context() != null) {
                if (Application.context() instanceof Activity) {
                    NetworkReachability.addObserver(this, "updateConnectivity");
                    addedObservers = true;
                }
            }
        }
    }

    /**
     * Only null is replaced; an empty string passes through unchanged.
     */
    static String defaultedString(String val, String defaultValue) {
        return (val == null) ? defaultValue : val;
    }

    /**
     * True if any link has the OPDS sample acquisition rel; document must be non-null, and a null
     * link list gives false.
     */
    static boolean isSampleEdition(Document document) {
        boolean result = false;
        if (document.links() != null) {
            for (Dictionary link : (ArrayList<Dictionary>) document.links()) {
                String rel = (String)link.objectForKey("rel");
                if (rel != null && rel.equals("http://opds-spec.org/acquisition/sample"))
                    result = true;
            }
        }
        return result;
    }



    /**
     * Traces: "/page.html" gives "page.html"; "/a/b/c.html" gives "/c.html" because the substring
     * starts at the slash; "/a/b/" steps past the trailing slash and gives "/b/"; "abc" with no
     * slash gives "abc"; null gives null.
     */
    private static String lastPathComponent(String path) {

        String result = null;
        if (path != null) {
            int length = path.length();
            int lastSlash = length - 1;
            // Moving back one place makes the search skip a trailing slash and find the one before
            // it.
            if (lastSlash > 0 && path.endsWith("/"))
                lastSlash--;

            lastSlash = path.lastIndexOf('/', lastSlash);
            // A slash at index 0 or no slash at all (-1) moves the start one place forward, to 1
            // or 0.
            if (lastSlash <= 0)
                lastSlash++;

            result = path.substring(lastSlash);
        }

        return result;
    }

    /**
     * Copies every key of second into first, overwriting values for shared keys, and returns
     * first; second is left unchanged.
     */
    private static Dictionary mergeDictionaries(Dictionary first, Dictionary second) {

        for (String key : second.allKeys()) {
            first.setObject(second.objectForKey(key), key);
        }

        return first;
    }

    private void setActiveSubscriberType(String _subscriberType) {
        // A null type always passes this check, so null is persisted and stored in the context
        // even when nothing changed.
        if (_subscriberType == null || !_subscriberType.equals(_activeSubscriberType)) {
            _activeSubscriberType = _subscriberType;
            UserDefaults ud = new UserDefaults();
            ud.setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            ud.synchronize();
            context().setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            syncContext();
        }
    }

    /**
     * Returns the first element of the list stored under the name, or null when it is missing or
     * empty; a value that is not an ArrayList throws ClassCastException.
     */
    protected static String userInfoPropertyString(Dictionary properties, String propertyName) {
        ArrayList<String> list = (ArrayList<String>)properties.objectForKey(propertyName);
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }
}
