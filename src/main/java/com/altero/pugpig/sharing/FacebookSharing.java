/*
 * Builds share intents for the current page aimed only at the listed Facebook packages. canShare
 * resolves their SEND text/plain activities when the page is in range and the source is extended.
 * getIntents needs that list; it puts the page's external URL in the text and attaches the shared
 * image when one is available.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

public class FacebookSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
	private PagedDocControl pageControl;
	private List<Intent> resolvedPackages;

	public FacebookSharing(PagedDocControl pageControl) 
	{
		super();
		
		this.pageControl = pageControl;
	}

	@Override
	public boolean canShare() 
	{
    	DocumentDataSource dataSource = pageControl.dataSource();
    	
    	if (pageControl.pageNumber() < dataSource.numberOfPages() && dataSource instanceof DocumentExtendedDataSource)
    	{
    		// Only these two packages are queried; if neither is installed, the list is empty and
    		// sharing is refused.
    		resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", "com.facebook.katana", "com.amazon.kindle.facebook");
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
			// Only the external URL is sent, and it is empty when the page has none.
			resolvedIntent.putExtra(Intent.EXTRA_TEXT, DocumentSharingBase.getExternalURL(this.pageControl));
			
			if (DocumentSharingBase.sharedImageUri(this.pageControl) != null)
			{
				resolvedIntent.putExtra(Intent.EXTRA_STREAM, DocumentSharingBase.sharedImageUri(this.pageControl));
			}
			
			intents.add(resolvedIntent);
		}
		
		return intents;
	}
}
