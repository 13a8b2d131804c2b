package com.altero.pugpig.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.app.Application;

import java.util.List;

/**
 * This is a Utils file that can be used to pop up common share
 * objects whilst encapsulating device-specific handling.
 */
public class PPSharingUtils
{
	/**
	 * Runs only when the manufacturer is exactly "Amazon". Each matching package gets read access,
	 * and the URI is added as clip data, appended to any existing clip.
	 */
	private static void amazonExtraRequirements(Uri contentUri, Intent intent)
	{
		if (Build.MANUFACTURER.equals("Amazon"))
		{
			// On Amazon devices, grant every package that can handle the intent read access
			// to the attachment and also attach it to the intent as clip data.
			Activity currentContext = Application.topActivity();
			List<ResolveInfo> handlers = currentContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo handler : handlers)
			{
				if (handler.activityInfo != null)
				{
					currentContext.grantUriPermission(handler.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}

			if (intent.getClipData() == null)
			{
				intent.setClipData(ClipData.newRawUri(null, contentUri));
			}
			else
			{
				ClipData clip = intent.getClipData();
				clip.addItem(new ClipData.Item(contentUri));
			}
		}
	}

	/**
	 * Does nothing when there is no top activity. The attachment and the Amazon handling are set
	 * up before the chooser wraps the intent.
	 */
	public static void composeEmail(String[] addresses, String subject, String body, Uri tempUri)
	{
		Activity currentActivity = Application.topActivity();
		if (currentActivity != null)
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, addresses);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			if (tempUri != null)
			{
				intent.putExtra(Intent.EXTRA_STREAM, tempUri);

				amazonExtraRequirements(tempUri, intent);
			}

			currentActivity.startActivity(Intent.createChooser(intent, null));
		}
	}
}
