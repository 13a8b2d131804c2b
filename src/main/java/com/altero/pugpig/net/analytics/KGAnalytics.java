/*
 * Declares the analytics contract the app reports through, and adds to the audio events it
 * inherits from AudioPlayerAnalytics. Its events cover screen and page views, settings toggles,
 * login and subscription actions, and purchases. They also cover document download, update and
 * open lifecycles, scrapbook, search and sharing, and background push. Only signatures appear, so
 * what each event records and where it goes is left to the implementation. isEnabled and
 * setEnabled expose an on/off switch for that implementation.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;

import java.net.URL;
import java.util.ArrayList;

public interface KGAnalytics extends AudioPlayerAnalytics {

    /**
     * Both init forms return a plain Object, one taking a Dictionary of parameters and one taking
     * none; callers must cast any result they use.
     */
    Object init(Dictionary params);

    Object init();

    void setPageViewInPageControl(PagedDocControl pageControl);

    /**
     * These overloads let the caller attach a Document or a Scrapbook as context for the page
     * view; the one-argument form carries neither.
     */
    void setPageViewInPageControl(PagedDocControl pageControl, Document document);

    void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook);

    void setCustomUserProperties(Dictionary value);

    void setScreen(String screen);

    /**
     * Same pattern as the page-view overloads: a screen name alone, or with a Document or
     * Scrapbook as context.
     */
    void setScreen(String screen, Document document);

    void setScreen(String screen, Scrapbook scrapbook);

    void setFeedName(String feedName);

    void setAppName(String appName);

    void setVersion(String version);

    void trackViewWillAppear(ViewController viewController);

    void trackViewWillDisappear(ViewController viewController);

    void trackTabTapped(String tab);

    void trackNotificationsChanged(boolean enabled);

    void trackNightModeChanged(boolean enabled);

    void trackMobileDownloadsChanged(boolean enabled);

    void trackWifiDownloadsChanged(boolean enabled);

    void trackTextResize(String value);

    void trackLogin();

    void trackLogout();

    void trackUserDataCapture();

    void trackUserDataCaptureFailedWithError(Exception error);

    void trackUserDataCaptureSkipped();

    void trackSubscriptionAction();

    void trackSubscriptionChosen(String typeOfSubscription);

    void trackOPDSFeedChecked(String feedName);

    void trackOPDSFeedError(String feedName);

    void trackFilterClicked(String filter);

    void trackPromoClicked(String promo);

    void trackSearchPerformed(SearchControl searchControl);

    void trackSearchOpened();

    void trackFirstRun();

    void trackNavigatorItemClicked();

    void trackFullScreenImage(String url);

    void trackTableOfContentsItemClicked();

    void trackExternalLinkOpened(String url);

    void trackCustomHTMLInteraction(String type);

    /**
     * Background events take an optional Document and a list of view names. Current-screen events
     * either leave the screen to the implementation or name it explicitly in the three-argument
     * form.
     */
    void trackBackgroundEvent(String eventName, Document doc, ArrayList<String> views);

    void trackBackgroundEvent(String eventName, ArrayList<String> views);

    void trackCurrentScreenEvent(String eventName, ArrayList<String> views);

    void trackCurrentScreenEvent(String screenName, String eventName, ArrayList<String> views);

    void trackDownloadAction(Document doc);

    void trackUpdateAction(Document doc);

    void trackRefreshAction(Document doc);

    void trackPreviewAction(Document doc);

    /**
     * The price is a double with a separate currency code, and the transaction and category ids
     * are passed as strings. Single-issue purchases use the same shape.
     */
    void trackSubscriptionPurchase(String productId, String currencyCode, double price, String transactionId, String categoryId);

    void trackSingleIssuePurchase(String productId, String currencyCode, double price, String transactionId, String categoryId);

    void trackBuyAction(Document doc);

    void trackDocumentOpen(Document doc);

    void trackPreviewOpen(Document doc);

    void trackShareOpened();

    void trackShare(PagedDocControl pageControl, String type, boolean success);

    void trackArchive(Document doc);

    void trackAddToScrapbook(Scrapbook scrapbook);

    void trackRemoveFromScrapbook(Scrapbook scrapbook);

    void trackTableOfContentsHidden(boolean hidden);

    void trackNavigatorHidden(boolean hidden);

    void trackApplicationWillEnterForeground();

    void trackApplicationDidEnterBackground();

    void trackAutoArchiveDurationChanged(int duration);

    void trackApplicationReset();

    void trackDeepLinkOpened(Uri uri);

    void trackAudioAddEditionToQueue(String edition);

    void trackAudioAddSectionToQueue(String section);

    boolean isEnabled();

    /**
     * Switches reporting on or off; isEnabled reads the same state back.
     */
    void setEnabled(boolean enabled);

    void syncSubscriberState();

    // Used for various developer messages
    void trackDeveloperEvent(String message);


    void trackBackgroundPushFailed(String message);

    void trackBackgroundPushReceived();

    void trackBackgroundDownloadDeferred();

    /**
     * trackDownloadFailed takes only the Document, while trackDownloadError below also carries a
     * message and the URL involved.
     */
    void trackDownloadFailed(Document doc);

    void trackAutoDownloadStart(Document doc);

    void trackAutoDownloadEnd(Document doc);

    void trackAutoDownloadFailed(Document doc);

    /**
     * Start and end come as a pair for each download; the auto variants above cover automatic
     * downloads with their own failure event.
     */
    void trackDownloadStart(Document doc);

    void trackDownloadEnd(Document doc);

    void trackDownloadError(Document doc, String message, URL url);

    void trackDownloadCancelled(Document doc);

    /**
     * Login failures pass an AuthError, while user data capture failures pass a general Exception.
     */
    void trackLoginFailedWithError(AuthError error);
}
