/*
 * Network helpers: an asynchronous reachability check that runs on a new thread and always reports
 * its result on the main queue, plus two synchronous queries about mobile data. Each query returns
 * false if the system call throws.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PPNetworkUtils
{
	public static void asyncCheckURL(final URL url, final RunnableWith<Boolean> callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Thread.currentThread().setName("asyncCheckURL: " + ((url != null) ? url.toExternalForm() : ""));

				boolean status = false;

				String scheme = url.getProtocol();
				// Non-HTTP schemes such as file: count as reachable without any check.
				if (!scheme.equals("http") && !scheme.equals("https"))
				{
					status = true;
				}
				else
				{
					HttpURLConnection urlConnection = null;
					try
					{
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("HEAD");
						urlConnection.setConnectTimeout(5000);
						urlConnection.setReadTimeout(5000);
						// A HEAD request with 5-second connect and read timeouts; only an exact
						// 200 counts, so redirects or 204 give false.
						status = urlConnection.getResponseCode() == 200;
						urlConnection.getInputStream().close();
					}
					catch (MalformedURLException e)
					{
						PPLog.Log("PPNetworkUtils: URL malformed: %s -> %s", url, e.getMessage());
					}
					catch (IOException e)
					{
						PPLog.Log("PPNetworkUtils: URL could not be reached: %s -> %s", url, e.getMessage());
					}
					finally
					{
						if (urlConnection != null)
						{
							urlConnection.disconnect();
						}
					}
				}

				final boolean result = status;
				// The callback is posted even after an exception, with false.
				Dispatch.mainQueue().post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.run(result);
					}
				});
			}
		}).start();
	}

	/**
	 * This indicates if the device is capable of mobile data connections.
	 */
	public static boolean hasMobileDataCapability()
	{
		boolean hasMobile;
		try
		{
			ConnectivityManager cm = (ConnectivityManager)Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
			// A device without a mobile radio gets null here.
			hasMobile = (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null);
		}
		catch (Exception e)
		{
			hasMobile = false;
		}
		return hasMobile;
	}

	/**
	 * This indicates if the mobile data setting is switched on (assumed on if the setting is missing).
	 */
	public static boolean hasMobileDataEnabled()
	{
		boolean mobileDataEnabled;
		try
		{
			// An exception gives false, whereas a missing setting falls back to 1 and counts as
			// enabled.
			int setting = Settings.Global.getInt(Application.context().getContentResolver(), "mobile_data", 1);
			mobileDataEnabled = (setting == 1);
		}
		catch (Exception e)
		{
			mobileDataEnabled = false;
		}
		return mobileDataEnabled;
	}
}
