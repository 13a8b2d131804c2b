/*
 * Static entry points that forward reader settings and URI routing to the app's AppDelegate,
 * returning 0 or false when no delegate is present. Night mode is read straight from user
 * defaults, while changes to it go through the delegate.
 */
package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;

public class PugpigProducts
{
	/**
	 * The cast assumes the registered delegate is this package's AppDelegate.
	 */
	private static AppDelegate appDelegate()
	{
		return (AppDelegate)Application.delegate();
	}

	public static int	contentFontSize()
	{
		if (appDelegate() != null)
			return appDelegate().contentFontSize();
		return 0;
	}

	public static boolean	contentNightMode()
	{
		// Reads the stored flag directly, so it works even without a delegate.
		return new UserDefaults().boolForKey("KGNightMode");
	}

	public static boolean	handleURI(Uri uri)
	{
        // Short-circuits to false when there is no delegate to route the URI.
        return (appDelegate() != null) && appDelegate().routeInternalAppUri(uri);
	}

	public static boolean	openURL(URL url)
	{
		return PPBrowserHelper.openURL(url);
	}

	public static boolean	setContentFontSize(int fontSize)
	{
		if (appDelegate() != null)
            return appDelegate().setContentFontSize(fontSize);
		return false;
	}

	public static boolean	setContentNightMode(boolean nightMode)
	{
        if (appDelegate() != null)
            return appDelegate().setNightMode(nightMode);
        return false;
	}
}
