/*
 * Logs analytics calls through PPLog. Most calls first go to KGAnalyticsContext via super, so the
 * shared context (screen, custom properties, app and feed name) is updated before the log line
 * reads it. Screen calls print the screen name followed by the context dictionary, which
 * stringFromDictionary flattens into one string. init must run first: it calls super.init and
 * reads the package's debuggable flag, which decides whether developer events also raise a toast
 * and a notification on the main thread. The audio tracking methods only log and never reach the
 * base class.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;

public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics {
	/**
	 * Stays false until init reads the FLAG_DEBUGGABLE bit, and stays false if that lookup throws,
	 * so developer warnings then reach only the log.
	 */
	private boolean isAppDebugBuild = false;
	/**
	 * Notification id for the next developer warning. It goes up by one after each warning is
	 * shown, so every warning notification gets its own id. It is only read and changed inside
	 * runnables posted to the main looper.
	 */
	private int warningIndex = 13000;
	
	/**
	 * Joins the parameters with ", ", for example ["a", "b"] gives "a, b". Returns null for a null
	 * or empty list, so callers that only check for null can still receive null here.
	 */
	private String parameterString(ArrayList<String> params)
	{
		if(params != null && params.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			
			for(String p : params)
			{
				// The separator depends on whether the builder already holds text, not on the
				// element's position. A leading empty string therefore adds no comma: ["", "b"]
				// gives "b".
				if(!sb.toString().equals(""))
				{
					sb.append(", ");
				}
				
				sb.append(p);
			}
			
			return sb.toString();
		}
		
		return null;
	}
	
	/**
	 * Always writes the error to the log. The toast and the notification are only raised in
	 * debuggable builds, as decided in init.
	 */
	private void showDevelopmentOnlyWarning(final String error) {
		PPLog.Log(error);
		
		if(isAppDebugBuild) {
			// Toast.makeText needs a thread with a Looper. Posting to the main looper lets this be
			// called from background threads.
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Application.context(), error, Toast.LENGTH_LONG).show();
					
					// The short text is cut to the first 50 characters plus "..." when longer. A
					// 60-character error shows 50 characters and "...", while the full text is
					// passed as the last text argument.
					PPAppUtils.showNotification(warningIndex, "Warning!", error.length() > 50 ? 
							error.substring(0, 50) + "..." : error, error, null);
					
					warningIndex++;
				}
			});
		}
	}
	
	/**
	 * Builds "key:value" pairs joined by " | " in the order allKeys returns them. For example a
	 * dictionary with screen "Home" and issue "42" gives "screen:Home | issue:42". An empty
	 * dictionary gives "". Each value is cast to String, so a value of any other type throws
	 * ClassCastException.
	 */
	protected static String stringFromDictionary(Dictionary dictionary) {
		StringBuilder sb = new StringBuilder();
		
		for(String key : dictionary.allKeys()) {
			if(sb.length() > 0) {
				sb.append(" | ");
			}
			
			sb.append(key);
			sb.append(":");
			sb.append((String)dictionary.objectForKey(key.toString()));
		}
		
		return sb.toString();
	}
	
	/**
	 * super.init runs before the debug check. Returns this so the call can be chained.
	 */
	@Override
	public Object init() {
		PPLog.Log("KGLogAnalytics: Log analytics running");
		
		super.init();
		
		try {
			// getPackageInfo can throw if the package is not found. The catch below then leaves
			// isAppDebugBuild false and only logs the reason.
			PackageInfo p = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
			isAppDebugBuild = (p.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			
			if(isAppDebugBuild) {
				PPLog.Log("KGLogAnalytics: debug build detected");
			}
		}
		catch (Exception e) {
			PPLog.Log("KGLogAnalytics: Could not determine if build is debug: %s", e.getLocalizedMessage());
		}
		
		return this;
	}
	
	@Override
	public void setAppName(String appName) {
		super.setAppName(appName);
		PPLog.Log("KGLogAnalytics: APP NAME: %s", appName);
	}
	
	/**
	 * Null is treated as an empty Dictionary, so passing null when no screen properties are set
	 * does nothing. Any real change is stored through super and then logged.
	 */
	@Override
	public void setCustomScreenProperties(Dictionary properties) {
		// If they are logically the same, ignore adding them again.
		if(properties == null) {
			properties = new Dictionary();
		}
		
		if(properties.map().equals(customScreenProperties().map())) {
			return;
		}
		
		super.setCustomScreenProperties(properties);
		PPLog.Log("KGLogAnalytics: CUSTOM SCREEN PROPERTIES: %s", properties);
	}
	
	/**
	 * Same rule as for screen properties: null counts as empty, and an equal map skips both super
	 * and the log.
	 */
	@Override
	public void setCustomUserProperties(Dictionary properties) {
		// If they are logically the same, ignore adding them again.
		if(properties == null) {
			properties = new Dictionary();
		}
		
		if(properties.map().equals(customUserProperties().map())) {
			return;
		}
		
		super.setCustomUserProperties(properties);
		PPLog.Log("KGLogAnalytics: CUSTOM USER PROPERTIES: %s", properties);
	}
	
	@Override
	public void setFeedName(String feedName) {
		super.setFeedName(feedName);
		PPLog.Log("KGLogAnalytics: EVENT: OPDS Name: %s", feedName);
	}
	
	@Override
	public void setPageViewInPageControl(PagedDocControl control) {
		// Delegates with a null document, so the screen name comes from the control alone.
		setPageViewInPageControl(control, null);
	}
	
	@Override
	public void setPageViewInPageControl(PagedDocControl control, Document doc) {
		super.setPageViewInPageControl(control, doc);
		// The log runs after super, so context() already reflects the new page. Logging before
		// super would print the previous screen's details.
		PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenNameForPage(control, doc), stringFromDictionary(context()));
	}
	
	@Override
	public void setScreen(String screen) {
		// Like every setScreen overload here, super is called first so that the logged details
		// match the screen just set.
		super.setScreen(screen);
		PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screen, stringFromDictionary(context()));
	}
	
	@Override
	public void setScreen(String screen, Document doc) {
		super.setScreen(screen, doc);
		PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screen, stringFromDictionary(context()));
	}
	
	@Override
	public void setScreen(String screen, Scrapbook scrapbook) {
		super.setScreen(screen, scrapbook);
		PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screen, stringFromDictionary(context()));
	}
	
	@Override
	public void trackAddToScrapbook(Scrapbook scrapbook) {
		super.trackAddToScrapbook(scrapbook);
		PPLog.Log("KGLogAnalytics: EVENT: Add to Scrapbook");
	}
	
	@Override
	public void trackApplicationDidEnterBackground() {
		super.trackApplicationDidEnterBackground();
		PPLog.Log("KGLogAnalytics: EVENT: trackApplicationDidEnterBackground");
	}
	
	@Override
	public void trackApplicationReset() {
		super.trackApplicationReset();
		PPLog.Log("KGLogAnalytics: EVENT: ApplicationReset");
	}
	
	@Override
	public void trackApplicationWillEnterForeground() {
		super.trackApplicationWillEnterForeground();
		PPLog.Log("KGLogAnalytics: EVENT: trackApplicationWillEnterForeground");
	}
	
	@Override
	public void trackArchive(Document document) {
		super.trackArchive(document);
		PPLog.Log("KGLogAnalytics: EVENT: Archive: %s", document.name());
	}
	
	/**
	 * This and the other audio methods only log. They never call super, so the base context is not
	 * updated for audio events.
	 */
	@Override
	public void trackAudioAddEditionToQueue(String editionTitle) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioAddEditionToQueue: %s", editionTitle);
	}
	
	@Override
	public void trackAudioAddSectionToQueue(String sectionTitle) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioAddSectionToQueue: %s", sectionTitle);
	}
	
	@Override
	public void trackAudioAddToQueue(AudioItem audioItem) {
		// audioItem must be non-null because its title is read. The same holds for every audio
		// method that takes an AudioItem.
		PPLog.Log("KGLogAnalytics: EVENT: AudioAddToQueue: %s", audioItem.getTitle());
	}
	
	@Override
	public void trackAudioClear() {
		PPLog.Log("KGLogAnalytics: EVENT: AudioClear");
	}
	
	@Override
	public void trackAudioOfflineToggle(boolean offlineEnabled) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioOfflineToggle: %s", offlineEnabled ? "YES" : "NO");
	}
	
	@Override
	public void trackAudioPause(AudioItem audioItem, long position, long totalDuration) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioPause: Title: %s, Elapsed: %d, Duration: %d.", audioItem.getTitle(), position, totalDuration);
	}
	
	@Override
	public void trackAudioPlay(AudioItem audioItem, long position, long totalDuration) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioPlay: Title: %s, Elapsed: %d, Duration: %d.", audioItem.getTitle(), position, totalDuration);
	}
	
	@Override
	public void trackAudioPlayerAppear(Activity activity) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioPlayerAppear");
	}
	
	@Override
	public void trackAudioSkipNext(AudioItem audioItem, long position, long totalDuration) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioSkipNext: Title: %s, Elapsed: %d, Duration: %d.", audioItem.getTitle(), position, totalDuration);
	}
	
	@Override
	public void trackAudioSkipPrevious(AudioItem audioItem, long position, long totalDuration) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioSkipPrevious: Title: %s, Elapsed: %d, Duration: %d.", audioItem.getTitle(), position, totalDuration);
	}
	
	@Override
	public void trackAudioStartedPlaying(AudioItem audioItem, long position, long totalDuration) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioStartedPlaying: Title: %s, Elapsed: %d, Duration: %d.", audioItem.getTitle(), position, totalDuration);
	}
	
	@Override
	public void trackAudioTrackComplete(AudioItem audioItem, long totalDuration) {
		PPLog.Log("KGLogAnalytics: EVENT: AudioTrackComplete: Title: %s, Duration: %d.", audioItem.getTitle(), totalDuration);
	}
	
	@Override
	public void trackAutoArchiveDurationChanged(int months) {
		super.trackAutoArchiveDurationChanged(months);
		// months is formatted with %s, so it prints as a plain number such as "6".
		PPLog.Log("KGLogAnalytics: EVENT: AutoArchiveDurationChanged: Duration: %s", months);
	}
	
	@Override
	public void trackAutoDownloadEnd(Document document) {
		super.trackAutoDownloadEnd(document);
		PPLog.Log("KGLogAnalytics: EVENT: Background Download End: %s", document.name());
	}
	
	@Override
	public void trackAutoDownloadFailed(Document document) {
		super.trackAutoDownloadFailed(document);
		PPLog.Log("KGLogAnalytics: EVENT: Background Download Failed: %s", document.name());
	}
	
	@Override
	public void trackAutoDownloadStart(Document document) {
		super.trackAutoDownloadStart(document);
		PPLog.Log("KGLogAnalytics: EVENT: Background Download Start: %s", document.name());
	}
	
	@Override
	public void trackBackgroundDownloadDeferred() {
		super.trackBackgroundDownloadDeferred();
		PPLog.Log("KGLogAnalytics: EVENT: Background Download Deferred");
	}
	
	@Override
	public void trackBackgroundEvent(String message, ArrayList<String> parameters) {
		// The event goes to super once here, and again through this class's
		// trackCurrentScreenEvent override, which calls super.trackCurrentScreenEvent. The base
		// class therefore sees both a background event and a current-screen event, while the log
		// records only the "(custom)" line.
		super.trackBackgroundEvent(message, parameters);
		trackCurrentScreenEvent(message, parameters);
	}
	
	@Override
	public void trackBackgroundPushFailed(String encodedMessage) {
		super.trackBackgroundPushFailed(encodedMessage);
		PPLog.Log("KGLogAnalytics: EVENT: Background Push Failed: %s", encodedMessage);
	}
	
	@Override
	public void trackBackgroundPushReceived() {
		super.trackBackgroundPushReceived();
		PPLog.Log("KGLogAnalytics: EVENT: Background Push Received");
	}
	
	@Override
	public void trackBuyAction(Document document) {
		super.trackBuyAction(document);
		PPLog.Log("KGLogAnalytics: EVENT: SingleIssueClicked: %s", document.name());
	}
	
	/**
	 * Builds "EVENT: name[ - action][ - params] (custom)" without the "KGLogAnalytics: " prefix
	 * that the other lines use. For example ("Tap", "open", ["x", "y"]) gives "EVENT: Tap - open -
	 * x, y (custom)". A non-null empty list appends " - null", because parameterString returns
	 * null for it.
	 */
	@Override
	public void trackCurrentScreenEvent(String eventName, String action, ArrayList<String> parameters)
	{
		super.trackCurrentScreenEvent(eventName, action, parameters);
		
		StringBuilder sb = new StringBuilder();
		sb.append("EVENT: ");
		sb.append(eventName);
		
		if(action != null)
		{
			sb.append(" - ");
			sb.append(action);
		}
		
		if(parameters != null)
		{
			sb.append(" - ");
			sb.append(parameterString(parameters));
		}
		
		sb.append(" (custom)");
		
		PPLog.Log(sb.toString());
	}
	
	@Override
	public void trackCurrentScreenEvent(String eventName, ArrayList<String> parameters)
	{
		super.trackCurrentScreenEvent(eventName, parameters);
		
		// Only a null list takes the shorter form. A non-null empty list still takes this branch,
		// with a null parameter string.
		if(parameters != null)
		{
			PPLog.Log("KGLogAnalytics: EVENT: %s - %s (custom)", eventName, parameterString(parameters));
		}
		else
		{
			PPLog.Log("KGLogAnalytics: EVENT: %s (custom)", eventName);
		}
	}
	
	@Override
	public void trackCustomHTMLInteraction(String link) {
		super.trackCustomHTMLInteraction(link);
		PPLog.Log("KGLogAnalytics: EVENT: CustomHTMLInteraction - %s", link);
	}
	
	@Override
	public void trackDeepLinkOpened(Uri uri) {
		super.trackDeepLinkOpened(uri);
		PPLog.Log("KGLogAnalytics: EVENT: Deep-link opened: %s", uri);
	}
	
	@Override
	public void trackDeveloperEvent(String error) {
		super.trackDeveloperEvent(error);
		
		// The Throwable is created here so that the logged stack trace shows the path of calls
		// that raised this developer event.
		PPLog.Log("KGLogAnalytics: DEVELOPER EVENT: %s", Log.getStackTraceString(new Throwable(error)));
		
		// The log entry is always written. The toast and notification appear only in debuggable
		// builds.
		showDevelopmentOnlyWarning(error);
	}
	
	@Override
	public void trackDocumentOpen(Document document) {
		super.trackDocumentOpen(document);
		// The document must be non-null because name() is called. The same holds for the other
		// document events here, except trackDownloadError.
		PPLog.Log("KGLogAnalytics: EVENT: Edition Opened: %s", document.name());
	}
	
	@Override
	public void trackDownloadAction(Document doc) {
		super.trackDownloadAction(doc);
		PPLog.Log("KGLogAnalytics: EVENT: Download Clicked: %s", doc.name());
	}
	
	@Override
	public void trackDownloadCancelled(Document doc) {
		super.trackDownloadCancelled(doc);
		PPLog.Log("KGLogAnalytics: EVENT: Download Cancelled: %s", doc.name());
	}
	
	@Override
	public void trackDownloadEnd(Document doc) {
		super.trackDownloadEnd(doc);
		PPLog.Log("KGLogAnalytics: EVENT: Download End: %s", doc.name());
	}
	
	@Override
	public void trackDownloadError(Document doc, String err, URL url) {
		super.trackDownloadError(doc, err, url);
		// Unlike the other download events, this one accepts a null document and a null URL. They
		// print as "(null)" and as an empty string.
		PPLog.Log("KGLogAnalytics: EVENT: Download error: %s %s %s", doc != null ? doc.name() : "(null)", err, url != null ? url.toExternalForm() : "");
	}
	
	@Override
	public void trackDownloadFailed(Document doc) {
		super.trackDownloadFailed(doc);
		PPLog.Log("KGLogAnalytics: EVENT: Download Failed: %s", doc.name());
	}
	
	@Override
	public void trackDownloadStart(Document doc) {
		super.trackDownloadStart(doc);
		PPLog.Log("KGLogAnalytics: EVENT: Download Start: %s", doc.name());
	}
	
	@Override
	public void trackExternalLinkOpened(String link) {
		super.trackExternalLinkOpened(link);
		PPLog.Log("KGLogAnalytics: EVENT: External Link Opened: %s", link);
	}
	
	@Override
	public void trackFilterClicked(String name) {
		super.trackFilterClicked(name);
		PPLog.Log("KGLogAnalytics: EVENT: Filter clicked - %s", name);
	}
	
	@Override
	public void trackFirstRun() {
		super.trackFirstRun();
		PPLog.Log("KGLogAnalytics: EVENT: FirstRun");
	}
	
	@Override
	public void trackFullScreenImage(String imageName) {
		super.trackFullScreenImage(imageName);
		PPLog.Log("KGLogAnalytics: EVENT: Full Screen Image: %s", imageName);
	}
	
	@Override
	public void trackLogin() {
		super.trackLogin();
		PPLog.Log("KGLogAnalytics: EVENT: Login");
	}
	
	@Override
	public void trackLoginFailedWithError(AuthError error) {
		super.trackLoginFailedWithError(error);
		// Only the fact that the login failed is logged. The AuthError reaches super but is not
		// written to the log.
		PPLog.Log("KGLogAnalytics: EVENT: Login Failed");
	}
	
	@Override
	public void trackLogout() {
		super.trackLogout();
		PPLog.Log("KGLogAnalytics: EVENT: Logout");
	}
	
	@Override
	public void trackMobileDownloadsChanged(boolean enabled) {
		super.trackMobileDownloadsChanged(enabled);
		PPLog.Log("KGLogAnalytics: EVENT: MobileDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");
	}
	
	@Override
	public void trackNavigatorHidden(boolean isHidden) {
		super.trackNavigatorHidden(isHidden);
		PPLog.Log("KGLogAnalytics: EVENT: Navigator %s", isHidden ? "HIDDEN" : "SHOWN");
	}
	
	@Override
	public void trackNavigatorItemClicked() {
		super.trackNavigatorItemClicked();
		PPLog.Log("KGLogAnalytics: EVENT: Navigator Item Clicked");
	}
	
	@Override
	public void trackNightModeChanged(boolean enabled) {
		super.trackNightModeChanged(enabled);
		PPLog.Log("KGLogAnalytics: EVENT: NightModeChanged: Enabled? %s", enabled ? "YES" : "NO");
	}
	
	@Override
	public void trackNotificationsChanged(boolean enabled) {
		super.trackNotificationsChanged(enabled);
		PPLog.Log("KGLogAnalytics: EVENT: NotificationsChanged: Enabled? %s", enabled ? "YES" : "NO");
	}
	
	@Override
	public void trackOPDSFeedChecked(String name) {
		super.trackOPDSFeedChecked(name);
		PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Checked: %s", name);
	}
	
	@Override
	public void trackOPDSFeedError(String err) {
		super.trackOPDSFeedError(err);
		PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Error: %s", err);
	}
	
	@Override
	public void trackPreviewAction(Document document) {
		super.trackPreviewAction(document);
		PPLog.Log("KGLogAnalytics: EVENT: Preview Clicked: %s", document.name());
	}
	
	@Override
	public void trackPreviewOpen(Document document) {
		super.trackPreviewOpen(document);
		PPLog.Log("KGLogAnalytics: EVENT: Preview Opened: %s", document.name());
	}
	
	@Override
	public void trackPromoClicked(String promoId) {
		super.trackPromoClicked(promoId);
		PPLog.Log("KGLogAnalytics: EVENT: Promo Clicked - %s", promoId);
	}
	
	@Override
	public void trackRefreshAction(Document doc) {
		super.trackRefreshAction(doc);
		PPLog.Log("KGLogAnalytics: EVENT: Refresh Clicked: %s", doc.name());
	}
	
	@Override
	public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
		super.trackRemoveFromScrapbook(scrapbook);
		PPLog.Log("KGLogAnalytics: EVENT: Remove from Scrapbook");
	}
	
	@Override
	public void trackSearchOpened() {
		super.trackSearchOpened();
		PPLog.Log("KGLogAnalytics: EVENT: Search Opened");
	}
	
	@Override
	public void trackSearchPerformed(SearchControl searchControl) {
		super.trackSearchPerformed(searchControl);
		// searchControl must be non-null because its search term is read for the log.
		PPLog.Log("KGLogAnalytics: EVENT: Search Performed: %s", searchControl.searchTerm());
	}
	
	@Override
	public void trackShare(PagedDocControl control, String serviceName, boolean succeeded) {
		super.trackShare(control, serviceName, succeeded);
		PPLog.Log("KGLogAnalytics: EVENT: Share via: %s Succeeded: %s", serviceName, succeeded ? "YES" : "NO");
	}
	
	@Override
	public void trackShareOpened() {
		super.trackShareOpened();
		PPLog.Log("KGLogAnalytics: EVENT: Shared Opened");
	}
	
	@Override
	public void trackSingleIssuePurchase(String productId, String currencyCode, double price, String transactionId, String storeName) {
		super.trackSingleIssuePurchase(productId, currencyCode, price, transactionId, storeName);
		
		// The arguments are given in the order the labels expect, so price fills PRICE even though
		// it is the third parameter. The double prints through %s, for example 4.99 prints as
		// "4.99".
		PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s", productId, price, currencyCode, transactionId, storeName);
	}
	
	@Override
	public void trackSubscriptionAction() {
		super.trackSubscriptionAction();
		PPLog.Log("KGLogAnalytics: EVENT: Subscription Clicked");
	}
	
	@Override
	public void trackSubscriptionChosen(String productId) {
		super.trackSubscriptionChosen(productId);
		PPLog.Log("KGLogAnalytics: EVENT: Subscription Chosen: %s", productId);
	}
	
	@Override
	public void trackSubscriptionPurchase(String productId, String currencyCode, double price, String transactionId, String storeName) {
		super.trackSubscriptionPurchase(productId, currencyCode, price, transactionId, storeName);
		
		PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s", productId, price, currencyCode, transactionId, storeName);
	}
	
	@Override
	public void trackTabTapped(String name) {
		super.trackTabTapped(name);
		PPLog.Log("KGLogAnalytics: EVENT: Tab Tapped - %s", name);
	}
	
	@Override
	public void trackTableOfContentsHidden(boolean isHidden) {
		super.trackTableOfContentsHidden(isHidden);
		PPLog.Log("KGLogAnalytics: EVENT: Table of Contents %s", isHidden ? "HIDDEN" : "SHOWN");
	}
	
	@Override
	public void trackTableOfContentsItemClicked() {
		super.trackTableOfContentsItemClicked();
		PPLog.Log("KGLogAnalytics: EVENT: Table Of Contents Item Clicked");
	}
	
	@Override
	public void trackTextResize(String resizeLog) {
		super.trackTextResize(resizeLog);
		PPLog.Log("KGLogAnalytics: EVENT: Text Resize: %s", resizeLog);
	}
	
	@Override
	public void trackUpdateAction(Document document) {
		super.trackUpdateAction(document);
		PPLog.Log("KGLogAnalytics: EVENT: Update Clicked: %s", document.name());
	}
	
	@Override
	public void trackUserDataCapture() {
		super.trackUserDataCapture();
		PPLog.Log("KGLogAnalytics: EVENT: UserDataCapture");
	}
	
	@Override
	public void trackUserDataCaptureFailedWithError(Exception e) {
		super.trackUserDataCaptureFailedWithError(e);
		// e must be non-null because toString is called on it.
		PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureFailed - %s", e.toString());
	}
	
	@Override
	public void trackUserDataCaptureSkipped() {
		super.trackUserDataCaptureSkipped();
		PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureSkipped");
	}
	
	@Override
	public void trackViewWillAppear(ViewController viewController) {
		super.trackViewWillAppear(viewController);
		// A null view controller prints as "(null)". Any other prints through its toString.
		PPLog.Log("KGLogAnalytics: VIEW: Will appear %s", viewController == null ? "(null)" : viewController);
	}
	
	@Override
	public void trackViewWillDisappear(ViewController viewController) {
		super.trackViewWillDisappear(viewController);
		PPLog.Log("KGLogAnalytics: VIEW: Will disappear %s", viewController == null ? "(null)" : viewController);
	}
	
	@Override
	public void trackWifiDownloadsChanged(boolean enabled) {
		super.trackWifiDownloadsChanged(enabled);
		PPLog.Log("KGLogAnalytics: EVENT: WifiDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");
	}
}
