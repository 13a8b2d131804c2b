package com.altero.pugpigbolt.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility for handling of link and URI requests in an Android context
 */
public class UriUtils {

	//Generic web URI used to query the device for browser applications
	private static final Uri genericWebRequestUri = Uri.parse("https://resolver.pugpig.com/");

	/**
	 * Determines if a particular URI can be launched to a user
	 *
	 * @param link an Android Uri
	 * @return true if the Uri can be launched
	 */
	@SuppressWarnings("WeakerAccess")
	public static boolean canLaunchUri(Uri link) {
		// True only when the package manager finds a handler for the VIEW intent.
		return getUriIntent(link) != null;
	}

	/**
	 * Launches a particular URI
	 *
	 * @param uri an Android Uri
	 * @param chooser if true try and force a Chooser
	 * @return true if a best case handler may have been launched
	 */
	public static boolean launchUri(Context context, Uri uri, boolean chooser) {
		// The app's own package is allowed to handle the URI here.
		Intent intent = getLaunchUriIntent(uri, chooser, true);
		if (intent != null) {
			context.startActivity(intent);
			return true;
		}
		return false;
	}


	public static void launchCustomTabActivityUri(@NonNull Context context, @NonNull Uri uri) {
		// Check for a custom tab package
		String bestPackage = resolveBestCustomTabPackage(uri);
		// A URI no custom tab handler matches, such as a non-web scheme, retries with the generic
		// web URI to find a browser.
		if (TextUtils.isEmpty(bestPackage)) {
			bestPackage = resolveBestCustomTabPackage(genericWebRequestUri);
		}

		// If custom tabs are available...
		if (!TextUtils.isEmpty(bestPackage)) {
			// Build the intent and set it to the best package
			CustomTabsIntent builder = new CustomTabsIntent.Builder().build();
			// Pinning the package stops the system from showing a chooser or picking another app.
			builder.intent.setPackage(bestPackage);

			try {
				builder.launchUrl(context, uri);
				// Returning here skips the plain VIEW fallback below.
				return;
			} catch (ActivityNotFoundException e) {
				App.getLog().w("Couldn't start browser tab: %s", e.getMessage());
			}
		}

		App.getLog().w("Couldn't find a browser tab provider, using VIEW intent: %s", uri);
		// Resolve best browser choice.
		Intent bestBrowserIntent = resolveBestBrowserIntent(uri);

		if (bestBrowserIntent != null) {
			App.getLog().w("Resolved browser as %s", bestBrowserIntent.getPackage());
			try {
				context.startActivity(bestBrowserIntent);
			} catch (ActivityNotFoundException e) {
				App.getLog().w("Couldn't start browser: %s", e.getMessage());
			}
		} else {
			App.getLog().w("Couldn't find a browser to handle: %s", uri);
		}
	}


	/**
	 * Returns null when nothing handles the URI, or when this app is the resolved handler and
	 * allowOwnPackage is false. The chooser is only added when resolveActivity returns a
	 * component.
	 */
	public static Intent getLaunchUriIntent(Uri uri, boolean chooser, boolean allowOwnPackage) {
		Intent intent = getUriIntent(uri);
		if (intent != null) {
			ComponentName resolved = intent.resolveActivity(App.getContext().getPackageManager());
			if (resolved != null) {
				if (App.getContext().getPackageName().equals(resolved.getPackageName()) && !allowOwnPackage) {
					return null;
				}
				if (chooser) {
					intent = Intent.createChooser(intent, null);
				}
			}
			return intent;
		}
		return null;
	}

	private static Intent getUriIntent(Uri link) {
		if (link == null) return null;
		// The "http" prefix covers both http and https; only web links get the config query
		// parameters.
		if (link.getScheme() != null && link.getScheme().startsWith("http")) {
			link = Uri.parse(WebViewHelper.injectConfigQueryParamsForUrl(link.toString()));
		}
		String mimeType = null;
		try {
			// A guess that fails leaves the type null, which matches untyped handlers.
			mimeType = URLConnection.guessContentTypeFromName(link.toString());
		} catch (Exception ignore) {
		}

		Intent intent = new Intent();
		intent.setComponent(null);
		intent.setDataAndType(link, mimeType);
		intent.setAction(Intent.ACTION_VIEW);
		// setFlags replaces all flags. NEW_TASK is needed when the caller's context is not an
		// Activity.
		intent.setFlags(
				Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_NO_HISTORY
		);

		List<ResolveInfo> resolveList = App.getContext().getPackageManager().queryIntentActivities(intent, 0);
		// A guessed type that no installed app declares would otherwise hide handlers of the bare
		// URI.
		if (resolveList.size() == 0) {
			intent.setDataAndType(link, null);
			resolveList = App.getContext().getPackageManager().queryIntentActivities(intent, 0);
		}

		// The returned intent carries whichever data and type found a handler.
		return (resolveList.size() == 0) ? null : intent;
	}

	//Returns the default custom tabs package, else the first custom tabs implementation we can find
	private static @Nullable String resolveBestCustomTabPackage(@NonNull Uri uri) {
		Context context = App.getContext();

		// The platform's preferred custom tabs package wins; the device query below runs only when
		// it is empty.
		String bestPackage = CustomTabsClient.getPackageName(App.getContext(), null);
		if (!TextUtils.isEmpty(bestPackage)) { return bestPackage; }

		PackageManager pm = context.getPackageManager();

		//This query will give us sorted best browser options across the device, without reference to CustomTabs
		Intent activityIntent = new Intent()
				.setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(uri);

		List<ResolveInfo> activities = pm.queryIntentActivities(activityIntent, 0);
		ArrayList<ResolveInfo> customTabs = new ArrayList<>();
		for (ResolveInfo info : activities) {
			Intent intent = new Intent();
			intent.setAction("android.support.customtabs.action.CustomTabsService");
			intent.setPackage(info.activityInfo.packageName);
			// Only browsers that also expose the custom tabs service are kept, in the package
			// manager's order.
			if (pm.resolveService(intent, 0) != null) {
				customTabs.add(info);
			}
		}

		//Take the first package offering custom tabs, if any
		return !customTabs.isEmpty() ? customTabs.get(0).activityInfo.packageName : null;
	}

	private static @Nullable Intent resolveBestBrowserIntent(@NonNull Uri uri) {
		Context context = App.getContext();

		// Querying with the generic web URI finds a browser rather than an app that claims the
		// link itself; the real URI is swapped in afterwards.
		Intent activityIntent = new Intent()
				.setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(genericWebRequestUri);

		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(activityIntent, 0);
		if (!activities.isEmpty()) {
			activityIntent.setPackage(activities.get(0).activityInfo.packageName);
			activityIntent.setData(uri);
			return activityIntent;
		} else {
			return null;
		}
	}
}
