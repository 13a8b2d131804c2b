/*
 * Acts as the app-wide delegate: it wires up crash tracking, configuration-driven providers and
 * download settings once at start-up, then keeps the active OPDS endpoint and its document list up
 * to date. Endpoint, preferences and per-document dates live in UserDefaults, with some values
 * also cached in fields that the getters fill lazily. Refreshes go through
 * refreshDocumentsAndDownload, whose response handler marks the primary document as new, may
 * auto-open it, and re-flags previously downloaded documents. Incoming deep links and promo links
 * pass through routeInternalAppUri, which picks a screen by URI host and defers the action to a
 * new start screen when no activity is running. Night-mode and font-size changes are queued and
 * applied one at a time at half-second intervals.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpig.CrashProvider;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.consent.PPConsentManager;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.analytics.KGLogAnalytics;
import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.sounds.AudioPlayerViewController;
import com.altero.pugpig.sounds.PPAudioUIEventListener;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.WebViewController;
import com.altero.pugpig.ui.userdetailscapture.UserCaptureRulesManager;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPDummyStreamHandler;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives consent updates through onConsentChanged, and its observer methods are registered by
 * name in didFinishLaunching.
 */
public class AppDelegate implements
		ApplicationDelegate,
		PPConsentManager.ContentChangedCallback
{
	public static boolean isAutomatedTesting = false;
	/**
	 * Set from config in init, finishReset and willEnterForeground. The OPDS response clears it
	 * after one auto-open, so each arming opens a new document at most once.
	 */
	public boolean shouldAutomaticallyOpenDocument;
	/**
	 * Set from the config storefront flag in init. It chooses the branch in returnToDocumentPicker
	 * and stops primaryDocument from falling back to the first document.
	 */
	public boolean hasDocumentPicker;
	/**
	 * Created in configurePushProvider. applyConfiguration runs that before
	 * configureAnalyticsProviders, so the PPUserData check there sees the current provider.
	 */
	public KGPushProvider pushProvider;
	/**
	 * Stays null unless the config names a consent class that can be instantiated, so callers
	 * check it before use.
	 */
	public PPConsentManager consentManager;

	/**
	 * Posted with the endpoint URL (possibly null) as its object whenever the endpoint is loaded
	 * from defaults or set.
	 */
	public static final String activeEndpointChangedNotification = "activeEndpointChangedNotification";

	/**
	 * A pending display change keyed by its notification name. The boolean constructor is for
	 * night mode and the int constructor carries a font-size index; the other field is left at its
	 * default.
	 */
	private class PagedDocTask
	{
		boolean toggle;
		String name;
		int integer;
		PagedDocTask(String n, boolean b) {name=n; toggle=b;}
		PagedDocTask(String n, int i) {name=n; integer = i;}
	};

	// Private
	private boolean loading;
	/**
	 * Cleared when an OPDS request starts and set in setOPDSUpdated once the response arrives.
	 */
	private boolean opdsUpdated;
	/**
	 * Created once by the first applyConfiguration and kept across later reconfigurations.
	 */
	private Scrapbook _scrapbook;
	/**
	 * Document-picker state held only in memory; nothing here persists it, so it starts over on
	 * each process start.
	 */
	private Dictionary _docPickerPosition;
	private int _docPickerFilterIndex = 0;
	private String _docPickerFilterName = null;
	/**
	 * True from reset() until finishReset has removed every document.
	 */
	private boolean resetting = false;
	/**
	 * UserDefaults key for the uuid of the document marked as new. setOPDSUpdated writes it and
	 * openDocument clears it.
	 */
	private static final String newDocumentKey = "PPNewDocumentUUID";
	/**
	 * Rebuilt by each configureUrlCommandProviders call. Only the default branch of
	 * routeInternalAppUri reads it.
	 */
	private ArrayList<PPCommandUrl> customCommandUrlProviders = null;
	/**
	 * Loaded lazily from defaults. Maps a document uuid to a list whose first element is the
	 * last-opened time in epoch milliseconds, stored as a string.
	 */
	private Dictionary documentLastOpenedDates;
	/**
	 * Toggled by the onResume and onPause observers. It gates the delayed auto-open in the OPDS
	 * response.
	 */
	private boolean isAppInForeground = false;
	/**
	 * An empty string caches "no forced code", so defaults are read only once while the value
	 * stays unset.
	 */
	private String cachedActiveForcedNetworkCountryCode;
	/**
	 * Expected as "user:password" because authorisedURLfromURL only uses it when it splits into
	 * exactly two parts. authChangeNotification compares it with the value from the purchases
	 * manager.
	 */
	private String activeGlobalAuthCredentials;
	public WeakReference<Document> documentBeingCancelled = new WeakReference<Document>(null);
	/**
	 * Makes init run only once, and keeps willEnterForeground from refreshing before init has
	 * finished.
	 */
	private boolean initialised = false;
	/**
	 * Set by every routeInternalAppUri call. Once set, it stops the delayed auto-open of a new
	 * document.
	 */
	private boolean hasHandledDeepLink = false;
	/**
	 * A null value means "read from defaults". While the stored endpoint is also null, every
	 * activeEndpoint call reads defaults again and posts the change notification again.
	 */
	private String cachedActiveEndpoint = null;
	/**
	 * Starts empty, so the first setActiveEndpointName call always passes a name to analytics.
	 */
	private String activeEndpointName = "";
	/**
	 * Keyed by task name, so a new request replaces a pending one of the same kind. For example,
	 * three quick font-size changes before the next run collapse into the last index.
	 */
	private ConcurrentHashMap<String, PagedDocTask> pagedDocTaskQueue = new ConcurrentHashMap<>();
	private boolean pagedDocTaskQueueRunning = false;
	/**
	 * Holds a URI between appAlreadyRunning and the start screen's callback, which copies the URI
	 * and then clears this field.
	 */
	private Uri deepLink = null;
	private boolean isClosingApp = false;

	/**
	 * The handler that was in place before ppCustomExceptionHandler was installed. Crashes are
	 * forwarded to it after the stack trace is saved.
	 */
	private Thread.UncaughtExceptionHandler ppOldExceptionHandler;


	/**
	 * Replaces any pending task with the same name. If the queue is idle it processes one task
	 * right away. It always returns true.
	 */
	private boolean addPagedDocTaskToQueue(PagedDocTask task)
	{
		pagedDocTaskQueue.put(task.name, task);
		if (!pagedDocTaskQueueRunning)
			processPagedDocTaskQueue();
		return true;
	}


	/**
	 * Handles one task per run and then schedules itself again 0.5 s later. A run that finds the
	 * queue empty clears the running flag. Example: night mode and text size queued together are
	 * applied about half a second apart, and an empty run another 0.5 s later ends the chain. The
	 * order follows the map's key order, not the order of requests.
	 */
	private void processPagedDocTaskQueue()
	{
		if (pagedDocTaskQueue.isEmpty())
		{
			pagedDocTaskQueueRunning = false;
			return;
		}

		pagedDocTaskQueueRunning = true;

		// Take first entry from the queue
		Enumeration<String> iterator = pagedDocTaskQueue.keys();

		String key = iterator.nextElement();
		if (key != null)
		{
			// Removing the task before applying it lets a request made during the change queue up
			// again instead of being lost.
			PagedDocTask task = pagedDocTaskQueue.remove(key);

			if (task != null)
			{
				// Task names other than these two are dropped without effect.
				switch (task.name)
				{
					case "PPNightModeChangeNotification":
						setNightModeImpl(task.toggle);
						break;
					case "PPTextSizeChangeNotification":
						setContentFontSizeImpl(task.integer);
						break;
				}
			}
		}

		// Chain another process run
		PPDispatchUtils.performNewSelectorAfterDelay(this, "processPagedDocTaskQueue", null, 0.5);
	}


	/**
	 * Order matters here: theme and config are reloaded first so every configure step reads fresh
	 * values, and purchases are set up before the global credentials are read from them. It is
	 * called from init and again from willEnterForeground when the dynamic bundle has changed.
	 */
	private void applyConfiguration()
	{
		// Reapply all theming & configuration
		PPTheme.reloadTheme();
		PPConfig.reloadConfig();
		configureConsentManager();
		configurePushProvider();
		configureAnalyticsProviders();
		configureUrlCommandProviders();
		PPPurchasesManager.sharedManager().setup();

		activeGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();

		// Create scrapbook
		if (_scrapbook == null)
		{
			_scrapbook = (Scrapbook) new Scrapbook().initWithPath("scrapbook");
		}

		// Register content fonts
		PPTheme.currentTheme().registerContentFonts();

		PPBrowserHelper.linksOpenInExternalBrowser = PPConfig.sharedConfig().openLinksInExternalBrowser();
	}


	/**
	 * Any document whose state is neither 0 nor 5 counts as active and blocks reconfiguration.
	 * With no documents, the result is true.
	 */
	private boolean canReapplyConfiguration()
	{
		boolean hasActiveDownload = false;
		for (Document doc : DocumentManager.sharedManager().documents())
		{
			if (doc.state() != 0 && doc.state() != 5)
				hasActiveDownload = true;
		}
		return !hasActiveDownload;
	}


	/**
	 * Iterates a copy so the loop is unaffected if archiving changes the manager's list.
	 * finishReset then waits for the archiving to settle.
	 */
	private void clearAllDocuments()
	{
		ArrayList<Document> documents = new ArrayList<Document>(DocumentManager.sharedManager().documents());
		for (Document doc : documents)
		{
			PPDocumentUtils.archive(doc);
		}
		finishReset();
	}


	/**
	 * Turns analytics on unless the config allows opt-out; with opt-out, the manager's current
	 * enabled state is left as it is. Endpoint providers go in as internal when marked Mandatory
	 * and as normal otherwise. Aggregate providers always go in as normal, and the log provider
	 * always as internal. The user-capture provider is added only when user-detail rules exist and
	 * the push provider is a PPUserData. Consenting providers are then enabled by name.
	 */
	private void configureAnalyticsProviders()
	{
		// Configure endpoints with analytics data
		PPConfig config = PPConfig.sharedConfig();
		KGAnalyticsManager manager = KGAnalyticsManager.sharedInstance();
		if (!config.enableAnalyticsOptOut())
			manager.setEnabled(true);

		KGAnalyticsHelper.createSharedInstanceWithAnalytics(KGAnalyticsManager.sharedInstance());

		// Configure endpoint-specific analytics classes
		Dictionary theDict = config.analyticsDictionary();
		if (!theDict.map().isEmpty())
		{
			for (String theEndpoint : theDict.allKeys())
			{
				theEndpoint = StringUtils.stringByTrimmingWhitespaceCharacters(theEndpoint);
				Dictionary theProviderDict = (Dictionary)theDict.objectForKey(theEndpoint);
				KGAnalytics customAnalytics = KGAnalyticsHelper.customAnalyticsClass(theEndpoint, theProviderDict);
				if (customAnalytics != null)
				{
					if (theProviderDict.boolForKey("Mandatory"))
						manager.addInternalAnalytics(customAnalytics);
					else
						manager.addAnalytics(customAnalytics);
				}
			}
		}

		// Configure aggregate analytics classes
		theDict = config.aggregateAnalyticsDictionary();
		if (!theDict.map().isEmpty())
		{
			for (String theAggregateProvider : theDict.allKeys())
			{
				theAggregateProvider = StringUtils.stringByTrimmingWhitespaceCharacters(theAggregateProvider);
				Dictionary theProviderDict = (Dictionary)theDict.objectForKey(theAggregateProvider);
				KGAnalytics customAnalytics = KGAnalyticsHelper.customAnalyticsClass(theAggregateProvider, theProviderDict);
				if (customAnalytics != null)
				{
					manager.addAnalytics(customAnalytics);
				}
			}
		}

		// Add the Log analytics class
		manager.addInternalAnalytics((KGAnalytics)new KGLogAnalytics().init());

		// If there are any user details be collected, or we have a PPUserData provider add an analytics
		// provider to create devices with the correct metadata
		if (config.userDetails().count() > 0 && pushProvider instanceof PPUserData)
		{
			manager.addInternalAnalytics(new UserCaptureRulesManager().
					initWithParameters((Dictionary)config.userDetails().objectForKey("Rules")));
		}

		if (consentManager != null)
		{
			ArrayList<String> aList = consentManager.consentingProviders();
			KGAnalyticsManager.sharedInstance().explictlyEnableProvidersByName(aList);
		}

		KGAnalyticsManager.sharedInstance().setAppName(Application.context().getString(R.string.app_name));
		// Produces a version string of the form "<app version> (Android PP <library version> rev
		// <build>)".
		KGAnalyticsManager.sharedInstance().setVersion(
				StringUtils.machineFormat("%s (Android PP %s rev %s)",
						PPAppUtils.versionName(),
						PPConfig.versionString(), PPConfig.versionBuild()));
	}


	/**
	 * Instantiates the class named under "Class", resolving it against the consent package. It
	 * then passes the whole dictionary and this object as the change callback. Without a class
	 * name, consentManager keeps its previous value.
	 */
	private void configureConsentManager()
	{
		Dictionary theDict = PPConfig.sharedConfig().consentProviderDictionary();
		if (theDict != null)
		{
			String theClassName = theDict.stringForKey("Class");
			if (!TextUtils.isEmpty(theClassName))
			{
				theClassName = StringUtils.stringByTrimmingWhitespaceCharacters(theClassName);
				consentManager = PPCustomClassHelper.instanceFromName(theClassName,
						"com.altero.pugpig.net.consent", PPConsentManager.class);

				if (consentManager != null)
				{
					consentManager.init(theDict, this);
				}
			}
		}
	}


	/**
	 * Removes "Class" from the dictionary before init, so the provider receives only its own
	 * parameters. The provider is registered with the push manager only if it could be
	 * instantiated.
	 */
	private void configurePushProvider()
	{
		PPConfig config = PPConfig.sharedConfig();
		KGPushProviderManager manager = KGPushProviderManager.sharedInstance();

		// First, push provider
		Dictionary pushProviderDict = config.pushProviderDictionary();
		if (pushProviderDict != null && !pushProviderDict.map().isEmpty())
		{
			String pushProviderName = (String)pushProviderDict.objectForKey("Class");
			if (pushProviderName != null && !pushProviderName.equals(""))
			{
				pushProviderName = StringUtils.stringByTrimmingWhitespaceCharacters(pushProviderName);
				pushProviderDict.removeObjectForKey("Class");
				pushProvider = PPCustomClassHelper.instanceFromName(pushProviderName,
						"com.altero.pugpig.net.pushnotification", KGPushProvider.class);

				if (pushProvider != null)
				{
					pushProvider.init(pushProviderDict);
					manager.addPushProvider(pushProvider);
				}
			}
		}
	}


	/**
	 * Each key names a command class, and its value is that class's parameter dictionary. Classes
	 * that cannot be instantiated are skipped.
	 */
	private void configureUrlCommandProviders()
	{
		customCommandUrlProviders = new ArrayList<>();
		Dictionary dict = PPConfig.sharedConfig().commandUrlProviders();
		if (dict != null)
		{
			for (String key: dict.allKeys())
			{
				PPCommandUrl commandUrlInstance = PPCustomClassHelper.instanceFromName(
						key.trim(), "com.altero.pugpig.products", PPCommandUrl.class);
				if (commandUrlInstance != null)
				{
					commandUrlInstance.initWithParameters((Dictionary)dict.objectForKey(key));
					customCommandUrlProviders.add(commandUrlInstance);
				}
			}
		}
	}

	/**
	 * On API 24 and above, this uses the first entry of the locale list; older versions fall back
	 * to the single configuration locale.
	 */
	private Locale currentLocale() {
		if (Build.VERSION.SDK_INT >= 24) {
			return Application.context().getResources().getConfiguration().getLocales().get(0);
		}
		return Application.context().getResources().getConfiguration().locale;
	}

	/**
	 * Prefers the SIM's country and falls back to the locale's country, then upper-cases the
	 * result (for example "gb" becomes "GB"). The result can be empty when the locale has no
	 * country.
	 */
	protected String deviceCountryCode()
	{
		// Try to use the SIM country code
		TelephonyManager tm = (TelephonyManager)Application.context().getSystemService(Context.TELEPHONY_SERVICE);
		String theCountryCode = tm != null ? tm.getSimCountryIso() : null;
		if (theCountryCode == null || theCountryCode.isEmpty())
		{
			// Otherwise, try to setup the country code from the device
			theCountryCode = currentLocale().getCountry();
		}
		return theCountryCode.toUpperCase(Locale.getDefault());
	}


	/**
	 * Logs the saved stack trace if there is one. It then tracks how many launches in a row have
	 * crashed, using launch numbers that initCrashHandler has already advanced for this run.
	 */
	private void didCrashOnLastRun()
	{
		UserDefaults defaults = new UserDefaults();
		int launchNumber = defaults.integerForKey("PPLaunchNumber");
		int lastCrashLaunchNumber = defaults.integerForKey("PPLastCrashLaunchNumber");
		int contiguousCrashesCount = defaults.integerForKey("PPContiguousCrashesCount");
		String lastCrashStackTrace = defaults.stringForKey("PPLastCrashStackTrace");

		if (!TextUtils.isEmpty(lastCrashStackTrace))
		{
			PPLog.Log("LAST CRASH: %s", lastCrashStackTrace);
		}
		else
		{
			PPLog.Log("CRASH happened on last run");
		}

		// Detect contiguous crashes
		if (lastCrashLaunchNumber == launchNumber - 2)  // "2", because `launchNumber` counted appdelegate creation
		{
			contiguousCrashesCount++;
			if (contiguousCrashesCount > 3)
			{
				PPLog.Log("WARNING: %s contiguous crashes detected.", 3);
				PPDynamicBundleManager.revertToDefaultBundle();
				contiguousCrashesCount = 0;
			}
		}
		else
		{
			contiguousCrashesCount = 0;
		}

		// Records the previous launch as the latest crashed one, for comparison on the next run.
		defaults.setInteger(launchNumber - 1, "PPLastCrashLaunchNumber");
		defaults.setInteger(contiguousCrashesCount, "PPContiguousCrashesCount");
		// Dropping the trace keeps the same crash from being logged again on a later launch.
		defaults.remove("PPLastCrashStackTrace");
		defaults.synchronize();
	}


	/**
	 * Observer for the OPDS-changed notification, registered by name in didFinishLaunching. It
	 * passes the new feed to global search.
	 */
	protected void feedChangedNotification(Notification notification)
	{
		OPDSFeed feed = (OPDSFeed)notification.object ();
		GlobalSearchViewController.configureWithFeed(feed);
	}


	/**
	 * While any document has state 6, it checks again every 2 s. After that it removes all
	 * documents and promos, schedules an endpoint pick if a view controller is on screen, re-arms
	 * auto-open and ends the reset.
	 */
	private void finishReset()
	{
		if (clearingDocuments())
		{
			PPDispatchUtils.performNewSelectorAfterDelay(this, "finishReset", null, 2.0);
		}
		else
		{
			DocumentManager.sharedManager().removeAllDocuments();
			PromoSlotsManager.sharedInstance().removeAllPromos();
			if (Application.topViewController() != null)
			{
				PPDispatchUtils.performNewSelectorAfterDelay(this, "pickEndpoint", null, 2.0);
			}

			shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();
			resetting = false;
		}
	}


	/**
	 * Scheduled 15 s after each OPDS response, so refresh requests during that window are ignored.
	 * willEnterForeground cancels the timer and calls this directly.
	 */
	private void finishedLoadingOPDS()
	{
		loading = false;
	}


	/**
	 * Advances PPLaunchNumber on every start before any crash check reads it. If the named crash
	 * provider class exists, it reports the previous crash. Otherwise a chained uncaught-exception
	 * handler records crashes and sets a flag for the next launch.
	 */
	private void initCrashHandler()
	{
		UserDefaults defaults = new UserDefaults();
		int launchNumber = defaults.integerForKey("PPLaunchNumber") + 1;
		defaults.setInteger(launchNumber, "PPLaunchNumber");
		defaults.synchronize();

		CrashProvider cp = PPCustomClassHelper.instanceFromName("CrashlyticsProvider",
				"com.altero.pugpig", CrashProvider.class);
		if (cp != null)
		{
			if (cp.didCrashDuringPreviousExecution())
			{
				didCrashOnLastRun();
			}

			cp.setCustomKey("PPVersion", PPConfig.versionName());
		}
		else
		{
			// No crash provider available - chain a custom crash handler
			 PPLog.Log("Will not initialise Crashlytics, chaining internal exception handler");
			 // Saved before replacing the default handler so crashes still reach it after being
			 // recorded.
			 ppOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			 Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ppCustomExceptionHandler(thread, e));
			 // The flag comes from ppCustomExceptionHandler on the previous run. It is removed
			 // before handling so the crash is processed only once.
			 if (defaults.boolForKey("PPDidCrashOnLastRun"))
			 {
				 defaults.remove("PPDidCrashOnLastRun");
				 defaults.synchronize();
				 didCrashOnLastRun();
			 }
		}
	}


	/**
	 * Also serves to load the shared map, which is filled from defaults or created empty. It
	 * returns null when the document has no entry, or when the stored time is missing, unparseable
	 * or 0.
	 */
	private Date lastOpenedDateForDocument(Document aDocument)
	{
		if (documentLastOpenedDates == null)
		{
			documentLastOpenedDates = new UserDefaults().dictionaryForKey("PPDocumentLastOpenedDates");
		}

		if (documentLastOpenedDates == null)
		{
			documentLastOpenedDates = new Dictionary();
		}

		ArrayList valuesList = (ArrayList)documentLastOpenedDates.objectForKey(aDocument.uuid());
		Date returnDate = null;

		if (valuesList != null && valuesList.size() > 0)
		{
			Long aLong = PPStringUtils.longFromString((String)valuesList.get(0), 0);
			if (aLong != 0)
				returnDate = new Date(aLong);
		}

		return returnDate;
	}


	/**
	 * Writes the crash flag and stack trace and flushes them before forwarding, so the next launch
	 * can report them. Without a previous handler, the exception goes no further.
	 */
	private void ppCustomExceptionHandler(Thread thread, Throwable e)
	{
		// Store stack trace for delivering to a server
		UserDefaults defaults = new UserDefaults();
		defaults.setBool(true, "PPDidCrashOnLastRun");
		defaults.setObject(Log.getStackTraceString(e), "PPLastCrashStackTrace");
		defaults.synchronize();
		if (ppOldExceptionHandler != null)
			ppOldExceptionHandler.uncaughtException(thread, e);
	}


	protected void onPause()
	{
		isAppInForeground = false;
	}


	protected void onResume()
	{
		isAppInForeground = true;
	}

	/**
	 * Compares the new credentials with the cached ones, treating two nulls as equal. Example:
	 * going from null to "u:p" stores the new value and schedules a document refresh after 2 s.
	 */
	protected void authChangeNotification()
	{
		String newCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();
		boolean credentialsExactMatch =
			(newCredentials == null && activeGlobalAuthCredentials == null) ||
			(newCredentials != null && activeGlobalAuthCredentials != null && newCredentials.equals(activeGlobalAuthCredentials));

		if (!credentialsExactMatch) {
			activeGlobalAuthCredentials = newCredentials;
			PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocuments", null, 2.0);
		}
	}

	/**
	 * Returns the first document whose attributes category contains a "primary" property. When
	 * none does and there is no document picker, it returns the first document. It returns null
	 * for an empty list, or when nothing matches and a picker is present.
	 */
	private Document primaryDocument()
	{
		Document aReturnDoc = null;
		ArrayList<Document> aDocs = DocumentManager.sharedManager().documents();

		if (aDocs != null && aDocs.size() > 0)
		{
			for (Document aDoc : aDocs)
			{
				String theAttribs = aDoc.categoryWithScheme("http://schema.pugpig.com/attributes");
				if (theAttribs != null && !theAttribs.isEmpty())
				{
					Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(theAttribs);
					if (dict.objectForKey("primary") != null)
					{
						aReturnDoc = aDoc;
						break;
					}
				}
			}

			// If no primary doc, assign first doc to return
			if (!hasDocumentPicker && aReturnDoc == null)
			{
				aReturnDoc = aDocs.get(0);
			}

		}
		return aReturnDoc;
	}


	/**
	 * Replaces Application's static "preferences" field through reflection with the shared
	 * preferences named "Pugpig.Application" in private mode. If the field is missing or
	 * inaccessible, the old preferences stay in place without any notice.
	 */
	private void resetUserPreferencesToGlobalName()
	{
		// Hack: change the preference name used to the global name
		try
		{
			Field field = Application.class.getDeclaredField("preferences");
			field.setAccessible(true);
			field.set(null, Application.context().getSharedPreferences("Pugpig.Application", 0));
		}
		catch (NoSuchFieldException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
	}


	/**
	 * With a single configured endpoint, its name is used whatever the URL is. Otherwise the name
	 * comes from the entry whose URL matches exactly, and "Default" is used when nothing matches.
	 * Analytics is told only when the name actually changes.
	 */
	private void setActiveEndpointName(String endpointURLString)
	{
		ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();

		String endpointName = null;
		if (endpoints.size() == 1)
		{
			endpointName = endpoints.get(0).stringForKey("Name");
		}
		else
		{
			for (Dictionary endpoint: endpoints)
			{
				String url = endpoint.stringForKey("URL");
				if (url.equals(endpointURLString))
				{
					endpointName = endpoint.stringForKey("Name");
					break;
				}
			}
		}

		if (endpointName == null)
			endpointName = "Default";

		if (!activeEndpointName.equals(endpointName))
		{
			KGAnalyticsManager.sharedInstance().setFeedName(endpointName);
			activeEndpointName = endpointName;
		}
	}


	/**
	 * Only the paged-task queue calls this. The index must be within the configured font sizes
	 * list. When the size changes, cached rendering is cleared, the value is stored, and analytics
	 * gets it to two decimals (1.5 is sent as "1.50").
	 */
	private void setContentFontSizeImpl(final int index)
	{
		// Check to see whether the new index is different to the current font size
		UserDefaults defaults = new UserDefaults();
		float oldFontsize = defaults.floatForKey("fontSize");

		ArrayList<Float> allFontSizes = PPConfig.sharedConfig().fontSizes();
		float newFontSize = allFontSizes.get(index);

		if (oldFontsize != newFontSize)
		{
			DocumentManager.sharedManager().clearRenderState();
			if (_scrapbook != null)
			{
				_scrapbook.clearRenderState();
			}

			defaults.setFloat(newFontSize, "fontSize");
			defaults.synchronize();

			KGAnalyticsManager.sharedInstance().trackTextResize(StringUtils.machineFormat("%.2f", newFontSize));
			NotificationCenter.postNotification("PPTextSizeChangeNotification", null);
		}
	}


	/**
	 * Does nothing when the stored mode already matches. Otherwise it clears cached rendering for
	 * documents and the scrapbook before storing the flag and posting the change.
	 */
	private void setNightModeImpl(boolean shouldEnable)
	{
		UserDefaults defaults = new UserDefaults();
		boolean old = defaults.boolForKey("KGNightMode");
		if (old != shouldEnable)
		{
			DocumentManager.sharedManager().clearRenderState();
			if (_scrapbook != null)
			{
				_scrapbook.clearRenderState();
			}

			defaults.setBool(shouldEnable, "KGNightMode");
			defaults.synchronize();
			KGAnalyticsManager.sharedInstance().trackNightModeChanged(shouldEnable);
			NotificationCenter.postNotification("PPNightModeChangeNotification", null);
		}
	}


	/**
	 * Builds the dialog on the top activity; any failure is logged and the prompt time is left
	 * untouched. The update button opens the app's store page, using the alternate scheme when the
	 * configured store name is "amazon".
	 */
	private void showApplicationUpdateRequestImpl()
	{
		// Any failure while showing the dialog is logged and ignored
		try
		{
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Application.topActivity());
			dlgBuilder.setTitle(PPStringUtils.get(R.string.pugpig_application_update_alert_title));
			dlgBuilder.setMessage(PPStringUtils.get(R.string.pugpig_application_update_alert_message));
			dlgBuilder.setCancelable(true);
			dlgBuilder.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_application_ignore), null);
			dlgBuilder.setPositiveButton(PPStringUtils.get(R.string.pugpig_button_application_update), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int which)
				{
					Activity currentActivity = Application.topActivity();
					boolean hasBeenHandled = false;
					Uri uri = null;
					if (currentActivity != null)
					{
						String packageName = currentActivity.getPackageName();
						uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);

						if (PPConfig.sharedConfig().storeName().equals("amazon"))
							uri = Uri.parse("amzn://apps/android?p=" + packageName);

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						if (intent.resolveActivity(currentActivity.getPackageManager()) != null)
						{
							currentActivity.startActivity(intent);
							hasBeenHandled = true;
						}
					}

					// No activity could handle the link, so resetting the time to 0 lets the next
					// check prompt again at once.
					if (!hasBeenHandled)
					{
						PPLog.Log("showApplicationUpdateRequest: Could not link to store: %s", uri);

						// Presumably, something went wrong - so we reset the "recently asked" flag
						UserDefaults userDefaults = new UserDefaults();
						userDefaults.setLong(0, "PPLastApplicationUpdateRequestTime");
						userDefaults.synchronize();
					}
				}
			});

			dlgBuilder.show();

			// Recorded only after show() has returned, so a dialog that failed to open does not
			// start the 24-hour wait.
			UserDefaults userDefaults = new UserDefaults();
			userDefaults.setLong(new Date().getTime(), "PPLastApplicationUpdateRequestTime");
			userDefaults.synchronize();

			PPLog.Log("showApplicationUpdateRequest: Upgrade dialog shown");
		}
		catch (Throwable thr)
		{
			PPLog.Log("showApplicationUpdateRequest: Unable to show upgrade dialog: %s", thr.getLocalizedMessage());
		}
	}


	private boolean showSettings(Intent intent)
	{
		showSettingsActivity(SettingsViewController.class, intent);
		return true;
	}


	/**
	 * Leaves any open document and closes a running detail screen. A settings screen that is
	 * already running only gets the new intent set on it and is not restarted. Otherwise the stack
	 * is popped to the listed classes and a new settings screen is added.
	 */
	private void showSettingsActivity(Class<? extends SettingsViewController> settingsControllerClass, Intent intent)
	{
		// Come back to the doc picker
		DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
		final Activity detailVC = Application.runningActivityOfType(DetailViewController.class);

		if (detailVC != null)
		{
			detailVC.finish();
		}

		final Activity settingsVC = Application.runningActivityOfType(settingsControllerClass);
		if (settingsVC != null)
		{
			settingsVC.setIntent(intent);
		}
		else
		{
			Class[] popToClasses = {
					StartViewController.class,
					DocumentPickerViewController.class,
					DocumentViewController.class,
					ScrapbookingViewController.class};

			Application.resetActivityStack(popToClasses);
			PPAppUtils.addViewController(intent);
		}
	}


	private boolean showSettingsTitle(String title)
	{
		Intent launcher = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));
		launcher.putExtra("MENU_OPTION_TITLE", title);
		return showSettings(launcher);
	}


	/**
	 * Calls lastOpenedDateForDocument first so the map is loaded. It then stores the current time
	 * and drops entries for uuids no longer in the manager. Example: stored {A, B}, manager holds
	 * {A, C}, C opened; the result is {A, C}.
	 */
	private void updateLastOpenedDateForDocument(Document aDocument)
	{
		// Make sure the dict is initialised
		lastOpenedDateForDocument(aDocument);

		// Now set the last opened date for our document
		ArrayList valuesList = new ArrayList();
		valuesList.add(String.valueOf(new Date().getTime()));

		documentLastOpenedDates.setObject(valuesList, aDocument.uuid());

		HashSet<String> documentUUIDs = new HashSet<>();
		for (Document document : DocumentManager.sharedManager().documents())
		{
			documentUUIDs.add(document.uuid());
		}

		// Remove extinct documents
		ArrayList<String> allKeys = documentLastOpenedDates.allKeys ();
		for (String key : allKeys)
		{
			if (!documentUUIDs.contains(key))
			{
				documentLastOpenedDates.removeObjectForKey(key);
			}
		}

		UserDefaults defaults = new UserDefaults();
		defaults.setObject(documentLastOpenedDates, "PPDocumentLastOpenedDates");
		defaults.synchronize();
	}


	/**
	 * Loads the endpoint from defaults on first use and posts the change notification. A stored
	 * URL that no longer matches a configured endpoint is cleared through setActiveEndpoint(null),
	 * which also starts a refresh. Preview-code URLs are kept because setPreviewEndpointWithCode
	 * builds them and they never appear in the config.
	 */
	public String activeEndpoint()
	{
		// Retrieve the currently selected OPDS endpoint
		if (cachedActiveEndpoint == null)
		{
			UserDefaults userDefaults = new UserDefaults();
			cachedActiveEndpoint = userDefaults.stringForKey("KGActiveEndpoint");
			NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);

			// If the active endpoint is set, we must check to see if it is still valid. It may be an
			// old endpoint that has been removed. If it currently selected endpoint was a code for a preview, we don't bother to check though.
			if (cachedActiveEndpoint != null)
			{
				ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
				boolean found = false;
				if (endpoints != null)
				{
					for (Dictionary endpoint : endpoints)
					{
						String url = endpoint.stringForKey("URL");
						if (cachedActiveEndpoint.equals(url))
						{
							found = true;
							break;
						}

					}
				}

				if (!found)
				{
					URL theURL = URLUtils.URLWithString(cachedActiveEndpoint);
					if (theURL == null || !theURL.getPath().startsWith("/pugpig_previews/codes/"))
					{
						setActiveEndpoint(null);
					}
				}
			}
		}

		return cachedActiveEndpoint;
	}


	/**
	 * Returns null when no code is set or the stored code is empty.
	 */
	public String activeForcedNetworkCountryCode()
	{
		if (cachedActiveForcedNetworkCountryCode == null)
		{
			String forcedCountryCode = new UserDefaults().stringForKey("KGPPForcedNetworkCountryCode");
			cachedActiveForcedNetworkCountryCode = (forcedCountryCode != null) ? forcedCountryCode : "";
		}
		return cachedActiveForcedNetworkCountryCode.length() > 0 ? cachedActiveForcedNetworkCountryCode : null;
	}


	public String activeGlobalAuthCredentials()
	{
		return activeGlobalAuthCredentials;
	}


	/**
	 * Saves the current index, rebuilds the filters and restores the index. A grouped filter whose
	 * dictionary holds only its class expands into dynamic filters. Every other filter is
	 * initialised with its dictionary. With no filter config, All, Downloaded and the dynamic
	 * filters are added.
	 */
	public void addFiltersToManager(PPDocumentPickerFilterManager manager)
	{
		// Reset manager, remembering previous index
		int currentFilterIndex = manager.currentFilterIndex();
		manager.reset();

		// Add filters
		ArrayList<Dictionary> theFilterViews = PPConfig.sharedConfig().filterProviders();
		boolean dynamicTabsAdded = false;

		if (theFilterViews != null && !theFilterViews.isEmpty())
		{
			for (Dictionary filterDict : theFilterViews)
			{
				String filterClassName = (String)filterDict.objectForKey("Class");
				if (filterClassName != null)
				{
					filterClassName = filterClassName.trim();
				}

				PPDocumentFilter docFilter = PPCustomClassHelper.instanceFromName(filterClassName, PPDocumentFilter.class);

				if (docFilter != null)
				{
					if (docFilter instanceof PPGroupedDocumentFilter && filterDict.count() == 1)
					{
						boolean indDynamicTabsAdded = PPGroupedDocumentFilter.addDynamicFiltersToManager(manager);
						// Keeps the flag true once any entry has added a tab.
						dynamicTabsAdded = (!dynamicTabsAdded ? indDynamicTabsAdded : dynamicTabsAdded);
					}
					else
					{
						docFilter.initWithParameters(filterDict);
						manager.addFilter(docFilter);
						dynamicTabsAdded = true;
					}
				}
			}
		}
		else
		{
			manager.addFilter(new PPAllDocumentFilter());
			manager.addFilter(new PPDownloadedDocumentFilter());
			PPGroupedDocumentFilter.addDynamicFiltersToManager(manager);
			dynamicTabsAdded = true;
		}

		// Reached when the configured filters added nothing, for example a lone grouped filter
		// whose dynamic expansion returned false, so the picker still has one tab.
		if (!dynamicTabsAdded)
		{
			// we add one (the all) if the config has not specified any filters
			manager.addFilter(new PPAllDocumentFilter());
		}

		manager.setCurrentFilterIndex(currentFilterIndex);
	}


	/**
	 * A missing key counts as allowed, so automatic downloads are on until the user turns them
	 * off.
	 */
	public boolean allowMobileAutomaticDownloads()
	{
		UserDefaults defaults = new UserDefaults();
		return (!defaults.keyExists("PPMobileAutomaticDownloads") || defaults.boolForKey("PPMobileAutomaticDownloads"));
	}


	public boolean allowWifiAutomaticDownloads()
	{
		UserDefaults defaults = new UserDefaults();
		return (!defaults.keyExists("PPWifiAutomaticDownloads") || defaults.boolForKey("PPWifiAutomaticDownloads"));
	}


	public boolean appIsInForeground()
	{
		return isAppInForeground;
	}

	public URL authorisedURLfromURL(URL url) {

		if (activeGlobalAuthCredentials != null) {
			URL endpointUrl = URLUtils.URLWithString(activeEndpoint());
			if (endpointUrl != null && endpointUrl.getUserInfo() == null) {


				if (url.getHost().equals(endpointUrl.getHost())) {
					String[] credentials = activeGlobalAuthCredentials.split(":");
					if (credentials.length == 2) {
						String host = url.getProtocol() + "://" + activeGlobalAuthCredentials + "@" + url.getHost();
						if (url.getPort() != -1) {
							host = host + ":" + url.getPort();

						}
						// getFile() keeps the query string together with the path.
						host = host + url.getFile();
						if (url.getRef() != null) {
							host = host + "#" + url.getRef();
						}

						url = URLUtils.URLWithString(host);

					}
				}
			}
		}

		return url;
	}


	/**
	 * The value is in days, as clearOldEditions shows. A user setting wins over the config
	 * default.
	 */
	public int autoArchiveDuration()
	{
		UserDefaults defaults = new UserDefaults();
		return defaults.keyExists("PPAutoArchiveDuration") ? defaults.integerForKey("PPAutoArchiveDuration") : PPConfig.sharedConfig().defaultAutoArchiveDuration();
	}


	public void captureUserDetails()
	{
		ViewLauncher launcher = ViewLauncher.launcherForClass(UserDetailsViewController.class);
		Intent intent = PPAppUtils.getViewControllerIntent(launcher);
		Application.context().startActivity(intent);
	}


	/**
	 * Clears content for downloaded documents whose last access is older than the threshold. Last
	 * access is the later of the download and open dates. Example: with 7 days, a document
	 * downloaded 10 days ago but opened 3 days ago is kept. A duration of 0 or less turns this
	 * off.
	 */
	public void clearOldEditions()
	{
		int autoArchiveDuration = autoArchiveDuration();
		if (autoArchiveDuration > 0)
		{
			// The 24L forces long arithmetic: 30 days comes to 2,592,000,000 ms, which would
			// overflow an int.
			Date outOfDateThreshold = new Date(System.currentTimeMillis() - autoArchiveDuration * 24L*60*60*1000);

			for (Document editionToCheck : DocumentManager.sharedManager().documents())
			{
				Date lastRead = null;
				if (editionToCheck.lastDownloadedDate() != null)
				{
					lastRead = editionToCheck.lastDownloadedDate();

					Date lastOpenedDate = lastOpenedDateForDocument(editionToCheck);
					if (lastOpenedDate != null)
					{
						if (lastOpenedDate.after(lastRead))
							lastRead = lastOpenedDate;
					}

					if (lastRead.before(outOfDateThreshold))
					{
						PPLog.Log("Auto-archiving expired document %s, last accessed on %s", editionToCheck.uuid(), lastRead.toString());
						editionToCheck.clearContent();
					}
				}
			}
		}
	}


	public void closeApp() {
		isClosingApp = true;
		Application.resetActivityStack();
	}


	/**
	 * Returns the zero-based index of the first configured size at or above the stored size.
	 * Example: sizes [0.8, 1.0, 1.2] give 1 for a stored 1.0 and 2 for 1.1. A stored size above
	 * every entry gives the last index, and an empty list gives -1.
	 */
	public int contentFontSize()
	{
		UserDefaults defaults = new UserDefaults();
		float fontSize = defaults.floatForKey("fontSize");

		// We now calculate the font size based on the config.
		int oneBasedIndex = -1;
		ArrayList<Float> fontSizes = PPConfig.sharedConfig().fontSizes();
		for (int i = 0; i < fontSizes.size(); i++)
		{
			if (fontSize <= fontSizes.get(i))
			{
				oneBasedIndex = i;
				break;
			}

			oneBasedIndex = i;
		}

		return oneBasedIndex;
	}


	public int docPickerFilterIndex()
	{
		return _docPickerFilterIndex;
	}


	public String docPickerFilterName()
	{
		return _docPickerFilterName;
	}


	public Dictionary docPickerPosition()
	{
		return _docPickerPosition;
	}


	public boolean handleDeepLink(Uri deepLink)
	{
		KGAnalyticsManager.sharedInstance().trackDeepLinkOpened(deepLink);
		return routeInternalAppUri(deepLink);
	}


	/**
	 * A null URL returns false without tracking anything.
	 */
	public boolean handleDeepLink(URL deepLink)
	{
		return deepLink != null && handleDeepLink(Uri.parse(deepLink.toExternalForm()));
	}


	public boolean hasDocuments()
	{
		return DocumentManager.sharedManager().documents().size() > 0;
	}


	public boolean hasUpdatedOPDS()
	{
		return opdsUpdated;
	}


	/**
	 * The launch counter, crash handling and protocol handlers are set up before anything else.
	 * The dynamic bundle loads before the config-dependent logging and applyConfiguration. The
	 * preferences swap also comes before applyConfiguration. Download settings are made before
	 * resumeDownloads, and the first refresh happens after them.
	 */
	public void init()
	{
		if (!initialised) {
			initCrashHandler();
			Application.registerProtocolHandler("internal-http", PPDummyStreamHandler.class);
			Application.registerProtocolHandler("internal-https", PPDummyStreamHandler.class);
			Application.registerProtocolHandler("external-http", PPDummyStreamHandler.class);
			Application.registerProtocolHandler("external-https", PPDummyStreamHandler.class);
			PPAppUtils.registerProtocolHandler("tel");
			DocumentManager.setCacheClass(PPFileURLCache.class);
			SingleFileDocumentType.register();
			PPDynamicBundleManager.loadDynamicBundle();
			PPLog.Log("Init: Pugpig: %s", PPConfig.versionName());
			PPLog.Log("Init: App: %s", PPConfig.appVersionExpanded(true));
			PPLog.Log("Init: App Meta: %s", PPConfig.appMetaData());
			PPLog.Log("Init: Android: %s", PPConfig.androidVersion());
			PPLog.Log("Init: Device: %s", PPConfig.deviceInfo());
			PPLog.Log("Init: WebView: %s", PPConfig.webViewVersion());
			PPLog.Log("Init: %s build", PPAppUtils.isPreviewApplication() ? "preview" : "standard");

			GarbageCollector.sharedGarbageCollector();

			resetUserPreferencesToGlobalName();
			applyConfiguration();

			DocumentManager.setUseCacheAge(true);
			Library.sharedLibrary().setActiveConnectionCountLimit(8);
			DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());
			DocumentManager.sharedManager().setUserAgent(String.format("%s on %s",
					DocumentManager.sharedManager().userAgent(),
					PPTheme.isPhone() ? "phone" : "tablet"));
			DocumentManager.sharedManager().resumeDownloads();

			UserDefaults defaults = new UserDefaults();
			// The first-run flag is stored straight away, so only the very first launch is tracked
			// as a first run.
			final boolean firstRun = !defaults.boolForKey("PPHasRunOnce");
			defaults.setBool(true, "PPHasRunOnce");
			defaults.synchronize();

			if (firstRun) {
				KGAnalyticsManager.sharedInstance().trackFirstRun();
			}


			// Check app notification status, and log if they change since we last looked
			boolean isEnabled = NotificationManagerCompat.from(Application.context()).areNotificationsEnabled();
			PPLog.Log("Notifications are %s", isEnabled ? "Enabled" : "Disabled");
			// A missing key counts as enabled. So the first launch records a change only when
			// notifications are off.
			if (isEnabled != (!defaults.keyExists("PPNotificationsEnabled") || defaults.boolForKey("PPNotificationsEnabled")))
			{
				defaults.setBool(isEnabled, "PPNotificationsEnabled");
				defaults.synchronize();
				KGAnalyticsManager.sharedInstance().trackNotificationsChanged(isEnabled);
			}

			// Instantiate the PromoSlotsManager
			PromoSlotsManager.sharedInstance();

			refreshDocuments();

			if (PPConfig.isDevelopmentMode()) {
				WebView.setWebContentsDebuggingEnabled(true);
			}

			PPDynamicBundleManager.updateBundle();

			// Both flags are set only after the first refreshDocuments call.
			hasDocumentPicker = PPConfig.sharedConfig().hasStorefront();
			shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

			PugpigAudioPlayer.setAnalyticsManager(KGAnalyticsManager.sharedInstance());

			PugpigAudioPlayer.setUIEventListener(new PPAudioUIEventListener());
			initialised = true;
		}
	}


	public boolean isLoading()
	{
		return loading;
	}


	public boolean isResetting()
	{
		return resetting;
	}


	/**
	 * Returns null when no uuid is stored or the manager no longer holds that document.
	 */
	public Document newDocument()
	{
		// Add New editions label to correct edition
		UserDefaults defaults = new UserDefaults();
		String newDocumentUUID = defaults.stringForKey(newDocumentKey);
		Document aReturnDoc = newDocumentUUID != null ? DocumentManager.sharedManager().documentWithUuid(newDocumentUUID) : null;

		return aReturnDoc;
	}


	// PPConsentManager.ContentChangedCallback
	public void onConsentChanged()
	{
		// A null list means consent is undetermined; it is logged that way and passed on
		// unchanged.
		ArrayList<String> aList = consentManager.consentingProviders();
		PPLog.Log("Consent updated: " + (aList != null ? StringUtils.componentsJoinedByString(aList, "/") : "(undetermined)"));
		KGAnalyticsManager.sharedInstance().explictlyEnableProvidersByName(aList);
	}


	public boolean openAudioPlayer()
	{
		PPAppUtils.startViewController(AudioPlayerViewController.class, null);
		return true;
	}


	public void openDocument(final Document document) {
			openDocument(document, null);

	}

	/**
	 * The document must not be null, because it is dereferenced below. The activity stack keeps
	 * the document screen only when the same document is already being read. Documents with a
	 * custom data source open their first page URL in the browser from the picker. All others open
	 * in the document screen, and tabbed documents start downloading before they open.
	 */
	public void openDocument(final Document document, final URL pageURL)
	{
		boolean shouldReset = true;
		if (document != null && document.equals(DocumentManager.sharedManager().currentlyReadingDocument())) // if reading the same doc, don't reset the stack
			shouldReset = false;

		// Reset the whole stack to our edition
		if (shouldReset)
			Application.resetActivityStack(StartViewController.class, DocumentPickerViewController.class);
		else
			Application.resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class);

		// mark as being "opened" last
		updateLastOpenedDateForDocument(document);

		// Clear the mark for newly downloaded docs
		UserDefaults defaults = new UserDefaults();
		String newDocumentUUID = defaults.stringForKey(newDocumentKey);
		if (document.uuid ().equals(newDocumentUUID))
		{
			defaults.remove(newDocumentKey);
			defaults.synchronize();
		}

		if (PPDocumentUtils.hasCustomDataSource (document)) {
			final DocumentDataSource ds = document.dataSource();
			// Return to the documents picker
			returnToDocumentPicker(new RunnableWith<ViewController>() {
				@Override
				public void run(ViewController thing) {
					PPBrowserHelper.openURL(ds.urlForPageNumber(0));
				}
			});

		} else {
			PPAppUtils.startViewController(DocumentViewController.class, new RunnableWith<DocumentViewController>() {
				public void run(DocumentViewController viewController) {
					// ensure that, if the doc is in the doc picker, we download it BEFORE requesting a preview
					if (PPConfig.sharedConfig().isTabbedDocument(document))
						PPDocumentUtils.download(document, false, PPDocumentUtils.RequestedBy.User);

					viewController.openDocument(document, pageURL);
				}
			});

		}
	}


	/**
	 * When search is a configured tab, the stack is popped to the listed screens first. Otherwise
	 * the search screen is started on top of the current stack.
	 */
	public void openGlobalSearch()
	{
		DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

		if (PPConfig.sharedConfig().hasTabOfType("search"))
		{
			Class<?>[] popToClasses = {StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class, GlobalSearchViewController.class};
			Application.resetActivityStack((Class<? extends Activity>[]) popToClasses);
		}

		PPAppUtils.startViewController(GlobalSearchViewController.class);
	}


	public boolean openScrapbook()
	{
		Class<?>[] popToClasses = {StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class};
		Application.resetActivityStack((Class<? extends Activity>[]) popToClasses);
		PPAppUtils.startViewController(ScrapbookingViewController.class, new RunnableWith<ScrapbookingViewController>() {
			public void run(ScrapbookingViewController viewController) {
				viewController.openScrapbook(_scrapbook);
			}
		});
		return true;
	}


	public void openWebViewTab(final Dictionary tabDict)
	{
		DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

		Class<?>[] popToClasses = {StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class, GlobalSearchViewController.class};
		Application.resetActivityStack((Class<? extends Activity>[]) popToClasses);
		PPAppUtils.startViewController(WebViewController.class, new RunnableWith<WebViewController>() {
			public void run(WebViewController viewController) {
				viewController.openTabWithConfig(tabDict);
			}
		});
	}


	/**
	 * Uses the stored endpoint if there is one. With one configured endpoint, that endpoint is
	 * selected. With several, it picks by each endpoint's "Autoselect Conditions" and shows the
	 * feed picker when none qualifies. It returns true whenever an endpoint is stored or the
	 * config lists any, even if the feed picker is shown.
	 */
	public boolean pickEndpoint()
	{
		boolean hasEndpoint = false;

		if (activeEndpoint() != null)
		{
			hasEndpoint = true;
		}

		if (hasEndpoint == false)
		{
			ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();

			if (endpoints != null && endpoints.size() > 0)
			{
				hasEndpoint = true;

				// We are going to automatically select an endpoint...
				// If there is only one, it is easy, otherwise we may need to
				// autoswitch depending on device location, or user settings.
				if (endpoints.size() == 1)
				{
					Dictionary onlyEndpoint = endpoints.get(0);
					String theURL = onlyEndpoint.stringForKey("URL");
					setActiveEndpoint(theURL);
				}
				else
				{
					// First, are we using the country code again?
					String countryCode = deviceCountryCode();

					Dictionary timeRegionConfigSection = null;

					UserDefaults defaults = new UserDefaults();
					// As soon as the first successful selection takes place,
					// the app is no longer "firstrun".
					boolean isFirstRun = !defaults.boolForKey("PPEndpointWasSelected");

					// Go through endpoints until we find a suitable match
					Iterator<Dictionary> iterator = endpoints.iterator();

					while (iterator.hasNext())
					{
						Dictionary endpoint = iterator.next();
						boolean isShowEndpoint = true;

						// Discard any endpoint that doesn't have conditions
						String endpointsTimeRegionsString = endpoint.stringForKey("Autoselect Conditions");

						if (endpointsTimeRegionsString == null)
						{
							continue;
						}

						// Check for "firstrun:" action - if the app is not in the first run,
						// this condition denies immediate selection of the endpoint
						if (endpointsTimeRegionsString.contains("firstrun:") && isFirstRun == false)
						{
							isShowEndpoint = false;
						}

						// Country code always wins
						if (endpointsTimeRegionsString.contains(countryCode) && isShowEndpoint)
						{
							timeRegionConfigSection = endpoint;
							break;
						}
						else if (endpointsTimeRegionsString.contains("*") && isShowEndpoint)
						{
							timeRegionConfigSection = endpoint;
						}
					}

					if (timeRegionConfigSection == null)
					{
						showFeedPicker();
					}
					else
					{
						// Found the endpoint
						String theURL = (String)timeRegionConfigSection.objectForKey("URL");
						// setActiveEndpoint also starts the OPDS refresh.
						setActiveEndpoint(theURL);
					}
				}
			}
		}

		if (activeEndpoint() != null)
		{
			setActiveEndpointName(activeEndpoint());
			showSplashScreen();
		}

		return hasEndpoint;
	}


	/**
	 * Only records the click. It always returns true so the caller treats the promo as handled.
	 */
	public boolean promoSlotClick(PromoSlot promo)
	{
		KGAnalyticsManager.sharedInstance().trackPromoClicked(promo.identifier());
		return true;
	}


	/**
	 * Records the click and routes the promo link like a deep link; a null link is ignored by
	 * routeInternalAppURL.
	 */
	public void promoSlotExecute(PromoSlot promo)
	{
		KGAnalyticsManager.sharedInstance().trackPromoClicked(promo.identifier());
		routeInternalAppURL(promo.link());
	}


	public void refreshDocuments()
	{
		refreshDocumentsAndDownload(false);
	}


	/**
	 * Starts an OPDS request only when an endpoint URL exists and no load is in progress. With no
	 * configured endpoints and no usable URL, it shows an alert instead. With configured endpoints
	 * but no active one, it does nothing.
	 */
	public void refreshDocumentsAndDownload(final boolean download)
	{
		// Only handle OPDS file if we have a valid endpoint
		URL url = URLUtils.URLWithString(activeEndpoint());

		if ((PPConfig.sharedConfig().endpoints() != null && PPConfig.sharedConfig().endpoints().size() != 0) || (url != null && url.getHost().length() != 0))
		{
			if (url != null && !loading)
			{
				// When the network is unreachable, loading stays false, so a later call can try
				// again straight away.
				loading = NetworkReachability.isNetworkReachable();
				opdsUpdated = false;
				PPLog.Log("AppDelegate: Requesting OPDS");

				// Snapshot of documents that are downloaded before the request, with their updated
				// dates, for comparison after the feed reloads.
				ArrayList<HashMap> downloadedDocumentProperties = new ArrayList<HashMap>();
				ArrayList<Document> dlDocs = DocumentManager.sharedManager().documents();
				for (Document doc: dlDocs)
				{
					if (PPDocumentUtils.isDownloaded(doc))
					{
						HashMap props = new HashMap();
						props.put("uuid", doc.uuid());
						if (doc.updatedDate() != null)
							props.put("updatedDate", doc.updatedDate());
						downloadedDocumentProperties.add(props);
					}
				}

				DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler()
				{
					public void apply(int responseCode, Exception error)
					{
						PPLog.Log("AppDelegate: OPDS response: %s %s", responseCode, error != null ? error.getLocalizedMessage() : "");

						setOPDSUpdated(url, error);
						PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "finishedLoadingOPDS", null, 15);

						// Check for auto-displayable documents
						final Document doc = newDocument();
						boolean networkReachable = NetworkReachability.isNetworkReachable();
						// Auto-open needs the armed flag, a reachable network and a document
						// marked as new. The open itself waits 100 ms and is skipped if the app
						// has left the foreground or a deep link was handled meanwhile.
						boolean shouldAutoOpen = (shouldAutomaticallyOpenDocument && networkReachable && doc != null);

						if (shouldAutoOpen)
						{
							shouldAutomaticallyOpenDocument = false;
							PPLog.Log("AppDelegate: openDocumentImmediately %s", doc.uniqueName());

							// Push this on the next UI pass
							Dispatch.mainQueue().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (appIsInForeground() && !hasHandledDeepLink)
									{
										PPDocumentUtils.preview(doc, PPDocumentUtils.RequestedBy.System);
										openDocument(doc);
									}
								}
							}, 100);
						}

						// Download the first edition if requested
						if (download && DocumentManager.sharedManager().documents().isEmpty() == false) {
							Document theFirstDocument = DocumentManager.sharedManager().documents().get(0);
							if (theFirstDocument != null &&
							    theFirstDocument.state() == 0 &&
									(!theFirstDocument.requiresAuthorisation() || theFirstDocument.isPurchased()))
							{
								theFirstDocument.authoriseAndDownload();
							}
						}

						// Redownload updated docs that were already downloaded
						for (HashMap docProperties : downloadedDocumentProperties)
						{
							final Document downloadedDoc = DocumentManager.sharedManager().documentWithUuid((String)docProperties.get("uuid"));
							if (downloadedDoc != null && downloadedDoc.state() == 0)
							{
								Dispatch.mainQueue().post(new Runnable()
								{
									public void run()
									{
										// The document may have already been downloaded in another method
										if (downloadedDoc.state() == 0)
										{
											DocumentDataSource docDataSource = PPDocumentUtils.dataSource(downloadedDoc);

											if (docDataSource != null)
											{
												Date updatedDate = downloadedDoc.updatedDate();
												Date oldUpdatedDate = (Date)docProperties.get("updatedDate");
												// Example: old date 10:00 and new date 10:00 give
												// state 5; a new date of 11:00 gives state 1. A
												// document with no saved date always gets 1.
												PPDocumentUtils.setState(downloadedDoc,
														(oldUpdatedDate != null && updatedDate.compareTo(oldUpdatedDate) <= 0) ? 5 : 1);
											}
										}
									}
								});
							}
						}
					}
				});
			}
		}
		else
		{
			new AlertView("No OPDS Feed", "The config seems to be missing an OPDS endpoint.", null, PPStringUtils.get(R.string.pugpig_button_ok), new String[]{null}).show();
		}
	}


	/**
	 * Marks the reset and clears the endpoint. Because the endpoint is now null, the refresh that
	 * setActiveEndpoint starts does nothing while endpoints are configured. The splash is then
	 * shown, and clearing starts 2 s later so the splash can repaint first.
	 */
	public void reset()
	{
		resetting = true;

		// Remove the endpoint name
		setActiveEndpoint(null);
		KGAnalyticsManager.sharedInstance().trackApplicationReset();

		PPPurchasesManager.sharedManager().resetAuthorisationProviders();
		PPPurchasesManager.sharedManager().setup();
		setDocPickerFilterIndex(0);

		// Back to picking a feed
		showSplashScreen();

		// Do the actual reset on the next run through the runloop (Let the splash repaint)
		PPDispatchUtils.performNewSelectorAfterDelay(this, "clearAllDocuments", null, 2);
	}


	public void resetActiveEndpoint(String url)
	{
		setActiveEndpoint(url);
		showSplashScreen();
	}


	public boolean returnToDocumentPicker()
	{
		return returnToDocumentPicker(null);
	}


	/**
	 * With a picker, the stack is popped to the start and picker screens; a running picker gets
	 * the pending filter name and the callback on its UI thread, otherwise a new picker is started
	 * with the callback. Without a picker, the first document opens if its state is 5 or 1, or
	 * else a refresh starts. It always returns true.
	 */
	public boolean returnToDocumentPicker(final RunnableWith<ViewController> runnable) {
		if (hasDocumentPicker) {
			DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
			Class[] popToClasses = {StartViewController.class, DocumentPickerViewController.class};
			Application.resetActivityStack(popToClasses);

			final DocumentPickerViewController documentPickerViewController =
					(DocumentPickerViewController) Application.runningActivityOfType(DocumentPickerViewController.class);


			if (documentPickerViewController == null) {
				PPAppUtils.startViewController(DocumentPickerViewController.class, runnable);
			} else {
				documentPickerViewController.applyPendingFilter(_docPickerFilterName);
				if (runnable != null) {
					documentPickerViewController.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							runnable.run(documentPickerViewController);
						}
					});
				}
			}

		} else {
			// If previous editions are not supported, return to top editions
			Class[] popToClasses = {StartViewController.class, DocumentViewController.class};
			Application.resetActivityStack(popToClasses);

			Document firstDoc = null;
			if (DocumentManager.sharedManager().documents() != null
					&& DocumentManager.sharedManager().documents().size() > 0) {
				firstDoc = DocumentManager.sharedManager().documents().get(0);
			}

			if (firstDoc != null && (firstDoc.state() == 5 || firstDoc.state() == 1)) {
				openDocument(firstDoc);
			} else {
				updateCurrentDocument();
			}
		}

		return true;
	}


	public boolean routeInternalAppURL(URL internalURL) {

		return internalURL != null && routeInternalAppUri(Uri.parse(internalURL.toExternalForm()));
	}

	/**
	 * Every call, even with null, sets the deep-link flag. A null URI or one without a scheme
	 * returns false. When the app has no activity, most hosts hand the URI to a new start screen
	 * and skip the action but still return true.
	 */
	public boolean routeInternalAppUri(Uri url)
	{
		hasHandledDeepLink = true;

		boolean canOpenInternally = false;

		if (url != null && url.getScheme() != null)
		{
			PPLog.Log("AppDelegate: routeInternalAppUri: %s", url.toString());

			// Patching `http`/`https` URLs to `pugpig://storefront` for the URLs
			// that use a custom domain
			if (url.getScheme().equals("http") || url.getScheme().equals("https")) {
				String path = url.getPath();
				// Foreign web links, and app-domain links with a real path, go to the start screen
				// as content links. The result is true unless the start screen is already on top.
				// A bare app-domain link is treated as the storefront.
				if (!PPAppUtils.isAppDomainHttpDeeplink(url) || (path != null && path.length() != 0 && !path.equals("/"))) {
					// Configures Start View Controller with the DL
					Application.resetActivityStack(StartViewController.class);
					final Uri contentDeepLink = url;
					PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
						@Override
						public void run(StartViewController viewController) {
							viewController.contentDeepLink = contentDeepLink;
						}
					});
					// Checked right after the start request, so the answer depends on what is on
					// top at that moment.
					return !(Application.topViewController() instanceof StartViewController);
				} else {
					url = Uri.parse("pugpig://storefront");
				}
			}

			String host = url.getHost();
			if (host == null)
			{
				host = "";
			}

			switch (host)
			{
				case "previewfeed":
					if (appAlreadyRunning(url))
					{
						String code = url.getQueryParameter("code");
						if (code != null && code.length() > 0)
						{
							setPreviewEndpointWithCode(code);
						}
					}

					canOpenInternally = true;
					break;

				case "storefront":
					if (appAlreadyRunning(url))
					{

						String filterName = url.getPath();
						if (!TextUtils.isEmpty(filterName))
						{
							if (filterName.startsWith("/"))
								filterName = filterName.substring(1);

							setDocPickerFilterName(filterName);
						}
						returnToDocumentPicker();
					}

					canOpenInternally = true;
					break;

				case "content":
					if (appAlreadyRunning(url))
					{
						String productID = url.getQueryParameter("editionID");
						String pageURLString = url.getQueryParameter("pageURL");

						Document aDoc = DocumentManager.sharedManager().documentWithUuid(productID);

						// If we find a doc, open it - or ensure it is opened to the right page.
						if (aDoc != null)
						{
							URL pageURL = URLUtils.URLWithString(pageURLString);
							PPDocumentUtils.open(aDoc, pageURL);
						}
						else
						{
							// Unknown edition IDs return false, but only when the app is already
							// running; otherwise the link is deferred.
							return false;
						}
					}
					canOpenInternally = true;
					break;

				case "account":
				case "login":
				case "settings":
					if (appAlreadyRunning(url))
					{
						int menuOptionIndex = PPStringUtils.intFromString(url.getQueryParameter("index"), -1);
						String menuOptionTitle = url.getQueryParameter("title");
						String authProvider = url.getQueryParameter("provider");

						// For compatibility with iOS settings on-click
						if (menuOptionIndex < 0 && menuOptionTitle == null && authProvider == null)
							authProvider = url.getQuery();

						if (menuOptionIndex >= 0)
						{
							if (host.equals("login"))
								showLoginModal(menuOptionIndex);
							else
								showSettings(menuOptionIndex);
						}
						else if (authProvider != null)
						{
							showSettingsForAuthProvider(authProvider);
						}
						else if (menuOptionTitle != null)
						{
							showSettingsTitle(menuOptionTitle);
						}
						else if (host.equals("login"))
						{
							showLoginModal();
						}
						else
						{
							showSettings();
						}
					}
					canOpenInternally = true;
					break;

				case "subscribe":
					if (appAlreadyRunning(url))
					{
						showSubscribe();
					}
					canOpenInternally = true;
					break;

				// pugpig://register
				case "register":
					PPPugpigAuthorisation authProvider = PPPurchasesManager.sharedManager().receiptRegistrationProvider();
					// appAlreadyRunning is evaluated first, so the link is deferred even when no
					// registration provider exists.
					if (appAlreadyRunning(url) && authProvider != null)
					{
						RegisterReceiptViewController.launch(Application.topViewController().getContext(), authProvider);
					}
					canOpenInternally = true;
					break;

				case "scrapbook":
					if (appAlreadyRunning(url))
					{
						openScrapbook();
					}
					canOpenInternally = true;
					break;

				case "search":
					if (appAlreadyRunning(url))
					{
						openGlobalSearch();
					}
					canOpenInternally = true;
					break;

				case "slideshow":
					// don't launch slideshow if there are no images
					if (SlideshowActivity.assetImages().length > 0)
					{
						Intent slideshowIntent = new Intent(Application.context(), SlideshowActivity.class);
						// Needed because the activity is started from the application context
						// rather than an activity.
						slideshowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Application.context().startActivity(slideshowIntent);
					}
					canOpenInternally = true;
					break;

				case "download":
					DownloadService.enqueueWork(Application.context(), url);
					canOpenInternally = true;
					break;

				default:
					// Try executing command URL provider
					if (customCommandUrlProviders != null)
					{
						// The first command provider that accepts the URI wins. If none does, the
						// purchases manager decides the result.
						for (PPCommandUrl commandUrlProvider: customCommandUrlProviders)
						{
							if (commandUrlProvider.executeCommand(url))
							{
								return true;
							}
						}
					}

					// check if any auth providers can do something with this URI
					if (PPPurchasesManager.sharedManager().forwardExternalUri(url))
						return true;
					else
						return false;
			}
		}

		return canOpenInternally;
	}


	public Scrapbook scrapbook()
	{
		return _scrapbook;
	}


	/**
	 * A null URL is stored as well and clears the endpoint. The cache is updated before the
	 * refresh so that refreshDocuments reads the new value through activeEndpoint().
	 */
	public void setActiveEndpoint(String url)
	{
		UserDefaults defaults = new UserDefaults();
		defaults.setObject(url, "KGActiveEndpoint");

		// Record a permanent note when an endpoint was selected at some point
		defaults.setBool(true, "PPEndpointWasSelected");
		defaults.synchronize();
		cachedActiveEndpoint = url;

		NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);

		// Force a new OPDS refresh after the endpoint is set
		refreshDocuments();

	}


	/**
	 * Passing null removes the stored code. The next read then caches an empty string and returns
	 * null.
	 */
	public void setActiveForcedNetworkCountryCode(String aCountryCode)
	{
		cachedActiveForcedNetworkCountryCode = aCountryCode;

		UserDefaults defaults = new UserDefaults();

		if (aCountryCode != null)
		{
			defaults.setObject(aCountryCode, "KGPPForcedNetworkCountryCode");
		}
		else
		{
			defaults.remove("KGPPForcedNetworkCountryCode");
		}

		defaults.synchronize();
	}


	public void setAllowMobileAutomaticDownloads(boolean flag)
	{
		UserDefaults defaults = new UserDefaults();
		defaults.setBool(flag, "PPMobileAutomaticDownloads");
		defaults.synchronize();
		KGAnalyticsManager.sharedInstance().trackMobileDownloadsChanged(flag);
	}


	public void setAllowWifiAutomaticDownloads(boolean flag)
	{
		UserDefaults defaults = new UserDefaults();
		defaults.setBool(flag, "PPWifiAutomaticDownloads");
		defaults.synchronize();
		KGAnalyticsManager.sharedInstance().trackWifiDownloadsChanged(flag);
	}


	public void setAutoArchiveDuration(int autoArchiveDuration)
	{
		UserDefaults defaults = new UserDefaults();
		defaults.setInteger(autoArchiveDuration, "PPAutoArchiveDuration");
		defaults.synchronize();
		KGAnalyticsManager.sharedInstance().trackAutoArchiveDurationChanged(autoArchiveDuration);
	}


	/**
	 * Returns true once the change is queued; the new size is applied later by the queue.
	 */
	public boolean setContentFontSize(int index)
	{
		return addPagedDocTaskToQueue(new PagedDocTask("PPTextSizeChangeNotification", index));
	}


	public void setDocPickerFilterIndex(int docPickerFilterIndex)
	{
		_docPickerFilterIndex = docPickerFilterIndex;
	}


	public void setDocPickerFilterName(String docPickerFilterName)
	{
		_docPickerFilterName = docPickerFilterName;
	}


	public void setDocPickerPosition(Dictionary docPickerPosition)
	{
		_docPickerPosition = docPickerPosition;
	}


	public boolean setNightMode(boolean shouldEnable)
	{
		return addPagedDocTaskToQueue(new PagedDocTask("PPNightModeChangeNotification", shouldEnable));
	}


	/**
	 * The URL must not be null, because its string form is used for tracking and naming. It marks
	 * the primary document as new only when there is one, so an older mark stays otherwise.
	 * Subscription state is refreshed, and providers get a chance to log in automatically if the
	 * user is not a subscriber.
	 */
	public void setOPDSUpdated(URL url, Exception error)
	{
		opdsUpdated = true;

		// Check for the top document
		Document documentToDownload = primaryDocument();

		if (documentToDownload != null)
		{
			UserDefaults defaults = new UserDefaults();
			defaults.setObject(documentToDownload.uuid(), newDocumentKey);
			defaults.synchronize();
		}

		// Track feed checked
		KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());
		if (error != null)
			KGAnalyticsManager.sharedInstance().trackOPDSFeedError(error.getLocalizedMessage());
		DocumentNotificationManager.sharedManager().notifyAllDownloading();
		NotificationCenter.postNotification("PPDocumentSetChanged", null);
		setActiveEndpointName(url.toString());

		// Refresh subscription state
		for (PPPugpigAuthorisation authProvider : PPPurchasesManager.sharedManager().pugpigAuths)
		{
			authProvider.updateSubscriptionStateIfPossible();
		}

		// Are we a subscriber?
		boolean isSubscriberNow = PPPurchasesManager.sharedManager().isSubscriber();
		if (isSubscriberNow == false)
		{
			// Give purchase providers a chance to log in, if possible
			for (PPPugpigAuthorisation authProvider : PPPurchasesManager.sharedManager().pugpigAuths)
			{
				authProvider.loginAutomaticallyIfPossible();
			}
		}
	}

	/**
	 * Sets the preview endpoint url with code specified by code parameter (ex: pugpig://previewfeed?code=...)
	 *
	 * 1. Resolves /pugpig_previews/codes/{code}/endpoint.xml against the current active endpoint url.
	 * 2. Sets the calculated endpoint as the new active endpoint
	 * 3. Returns to document picker (this will cause the opds to be pulled from the new endpoint url)
	 *
	 * @param code The preview code
	 */
	public void setPreviewEndpointWithCode(String code)
	{
		URL baseURL = URLUtils.URLWithString(activeEndpoint());
		if (baseURL != null) {
			try {
				// find the full path to the new endpoint
				String relativePath = String.format("/pugpig_previews/codes/%s/endpoint.xml", URLEncoder.encode(code, "UTF-8"));
				URL newEndpointUrl = URLUtils.URLWithString(relativePath, baseURL);
				if (newEndpointUrl != null) {
					resetActiveEndpoint(newEndpointUrl.toString());
					returnToDocumentPicker();
				}
			} catch (UnsupportedEncodingException exception) {
				//ignore
			}
		}
	}


	/**
	 * Needs an active endpoint and a stored minimum version above the running version. It prompts
	 * at most once every 24 hours (86,400,000 ms) and shows the dialog 1 s after returning to the
	 * picker.
	 */
	public void showApplicationUpdateRequest()
	{
		if (activeEndpoint() == null)
			return;

		UserDefaults userDefaults = new UserDefaults();
		String minimumVersionString = userDefaults.stringForKey("PPMinSupportedVersion");
		String versionString = PPConfig.appVersionName(true);

		if (!TextUtils.isEmpty(minimumVersionString) && PPStringUtils.versionCompare(versionString, minimumVersionString) < 0)
		{
			long lastRequestTime = userDefaults.longForKey("PPLastApplicationUpdateRequestTime");
			if (new Date().getTime() - lastRequestTime > 24*60*60*1000)
			{
				// Return to the document picker, then show the update dialog
				returnToDocumentPicker(new RunnableWith<ViewController>() {
					@Override
					public void run(com.altero.pugpig.app.ViewController thing) {
						PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "showApplicationUpdateRequestImpl", null, 1.0);
					}
				});
			}
		}
	}


	public void showFeedPicker()
	{
		Class[] popToClasses = {StartViewController.class, FeedPickerViewController.class};
		Application.resetActivityStack(popToClasses);
		PPAppUtils.startViewController(FeedPickerViewController.class);
	}


	public void showLoginModal()
	{
		showLoginModal(0);
	}


	/**
	 * Does nothing when a login screen is already on top or no auth providers exist. An index
	 * outside the providers list falls back to 0; for example, index 5 with 3 providers shows
	 * provider 0.
	 */
	public void showLoginModal(int menuOptionIndex)
	{
		// ensure that we don't repeatedly try to show the modal as part of the sub-classing of it
		if (Application.topActivity() instanceof LoginModalActivity)
			return;

		// check whether there's a provider available to be shown - else return
		int numberOfProviders = PPPurchasesManager.sharedManager().pugpigAuths.size();
		if (numberOfProviders == 0)
			return;

		// ensure a valid provider gets shown
		if (menuOptionIndex < 0 || menuOptionIndex >= numberOfProviders)
			menuOptionIndex = 0;

		Intent launcher = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(LoginModalActivity.class));
		launcher.putExtra("AUTH_LOGIN_INDEX", menuOptionIndex);
		Application.context().startActivity(launcher);
	}


	public boolean showSettings()
	{
		return showSettings(-1);
	}


	public boolean showSettings(int menuOptionIndex)
	{
		Intent viewLauncher = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));
		viewLauncher.putExtra("MENU_OPTION_INDEX", menuOptionIndex);
		return showSettings(viewLauncher);
	}


	/**
	 * Matches names without regard to case. The index passed to settings is the provider's
	 * position in pugpigAuths. No name, or no match, opens plain settings.
	 */
	public boolean showSettingsForAuthProvider(String authProviderName)
	{
		if (authProviderName != null)
		{
			int i = 0;
			for (PPPugpigAuthorisation authProvider : PPPurchasesManager.sharedManager().pugpigAuths)
			{
				if (authProviderName.equalsIgnoreCase(authProvider.name()))
				{
					return showSettings(i);
				}

				i++;
			}
		}

		return showSettings();
	}


	/**
	 * A start screen that is already running is updated in place; otherwise a new one is started
	 * and updated once it exists.
	 */
	public void showSplashScreen()
	{
		Application.resetActivityStack(StartViewController.class);
		PPAppUtils.resetParcelableIntentExtra();

		// Update the running StartViewController, or start a new one
		Activity activity = Application.runningActivityOfType(StartViewController.class);
		if (activity != null) {
			((StartViewController)activity).updateSplashScreen();
		} else {
			PPAppUtils.startViewController(StartViewController.class, null, new RunnableWith<StartViewController>() {
				@Override
				public void run(StartViewController thing) {
					thing.updateSplashScreen();
				}
			});
		}
	}


	/**
	 * Shows the picker and then calls buySubscription 0.5 s later.
	 */
	public void showSubscribe()
	{
		returnToDocumentPicker(new RunnableWith<ViewController>() {
			public void run(ViewController viewController) {
				//ugly: Must post the subscribe screen to be triggered when the storefront view is loaded
				PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, .5);
			}
		});
	}


	/**
	 * Without a usable endpoint URL it only runs pickEndpoint. Otherwise it records a refresh for
	 * any document being read, leaves that document, refreshes the feed and shows the splash. It
	 * always returns true.
	 */
	public boolean updateCurrentDocument()
	{
		// If there is no current endpoint, present the endpoint picker
		URL url = URLUtils.URLWithString(activeEndpoint());

		if (url == null)
		{
			pickEndpoint();
			return true;
		}


		// Track the refresh against the document being read, if any
		Document aCurrentDoc;
		if ((aCurrentDoc = DocumentManager.sharedManager().currentlyReadingDocument()) != null)
		{
			KGAnalyticsManager.sharedInstance().trackRefreshAction(aCurrentDoc);
		}

		DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

		// Refresh the feed
		refreshDocuments();

		// Show the splash screen
		showSplashScreen();
		return true;
	}


	/**
	 * Returns true when any activity is on top. Otherwise the URI is stored, the stack is reset to
	 * a new start screen, and the start screen receives the URI through its delayed deep-link
	 * field. In that case it returns false so the caller skips its action.
	 */
	private boolean appAlreadyRunning(android.net.Uri deepLink)
	{
		if (Application.topActivity() != null)
			return true;

		this.deepLink = deepLink;
		Application.resetActivityStack(StartViewController.class);
		PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
			public void run(StartViewController viewController) {
				viewController.delayedDeepLink = AppDelegate.this.deepLink;
				AppDelegate.this.deepLink = null;
			}
		});

		return false;
	}


	// Application lifecycle
	public void didEnterBackground()
	{
		KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
	}


	/**
	 * Reconfigures only when no document blocks it and the active bundle has actually changed.
	 * After init, it clears a pending loading timeout when the start screen is showing, so a
	 * refresh can run straight away.
	 */
	public void willEnterForeground()
	{
		KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();

		// Check for reconfiguration, but only if it can be done
		if (canReapplyConfiguration())
		{
			// True if bundle has changed
			if (PPDynamicBundleManager.applyActiveBundle(false))
			{
				applyConfiguration();
				showSplashScreen();
			}
		}

		// For any update on bundle state  - reload application if needed
		PPDynamicBundleManager.updateBundle();

		if (initialised)
		{
			if (Application.topActivity() instanceof StartViewController)
			{
				shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

				// Check to see if we have any delayed selectors
				PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(this, "finishedLoadingOPDS", null);
				finishedLoadingOPDS();
			}

			if (!loading)
			{
				PPLog.Log("AppDelegate: Foreground: OPDS refresh");
				refreshDocuments();
			}
		}
	}


	/**
	 * The observers are registered by method name, so renaming authChangeNotification,
	 * feedChangedNotification, onResume or onPause would stop their delivery.
	 */
	public void didFinishLaunching()
	{
		PPAppUtils.handleRestartingFromCrash();

		// register for notifications
		NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
		NotificationCenter.addObserver(this, "feedChangedNotification", DocumentManager.OPDSChangedNotification, null);
		NotificationCenter.addObserver(this, "onResume", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "onPause", Application.WillResignActiveNotification, null);
	}


	public void didBecomeActive()
	{
	}


	public void willResignActive()
	{
	}


	/**
	 * Returns true while any document has state 6. finishReset waits on this before removing
	 * everything.
	 */
	private boolean clearingDocuments()
	{
		boolean hasActiveDownload = false;
		ArrayList<Document> clearingDocuments = new ArrayList<Document>(DocumentManager.sharedManager().documents());
		for (Document doc : clearingDocuments)
		{
			if (doc.state() == 6)
				hasActiveDownload = true;
		}

		return hasActiveDownload;
	}
}
