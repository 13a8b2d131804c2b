/*
 * Shared helpers for the page-sharing classes. They find which installed activities can take a
 * share action and wrap each one as an explicit, labelled intent. They read the current page's
 * title, summary and external URL from an extended data source, and put these into format strings
 * with optional length limits. The page image to attach is made once and written as a PNG to the
 * shared file path. Its URI is cached in static state that every subclass reads, until
 * resetCachedImage clears both the cache and the file.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DocumentSharingBase
{
	/**
	 * Used only when attachLinkRelation is null; then the stored page snapshot for the current
	 * orientation, if one exists, becomes the shared image.
	 */
	static boolean attachSnapshot = true;
	/**
	 * When set, the image comes from the page's link with this relation instead, and the snapshot
	 * is never used, even if the link yields nothing.
	 */
	static String attachLinkRelation = null;
	/**
	 * Static, so one cached result is shared by all sharing instances and pages until
	 * resetCachedImage; it stays true even when the cached URI is null.
	 */
	private static boolean hasCachedImageUri = false;
	private static Uri cachedImageUri = null;
	
	protected DocumentSharingBase()
	{
		
	}
	
	/**
	 * Returns explicit intents for every matching activity. With no package names it queries the
	 * whole system; otherwise it queries each named package in turn and keeps that order. An empty
	 * list means nothing matched.
	 */
	protected static List<Intent> buildPackageList(String action, String mimeType, String... packageNames)
	{
		List<Intent> intents = new ArrayList<Intent>();
		
		if (packageNames.length == 0)
		{		
			Intent intent = new Intent(action);
			intent.setType(mimeType);
			
			// all e-mail clients are queried for content
			if (Intent.ACTION_SENDTO.equals(action)) intent.setData(Uri.parse("mailto:"));
			
			List<ResolveInfo> activities = Application.context().getPackageManager().queryIntentActivities(intent, 0);
			
			// A null list is skipped, leaving the result empty.
			if (activities != null)
			{
				for (ResolveInfo info : activities)
				{
					Intent resolvedIntent = createIntent(action, mimeType, info);
					intents.add(resolvedIntent);
				}				
			}					
		}
		else
		{
			// A package that is not installed resolves to no activities and adds nothing.
			for (String packageName : packageNames)
			{			
				Intent intent = new Intent(action);
				intent.setPackage(packageName);
				intent.setType(mimeType);
				
				List<ResolveInfo> activities = Application.context().getPackageManager().queryIntentActivities(intent, 0);
				
				if (activities != null)
				{
					for (ResolveInfo info : activities)
					{
						Intent resolvedIntent = createIntent(action, mimeType, info);
						intents.add(resolvedIntent);
					}
				}			
			}
		}
		
		return intents;
	}
	
	/**
	 * Pins the intent to the resolved activity by package and class name, then wraps it so it
	 * carries that activity's label and icon.
	 */
	protected static Intent createIntent(String action, String mimeType, ResolveInfo info)
	{
		Intent resolvedIntent = new Intent(action);
		resolvedIntent.setType(mimeType);
		resolvedIntent.setPackage(info.activityInfo.applicationInfo.packageName);
		resolvedIntent.setClassName(resolvedIntent.getPackage(), info.activityInfo.name);		
		
		// The activity's own label and icon are used when nonzero; otherwise the ones from the
		// resolve info.
		Intent labeledIntent = new LabeledIntent(resolvedIntent, resolvedIntent.getPackage(), 
				(info.activityInfo.labelRes != 0 ? info.activityInfo.labelRes : info.labelRes),
				(info.activityInfo.icon != 0 ? info.activityInfo.icon : info.icon));
		
		return labeledIntent;
	}
	
	protected static String currentImageVariant(PagedDocControl pageControl)
	{
		// The variant key is the orientation for the control's current width and height, as a
		// decimal string, so snapshots are looked up per orientation.
		int orientation = pageControl.orientationForSize(new Size(pageControl.getWidth(), pageControl.getHeight()));
		
		return Integer.toString(orientation);
	}
	
	protected static String getExternalURL(PagedDocControl pageControl)
	{
		DocumentDataSource dataSource = pageControl.dataSource();
		
		// Empty rather than null when the source is not extended or has no URL, so callers can
		// pass it straight to String.replace.
		String externalURL = "";
		
		if (dataSource instanceof DocumentExtendedDataSource)
		{
			URL url = ((DocumentExtendedDataSource)dataSource).externalURLForPageNumber(pageControl.pageNumber());
			
			if (url != null) externalURL = url.toString();
		}
		
		return externalURL;
	}
	
	protected static String getPageSummary(PagedDocControl pageControl)
	{
		String summary = "";
		DocumentDataSource dataSource = pageControl.dataSource();
		
		// Only extended sources give summaries; any other source yields an empty string.
		if (dataSource instanceof DocumentExtendedDataSource)
		{
			summary = ((DocumentExtendedDataSource)dataSource).summaryForPageNumber(pageControl.pageNumber());
			
			if (summary == null) summary = "";
		}
		
		return summary;		
	}
	
	protected static String getPageTitle(PagedDocControl pageControl)
	{
		String title = "";
		DocumentDataSource dataSource = pageControl.dataSource();
		
		if (dataSource instanceof DocumentExtendedDataSource)
		{
			title = ((DocumentExtendedDataSource)dataSource).titleForPageNumber(pageControl.pageNumber());
			
			// make sure it's not null
			if (title == null) title = "";
		}
		
		return title;
	}
	
	/**
	 * clear stored image
	 */
	static void resetCachedImage()
	{
		// refresh image next time
		hasCachedImageUri = false;
		cachedImageUri = null;
		
		// delete image file
		final String sharedFilePath = FileSharingProvider.getSharedFilePath();
		
		// Deleting the file means the next sharedImageUri call writes it afresh, or leaves no file
		// if no image is found.
		if (sharedFilePath != null) FileManager.removeItemAtPath(sharedFilePath);
	}

	/**
	 * Returns a content URI for the shared PNG, or null when there is no shared path, no image, or
	 * the write fails.
	 */
	protected static Uri sharedImageUri(PagedDocControl pageControl)
	{
    	// cache result from first call, until reset
    	if (hasCachedImageUri) return cachedImageUri;
    	
    	// Set before any work, so a null outcome is cached too, and later calls return null at
    	// once until resetCachedImage.
    	hasCachedImageUri = true;
    		
		final String sharedFilePath = FileSharingProvider.getSharedFilePath();
		
		if (sharedFilePath != null)
		{
    		Bitmap sharedImage = null;
    		
    		// use image from the page's link with matching relation
    		if (attachLinkRelation != null)
    		{
    			if (pageControl.dataSource() instanceof DocumentExtendedDataSource)
    			{
	    			// Non-file URLs are ignored below, so a remote link gives no image.
	    			URL url = ((DocumentExtendedDataSource)pageControl.dataSource()).linkForPageNumber(pageControl.pageNumber(), attachLinkRelation);
	
	    			// only process local file URLs
	    			if ((URLUtils.isFileURL(url)))
	    			{
	    				byte[] linkedData = DataUtils.dataWithContentsOfURL(url);
	    				
	    				if (linkedData != null) 
	    				{
	    					sharedImage = BitmapUtils.decodeByteArray(linkedData);
	    				}
	    			}
    			}
    		}    		
    		else if (attachSnapshot && pageControl.imageStore().hasImageForPageNumber(pageControl.pageNumber(), currentImageVariant(pageControl)))
    		{
    			sharedImage = pageControl.imageStore().imageForPageNumber(pageControl.pageNumber(), currentImageVariant(pageControl));
    		}
    		
    		// The URI is cached only when this PNG write at quality 100 succeeds.
    		if (sharedImage != null && BitmapUtils.writeToFile(sharedImage, sharedFilePath, Bitmap.CompressFormat.PNG, 100))
    		{
    			cachedImageUri = FileSharingProvider.getSharedFileUri();
    		}
		}

		return cachedImageUri;
	}
	
	/**
	 * Replaces each %placeholder% or %placeholder:N% in source with substitution cut to N
	 * characters. For example, with placeholder "title" and substitution "Hello World", "%title:5%
	 * by" gives "Hello by". "%title%" gives the whole string when defaultCharacterLimit is 0, and
	 * the first N characters when it is N > 0.
	 */
	protected static String stringReplaceWithSizeLimit(String source, String placeholder, String substitution, int defaultCharacterLimit)
	{
		// Allows up to five digits, matched possessively, so "%title:123456%" does not match and
		// stays in the output unchanged.
		String pattern = "%" + placeholder + "(:\\d{0,5}+)?%";
		
		Matcher matcher = Pattern.compile(pattern).matcher(source);
		
		StringBuffer buffer = new StringBuffer();
		while (matcher.find())
		{
			String fragment = matcher.group(1);
			
			int characterLimit = -1;
			
			// A bare colon, as in "%title:%", has length 1 and falls back to the default limit.
			if (fragment != null && fragment.length() > 1)
			{
				try
				{
					characterLimit = Integer.parseInt(fragment.substring(1));
				}
				catch (NumberFormatException exception)
				{
					// character limit stays -1
				}						
			}
			
			// An explicit limit wins over the default; an explicit 0 gives an empty substitution.
			if (characterLimit == -1 && defaultCharacterLimit > 0)
			{
				characterLimit = defaultCharacterLimit;
			}
			
			String substitutionFragment = substitution;
			
			if (characterLimit != -1)
			{
				// ensure characterLimit is not larger than string itself..
				if (characterLimit > substitutionFragment.length()) characterLimit = substitutionFragment.length();
				
				// apply substring limit
				substitutionFragment = substitutionFragment.substring(0, characterLimit);
			}
			
			// appendReplacement treats backslash and $ as escape and group-reference characters,
			// so both are escaped. Backslashes go first so the ones added for $ are not doubled.
			substitutionFragment = substitutionFragment.replace("\\",  "\\\\");
			substitutionFragment = substitutionFragment.replace("$", "\\$");
			
			matcher.appendReplacement(buffer, substitutionFragment);
		}
		
		// Copies the text after the last match, or the whole source when nothing matched.
		matcher.appendTail(buffer);		
		
		return buffer.toString();		
	}
}
