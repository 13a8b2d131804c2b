/*
 * Turns app-level analytics hooks inherited from KGAnalyticsContext into named events and screen
 * views, delivered through the two abstract methods that subclasses implement. Most hooks first
 * call the superclass hook and then build a fresh context map to send. There are three kinds of
 * map: baseContext copies the shared context() together with the custom user and screen
 * properties; labelContext and docContext add a label or a document's page context; audioContext
 * adds playback times. fullContext does the actual assembly, and every map is built with
 * mergeDictionaries, in an order that decides which value wins when keys collide.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class SimpleAnalytics extends KGAnalyticsContext
{
	/**
	 * Receives every event built in this class: the event name, which is either a fixed string or
	 * the caller's key, and a newly created context map.
	 */
	public abstract void trackEvent(String action, HashMap<String, Object> context);
	/**
	 * Receives screen views from the setScreen and page-view hooks, with the same kind of newly
	 * built map as trackEvent.
	 */
	public abstract void trackScreen(String screen, HashMap<String, Object> context);
	
	/* analytics hooks */
	
	@Override
	public void setPageViewInPageControl(PagedDocControl controller)
	{
		// The cast picks the Document overload, so a page view with no document goes through the
		// same path as one with a document.
		setPageViewInPageControl(controller, (Document)null);
	}
	
	@Override
	public void setPageViewInPageControl(PagedDocControl controller, Document doc)
	{
		super.setPageViewInPageControl(controller, doc);
		
		// The screen name and the page context both come from the same controller and document
		// pair, which keeps the reported name consistent with the attributes sent alongside it.
		String page = screenNameForPage(controller, doc);
		trackScreen(page, fullContext(null, controller, doc, null, 0, null, null));
	}

	@Override
	public void setScreen(String screenName)
	{
		super.setScreen(screenName);
		trackScreen(screenName, baseContext());
	}

	@Override
	public void setScreen(String screenName, Document doc)
	{
		super.setScreen(screenName, doc);
		trackScreen(screenName, docContext(doc));
	}

	@Override
	public void setScreen(String screenName, Scrapbook scrapbook)
	{
		super.setScreen(screenName, scrapbook);
		// The scrapbook itself adds nothing to the map; only the base attributes are sent for this
		// screen.
		trackScreen(screenName, baseContext());
	}
	
	@Override
	public void setCustomUserProperties(Dictionary userProperties)
	{
		// A null argument skips the filtering and is passed to the superclass unchanged.
		if (userProperties != null)
		{
			// leave out pugpig schema attributes
			Dictionary filtered = new Dictionary();
			for (String key : userProperties.map().keySet())
			{
				// This is a plain prefix match, so any key under that schema URL is dropped,
				// whatever follows the prefix.
				if (!key.startsWith("http://schema.pugpig.com/attribute/"))
				{
					filtered.map().put(key, userProperties.map().get(key));
				}
			}
			
			userProperties = filtered;
		}
		
		super.setCustomUserProperties(userProperties);
	}
	
	/* known events */
    
	@Override
	public void trackAddToScrapbook(Scrapbook scrapbook)
	{
		super.trackAddToScrapbook(scrapbook);
		// The edition is found from the uuid stored in the shared context, not from the scrapbook
		// argument, so the event carries the page context of the currently recorded edition.
		Document doc = DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid"));
		trackEvent("AddToScrapbook", fullContext(null, null, doc, null, 0, null, null));
	}

	@Override
    public void trackApplicationReset()
    {
        super.trackApplicationReset();
        trackEvent("ApplicationReset", baseContext());
    }
	
	@Override
	public void trackArchive(Document doc)
	{
		super.trackArchive(doc);
		trackEvent("ArchiveClicked", docContext(doc));
	}
	
	@Override
	public void trackAudioAddEditionToQueue(String edition)
	{
		// The edition string is sent only as the label; no document lookup is done.
		trackEvent("AudioAddEditionToQueue", labelContext(edition));
	}
	
	@Override
	public void trackAudioAddSectionToQueue(String section)
	{
		trackEvent("AudioAddSectionToQueue", labelContext(section));		
	}
	
	@Override
	public void trackAudioAddToQueue(AudioItem item)
	{
		// Null times mean neither seconds key is added, because the item is only being queued and
		// has no playback position.
		trackEvent("AudioAddToQueue", audioContext(item, null, null));
	}
	
	@Override
	public void trackAudioClear()
	{
		trackEvent("AudioClear", baseContext());		
	}
	
	@Override
	public void trackAudioOfflineToggle(boolean offline)
	{
		trackEvent("AudioOfflineToggle", labelContext(offline ? "YES" : "NO"));
	}
	
	@Override
	public void trackAudioPause(AudioItem item, long elapsed, long total)
	{
		trackEvent("AudioPause", audioContext(item, elapsed, total));		
	}
	
	@Override
	public void trackAudioPlay(AudioItem item, long elapsed, long total)
	{
		trackEvent("AudioPlay", audioContext(item, elapsed, total));		
	}
	
	@Override
	public void trackAudioSkipNext(AudioItem item, long elapsed, long total)
	{
		trackEvent("AudioSkipForward", audioContext(item, elapsed, total));		
	}
	
	@Override
	public void trackAudioSkipPrevious(AudioItem item, long elapsed, long total)
	{
		trackEvent("AudioSkipBack", audioContext(item, elapsed, total));		
	}
	
	@Override
	public void trackAudioStartedPlaying(AudioItem item, long elapsed, long total)
	{
		trackEvent("AudioStartedPlaying", audioContext(item, elapsed, total));		
	}
	
	@Override
	public void trackAudioTrackComplete(AudioItem item, long duration)
	{
		// Duration is passed as both elapsed and total, so a finished track reports equal elapsed
		// and total seconds.
		trackEvent("AudioTrackComplete", audioContext(item, duration, duration));		
	}
    
	@Override
	public void trackAutoArchiveDurationChanged(int duration)
	{
		super.trackAutoArchiveDurationChanged(duration);
		// The number is sent as a decimal string label, for example 7 becomes "7".
		trackEvent("AutoArchiveDuration", labelContext(Integer.toString(duration)));		
	}

	@Override
	public void trackAutoDownloadEnd(Document doc)
	{
		super.trackAutoDownloadEnd(doc);
		trackEvent("BackgroundDownloadCompleted", docContext(doc));		
	}
	
	@Override
	public void trackAutoDownloadFailed(Document doc)
	{
		super.trackAutoDownloadFailed(doc);
		trackEvent("BackgroundDownloadFailed", docContext(doc));		
	}
	
	@Override
	public void trackAutoDownloadStart(Document doc)
	{
		super.trackAutoDownloadStart(doc);
		trackEvent("BackgroundDownloadStarted", docContext(doc));		
	}
	
	@Override
	public void trackBackgroundDownloadDeferred()
	{
		super.trackBackgroundDownloadDeferred();
		trackEvent("BackgroundDownloadDeferred", baseContext());
	}
	
	@Override
	public void trackBackgroundEvent(String eventKey, Document doc, ArrayList<String> parameters)
	{
		super.trackBackgroundEvent(eventKey, doc, parameters);
		// The event name is whatever key the caller passes, and the label comes from the first
		// parameter (see labelForParameters), together with the document's page context.
		trackEvent(eventKey, fullContext(labelForParameters(parameters), null, doc, null, 0, null, null));
	}
    
	@Override
	public void trackBackgroundEvent(String eventKey, ArrayList<String> parameters)
	{
		super.trackBackgroundEvent(eventKey, parameters);
		// Same as the document overload but with no page context, only the base attributes and the
		// label.
		trackEvent(eventKey, labelContext(labelForParameters(parameters)));
	}
	
	@Override
	public void trackBackgroundPushFailed(String reason)
	{
		super.trackBackgroundPushFailed(reason);
		trackEvent("BackgroundPushFailed", labelContext(reason));
	}
	
	@Override
	public void trackBackgroundPushReceived()
	{
		super.trackBackgroundPushReceived();
		trackEvent("BackgroundPushReceived", baseContext());
	}
	
	@Override
	public void trackBuyAction(Document doc)
	{
		super.trackBuyAction(doc);
		trackEvent("SingleIssueClicked", docContext(doc));
	}
	
	@Override
	public void trackCurrentScreenEvent(String eventKey, String screen, ArrayList<String> parameters)
	{
		super.trackCurrentScreenEvent(eventKey, screen, parameters);
		// The screen argument is handed to the superclass only; the event itself carries just the
		// label taken from the parameters.
		trackEvent(eventKey, labelContext(labelForParameters(parameters)));
	}
	
	@Override
	public void trackCurrentScreenEvent(String eventKey, ArrayList<String> parameters)
	{
		super.trackCurrentScreenEvent(eventKey, parameters);
		trackEvent(eventKey, labelContext(labelForParameters(parameters)));
	}
    
    @Override
    public void trackCustomHTMLInteraction(String url)
    {
        super.trackCustomHTMLInteraction(url);
        trackEvent("CustomHTMLInteraction", labelContext(url));
    }
    
    @Override
    public void trackDeepLinkOpened(Uri uri)
    {
        super.trackDeepLinkOpened(uri);
        // A null URI becomes a null label, which fullContext then leaves out of the map.
        trackEvent("DeepLinkOpened", labelContext(uri != null ? uri.toString() : null));
    }
	
	@Override
    public void trackDeveloperEvent(String description)
    {
        super.trackDeveloperEvent(description);
        trackEvent("DeveloperEvent", labelContext(description));
    }
	
	@Override
	public void trackDocumentOpen(Document doc)
	{
		super.trackDocumentOpen(doc);
		trackEvent("EditionOpened", docContext(doc));		
	}

	@Override
	public void trackDownloadAction(Document doc)
	{
		super.trackDownloadAction(doc);
		trackEvent("DownloadClicked", docContext(doc));
	}
	
	@Override
	public void trackDownloadCancelled(Document doc)
	{
		super.trackDownloadCancelled(doc);
		trackEvent("DownloadCancelled", docContext(doc));
	}
	
	@Override
	public void trackDownloadEnd(Document doc)
	{
		super.trackDownloadEnd(doc);
		trackEvent("DownloadCompleted", docContext(doc));		
	}

	@Override
	public void trackDownloadError(Document doc, String desc, URL url)
	{
		super.trackDownloadError(doc, desc, url);
		
		// A missing part is shown as "?", so the label keeps the "desc: url" shape; for example,
		// desc "Timeout" with no URL gives "Timeout: ?".
		String label = StringUtils.machineFormat("%s: %s",
				desc != null ? desc : "?",
				    url != null ? url : "?");
		
		trackEvent("DownloadError", fullContext(label, null, doc, null, 0, null, null));
	}
	
	@Override
	public void trackDownloadFailed(Document doc)
	{
		super.trackDownloadFailed(doc);
		trackEvent("DownloadFailed", docContext(doc));
	}
	
	@Override
	public void trackDownloadStart(Document doc)
	{
		super.trackDownloadStart(doc);
		trackEvent("DownloadStarted", docContext(doc));		
	}
	
	@Override
	public void trackExternalLinkOpened(String url)
	{
		super.trackExternalLinkOpened(url);
		trackEvent("ExternalLinkOpened", labelContext(url));
	}
	
	@Override
	public void trackFilterClicked(String filter)
	{
		super.trackFilterClicked(filter);
		trackEvent("Filter", labelContext(filter));
	}

	@Override
	public void trackFirstRun()
	{
		super.trackFirstRun();
		trackEvent("FirstRun", baseContext());
	}
	
	@Override
    public void trackFullScreenImage(String url)
    {
		super.trackFullScreenImage(url);
		trackEvent("FullScreenImage", labelContext(url));
    }
	
	@Override
	public void trackLogin()
	{
		super.trackLogin();
		trackEvent("Login", baseContext());
	}
	
	@Override
	public void trackLoginFailedWithError(AuthError error)
	{
		super.trackLoginFailedWithError(error);
		
		// Codes not listed below leave the label null, so the LoginFailed event is sent with no
		// label key at all.
		String errorLabel = null;
		int errorCode = error.code();
    	switch (errorCode)
    	{
	    	case -2:                            errorLabel = "KGAuthErrorNetworkFailure"; break;
			case -9:                            errorLabel = "KGAuthErrorNoInternetConnection"; break;
			case -7:                            errorLabel = "KGAuthErrorSignIn"; break;
			case -4:                            errorLabel = "KGAuthErrorSubscriptionExpired"; break;
			case -1:                            errorLabel = "KGAuthErrorUnknown"; break;
    	}
		
		trackEvent("LoginFailed", labelContext(errorLabel));		
	}

	@Override
	public void trackLogout()
	{
		super.trackLogout();
		trackEvent("Logout", baseContext());
	}
	
	@Override
	public void trackMobileDownloadsChanged(boolean allowed)
	{
		super.trackMobileDownloadsChanged(allowed);
		trackEvent("AutoMobileDownloadsAllowed", labelContext(allowed ? "YES" : "NO"));
	}
	
	@Override
	public void trackNavigatorHidden(boolean hidden)
	{
		super.trackNavigatorHidden(hidden);
		// One boolean chooses between two event names, so opening and closing are counted as
		// separate events instead of one event with a flag.
		trackEvent(hidden ? "NavigatorClosed" : "NavigatorOpened", baseContext());
	}
	
	@Override
	public void trackNavigatorItemClicked()
	{
		super.trackNavigatorItemClicked();
		trackEvent("NavigatorItemClicked", baseContext());
	}
	
	@Override
	public void trackNightModeChanged(boolean nightMode)
	{
		super.trackNightModeChanged(nightMode);
		trackEvent("NightMode", labelContext(nightMode ? "YES" : "NO"));
	}
    
	@Override
	public void trackNotificationsChanged(boolean allowed)
	{
		super.trackNotificationsChanged(allowed);
		trackEvent("NotificationsAllowed", labelContext(allowed ? "YES" : "NO"));
	}
	
	@Override
	public void trackOPDSFeedChecked(String feed)
	{
		super.trackOPDSFeedChecked(feed);
		trackEvent("OPDSFeedChecked", labelContext(feed));
	}
	
	@Override
	public void trackOPDSFeedError(String feed)
	{
		super.trackOPDSFeedError(feed);
		trackEvent("OPDSFeedError", labelContext(feed));
	}
	
	@Override
	public void trackPreviewAction(Document doc)
	{
		super.trackPreviewAction(doc);
		trackEvent("PreviewClicked", docContext(doc));
	}
	
	@Override
	public void trackPreviewOpen(Document doc)
	{
		super.trackPreviewAction(doc);
		trackEvent("PreviewOpened", docContext(doc));		
	}
	
	@Override
	public void trackPromoClicked(String product)
	{
		super.trackPromoClicked(product);
		trackEvent("PromoClicked", labelContext(product));
	}
	
	@Override
	public void trackRefreshAction(Document doc)
	{
		super.trackRefreshAction(doc);
		trackEvent("RefreshClicked", docContext(doc));
	}
	
	@Override
	public void trackRemoveFromScrapbook(Scrapbook scrapbook)
	{
		super.trackRemoveFromScrapbook(scrapbook);
		Document doc = DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid"));
		trackEvent("RemoveFromScrapbook", fullContext(null, null, doc, null, 0, null, null));		
	}
	
	@Override
	public void trackSearchOpened()
	{
		super.trackSearchOpened();
		trackEvent("SearchOpened", baseContext());
	}
	
	@Override
	public void trackSearchPerformed(SearchControl search)
	{
		super.trackSearchPerformed(search);
		// A null search control gives a null label, and no label key is added.
		trackEvent("SearchPerformed", labelContext(search != null ? search.searchTerm() : null));
	}
	
	@Override
	public void trackShare(PagedDocControl controller, String service, boolean success)
	{
		super.trackShare(controller, service, success);
		
		// With a null service no event is sent, although the superclass hook has already been
		// called.
		if (service != null)
		{
			Document doc = DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid"));
			// The success flag chooses the event name; the controller adds page context next to
			// the edition looked up from the shared context.
			trackEvent(success ? "Share" : "ShareFailed", fullContext(null, controller, doc, null, 0, null, null));
		}
	}
	
	@Override
	public void trackShareOpened()
	{
		super.trackShareOpened();
		trackEvent("ShareOpened", baseContext());
	}
	
	@Override
	public void trackSingleIssuePurchase(String productID, String currency, double price, 
										String purchaseID, String transactionIDPrefix)
	{
		super.trackSingleIssuePurchase(productID, currency, price, purchaseID, transactionIDPrefix);
		// The purchase ID goes into the transaction-id slot and the transaction ID prefix goes
		// into the store-provider slot of fullContext, so those are the keys where they appear.
		trackEvent("SingleIssuePurchase", fullContext(productID, null, null, currency, price, purchaseID, transactionIDPrefix));
	}
	
	@Override
	public void trackSubscriptionAction()
	{
		super.trackSubscriptionAction();
		trackEvent("SubscriptionClicked", baseContext());	
	}
	
	@Override
	public void trackSubscriptionChosen(String productID)
	{
		super.trackSubscriptionChosen(productID);
		trackEvent("SubscriptionChosen", labelContext(productID));
	}
	
	@Override
	public void trackSubscriptionPurchase(String productID, String currency, double price, 
										String purchaseID, String transactionIDPrefix)
	{
		super.trackSubscriptionPurchase(productID, currency, price, purchaseID, transactionIDPrefix);
		trackEvent("SubscriptionPurchase", fullContext(productID, null, null, currency, price, purchaseID, transactionIDPrefix));		
	}
	
	@Override 
	public void trackTabTapped(String tabName)
	{
		super.trackTabTapped(tabName);
		trackEvent("TabTapped", labelContext(tabName));
	}
	
	@Override
	public void trackTableOfContentsHidden(boolean hidden)
	{
		super.trackTableOfContentsHidden(hidden);
		trackEvent(hidden ? "TableOfContentsClosed" : "TableOfContentsOpened", baseContext());
	}
	
	@Override
	public void trackTableOfContentsItemClicked()
	{
		super.trackTableOfContentsItemClicked();
		trackEvent("TableOfContentsItemClicked", baseContext());
	}
	
	@Override
	public void trackTextResize(String textSize)
	{
		super.trackTextResize(textSize);
		trackEvent("TextResize", labelContext(textSize));
	}
	
	@Override
	public void trackUpdateAction(Document doc)
	{
		super.trackUpdateAction(doc);
		trackEvent("UpdateClicked", docContext(doc));
	}
	
	@Override
	public void trackUserDataCapture()
	{
		super.trackUserDataCapture();
		trackEvent("UserDataCapture", baseContext());
	}
    
    @Override
    public void trackUserDataCaptureFailedWithError(Exception err)
    {
        super.trackUserDataCaptureFailedWithError(err);
        // If the exception is null, the label is "?" rather than being left out.
        trackEvent("UserDataCaptureFailed", labelContext(err != null ? err.toString() : "?"));        
    }
	
	@Override
	public void trackUserDataCaptureSkipped()
	{
		super.trackUserDataCaptureSkipped();
		trackEvent("UserDataCaptureSkipped", baseContext());
	}
	
	@Override
	public void trackWifiDownloadsChanged(boolean allowed)
	{
		super.trackWifiDownloadsChanged(allowed);
		trackEvent("AutoWifiDownloadsAllowed", labelContext(allowed ? "YES" : "NO"));
	}	
	
	/* context attribute keys */
	
	
	public static final String ContextStoreProvider = "KGAnalyticsContextStoreProvider";
	/**
	 * These key names are used by fullContext when it writes label and purchase attributes, so
	 * changing one changes the attribute name that subclasses receive in the map.
	 */
	public static final String ContextCurrency = "KGAnalyticsContextCurrency";
	public static final String ContextPrice = "KGAnalyticsContextPrice";
	public static final String ContextTransactionId = "KGAnalyticsContextTransactionId";
	public static final String ContextLabel = "KGAnalyticsContextLabel";
	
	/* internal utilities */
	
	// label is the trimmed text after the last ':' of the first parameter
	protected String labelForParameters(ArrayList<String> parameters)
	{
		// A null or empty list yields null, which callers pass on as a label that fullContext does
		// not write.
		if (parameters != null && parameters.size() > 0)
		{
			// Only the first parameter is read; for example, "Section: Sports" splits into
			// "Section" and " Sports", and trimming gives "Sports". A string with no ':' is
			// returned whole, trimmed.
			ArrayList<String> parts = StringUtils.componentsSeparatedByString(parameters.get(0), ":");
			String last = parts != null ? parts.get(parts.size() - 1) : "";
			return StringUtils.stringByTrimmingWhitespaceCharacters(last);
		}
		
		return null;
	}
	
	/**
	 * Unlike fullContext, this map has no page context and no label, only the shared context and
	 * the custom user and screen properties.
	 */
	protected HashMap<String, Object> baseContext()
	{
		Dictionary context = new Dictionary();
		
		// The sources are merged in order, so a key found in several sources ends up with the
		// value from the last one: screen properties win over user properties, which win over the
		// shared context.
		mergeDictionaries(context, context());
		mergeDictionaries(context, customUserProperties());
		mergeDictionaries(context, customScreenProperties());
				
		return context.map();
	}
	
	protected HashMap<String, Object> docContext(Document doc)
	{
		// This is fullContext with only the document set; a price of 0 is below the threshold, so
		// no price key is written.
		return fullContext(null, null, doc, null, 0, null, null);
	}
	
	private HashMap<String, Object> audioContext(AudioItem item, Long elapsed, Long duration)
	{
		// The title goes in as the label, so every audio event carries the track title under
		// ContextLabel.
		HashMap<String, Object> context = labelContext(item.getTitle());
		
		// times are given in milliseconds and reported in seconds
		if (elapsed != null)
		{
			// A value of zero or less is reported as the string "NaN", not "0"; for example, 95500
			// ms becomes "95", because integer division drops the fraction.
			String elapsedStr = elapsed > 0 ? Long.toString(elapsed / 1000) : "NaN";
			context.put("KGAnalyticsContextAudioElapsedSeconds", elapsedStr);
		}
		
		if (duration != null)
		{
			// Total time follows the same rule: positive millisecond values become whole seconds,
			// and zero or negative values become "NaN".
			String durationStr = duration > 0 ? Long.toString(duration / 1000) : "NaN";
			context.put("KGAnalyticsContextAudioTotalSeconds", durationStr);
		}		
		
		return context;
	}
	
	protected HashMap<String, Object> labelContext(String label)
	{
		// Passing 0 as the price and nulls for everything else means only the label is added to
		// the shared, page, user and screen attributes.
		return fullContext(label, null, null, null, 0, null, null);
	}
	
	/**
	 * Writes happen in this order: shared context, then page context, then the explicit label and
	 * purchase fields, then custom user and screen properties. Because later writes replace
	 * earlier ones with the same key, a custom property that uses a ContextLabel-style key would
	 * replace the explicit value.
	 */
	protected HashMap<String, Object> fullContext(String label, PagedDocControl controller, Document doc, String currency, double price, String transactionID, String storeID)
	{
		Dictionary context = new Dictionary();
		mergeDictionaries(context, context());
		// Page context is merged over the shared context, so page-level values replace shared
		// values that have the same key.
		mergeDictionaries(context, contextForPage(controller, doc));
		
		// Each explicit field is written only if present, so a null argument leaves out the key
		// instead of storing null.
		if (label != null)
		{
			context.setObject(label, ContextLabel);
		}
		
		if (currency != null)
		{
			context.setObject(currency, ContextCurrency);
		}
		
		// Zero and negative prices are left out, which is how callers that pass 0 avoid adding a
		// price key.
		if (price > 0)
		{
			context.setObject(price, ContextPrice);
		}
		
		if (transactionID != null)
		{
			context.setObject(transactionID, ContextTransactionId);
		}
		
		if (storeID != null)
		{
			context.setObject(storeID, ContextStoreProvider);
		}
		
		// Custom properties are merged last, after the event-specific fields, which matches the
		// precedence used in baseContext.
		mergeDictionaries(context, customUserProperties());
		mergeDictionaries(context, customScreenProperties());
		
		return context.map();
	}
	
	protected static void mergeDictionaries(Dictionary destination, Dictionary source)
	{
		// Each key from the source is written into the destination one by one, so a key already in
		// the destination is given the source's value.
		for (String key : source.allKeys())
		{
			Object value = source.objectForKey(key);
			destination.setObject(value, key);
		}
	}
}
