/*
 * Prepares tweet intents for the current page for a fixed set of Twitter client packages. canShare
 * resolves their SEND text/plain activities when the page is in range and the data source is
 * extended. getIntents then builds one text from tweetFormat, which defaults to the bare title,
 * and attaches the shared image when one exists.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

public class TwitterSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
	private PagedDocControl pageControl;
	private String tweetFormat;
	private List<Intent> resolvedPackages;

	public TwitterSharing(PagedDocControl pageControl) 
	{
		super();
		
		this.pageControl = pageControl;
		this.tweetFormat = "%title%";
	}
	
	@Override
	public boolean canShare() 
	{
    	DocumentDataSource dataSource = pageControl.dataSource();
    	
    	if (pageControl.pageNumber() < dataSource.numberOfPages() && dataSource instanceof DocumentExtendedDataSource)
    	{
    		// Queried in this order, so the intents come back grouped by package in the same
    		// order.
    		resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", "com.twitter.android", "com.levelup.touiteur", "com.twidroid", "com.handmark.tweetcaster");    		
		}
		
		if (resolvedPackages != null && resolvedPackages.size() > 0) return true;
		
		return false;
	}

	@Override
	public List<Intent> getIntents() 
	{
		List<Intent> intents = new ArrayList<Intent>();
		
		for (Intent resolvedIntent : resolvedPackages)
		{
			String resolvedIntentPackage = resolvedIntent.getPackage();
			String resolvedIntentClassName = resolvedIntent.getComponent().getClassName();
			
			// of Twidroid's activities, only the tweet sender is used
			if (resolvedIntentPackage != null && resolvedIntentPackage.equals("com.twidroid") && !resolvedIntentClassName.equals("com.twidroid.activity.SendTweet")) continue;
			
			// Unlike the email and generic subjects, the title is used here without whitespace
			// normalisation.
			String pageTitle = DocumentSharingBase.getPageTitle(pageControl);
			
			// The title has no default limit, so a length cap must be written in the format. For
			// example, "%title:100% %url%" keeps 100 title characters followed by the URL.
			String pageTweetText = DocumentSharingBase.stringReplaceWithSizeLimit(tweetFormat, "title", pageTitle, 0);
			pageTweetText = pageTweetText.replace("%url%", DocumentSharingBase.getExternalURL(pageControl));
			
			resolvedIntent.putExtra(Intent.EXTRA_TEXT, pageTweetText);
			
			// Attached only when a page image was written; the cached URI is shared with the other
			// sharing classes.
			if (DocumentSharingBase.sharedImageUri(this.pageControl) != null)
			{
				resolvedIntent.putExtra(Intent.EXTRA_STREAM, DocumentSharingBase.sharedImageUri(this.pageControl));				
			}									
			
			intents.add(resolvedIntent);
    	}
		
		return intents;
	}

	public void setTweetFormat(String tweetFormat) {
		this.tweetFormat = tweetFormat;
	}

	public String tweetFormat() {
		return tweetFormat;
	}
}
