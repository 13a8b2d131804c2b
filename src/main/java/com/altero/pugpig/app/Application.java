/*
 * Holds process-wide application state in static fields: a weak context, preferences, files
 * directory, assets, version name, the application delegate and a queue of weakly referenced
 * running activities. initialise must run before most accessors return anything useful. It
 * installs the URL stream handler factory, reads the delegate class from manifest meta-data and
 * instantiates it, registers document types, and tunes image limits by device memory class,
 * guarded so that later calls do nothing. The activity queue is fed by registerActivity and
 * unregisterActivity, and is searched or pruned by the other stack methods. Screen size is
 * measured once and cached.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Application {
	
	/** Cached device width (the shorter side), measured on first use. */
	private static int deviceWidth;
	/** Cached device height (the longer side), measured on first use. */
	private static int deviceHeight;
	/**
	 * Set by cacheDeviceSize; until then, deviceWidth and deviceHeight trigger a measurement on
	 * their first call.
	 */
	private static boolean deviceSizeCached = false;

	/**
	 * Consulted by topActivity() only when topActivity is null.
	 */
	static ViewController topViewController;
	public static Activity topActivity;
	
	/**
	 * Weak references let finished activities be collected; unregisterActivity also clears entries
	 * whose referent is gone. The concurrent queue allows removal while iterating.
	 */
	public static final ConcurrentLinkedQueue<WeakReference<Activity>> activityStack = new ConcurrentLinkedQueue<WeakReference<Activity>>();
	
	/* Notifications */
	
	public static String DidBecomeActiveNotification = "UIApplicationDidBecomeActiveNotification";
	public static String DidEnterBackgroundNotification = "UIApplicationDidEnterBackgroundNotification";
	public static String DidFinishLaunchingNotification = "UIApplicationDidFinishLaunchingNotification";
	public static String WillEnterForegroundNotification = "UIApplicationWillEnterForegroundNotification";
	public static String WillResignActiveNotification = "UIApplicationWillResignActiveNotification";
	public static String WillTerminateNotification = "UIApplicationWillTerminateNotification";
	
	/* Options */
	
	public static boolean canOpenExternalApplications = true;
	
	/* Properties */
	
	static ApplicationDelegate delegate = null;
	/**
	 * Guards both initialise and initialiseInEditModeForView, so only the first of them to run has
	 * any effect.
	 */
	private static boolean initialised;
	/**
	 * Held weakly, so context() can return null once the context has been collected.
	 */
	private static WeakReference<Context> context = null;
	private static SharedPreferences preferences = null;
	private static File filesDir = null;
	private static AssetManager assets = null;
	private static String versionName = null;
	
	/* Activity stack management */

	/**
	 * Purges all activities except one of the specified types that are running.
	 *
	 * @param classes List of Activity classes that are to not be purged.
	 */
	public static void resetActivityStack(final Class<? extends Activity>... classes) {
		ArrayList<Activity> activitiesToFinish = new ArrayList<Activity>();

		// Removing entries while iterating is tolerated by ConcurrentLinkedQueue's weakly
		// consistent iterator. Activities are only finished after the loop ends.
		for (WeakReference<Activity> run : activityStack) {
			Activity activity = run != null ? run.get() : null;
			// Entries whose activity has been collected count as not allowed, so they are removed
			// as well.
			if (run != null && !activityClassIsAllowed(classes, activity)) {
				activityStack.remove(run);
				if (activity != null) {
					// Inserting at the front finishes activities in reverse registration order: a
					// queue A, B, C with only A's class allowed finishes C, then B.
					activitiesToFinish.add(0, activity);
				}
			}
		}
		for (Activity a : activitiesToFinish) {
			a.finish();
		}
	}

    /**
     * Returns the current top running activity, or null
     */
    public static Activity topActivity() {
        // Falls back to the top view controller cast to Activity, so that cast only succeeds when
        // the controller is itself an Activity.
        return topActivity != null ? topActivity : (Activity)topViewController;
    }

    /**
     * Returns the current top view controller, or null
     */
    public static ViewController topViewController() {
        return topViewController;
    }

	/**
	 * Returns the first activity in the stack of running activities that matches the passed in type.
	 *
	 * @param type The type of the activity to search for.
	 *             NULL is returned if the activity isn't found.
	 */
	public static Activity runningActivityOfType(Class<? extends Activity> type) {
		for (WeakReference<Activity> run : activityStack) {
			// Class match is exact, so subclasses of type do not match; the earliest registered
			// match is returned.
			if (run != null && run.get() != null && run.get().getClass().equals(type)) {
				return run.get();
			}
		}
		return null;
	}

	public static void registerActivity(Activity a) {
		activityStack.add(new WeakReference<Activity>(a));
	}

	public static void unregisterActivity(Activity a) {
		for (WeakReference<Activity> run : activityStack) {
			// Also drops any entries whose activity has already been collected.
			if (run != null && (run.get() == null || a == run.get())) {
				activityStack.remove(run);
			}
		}
	}

    /* Private helper methods */
    private static boolean activityClassIsAllowed(final Class<? extends Activity>[] classes, final Activity a) {
        // A null activity is never allowed; with no classes passed, nothing is allowed and every
        // entry is purged.
        if (a != null) {
            for (Class<? extends Activity> c : classes) {
                if (c.equals(a.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

	/* Download activity indicator */
	
	// Placeholder
	public static void setNetworkActivityIndicatorVisible(boolean visible) {
	}
	
	/* Init */
	
	public static void initialiseInEditModeForView(View view) {
		if (!initialised) {
			initialised = true;
			// Only the context is set here; preferences, delegate and the other globals stay null
			// in edit mode.
			context = new WeakReference<Context>(view.getContext());
		}
	}

	public static void initialise(Context context) {
		initialise(context, "Pugpig.Application");
	}

	static void initialise(Context context, String applicationId) {

		if (!initialised) {

			/* Initialise URL handling */
			
			URL.setURLStreamHandlerFactory(PugpigStreamHandlerFactory.getInstance());
			
			// Protocol registration goes to the factory installed just above, so it only takes
			// effect through that factory. The JVM accepts a stream handler factory once and
			// throws an Error on a second call, which is why this stays inside the initialised
			// guard.
			registerProtocolHandler("pugpig", PugpigStreamHandler.class);
			registerProtocolHandler("mailto", PugpigStreamHandler.class);
			
			/* Initialise the application delegate class */
			
			try {
				PackageManager pm = context.getPackageManager();
				
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
				
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// The delegate class name comes from the "ApplicationDelegate" meta-data entry in
				// the manifest; a missing entry is a fatal Error.
				String applicationDelegateClassName = ai.metaData.getString("ApplicationDelegate");
				
				if (applicationDelegateClassName == null) {
					throw new Error("ApplicationDelegate not specified in Android manifest");
				}
				
				Class<?> applicationDelegateClass = Class.forName(applicationDelegateClassName);
				// newInstance needs an accessible no-argument constructor. An object that does not
				// implement ApplicationDelegate leaves delegate null without any error.
				Object applicationDelegateObject = applicationDelegateClass.newInstance();
				
				if (applicationDelegateObject instanceof ApplicationDelegate) {
					delegate = (ApplicationDelegate)applicationDelegateObject;
				}
				
			} catch (PackageManager.NameNotFoundException e) {
				// Each of these lookup or reflection failures is rethrown as an Error, so startup
				// stops rather than continuing without a delegate.
				throw new Error(e);
			} catch (ClassNotFoundException e) {
				throw new Error(e);
			} catch (InstantiationException e) {
				throw new Error(e);
			} catch (IllegalAccessException e) {
				throw new Error(e);
			}

			Application.context = new WeakReference<Context>(context);
			preferences = context.getSharedPreferences(applicationId, Context.MODE_PRIVATE);
			// UserDefaults shares the same preferences file, which is named by applicationId.
			UserDefaults.settings = preferences;
			filesDir = context.getFilesDir();
			assets = context.getAssets();
			
			/* Register document types */
			
			AtomFeedDocumentType.register();
			HTMLManifestDocumentType.register();

            /* Image size tuning based on the device memory class */
            ActivityManager am = ((ActivityManager)context().getSystemService(Context.ACTIVITY_SERVICE));
            // Thresholds are checked in ascending order and each later match overwrites the
            // earlier one. A memory class of 128 gets 1024x1024 and ARGB_8888; 256 keeps ARGB_8888
            // and gets -1 by -1; 48 or less changes nothing.
            if (am.getMemoryClass() > 48) {
                Document.coverImageSizeLimit = new Size(512, 512);
            }
            if (am.getMemoryClass() > 96) {
                Document.coverImageSizeLimit = new Size(1024, 1024);
                BitmapUtils.preferredConfig = Bitmap.Config.ARGB_8888;
            }
            if (am.getMemoryClass() > 128) {
                Document.coverImageSizeLimit = new Size(-1, -1);
            }

            // Set only after every step above has succeeded, so a thrown Error leaves the flag
            // false.
            initialised = true;
		}
	}
	
	static void initialiseFromActivity(Activity activity) {
		if (!initialised) {
			// Uses the activity's local class name as the preferences file name instead of the
			// default id.
			initialise(activity.getApplicationContext(), activity.getLocalClassName());
		}
	}
	
	/* URL handling */
	
	static public void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handlerClass) {
		PugpigStreamHandlerFactory.registerProtocolHandler(protocol, handlerClass);
	}
	
	static public void unregisterProtocolHandler(String protocol) {
		PugpigStreamHandlerFactory.unregisterProtocolHandler(protocol);
	}
	
	static public void openURL(URL url) {
		try {			
			// Parsing with URI_INTENT_SCHEME accepts intent: URIs; clearing the component and
			// selector keeps the intent from targeting a specific component.
			Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
			intent.setComponent(null);
			intent.setSelector(null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Uri uri = FileProvider.externalUriForURL(url);
			// When FileProvider maps the URL to a content URI, the intent is started with that
			// data, a type guessed from the name, and read permission granted.
			if (uri != null) {
				intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(uri.toString()));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Application.context().startActivity(intent);
			}
			
			// For non-file URLs, and only while external applications are allowed, the intent is
			// started as browsable.
			if (Application.canOpenExternalApplications && !URLUtils.isFileURL(url)) {
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				Application.context().startActivity(intent);
			}
			
		} catch (URISyntaxException e) {
		}
	}

	/* Screen traits */
	
	private static Configuration configuration() {
		return context() != null ? context().getResources().getConfiguration() : null;
	}
	
	private static void cacheDeviceSize() {
		Display display = ((WindowManager)context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width;
		int height;
		try {
			// The raw size getters are looked up reflectively; if either is missing or fails, the
			// plain display width and height are used.
			Method getRawWidth = Display.class.getMethod("getRawWidth");
			Method getRawHeight = Display.class.getMethod("getRawHeight");
			width = (Integer)getRawWidth.invoke(display);
			height = (Integer)getRawHeight.invoke(display);
		} catch (Exception e) {
			width = display.getWidth();
			height = display.getHeight();
		}
		try {
			Point realSize = new Point();
			// When getRealSize is available, its result overrides both earlier measurements;
			// otherwise they stand.
			Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
			width = realSize.x;
			height = realSize.y;
		} catch (Exception e) {
		}
		
		// Height is always the larger number on the device.
		if (width > height) {
			// A landscape reading of 1920 by 1080 is stored as width 1080 and height 1920.
			int shorter = height;
			height = width;
			width = shorter;
		}
		deviceWidth = width;
		deviceHeight = height;
		deviceSizeCached = true;
	}

	public static int deviceWidth() {
		if (!deviceSizeCached) {
			cacheDeviceSize();
		}
		return deviceWidth;
	}

	public static int deviceHeight() {
		if (!deviceSizeCached) {
			cacheDeviceSize();
		}
		return deviceHeight;
	}

	public static int orientation() {
		Configuration config = Application.configuration();
		// Without a context, the orientation is reported as undefined.
		return config != null ? config.orientation : Configuration.ORIENTATION_UNDEFINED;
	}
	
	public static int screenSize() {
		Configuration config = Application.configuration();
		// Only the size bits of screenLayout are kept; without a context, a normal screen size is
		// assumed.
		return config != null ? config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK : Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}
	
	/* Globals */
	
	public static SharedPreferences preferences() {
		return preferences;
	}
	
	public static Context context() {
		// Requires one of the initialise methods to have run first, since the reference field
		// starts out null.
		return context.get();
	}
	
	public static ApplicationDelegate delegate() {
		return delegate;
	}
	
	public static File filesDir() {
		return filesDir;
	}
	
	public static AssetManager assets() {
		return assets;
	}
	
	public static String versionName() {
		// Reports "unknown" until initialise has read the package version.
		return versionName != null ? versionName : "unknown";
	}
}
