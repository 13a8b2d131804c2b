/*
 * Sends app analytics to Google Analytics through one Tracker, turning each tracking callback
 * inherited from KGAnalyticsContext into an event hit or a screen-view hit. Hits carry one of two
 * shared maps of numbered custom dimensions. The "custom" map holds feed, device and subscriber
 * values, edition and page values, and values from user and screen properties. The "global" map
 * holds only the feed, orientation, connectivity and subscriber values. syncContext rebuilds both
 * maps, and it runs on context changes, at login and purchase, and before every screen view. init
 * must run before anything else, because it creates the tracker and both maps.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Most overrides call the superclass method first and then send their own hit. A few overrides,
 * such as the audio ones, trackFirstRun and trackDeveloperEvent, skip that call.
 */
public class KGGoogleAnalytics extends KGAnalyticsContext {

    /**
     * Fixed Google Analytics custom-dimension slots 1 to 15. Dimensions taken from user or screen
     * properties must be 18 or higher (see indexForCustomDimension), so they cannot overwrite
     * these slots.
     */
    static class KGGACustomDimensions {
        public static final int Feed = 1;
        public static final int Orientation = 2;
        public static final int Connectivity = 3;
        public static final int SubscriberStatus = 4;
        public static final int EditionName = 5;
        public static final int EditionCost = 6;
        public static final int PageType = 7;
        public static final int PageNumber = 8;
        public static final int PageName = 9;
        public static final int Section = 10;
        public static final int Author = 11;
        public static final int URL = 12;
        public static final int Error = 13;
        public static final int Elapsed = 14;
        public static final int TotalSeconds = 15;
    }

    /**
     * Marks a property key that does not map to a usable dimension slot. Integer.MIN_VALUE can
     * never be a valid index, because real indices are 18 or higher.
     */
    private static final int NotFound = Integer.MIN_VALUE;

    private static final String KGInternalCategory = "/Internal";
    private static final String KGAudioCategory = "AudioPlayer";

    /**
     * Created in init, and every hit is sent through it. It is null until init runs, so
     * setAppName, setVersion and every send depend on init having been called.
     */
    private Tracker _tracker;

    /**
     * Attached to ordinary events and to every screen view. syncContext and
     * customDimensionsForContext put values into this same map object, so entries from earlier
     * pages stay until they are overwritten.
     */
    private HashMap<Integer, String> _customDimensions;
    /**
     * Only the four device and subscriber dimensions from the last syncContext. audio hits use
     * this map so they carry no page or edition values.
     */
    private HashMap<Integer, String> _globalDimensions;

    HashMap<Integer, String> customDimensions() {
        return _customDimensions;
    }

    void setCustomDimensions(HashMap<Integer, String> dimensions) {
        _customDimensions = dimensions;
    }

    HashMap<Integer, String> globalDimensions() {
        return _globalDimensions;
    }

    void setGlobalDimensions(HashMap<Integer, String> dimensions) {
        _globalDimensions = dimensions;
    }

    /**
     * Turns a property key such as prefix + "Plays#20" into slot 20. It removes the prefix, then
     * decodes everything after the first '#'.
     */
    int indexForCustomDimension(String name) {
        int index = NotFound;
        String idKey = "http://schema.pugpig.com/custom_analytics/";
        // Keys without the prefix are ignored, and so are keys with no '#'. Both return NotFound.
        if (name.startsWith(idKey)) {
            // replace removes every occurrence of the prefix, not only the leading one.
            String indexString = name.replace(idKey, "");
            int poundIndex =  indexString.indexOf('#');
            if (poundIndex != -1) {
                // Integer.decode also accepts hex forms such as "0x14", which gives 20.
                // Non-numeric text makes it throw NumberFormatException, and this method does not
                // catch it.
                index = Integer.decode(indexString.substring(poundIndex + 1));
                // Slots below 18 are rejected so that properties cannot overwrite the fixed
                // dimensions. For example, "#5" returns NotFound.
                if (index < 18)
                    index = NotFound;
            }
        }
        return index;
    }

    /**
     * A null map is allowed and gives an event with no custom dimensions. Several internal events
     * use this.
     */
    private EventBuilder createEventBuilder(HashMap<Integer, String> dimensions) {
        EventBuilder eventBuilder = new EventBuilder();

        if (dimensions != null) {
            for (Map.Entry<Integer, String> i : dimensions.entrySet()) {
                eventBuilder.setCustomDimension(i.getKey(), i.getValue());
            }
        }

        return eventBuilder;
    }

    /**
     * Always reads the shared custom map. This fails if init has not created the map yet.
     */
    private ScreenViewBuilder createScreenViewBuilder() {
        ScreenViewBuilder screenViewBuilder = new ScreenViewBuilder();

        for (Map.Entry<Integer, String> i : customDimensions().entrySet()) {
            screenViewBuilder.setCustomDimension(i.getKey(), i.getValue());
        }

        return screenViewBuilder;
    }

    /**
     * Writes elapsed and total into the shared global map itself, not into a copy. These two
     * entries then ride along with later audio events until syncContext replaces the map.
     */
    private HashMap<Integer, String> audioDimensions(long elapsed, long total) {
        HashMap<Integer, String> dimensions = globalDimensions();

        // Integer division by 1000 truncates. For example, 90500 becomes 90 and 999 becomes 0.
        Long e = Long.valueOf(elapsed / 1000),
             t = Long.valueOf(total / 1000);
        // A value of zero or below is reported as the text "NaN" instead of a number.
        dimensions.put(KGGACustomDimensions.Elapsed, elapsed > 0 ? e.toString() : "NaN");
        dimensions.put(KGGACustomDimensions.TotalSeconds, total > 0 ? t.toString() : "NaN");

        return dimensions;
    }

    public KGGoogleAnalytics() {
        super();
    }

    @Override
    public Object init(Dictionary config) {
        // The tracking ID is required. It is read as a String, so any other type in the config
        // causes a ClassCastException.
        String trackingID = (String)config.objectForKey("Google Analytics Tracking ID");

        // Anonymize IP defaults to true when the key is missing. Advertising features default to
        // false.
        boolean anonymize = (null == config.objectForKey("Anonymize IP")) ? true : config.boolForKey("Anonymize IP"),
                enableAdvertising = null != config.objectForKey("Enable Advertising Features") ? config.boolForKey("Enable Advertising Features") : false;
        // -1 means "not configured", and in that case the library's default dispatch period is
        // left alone.
        int dispatchPeriod = (null != config.objectForKey("Dispatch Period")) ? config.integerForKey("Dispatch Period") : -1;

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.context());
        _tracker = analytics.newTracker(trackingID);
        _tracker.setAnonymizeIp(anonymize);
        _tracker.enableAdvertisingIdCollection(enableAdvertising);

        // Both maps start empty here, so createScreenViewBuilder and syncContext have a map to
        // work on before the first context sync.
        setCustomDimensions(new HashMap<Integer, String>());
        setGlobalDimensions(new HashMap<Integer, String>());

        // Attempt to retrieve the Client Advertising ID (IDFA/GAID) which shouldn't be done on the main thread.
        Thread adThread = new Thread(() -> {
            try
            {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(Application.context());
                PPLog.Log("GoogleAnalytics: Advertising ID (IDFA): %s (limited ? %s)", info.getId(), info.isLimitAdTrackingEnabled());
            }
            catch (Exception e)
            {
                PPLog.Log("GoogleAnalytics: Failed to get Advertising ID (IDFA): %s", e.getLocalizedMessage());
            }
        });
        adThread.start();

        // Zero is passed through as a valid value. Only negative values skip the call.
        if (dispatchPeriod >= 0) {
            analytics.setLocalDispatchPeriod(dispatchPeriod);
        }

        // The superclass is initialised last, after the tracker exists.
        return super.init(config);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Opt-out is set on the shared GoogleAnalytics instance, so it applies to every tracker in
        // the app, not just this one. Disabling sets opt-out to true.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.context());
        analytics.setAppOptOut(!enabled);
    }

    @Override
    public void setAppName(String appName) {
        super.setAppName(appName);
        _tracker.setAppName(appName);
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);
        _tracker.setAppVersion(version);
    }

    @Override
    public void syncContext() {
        // This call also applies any pending screen properties and then clears them. The map it
        // returns is the shared custom map, which is then extended in place below.
        HashMap<Integer, String> dimensions = customDimensionsForContext(context());
        if (dimensions == null)
            dimensions = new HashMap<>();

        // Global dimensions describing the feed, device and subscriber state
        HashMap<Integer, String> global = new HashMap<>();
        // Missing context values are stored as null entries instead of being skipped.
        global.put(KGGACustomDimensions.Feed, (String)context().objectForKey("KGAnalyticsContextFeed"));
        global.put(KGGACustomDimensions.Orientation, (String)context().objectForKey("KGAnalyticsContextOrientation"));
        global.put(KGGACustomDimensions.Connectivity, (String)context().objectForKey("KGAnalyticsContextConnectivity"));
        global.put(KGGACustomDimensions.SubscriberStatus, (String)context().objectForKey("KGAnalyticsContextSubscriberStatus"));
        // The global values are copied into the custom map too, so every event that uses the
        // custom map also carries them.
        dimensions.putAll(global);

        String userID = null;

        // Map custom user properties onto custom dimensions
        for (String key : customUserProperties().allKeys()) {
            int index = indexForCustomDimension(key);
            if (index == NotFound)
                continue;

            Object property = customUserProperties().objectForKey(key);
            String propertyValue = null;

            // A list property contributes only its first element, and an empty list is skipped.
            // Values that are neither a list nor a String are ignored.
            if (property instanceof ArrayList<?>) {
                ArrayList<?> propertyArray = (ArrayList<?>)property;
                if (propertyArray.size() <= 0) {
                    continue;
                }

                // The cast assumes the list holds Strings.
                propertyValue = (String)propertyArray.get(0);
            } else if (property instanceof String) {
                propertyValue = (String)property;
            }

            if (propertyValue != null) {
                dimensions.put(index, propertyValue);

                // The key that contains the UserID URL also supplies the Google Analytics user ID,
                // as well as filling its own dimension slot.
                if (key.contains("http://schema.pugpig.com/custom_analytics/UserID")) {
                    userID = propertyValue;
                }
            }
        }

        // Always sets "&uid", even when userID is null. This clears any earlier user ID after the
        // property is removed.
        _tracker.set("&uid", userID);

        // Both maps are replaced together, so hits sent after this call see one consistent
        // snapshot.
        setCustomDimensions(dimensions);
        setGlobalDimensions(global);
    }

    /**
     * The public overloads use the current screen name as the event category and the shared custom
     * map as dimensions.
     */
    public void trackEvent(String event, String label, Number value) {
        trackEvent(event, currentScreen(), label, value, customDimensions());
    }

    public void trackEvent(String event, String label) {
        trackEvent(event, currentScreen(), label, null, customDimensions());
    }

    public void trackEvent(String event) {
        trackEvent(event, currentScreen(), null, null, customDimensions());
    }

    /**
     * The event name becomes the action, and the label may be null. The value parameter is not
     * placed on the hit.
     */
    private void trackEvent(String eventName, String category, String label, Number value, HashMap<Integer, String> dimensions) {
        EventBuilder eventBuilder = createEventBuilder(dimensions);
        Map<String, String> eventData = eventBuilder.setCategory(category).setAction(eventName).setLabel(label).build();
        _tracker.send(eventData);
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, String category, ArrayList<String> eventParameters) {
        super.trackCurrentScreenEvent(eventName, category, eventParameters);
        // This is the only event path where the caller chooses the category. The label comes from
        // the first parameter.
        trackEvent(eventName, category, labelForParameters(eventParameters), null, customDimensions());
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, ArrayList<String> eventParameters) {
        super.trackCurrentScreenEvent(eventName, eventParameters);
        trackEvent(eventName, labelForParameters(eventParameters));
    }

    @Override
    public void trackBackgroundEvent(String eventName, Document document, ArrayList<String> eventParameters) {
        super.trackBackgroundEvent(eventName, document, eventParameters);
        // Without a document, the event is sent with no custom dimensions at all.
        HashMap<Integer, String> dimensions = null;
        if (document != null) {
            // Page and edition values from the document's context are merged into the shared
            // custom map.
            dimensions = customDimensionsForContext(contextForPage(null, document));
        }
        trackEvent(eventName, "/Internal", labelForParameters(eventParameters), null, dimensions);
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        super.trackAddToScrapbook(scrapbook);
        // contextForPage(null, null) still lets pending screen properties apply. The label is the
        // page name taken from the live context.
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, null));
        trackEvent("AddToScrapbook", currentScreen(), (String) context().objectForKey("KGAnalyticsContextPageName"), null, dimensions);
    }

    @Override
    public void trackApplicationReset() {
        super.trackApplicationReset();
        trackEvent("ApplicationReset");
    }

    @Override
    public void trackArchive(Document document) {
        super.trackArchive(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        // The label is the document's uuid. A null document throws here, after the superclass
        // method has already run.
        trackEvent("ArchiveClicked", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackAudioAddEditionToQueue(String edition) {
        // Edition, clear, offline and playback events use the audio category with global
        // dimensions. Queue events for a section or a single item use the current screen and the
        // full custom map.
        trackEvent("AudioAddEditionToQueue", KGAudioCategory, edition, null, globalDimensions());
    }

    @Override
    public void trackAudioAddSectionToQueue(String section) {
        trackEvent("AudioAddSectionToQueue", currentScreen(), section, null, customDimensions());
    }

    @Override
    public void trackAudioAddToQueue(AudioItem audioItem) {
        trackEvent("AudioAddToQueue", currentScreen(), audioItem.getTitle(), null, customDimensions());
    }

    @Override
    public void trackAudioClear() {
        trackEvent("AudioClear", KGAudioCategory, null, null, globalDimensions());
    }

    @Override
    public void trackAudioOfflineToggle(boolean offline) {
        trackEvent("AudioOfflineToggle", KGAudioCategory, offline ? "YES" : "NO", null, globalDimensions());
    }

    @Override
    public void trackAudioPause(AudioItem item, long elapsed, long total) {
        trackEvent("AudioPause", KGAudioCategory, item.getTitle(), null, audioDimensions(elapsed, total));
    }

    @Override
    public void trackAudioPlay(AudioItem item, long elapsed, long total) {
        trackEvent("AudioPlay", KGAudioCategory, item.getTitle(), null, audioDimensions(elapsed, total));
    }

    @Override
    public void trackAudioSkipNext(AudioItem item, long elapsed, long total) {
        trackEvent("AudioSkipForward", KGAudioCategory, item.getTitle(), null, audioDimensions(elapsed, total));
    }

    @Override
    public void trackAudioSkipPrevious(AudioItem item, long elapsed, long total) {
        trackEvent("AudioSkipBack", KGAudioCategory, item.getTitle(), null, audioDimensions(elapsed, total));
    }

    @Override
    public void trackAudioStartedPlaying(AudioItem item, long elapsed, long total) {
        trackEvent("AudioStartedPlaying", KGAudioCategory, item.getTitle(), null, audioDimensions(elapsed, total));
    }

    @Override
    public void trackAudioTrackComplete(AudioItem item, long seconds) {
        // Completion passes the same value as both elapsed and total, so both dimensions show the
        // same figure.
        trackEvent("AudioTrackComplete", KGAudioCategory, item.getTitle(), null, audioDimensions(seconds, seconds));
    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration) {
        super.trackAutoArchiveDurationChanged(duration);
        trackEvent("AutoArchiveDuration", Integer.toString(duration));
    }

    @Override
    public void trackAutoDownloadEnd(Document document) {
        super.trackAutoDownloadEnd(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("BackgroundDownloadCompleted", KGInternalCategory, document.uuid(), null, dimensions);
    }

    @Override
    public void trackAutoDownloadFailed(Document document) {
        super.trackAutoDownloadFailed(document);
        // The map is copied before Error is added, so the error text does not stay in the shared
        // custom map.
        HashMap<Integer, String> dimensions = new HashMap<>(customDimensionsForContext(contextForPage(null, document)));
        dimensions.put(KGGACustomDimensions.Error, failureReasonForDocument(document));
        trackEvent("BackgroundDownloadFailed", KGInternalCategory, document.uuid(), null, dimensions);
    }

    @Override
    public void trackAutoDownloadStart(Document document) {
        super.trackAutoDownloadStart(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("BackgroundDownloadStarted", KGInternalCategory, document.uuid(), null, dimensions);
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();
        // Internal background events carry no custom dimensions.
        trackEvent("BackgroundDownloadDeferred", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackBackgroundPushFailed(String errorMessage) {
        super.trackBackgroundPushFailed(errorMessage);
        trackEvent("BackgroundPushFailed", KGInternalCategory, errorMessage, null, null);
    }

    @Override
    public void trackBackgroundPushReceived() {
        super.trackBackgroundPushReceived();
        trackEvent("BackgroundPushReceived", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackBuyAction(Document document) {
        super.trackBuyAction(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("SingleIssueClicked", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackCustomHTMLInteraction(String name) {
        super.trackCustomHTMLInteraction(name);

        // Splits the text on "=". For example, "quiz=3" gives the name "quiz" and the value 3, and
        // "quiz=abc" gives the value null.
        ArrayList<String> components = StringUtils.componentsSeparatedByString(name, "=");
        String event_name = (components != null && components.size() > 0) ? components.get(0) : null;

        Integer value = null;
        // This check runs even when components is null. The earlier guard protects only the
        // event_name line.
        if (components.size() > 1 && components.get(1) != null) {
            try {
                value = Integer.parseInt(components.get(1));
            }
            catch (NumberFormatException e) {
                value = null;
            }
        }

        // The parsed name becomes the label under the action "CustomHTMLInteraction". The category
        // is the current screen.
        trackEvent("CustomHTMLInteraction", event_name, value);
    }

    @Override
    public void trackDeveloperEvent(String event) {
        trackEvent("DeveloperEvent", KGInternalCategory, event, null, customDimensions());
    }

    @Override
    public void trackDeepLinkOpened(Uri uri) {
        super.trackDeepLinkOpened(uri);
        // A null URI is sent as an empty label, not as a null one.
        trackEvent("DeepLinkOpened", KGInternalCategory, (uri != null) ? uri.toString() : "", null, null);
    }

    @Override
    public void trackDocumentOpen(Document document) {
        super.trackDocumentOpen(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("EditionOpened", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadAction(Document document) {
        super.trackDownloadAction(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("DownloadClicked", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadCancelled(Document document) {
        super.trackDownloadCancelled(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("DownloadCancelled", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadEnd(Document document) {
        super.trackDownloadEnd(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("DownloadCompleted", KGInternalCategory, document.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadError(Document document, String error, URL url) {
        super.trackDownloadError(document, error, url);
        // Nothing reaches Google Analytics without a document, but the superclass method has
        // already been called.
        if (document != null) {
            HashMap<Integer, String> dimensions = new HashMap<>(customDimensionsForContext(contextForPage(null, document)));
            dimensions.put(KGGACustomDimensions.Error, error);
            if (url != null) {
                // The URL is stored in its external form. It is added only when one is given, so
                // earlier URL values in the copied map can remain.
                dimensions.put(KGGACustomDimensions.URL, url.toExternalForm());
            }
            trackEvent("DownloadError", KGInternalCategory, document.uuid(), null, dimensions);
        }
    }

    @Override
    public void trackDownloadFailed(Document document) {
        super.trackDownloadFailed(document);
        HashMap<Integer, String> dimensions = new HashMap<>(customDimensionsForContext(contextForPage(null, document)));
        dimensions.put(KGGACustomDimensions.Error, failureReasonForDocument(document));
        trackEvent("DownloadFailed", KGInternalCategory, document.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadStart(Document document) {
        super.trackDownloadStart(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("DownloadStarted", KGInternalCategory, document.uuid(), null, dimensions);
    }

    @Override
    public void trackExternalLinkOpened(String url) {
        super.trackExternalLinkOpened(url);
        trackEvent("ExternalLinkOpened", url);
    }

    @Override
    public void trackFilterClicked(String filterName) {
        super.trackFilterClicked(filterName);
        trackEvent("Filter", currentScreen(), filterName, null, customDimensionsForContext(contextForPage(null, null)));
    }

    @Override
    public void trackFirstRun() {
        trackEvent("FirstRun", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackFullScreenImage(String imageName) {
        super.trackFullScreenImage(imageName);
        trackEvent("FullScreenImage", imageName);
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        // Syncing first lets the login event, and every later hit, carry the newly signed-in user
        // ID and subscriber status.
        syncContext();
        trackEvent("Login");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        String errorName = null;

        // Only these five codes get a name. Any other code, such as -3, sends LoginFailed with a
        // null label.
        if (error.code() == -1)
            errorName = "KGAuthErrorUnknown";
        else if (error.code() == -2)
            errorName = "KGAuthErrorNetworkFailure";
        else if (error.code() == -7)
            errorName = "KGAuthErrorSignIn";
        else if (error.code() == -9)
            errorName = "KGAuthErrorNoInternetConnection";
        else if (error.code() == -4)
            errorName = "KGAuthErrorSubscriptionExpired";

        super.trackLoginFailedWithError(error);
        trackEvent("LoginFailed", errorName);
    }

    @Override
    public void trackLogout() {
        super.trackLogout();
        trackEvent("Logout");
    }

    @Override
    public void trackMobileDownloadsChanged(boolean allowed) {
        super.trackMobileDownloadsChanged(allowed);
        trackEvent("AutoMobileDownloadsAllowed", allowed ? "YES" : "NO");
    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {
        super.trackNavigatorHidden(hidden);
        // Locale.US keeps formatting independent of the device locale. This gives
        // "NavigatorClosed" or "NavigatorOpened".
        String status = String.format(Locale.US, "Navigator%s", hidden ? "Closed" : "Opened");
        trackEvent(status);
    }

    @Override
    public void trackNavigatorItemClicked() {
        super.trackNavigatorItemClicked();
        trackEvent("NavigatorItemClicked");
    }

    @Override
    public void trackNightModeChanged(boolean night) {
        super.trackNightModeChanged(night);
        trackEvent("NightMode", night ? "ON" : "OFF");
    }

    @Override
    public void trackNotificationsChanged(boolean allowed) {
        super.trackNotificationsChanged(allowed);
        trackEvent("NotificationsAllowed", allowed ? "YES" : "NO");
    }

    @Override
    public void trackOPDSFeedChecked(String feedURL) {
        super.trackOPDSFeedChecked(feedURL);
        trackEvent("OPDSFeedChecked", KGInternalCategory, feedURL, null, null);
    }

    @Override
    public void trackOPDSFeedError(String feedURL) {
        super.trackOPDSFeedError(feedURL);
        trackEvent("OPDSFeedError", KGInternalCategory, feedURL, null, null);
    }

    @Override
    public void trackPreviewAction(Document document) {
        super.trackPreviewAction(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("PreviewClicked", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackPreviewOpen(Document document) {
        super.trackPreviewOpen(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("PreviewOpened", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackPromoClicked(String promoName) {
        super.trackPromoClicked(promoName);
        trackEvent("PromoClicked", promoName);
    }

    @Override
    public void trackRefreshAction(Document document) {
        super.trackRefreshAction(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("RefreshClicked", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        super.trackRemoveFromScrapbook(scrapbook);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, null));
        trackEvent("RemoveFromScrapbook", currentScreen(), (String) context().objectForKey("KGAnalyticsContextPageName"), null, dimensions);
    }

    @Override
    public void trackSearchOpened() {
        super.trackSearchOpened();
        trackEvent("SearchOpened");
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        super.trackSearchPerformed(searchControl);
        // searchControl must not be null. The label is its current search term.
        trackEvent("SearchPerformed", searchControl.searchTerm());
    }

    public void trackShare(PagedDocControl pagedDocControl, String serviceName, String itemName, boolean success) {
        // Assumes the control's data source is a DocumentExtendedDataSource. The page URL comes
        // from the page the control is showing now.
        DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource) pagedDocControl.dataSource();
        String pageURL = documentExtendedDataSource.externalURLForPageNumber(pagedDocControl.pageNumber()).toExternalForm();

        String label = String.format(Locale.US, "%s:%s", serviceName, itemName);

        // Copying keeps the page URL out of the shared custom map.
        HashMap<Integer, String> dimensions = new HashMap<Integer, String>(customDimensions());
        dimensions.put(KGGACustomDimensions.URL, pageURL);

        trackEvent(success ? "Share" : "ShareFailed", currentScreen(), label, null, dimensions);
    }

    @Override
    public void trackShare(PagedDocControl pagedDocControl, String serviceName, boolean success) {
        super.trackShare(pagedDocControl, serviceName, success);

        // A null service still reaches the superclass, but it sends nothing to Google Analytics.
        if (serviceName != null) {
            trackShare(pagedDocControl, serviceName, "Post", success);
        }
    }

    @Override
    public void trackShareOpened() {
        super.trackShareOpened();
        trackEvent("ShareOpened");
    }

    @Override
    public void trackSingleIssuePurchase(String sku, String priceString, double price, String transactionID, String provider) {
        super.trackSingleIssuePurchase(sku, priceString, price, transactionID, provider);
        // The sync runs before both hits, so the purchase event and the e-commerce screen view
        // carry the current subscriber status.
        syncContext();
        trackEvent("SingleIssuePurchase", sku);
        // Spaces are removed from the provider name. For example, "My Store" gives the product
        // name "MyStoreSinglePurchase", and a null or empty provider gives "SinglePurchase".
        String strippedProvider = provider != null && !TextUtils.isEmpty(provider) ? provider.replace(" ", "") : "";
        // The fourth argument, priceString, is passed into the parameter named currency.
        trackPurchaseForTransaction(strippedProvider + "SinglePurchase", sku, priceString, price, transactionID, provider, "Single Issue");
    }

    @Override
    public void trackSubscriptionAction() {
        super.trackSubscriptionAction();
        trackEvent("SubscriptionClicked");
    }

    @Override
    public void trackSubscriptionChosen(String subscriptionName) {
        super.trackSubscriptionChosen(subscriptionName);
        trackEvent("SubscriptionChosen", subscriptionName);
    }

    @Override
    public void trackSubscriptionPurchase(String sku, String priceString, double price, String transactionID, String provider) {
        super.trackSubscriptionPurchase(sku, priceString, price, transactionID, provider);
        syncContext();
        trackEvent("SubscriptionPurchase", sku);
        // This follows the same stripping as single-issue purchases. For example, "My Store" gives
        // "MyStoreSubscriber".
        String strippedProvider = provider != null && !TextUtils.isEmpty(provider) ? provider.replace(" ", "") : "";
        trackPurchaseForTransaction(strippedProvider + "Subscriber", sku, priceString, price, transactionID, provider, "Subscription");
    }

    @Override
    public void trackTabTapped(String tabName) {
        super.trackTabTapped(tabName);
        trackEvent("TabTapped", tabName);
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        super.trackTableOfContentsHidden(hidden);
        String status = String.format(Locale.US, "TableOfContents%s", hidden ? "Closed" : "Opened");
        trackEvent(status);
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();
        trackEvent("TableOfContentsItemClicked");
    }

    @Override
    public void trackTextResize(String sizeName) {
        super.trackTextResize(sizeName);
        trackEvent("TextResize", sizeName);
    }

    @Override
    public void trackUpdateAction(Document document) {
        super.trackUpdateAction(document);
        HashMap<Integer, String> dimensions = customDimensionsForContext(contextForPage(null, document));
        trackEvent("UpdateClicked", currentScreen(), document.uuid(), null, dimensions);
    }

    @Override
    public void trackUserDataCapture() {
        super.trackUserDataCapture();
        trackEvent("UserDataCapture");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {
        super.trackUserDataCaptureFailedWithError(error);
        trackEvent("UserDataCaptureFailed");
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        trackEvent("UserDataCaptureSkipped");
    }

    @Override
    public void trackWifiDownloadsChanged(boolean allowed) {
        super.trackWifiDownloadsChanged(allowed);
        trackEvent("AutoWifiDownloadsAllowed", allowed ? "YES" : "NO");
    }

    @Override
    public void setCustomUserProperties(Dictionary customProperties) {
        super.setCustomUserProperties(customProperties);
        // Re-syncing makes new user properties, including the user ID, take effect on the next
        // hit.
        syncContext();
    }

    @Override
    public void setFeedName(String feedName) {
        super.setFeedName(feedName);
        syncContext();
    }

    /**
     * Screen views always resync first, so pending screen properties and the latest device values
     * are attached.
     */
    private void sendScreenViewEvent(String screenName) {
        syncContext();
        // The screen name is set on the tracker itself, so it is also sent with later event hits
        // until the next screen view changes it.
        _tracker.setScreenName(screenName);

        ScreenViewBuilder screenViewBuilder = createScreenViewBuilder();
        _tracker.send(screenViewBuilder.build());
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl viewController) {
        // The cast to Document chooses the two-argument overload over any other overload that
        // takes a null second argument.
        setPageViewInPageControl(viewController, (Document) null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl viewController, Document document) {
        super.setPageViewInPageControl(viewController, document);

        // The name comes from the page control and document. The superclass is updated first, so
        // screen properties set for this page are already pending.
        String screenName = screenNameForPage(viewController, document);

        sendScreenViewEvent(screenName);
    }

    @Override
    public void setScreen(String screenName) {
        super.setScreen(screenName);

        sendScreenViewEvent(screenName);
    }

    @Override
    public void setScreen(String screenName, Document document) {
        super.setScreen(screenName, document);

        sendScreenViewEvent(screenName);
    }

    @Override
    public void setScreen(String screenName, Scrapbook scrapbook) {
        super.setScreen(screenName, scrapbook);

        sendScreenViewEvent(screenName);
    }

    @Override
    public void updateConnectivity() {
        super.updateConnectivity();
        syncContext();
    }

    @Override
    public void updateDeviceOrientation(Notification notification) {
        super.updateDeviceOrientation(notification);
        syncContext();
    }

    /**
     * Fills page and edition slots 5 to 11 from the given context. Slots whose value is missing
     * keep whatever an earlier page put there.
     */
    private HashMap<Integer, String> customDimensionsForContext(Dictionary context) {
        HashMap<Integer, String> dimensions = customDimensions();

        if (context.objectForKey("KGAnalyticsContextEditionName") != null) {
            dimensions.put(KGGACustomDimensions.EditionName, (String) context.objectForKey("KGAnalyticsContextEditionName"));
        }
        if (context.objectForKey("KGAnalyticsContextEditionCost") != null) {
            dimensions.put(KGGACustomDimensions.EditionCost, (String) context.objectForKey("KGAnalyticsContextEditionCost"));
        }
        if (context.objectForKey("KGAnalyticsContextPageType") != null) {
            dimensions.put(KGGACustomDimensions.PageType, (String) context.objectForKey("KGAnalyticsContextPageType"));
        }
        if (context.objectForKey("KGAnalyticsContextPageNumber") != null) {
            dimensions.put(KGGACustomDimensions.PageNumber, (String) context.objectForKey("KGAnalyticsContextPageNumber"));
        }
        if (context.objectForKey("KGAnalyticsContextPageName") != null) {
            dimensions.put(KGGACustomDimensions.PageName, (String) context.objectForKey("KGAnalyticsContextPageName"));
        }
        if (context.objectForKey("KGAnalyticsContextSection") != null) {
            dimensions.put(KGGACustomDimensions.Section, (String) context.objectForKey("KGAnalyticsContextSection"));
        }
        if (context.objectForKey("KGAnalyticsContextAuthor") != null) {
            dimensions.put(KGGACustomDimensions.Author, (String) context.objectForKey("KGAnalyticsContextAuthor"));
        }

        // Screen properties use the same slot rules as user properties. Each value is expected to
        // be a list of Strings, and only its first element is used.
        for (String key : customScreenProperties().allKeys()) {
            int index = indexForCustomDimension(key);
            if (index == NotFound)
                continue;

            ArrayList<String> flattenedArray = (ArrayList<String>)customScreenProperties().objectForKey(key);
            // An empty list leaves the slot's earlier value in place.
            if (flattenedArray.isEmpty())
                continue;

            dimensions.put(index, flattenedArray.get(0));
        }

        // Screen properties are cleared so they apply to only one hit or sync. The second call
        // within syncContext therefore finds them already used.
        setCustomScreenProperties(null);

        return dimensions;
    }

    /**
     * Uses only the first parameter and keeps the text after its last ':', trimmed. For example,
     * "Section: Sport" gives "Sport". An empty or null list gives null.
     */
    String labelForParameters(ArrayList<String> parameters) {
        String label = null;
        if (parameters != null && parameters.size() > 0) {
            ArrayList<String> components = StringUtils.componentsSeparatedByString(parameters.get(0), ":");
            // If splitting returns null, the label becomes an empty string instead of null.
            label = components != null ? components.get(components.size() - 1) : "";
            label = StringUtils.stringByTrimmingWhitespaceCharacters(label);
        }
        return label;
    }

    /**
     * Sends the purchase as a screen-view hit that carries enhanced e-commerce data, not as an
     * event. It uses the shared custom dimensions.
     */
    private void trackPurchaseForTransaction(String purchaseType, String productID, String currency, double price, String transactionID,
                                             String productProvider, String productCategory) {
        ScreenViewBuilder transactionScreenViewBuilder = createScreenViewBuilder();

        Product transactionProduct = new Product();
        ProductAction transaction = new ProductAction("purchase");

        // The product name is the purchase type, such as "…SinglePurchase". The category is
        // "Single Issue" or "Subscription". Quantity is fixed at one, so revenue equals the unit
        // price.
        transactionProduct.setName(purchaseType)
                 .setId(productID).setQuantity(1)                 // quantity of one
                 .setPrice(price)
                 .setCategory(productCategory);

        // The affiliation is the raw provider name, with spaces kept. The cast on the addProduct
        // result is needed because that call returns the generic builder type.
        transaction.setTransactionId(transactionID)
                   .setTransactionAffiliation(productProvider)
                   .setTransactionRevenue(price);

        ((ScreenViewBuilder) transactionScreenViewBuilder.addProduct(transactionProduct))
                                    .setProductAction(transaction);

        // "&cu" is set on the tracker, so the currency carries over to later hits. An empty or
        // null value leaves the previous currency in place.
        if (!TextUtils.isEmpty(currency)) {
            _tracker.set("&cu", currency);
        }

        _tracker.send(transactionScreenViewBuilder.build());

        // %f prints the price with six decimal places. This log runs after the send and does not
        // reflect whether delivery succeeded.
        PPLog.Log("Sending e-commerce transaction (%s Purchase) event with data:\n\tStore Provider %s\n\tProduct ID: %s\n\tTransaction ID: %s\n\tPrice: %f\n\tCurrency: %s",
                  purchaseType,
                  productProvider,
                  productID,
                  transactionID,
                  price,
                  currency);
    }
}
