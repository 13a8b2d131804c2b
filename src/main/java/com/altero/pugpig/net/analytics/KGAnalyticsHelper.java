/*
 * Turns app notifications into calls on one KGAnalytics backend, through a shared instance built
 * by createSharedInstanceWithAnalytics. That setup subscribes to auth-change notifications and to
 * document download start, success and fail notifications. Each document's download progress is a
 * bit mask keyed by its uuid in a Dictionary, and the whole Dictionary is written to a file under
 * the caches directory after every change. Purchase and subscription changes are matched to the
 * purchases manager's store authorisations to add price, currency and transaction id. Page views
 * come from observing the pageNumber of one PagedDocControl at a time.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotImplementedException;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

public class KGAnalyticsHelper {
	
	/**
	 * Bit flags combined into the one Integer stored per document uuid: downloading is 0x01,
	 * processing is 0x02 and background (automatic download) is 0x80.
	 */
	private static final int KGAnalyticsHelperDownloadStateTrackedDownloading  = 0x01;
	private static final int KGAnalyticsHelperDownloadStateTrackedProcessing   = 0x02;
	private static final int KGAnalyticsHelperDownloadStateBackground          = 0x80;
	
	private static KGAnalyticsHelper sharedInstance = null;
	
	public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics) 
	{
		sharedInstance = (KGAnalyticsHelper) new KGAnalyticsHelper().initWithAnalytics(analytics);
		return sharedInstance;
	}
	
	public static KGAnalyticsHelper sharedInstance() 
	{
		return sharedInstance;
	}
	
	/**
	 * Builds the named class as a KGAnalytics and initialises it with config. Any exception from
	 * the lookup or from init is logged and gives null, so callers must handle a null result.
	 */
	public static KGAnalytics customAnalyticsClass(String className, Dictionary config) 
	{
		KGAnalytics analytics = null;
		
		try {
			analytics = PPCustomClassHelper.instanceFromName(className,
					"com.altero.pugpig.net.analytics", KGAnalytics.class);
			
			analytics.init(config);
		} catch (Exception e) {
			PPLog.Log("customAnalyticsClass: ERROR: %s", e.getLocalizedMessage());
			analytics = null;
		}
		
		return analytics;
	}
	
	private PagedDocControl pageControl;
	private ViewController slideshow;
	private String slideshowSourceScreen;
	private Document currentDocument;
	private KGAnalytics analytics;
	private boolean tracking;
	private Dictionary trackedDownloadingDocumentStates;
	private String trackedDownloadsCachePath;

	/**
	 * A failure is reported only when the document says it failed and its state has the
	 * downloading or processing bit. Either way the entry is removed and saved, so the next start
	 * for that uuid is tracked again.
	 */
	private void downloadDidFail(Notification notification) 
	{
		Document doc = (Document) notification.object();
		if (doc.downloadFailed())
		{
			Integer existingState = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
			// Worked example: a state of 0x81 masked with 0x03 gives 0x01, so both
			// trackAutoDownloadFailed and trackDownloadFailed are sent. A state of 0x80 masked
			// with 0x03 gives 0, so the call is only logged as overtracking.
			if ((existingState & (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0)
			{
				PPLog.Log("Analytics: %s overtracking a download fail", doc.uuid());
			} else {
				if ((existingState & KGAnalyticsHelperDownloadStateBackground) != 0) 
				{
					analytics.trackAutoDownloadFailed(doc);
				}
				analytics.trackDownloadFailed(doc);
			}
		}

		trackedDownloadingDocumentStates.removeObjectForKey(doc.uuid());
		writeTrackedDownloadStates();
	}

	/**
	 * A start is accepted only when no bit other than background is set, so a download already
	 * being tracked is not counted twice. For example, 0x80 becomes 0x81 and sends both start
	 * events, while 0x01 is only logged.
	 */
	private void downloadDidStart(Notification notification) 
	{
		Document doc = (Document) notification.object();
		Integer existingState = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
		if ((existingState & ~KGAnalyticsHelperDownloadStateBackground) == 0) 
		{
			// The background bit is kept so the success and failure handlers can later send the
			// automatic-download events as well.
			Integer newState = existingState | KGAnalyticsHelperDownloadStateTrackedDownloading;
			trackedDownloadingDocumentStates.setInteger(newState,doc.uuid());
			writeTrackedDownloadStates();
			
			if ((newState & KGAnalyticsHelperDownloadStateBackground) != 0) 
			{
				analytics.trackAutoDownloadStart(doc);
			}
			
			analytics.trackDownloadStart(doc);
		} else {
			PPLog.Log("Analytics: %s would have failed to track downloading state", doc.uuid());
		}
	}
	
	/**
	 * Same checks as downloadDidFail but with no downloadFailed test. The entry is always removed
	 * and saved afterwards.
	 */
	private void downloadDidSucceed(Notification notification) 
	{
		Document doc = (Document) notification.object();
		Integer existingState = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
		if ((existingState & (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0) 
		{
			PPLog.Log("Analytics: %s overtracking a download end", doc.uuid());
		} else {
			if ((existingState & KGAnalyticsHelperDownloadStateBackground) != 0) 
 {
				analytics.trackAutoDownloadEnd(doc);
			}
			analytics.trackDownloadEnd(doc);
		}

		trackedDownloadingDocumentStates.removeObjectForKey(doc.uuid());
		writeTrackedDownloadStates();
	}

/**
 * Handlers are registered by their method names as strings, so renaming a handler method stops it
 * from receiving notifications. The saved states are loaded after registration.
 */
private Object initWithAnalytics(KGAnalytics analytics) 
	{
		trackedDownloadsCachePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGAnalyticsTrackedDownloads");
		FileManager.createDirectoryAtPath(FileManager.cachesDirectoryPath(), true);
		this.analytics = analytics;
		
		NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification", null);
		
		NotificationCenter.addObserver(this, "downloadDidStart", Document.DownloadDidStartNotification, null);
		NotificationCenter.addObserver(this, "downloadDidSucceed", Document.DownloadDidSucceedNotification, null);
		NotificationCenter.addObserver(this, "downloadDidFail", Document.DownloadDidFailNotification, null);
		
		trackedDownloadingDocumentStates = Dictionary.withContentsOfFile(trackedDownloadsCachePath);
		// A missing or unreadable state file gives null, so tracking starts from an empty map.
		if (trackedDownloadingDocumentStates == null) 
		{
			trackedDownloadingDocumentStates = new Dictionary();
		}

		return this;
	}

	/**
	 * Reads identifier, type, provider and extra from userInfo. A purchase uses the single-issue
	 * store and a subscribe uses the subscription store, and each sends its store's price,
	 * currency and transaction id. Any other type only syncs subscriber state. When the store is
	 * missing the change is only logged.
	 */
	private void paymentQueueUpdatedTransactions(Notification notification)
	{
		if (notification == null || notification.userInfo() == null) return;
		
		String liveIssueID = (String)notification.userInfo().objectForKey("identifier");
		Authorisation.ChangeType changeType = (Authorisation.ChangeType)notification.userInfo().objectForKey("type");
		String storeSource = (String)notification.userInfo().objectForKey("provider");
		
		Object transaction = notification.userInfo().objectForKey("extra");
		
		if (changeType == Authorisation.ChangeType.purchase) 
		{
			KGMultipleStoreAuthorisation store = PPPurchasesManager.sharedManager().appStoreSingleAuth;
			if (store != null) 
			{
				PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - purchase tracked (%s) (%s)", liveIssueID, storeSource);
				analytics.trackSingleIssuePurchase(liveIssueID, 
						store.getPriceCurrency(liveIssueID), 
						store.getPriceValue(liveIssueID),
						store.getTransactionId(transaction), 
						storeSource);
			} else {
				PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no purchase store found (%s) (%s)", liveIssueID, storeSource);
			}
		} 
		else if (changeType == Authorisation.ChangeType.subscribe) 
		{
			KGMultipleStoreSubscriptionAuthorisation store = PPPurchasesManager.sharedManager().appStoreSubsAuth;
			if (store != null) 
			{
				PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - subscription tracked (%s) (%s)", liveIssueID, storeSource);
				analytics.trackSubscriptionPurchase(liveIssueID, 
						store.getPriceCurrency(liveIssueID), 
						store.getPriceValue(liveIssueID),
						store.getTransactionId(transaction), 
						storeSource);
				// Receipt registration is offered only after a subscription purchase has been
				// tracked.
				RegisterReceiptViewController.offerReceiptRegistrationIfPossible();
			} else {
				PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no subscription store found (%s) (%s)", liveIssueID, storeSource);
			}
		}
		else
		{
			// Catch all
			analytics.syncSubscriberState();
			PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - unhandled changeType %s (%s) (%s)", changeType, liveIssueID, storeSource);
		}
	}

	private void writeTrackedDownloadStates() 
	{
		trackedDownloadingDocumentStates.writeToFile(trackedDownloadsCachePath);
	}

	protected Object init() {
		return this;
	}

	/**
	 * Sets the background bit and keeps any other bits, for example 0 becomes 0x80. It must run
	 * before the download's start notification for the start to be reported as automatic too.
	 */
	public void markAutomaticDocumentDownload(Document doc) 
	{
		Integer originalState = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
		Integer newState = originalState | KGAnalyticsHelperDownloadStateBackground;
		trackedDownloadingDocumentStates.setInteger(newState, doc.uuid());
		writeTrackedDownloadStates();
	}
	
	/**
	 * keyPath and changes are ignored. The source is matched by identity against the observed page
	 * control, and the page view is sent with the document stored when observation began.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary changes, Object context) 
	{
		if (object == pageControl) 
		{
			analytics.setPageViewInPageControl(pageControl, currentDocument);
		}
		else if (object == slideshow) 
		{
			throw new NotImplementedException();
		}
	}

	/**
	 * Detaches any earlier page control first, so at most one control is observed. The document
	 * and control are stored before the observer is added, so the first callback already sees
	 * them.
	 */
	public void startUpdatingScreensForPageControl(PagedDocControl pageControl, Document currentDocument)
	{
		stopUpdatingScreensForPageControl();
		
		this.currentDocument = currentDocument;
		this.pageControl = pageControl;
		
		pageControl.addObserver(this, "pageNumber", 0, null);
	}
	
	public void startUpdatingScreensForSlideshow(ViewController slideshow) 
	{
		throw new NotImplementedException();
	}

	/**
	 * When no control is attached, nothing is removed. currentDocument is cleared in both cases.
	 */
	public void stopUpdatingScreensForPageControl() 
	{
		if (pageControl != null)
		{
			pageControl.removeObserver(this, "pageNumber");
			pageControl = null;
		}
		currentDocument = null;
	}
	
	public void stopUpdatingScreensForSlideshow() 
	{
		throw new NotImplementedException();
	}
}
