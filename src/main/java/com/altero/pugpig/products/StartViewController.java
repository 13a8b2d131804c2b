/*
 * Runs the start (splash) screen as a series of gating checks that are re-run from scratch every
 * time updateSplashScreen is called. Each check either blocks, by showing a message or starting
 * some outside step, or lets the next check run. The later event then calls updateSplashScreen
 * again: an activity result, a permission result, a consent callback, an OPDS or data-source
 * notification, a network change or a document state change. Once every check passes, finishSplash
 * routes a pending deep link, returns to the document picker, or downloads and opens the newest
 * document. Two sets of observers must be added and removed in pairs: those on latestDocument and
 * the network observer.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.consent.PPConsentManager;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.pushnotification.KGPushNotificationProcess;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StartViewController extends AppCompatViewController implements AppCompatViewController.OnBackPressedHandler
{
	/**
	 * Consumed at most once by handlingContentDeepLink, which clears it whether or not loading
	 * starts.
	 */
	Uri contentDeepLink;
	/**
	 * Filled in viewDidLoad from push extras and consumed once by handlingDelayedDeepLink.
	 */
	Uri delayedDeepLink;

	private AppDelegate appDelegate;

	private boolean observingLatestDocument    = false;
	private boolean observingNetworkAvailability = false;
	/**
	 * While true, setLocalizedText keeps the label hidden and finishSplash skips the picker and
	 * open steps; only finishedContentDeepLink clears it.
	 */
	private boolean waitingForContentDeepLink  = false;
	private boolean handledDelayedDeepLink     = false;
	/**
	 * True only between requestConsent and its callback; hasRequestedConsent then stops any
	 * further request for this controller's life.
	 */
	private boolean isRequestingConsent        = false;
	private boolean hasRequestedConsent        = false;
	private ProgressBar progress;
	private ProgressBar deepLinkProgress;
	private Button      refreshButton;
	private ImageView   settingsIcon;
	private TextView    label;
	/**
	 * First document of the shared DocumentManager, observed for "downloadProgress" and "state"
	 * while set; observers must be removed before it is replaced or cleared.
	 */
	private Document latestDocument;

	public StartViewController()
	{
		super(R.layout.startview);
	}

	@Override
	public void init()
	{
		super.init();

		PPTheme.currentTheme().setOrientation(this, "Loading.LockOrientation");

		// Routes back presses to hasHandledBackPress below.
		setOnBackPressedHandler(this);
	}

	/**
	 * Observation callback for the observers added in setLatestDocument. Progress is clamped to
	 * 0..1 and scaled, so 0.374 becomes 37 and 1.2 becomes 100. State 4 fills the bar, state 5
	 * goes to openLatestDocument, and state 0 hides the label and either re-runs the checks when
	 * offline or offers the retry button when online. Anything else is only logged.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
	{
		if (object instanceof Document && latestDocument != null) {
			if (keyPath.equals("downloadProgress")) {
				// Clamping keeps setProgress inside 0..100 even if the document reports
				// out-of-range values.
				float downloadProgress = Math.min(Math.max(0.0f, latestDocument.downloadProgress()), 1.0f);
				showProgress(true, (int) (100 * downloadProgress));
			}
			else if (keyPath.equals("state")) {
				if      (latestDocument.state() == 4) {
					showProgress(true, 100);
					setLocalizedText(R.string.pugpig_label_loading_unpacking);
				}
				else if (latestDocument.state() == 5 ||
						 latestDocument.state() == 0) {
					showProgress(false, -1);
					if (latestDocument.state() == 5) {
						openLatestDocument();
					}
					else {
						setLocalizedText(0);
						showProgress(false, -1);
						if (!NetworkReachability.isNetworkReachable()) {
							updateSplashScreen();
						}
						else {
							showRefreshButton(true);
						}
					}
				}
			}
		}
		else {
			PPLog.Log("SVC: observeValueForKeyPath %s", keyPath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{
			// Same request code that showingHelp uses to launch the slideshow, so its return
			// re-runs the checks; the first-run flag is already cleared, so help is not shown
			// again.
			case 45329:
				updateSplashScreen();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The result is forwarded before re-running the checks so checkingPermissions sees the
		// updated state.
		PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);

		updateSplashScreen();
	}

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();

		PPLog.Log("SVC: viewDidLoad");

		// Stash away any pending deep link
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			KGPushProvider pushProvider = ((AppDelegate) Application.delegate()).pushProvider;
			if (pushProvider instanceof KGPushNotificationProcess) {
				this.delayedDeepLink = ((KGPushNotificationProcess) pushProvider).processNotification(this.getIntent().getExtras());
			}
		}

		// Source the theme settings
		PPTheme theme = PPTheme.currentTheme();
		int backgroundColor   = theme.colorForKey("Splash.BackgroundColor");
		// When the splash colour equals 65793 the picker colour is tried instead; if that also
		// equals 65793, the layout below falls back to white.
		if (backgroundColor == 65793) {
			backgroundColor   = theme.colorForKey("Picker.BackgroundColor");
		}
		int   progressColor   = theme.colorForKey("Splash.ProgressBarColor");
		// One filter is shared by the progress bar, the deep-link spinner and the settings icon.
		ColorFilter progressColorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(progressColor, BlendModeCompat.SRC_ATOP);

		// Apply the background
		((RelativeLayout) findViewById(R.id.splashScreenLayout)).setBackgroundColor(backgroundColor != 65793 ? backgroundColor : Color.WHITE);

		// Replace the label with one that corresponds in its resources to the theme settings
		int oldLabelId          = R.id.loadingMessage;
		// Layout params and child index are captured before removal so the themed label takes the
		// same slot and layout rules.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) (label = (TextView) findViewById(oldLabelId)).getLayoutParams();  // NB the ".label" member variable is assigned here
		ViewGroup   parent      = (ViewGroup) label.getParent();
		int         viewIndex   = parent.indexOfChild(label);
		parent.removeView(label);
		label                   = theme.labelWithName("Splash.ProgressMessage", 14.0f, backgroundColor);	// NB the ".label" member variable is updated here
		label.setMaxLines(5);
		label.setGravity(Gravity.CENTER);
		// Must come after the themed label is assigned, since setLocalizedText does nothing while
		// label is null.
		setLocalizedText(R.string.pugpig_label_loading_checking_feed);
		label.setId(oldLabelId); // Restore the original id so that any other rules that depend on it keep working.
		label.setLayoutParams(layoutParams);
		parent.addView(label, viewIndex);

		// Apply the progress bar colour settings
		progress = ((ProgressBar) findViewById(R.id.loadingProgress));
		progress.setBackgroundColor(backgroundColor);
		progress.getProgressDrawable().setColorFilter(progressColorFilter);

		deepLinkProgress = (ProgressBar) findViewById(R.id.deepLinkProgress);
		deepLinkProgress.setBackgroundColor(Color.TRANSPARENT);
		deepLinkProgress.getIndeterminateDrawable().setColorFilter(progressColorFilter);

		refreshButton = (Button) findViewById(R.id.loadingRetry);
		PPStringUtils.setTextView(R.string.pugpig_start_button_retry, refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Retry hides itself and runs every check again from the start.
				showRefreshButton(false);
				updateSplashScreen();
			}
		});

		settingsIcon = (ImageView) findViewById(R.id.settingsIcon);
		settingsIcon.getDrawable().setColorFilter(progressColorFilter);
		settingsIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The icon starts hidden until showSettingsIcon runs from the delayed call
				// scheduled in pickingFeed.
				appDelegate().routeInternalAppUri(Uri.parse("pugpig://settings"));
			}
		});
	}

	@Override
	public boolean hasHandledBackPress()
	{
		// Cancels pending delayed calls aimed at this controller, such as the showSettingsIcon
		// timer, before closing the app; returning true consumes the back press.
		Dispatch.cancelPreviousPerformRequest(this);

		appDelegate().closeApp();
		return true;
	}

	@Override
	public void viewDidUnload()
	{
		PPLog.Log("SVC: viewDidUnload");

		// Tears down timers, the network observer and the document observers before super, so no
		// callback reaches an unloaded view.
		Dispatch.cancelPreviousPerformRequest(this);
		stopObservingNetwork();
		removeLatestDocumentObservers();
		Dispatch.cancelPreviousPerformRequest(deepLinkProgress);

		super.viewDidUnload();
	}

	@Override
	public void viewWillAppear()
	{
		super.viewWillAppear();

		// The selector names map these notifications to opdsUpdated and dataSourceIsAvailable.
		NotificationCenter.addObserver(this, "opdsUpdated",           "PPDocumentSetChanged",               null);
		NotificationCenter.addObserver(this, "dataSourceIsAvailable", Document.DataSourceReadyNotification, null);

		updateSplashScreen();
	}

	@Override
	public void viewWillDisappear()
	{
		super.viewWillDisappear();

		// Document observers are not removed here; they last until a document is opened, a content
		// deep link finishes, or the view unloads.
		stopObservingNetwork();
		NotificationCenter.removeObserver(this, "PPDocumentSetChanged",               null);
		NotificationCenter.removeObserver(this, Document.DataSourceReadyNotification, null);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Do not restore state
	}

	/**
	 * Resets the UI, then evaluates the checks in order with short-circuiting, so checks after the
	 * first blocking one do not run or cause side effects. Example: on a first run with slideshow
	 * images, showingHelp launches the slideshow and returns true; on return onActivityResult
	 * calls this again and the later checks proceed. Every check must tolerate being called many
	 * times.
	 */
	void updateSplashScreen()
	{
		startSplash();

		// All the conditions to wait for
		if (appIsResetting() ||
			(showingHelp() == true) ||
			(checkingPermissions() == true) ||
			(pickingFeed() == true) ||
			(requestingConsent() == true) ||
			(requiresNetwork() == true) ||
			(checkingOPDS() == true)) {
			return;
		}

		// Time to move on
		finishSplash();
	}

	private boolean appIsResetting()
	{
		if (appDelegate().isResetting()) {
			PPLog.Log("SVC: appIsResetting");

			setLocalizedText(R.string.pugpig_label_loading_clearing);

			return true;
		}
		return false;
	}

	/**
	 * Cached on first use so later calls skip the lookup and cast.
	 */
	private AppDelegate appDelegate()
	{
		if (appDelegate == null) {
			appDelegate = (AppDelegate) Application.delegate();
		}
		return appDelegate;
	}

	/**
	 * The first-run flag is cleared on its first read even when no slideshow images exist, so such
	 * a run never shows help later.
	 */
	private boolean showingHelp()
	{
		// Only show the dialog the first time an app runs.
		SharedPreferences sharedConfigPref = getSharedPreferences("config", 0);
		boolean firstRun = sharedConfigPref.getBoolean("is_first_time", true);
		if (firstRun) {
			sharedConfigPref.edit().putBoolean("is_first_time", false).apply();
		}

		boolean shouldShowHelp = firstRun && SlideshowActivity.assetImages().length > 0;
		if (shouldShowHelp) {
			PPLog.Log("SVC: showingHelp");

			Intent intent = new Intent(getContext(), SlideshowActivity.class);
			startActivityForResult(intent, 45329);

			return true;
		}

		return false;
	}

	private boolean checkingPermissions()
	{
		// A later onRequestPermissionsResult re-runs the checks once the user answers.
		boolean isChecking = PPPermissionUtils.checkingPermissions(this);
		if (isChecking) {
			PPLog.Log("SVC: checkingPermissions");
		}

		return isChecking;
	}

	private boolean pickingFeed()
	{
		if (!appDelegate().hasDocumentPicker) {
			// Without a document picker, each call schedules showSettingsIcon ten seconds later.
			PPDispatchUtils.performNewSelectorAfterDelay(this, "showSettingsIcon", null, 10.0);
		}

		// pickEndpoint is only called when no endpoint is active, because of the short-circuit.
		boolean isPickingFeed = appDelegate().activeEndpoint() == null && appDelegate().pickEndpoint();
		if (isPickingFeed)
		{
			PPLog.Log("SVC: pickingFeed");
		}

		return isPickingFeed;
	}

	private void showSettingsIcon()
	{
		if (settingsIcon != null) {
			settingsIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false once consent has been requested. With no manager it returns false unless a
	 * request is in flight. Null providers start a request whose callback is posted to the main
	 * looper to set the flags and re-run the checks. Non-null providers are only logged and do not
	 * block.
	 */
	private boolean requestingConsent() {
		if (hasRequestedConsent) return false;

		PPConsentManager consentManager = appDelegate().consentManager;

		if (consentManager != null && !isRequestingConsent) {
			ArrayList<String> providers = consentManager.consentingProviders();
			if (providers == null) {
				PPLog.Log("Consent: requesting");
				isRequestingConsent = true;
				consentManager.requestConsent(this, new RunnableWith<Boolean>() {
					@Override public void run(Boolean granted) {
						new Handler(Looper.getMainLooper()).post(() -> {
							hasRequestedConsent = true;
							isRequestingConsent = false;
							updateSplashScreen();
						});
					}
				});
				return true;
			} else {
				PPLog.Log("Consent: startup already granted " + StringUtils.componentsJoinedByString(providers, "/"));
			}
		}

		// While a request is in flight this stays true without starting another one.
		return isRequestingConsent;
	}

	/**
	 * Tries to bind latestDocument first, so it blocks only when offline and no document exists;
	 * the network observer then calls networkChange.
	 */
	private boolean requiresNetwork() {
		if (latestDocument == null) {
			setLatestDocument();
		}

		boolean notReachable = !NetworkReachability.isNetworkReachable();
		if (notReachable && latestDocument == null) {
			PPLog.Log("SVC: requiresNetwork");

			setLocalizedText(R.string.pugpig_label_loading_offline);
			startObservingNetwork();

			return true;
		}
		return false;
	}

	private boolean checkingOPDS()
	{
		AppDelegate appDelegate = appDelegate();

		// A refresh starts only if none has finished and none is loading, so repeated passes do
		// not pile up requests.
		if (!appDelegate.hasUpdatedOPDS() && !appDelegate.isLoading()) {
			appDelegate.refreshDocuments();
		}

		boolean isChecking = !appDelegate.hasUpdatedOPDS();
		if (isChecking) {
			// In picker mode, when the app is not auto-opening and documents already exist, the
			// screen moves on without waiting for the refresh.
			if (!appDelegate.shouldAutomaticallyOpenDocument && // Not loading the latest issue
					appDelegate.hasDocumentPicker &&                  // Document-manager-type viewer
					appDelegate.hasDocuments()) {                     // We have OPDS already
				// We have documents already - no need to wait for the opds to be updated
				isChecking = false;

				PPLog.Log("SVC: checkingOPDS not waiting (no auto-open)");
			} else {
				PPLog.Log("SVC: checkingOPDS waiting for OPDS");

			}
		}

		return isChecking;
	}

	/**
	 * Called when a content deep link started from handlingContentDeepLink completes; it drops the
	 * document observers so no later state change reopens anything.
	 */
	public void finishedContentDeepLink()
	{
		PPLog.Log("SVC: Finished content deep link");

		waitingForContentDeepLink = false;

		removeLatestDocumentObservers();
		latestDocument = null;

		dismissViewController();
	}

	/**
	 * A routed delayed deep link dismisses the screen and skips the rest. A content deep link is
	 * only tried when the delayed one was not routed. If neither applies, picker mode returns to
	 * the picker, and otherwise the latest document is opened.
	 */
	private void finishSplash()
	{
		if (handlingDelayedDeepLink()) {
			// The deep link has been routed, so the splash is no longer needed
			dismissViewController();
		}
		else if (handlingContentDeepLink()) {
			PPLog.Log("SVC: Waiting for content deep link");
		}

		if (!handledDelayedDeepLink && !waitingForContentDeepLink)
		{
			if (appDelegate().hasDocumentPicker)
			{
				PPLog.Log("SVC: FM mode");
				appDelegate().returnToDocumentPicker();

				dismissViewController();
			}
			else {
				PPLog.Log("SVC: CP mode");
				openLatestDocument();
			}
		}
	}

	private boolean handlingDelayedDeepLink()
	{
		boolean result = false;

		if (this.delayedDeepLink != null) {
			Uri deepLink = this.delayedDeepLink;
			// Cleared before routing, so a link that fails to route is not retried.
			this.delayedDeepLink = null;

			if (result = appDelegate().routeInternalAppUri(deepLink)) {
				handledDelayedDeepLink = true;

				PPLog.Log("SVC: handlingDelayedDeepLink: %s", deepLink);
			}
		}

		return result;
	}

	private boolean handlingContentDeepLink()
	{
		if (this.contentDeepLink != null) {
			// The weak reference is passed so the pending load does not keep this controller
			// alive.
			if (PPDeepLinkUtils.loadDeepLink(this.contentDeepLink, new WeakReference<>(this))) {
				deepLinkProgress.setVisibility(View.VISIBLE);

				waitingForContentDeepLink = true;

				setLocalizedText(0);
			}
		}

		if (waitingForContentDeepLink) {
			PPLog.Log("SVC: handlingContentDeepLink: %s", this.contentDeepLink);
		}

		this.contentDeepLink = null;	// Don't want it hanging around in case of re-entrancy

		// Can be true from an earlier pass even when contentDeepLink is already null.
		return waitingForContentDeepLink;
	}

	/**
	 * Rebinds latestDocument and branches on its state and reachability. Online with state 0 or 1
	 * it downloads. State 5, or state 1 offline, opens the document. State 6 clears its content. A
	 * progressive document with a data source opens. Otherwise it waits for the observer. Example:
	 * offline with state 0 falls through to the progressive check or waits.
	 */
	private void openLatestDocument()
	{
		setLatestDocument();

		if (latestDocument != null)
		{
			if (NetworkReachability.isNetworkReachable() && // Download the document if possible
					(latestDocument.state() == 0 ||
					 latestDocument.state() == 1)) {
				downloadLatestDocument();
			}
			else if (latestDocument.state() == 5 ||           // Open the document if available
					 (!NetworkReachability.isNetworkReachable() && latestDocument.state() == 1)) {
				openDocument(latestDocument);
			}
			else if (latestDocument.state() == 6) {
				latestDocument.clearContent();
			}
			// A progressive download item can be opened as soon as its data source exists
			else if (!appDelegate().hasDocumentPicker && PPConfig.sharedConfig().enableProgressiveDownload() && latestDocument.dataSource() != null) {
				openDocument(latestDocument);
			}
			else {
				if (!observingLatestDocument) {
					PPLog.Log("SVC: UNEXPECTED STATE: latestDocument not being observed: uuid:%s state:%s", latestDocument.uuid(), latestDocument.state());
				}
			}
		}
		else {
			PPLog.Log("SVC: Failed to download any content");

			setLocalizedText(R.string.pugpig_label_loading_error);
		}
	}

	private void downloadLatestDocument()
	{
		setLocalizedText(R.string.pugpig_label_loading_downloading);
		progress.setVisibility(View.VISIBLE);

		// Progress and completion come back through observeValueForKeyPath, which opens the
		// document at state 5.
		PPDocumentUtils.preview(latestDocument, PPDocumentUtils.RequestedBy.System);
	}

	private void openDocument(Document document)
	{
		PPLog.Log("SVC: openDocument %s", document != null ? document.uuid() : "(null)");

		// Observers are dropped before handing off, so later state changes do not trigger
		// openLatestDocument again.
		removeLatestDocumentObservers();
		latestDocument = null;

		appDelegate().openDocument(document);

		dismissViewController();
	}

	// Track the first document of the document manager, moving the observers over when it changes
	private void setLatestDocument()
	{
		// An empty or null list leaves latestDocument as it is; the same document at index 0 keeps
		// its existing observers.
		if (DocumentManager.sharedManager().documents() != null &&
			 DocumentManager.sharedManager().documents().size() > 0) {
			Document mostRecentDocument = DocumentManager.sharedManager().documents().get(0);
			if (latestDocument != mostRecentDocument) {
				if (latestDocument != null) {
					removeLatestDocumentObservers();
				}

				// The null test covers a null entry at index 0.
				if ((latestDocument = mostRecentDocument) != null) {
					observingLatestDocument = true;
					latestDocument.addObserver(this, "downloadProgress", 0, null);
					latestDocument.addObserver(this, "state", 0, null);
				}
			}
		}
	}

	private void removeLatestDocumentObservers()
	{
		if (latestDocument != null) {
			observingLatestDocument = false;
			latestDocument.removeObserver(this, "downloadProgress");
			latestDocument.removeObserver(this, "state");
		}
	}

	private void opdsUpdated()
	{
		ArrayList<Document> docs = DocumentManager.sharedManager().documents();
		// Online with no documents stops on an error message. With documents, or offline, the
		// checks re-run, so requiresNetwork can show the offline message.
		if (NetworkReachability.isNetworkReachable() && (docs == null || docs.size() == 0))
		{
			PPLog.Log("SVC: Failed to download any content");

			setLocalizedText(R.string.pugpig_label_loading_error);
		}
		else {
			updateSplashScreen();
		}
	}

	void dataSourceIsAvailable(Notification n)
	{
		// Re-running matters for the progressive-download branch, which opens as soon as a data
		// source exists.
		updateSplashScreen();
	}

	private void networkChange()
	{
		// The observer stays registered until stopObservingNetwork, so each change refreshes and
		// re-runs the checks.
		appDelegate().refreshDocuments();

		updateSplashScreen();
	}

	private void startSplash()
	{
		// Start off in a clean state
		showProgress(false, -1);
		setLocalizedText(R.string.pugpig_label_loading_checking_feed);
		showRefreshButton(false);
	}

	private void setLocalizedText(int messageId)
	{
		if (label != null) {
			// An id of 0 hides the label, and it stays hidden while a content deep link is pending
			// whatever the id.
			if (messageId == 0 || waitingForContentDeepLink) {
				label.setVisibility(View.INVISIBLE);
			}
			else {
				label.setVisibility(View.VISIBLE);
				PPStringUtils.setHTML(messageId, label);
			}
		}
	}
	private void showProgress(boolean show, int progressPercent)
	{
		if (progress != null) {
			progress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			// A negative percent changes only visibility and keeps the current value.
			if (progressPercent >= 0) {
				progress.setProgress(progressPercent);
			}
		}
	}

	private void showRefreshButton(boolean show)
	{
		if (refreshButton != null) {
			refreshButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void startObservingNetwork()
	{
		// The flag keeps the observer registered once; nothing is registered while
		// Application.context() is null.
		if (!observingNetworkAvailability && Application.context() != null) {
			NetworkReachability.addObserver(this, "networkChange");
			observingNetworkAvailability = true;
		}
	}

	private void stopObservingNetwork()
	{
		if (observingNetworkAvailability) {
			NetworkReachability.removeObserver(this);
			observingNetworkAvailability = false;
		}
	}
}
