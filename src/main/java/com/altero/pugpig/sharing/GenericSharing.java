/*
 * Shares the current page through any activity that accepts a SEND text/plain intent. canShare
 * resolves all such activities when the page number is below the page count and the data source is
 * extended. getIntents then fills each intent, except one skipped plugin activity, with a subject
 * and text from the two format strings and the shared image URI. The text fills %title%, %url%,
 * %summary% and %content%; summary and content default to 1024 and 2048 characters.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GenericSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
	private PagedDocControl pageControl;
	private String subjectFormat;
	private String textFormat;
	private List<Intent> resolvedPackages;

	public GenericSharing(PagedDocControl pageControl) 
	{
		super();
		
		this.pageControl = pageControl;
		this.subjectFormat = "%title%";
		this.textFormat = "%content%";
	}

	/**
	 * Only %title% and %url% are filled; a %summary% or %content% in the subject format stays as
	 * written.
	 */
	private String subject()
	{
		// no default limit for the title
		String pageTitle = StringUtils.stringWithNormalisedWhitespace(DocumentSharingBase.getPageTitle(pageControl));
		
		String textSubject = subjectFormat;
		
		textSubject = DocumentSharingBase.stringReplaceWithSizeLimit(textSubject, "title", pageTitle, 0);
		textSubject = textSubject.replace("%url%", DocumentSharingBase.getExternalURL(pageControl));
		
		return textSubject;
	}

	/**
	 * Uses the same steps as the subject, plus summary and content. For example, with the default
	 * "%content%", a page whose plain text is 5000 characters yields its first 2048;
	 * "%content:300%" yields 300.
	 */
	private String text()
	{
		// default limits: title none, summary 1024 chars, content 2048 chars
		String pageTitle = StringUtils.stringWithNormalisedWhitespace(DocumentSharingBase.getPageTitle(pageControl));
		String summary = DocumentSharingBase.getPageSummary(pageControl);
		String externalURL = DocumentSharingBase.getExternalURL(pageControl); 
		
		String contents = StringUtils.stringWithContentsOfURL(pageControl.dataSource().urlForPageNumber(pageControl.pageNumber()));
		
		// A page that cannot be read gives empty content rather than failing.
		if (contents != null) contents = StringUtils.htmlToPlainText(contents);
		else contents = "";
		
		String textBody = textFormat;
		
		textBody = DocumentSharingBase.stringReplaceWithSizeLimit(textBody, "title", pageTitle, 0);
		textBody = textBody.replace("%url%", externalURL);
		textBody = DocumentSharingBase.stringReplaceWithSizeLimit(textBody, "summary", summary, 1024);
		textBody = DocumentSharingBase.stringReplaceWithSizeLimit(textBody, "content", contents, 2048);
		
		return textBody;
	}

	@Override
	public boolean canShare() 
	{
    	DocumentDataSource dataSource = pageControl.dataSource();
    	
    	if (pageControl.pageNumber() < dataSource.numberOfPages() && dataSource instanceof DocumentExtendedDataSource)
    	{
    		// No package filter, so every activity for this action and type is listed.
    		resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");   		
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
			// skip Twidroid's Facebook plugin
			String resolvedIntentPackage = resolvedIntent.getPackage();
			// createIntent sets the class name, so the component is not null here.
			String resolvedIntentClassName = resolvedIntent.getComponent().getClassName();
			
			if (resolvedIntentPackage.equals("com.twidroid") && resolvedIntentClassName.equals("com.twidroid.activity.PluginShareFacebook")) continue;
			
			DocumentSharingBase.getExternalURL(pageControl);
			
			// Subject and text are rebuilt for each intent, rereading the page each time.
			resolvedIntent.putExtra(Intent.EXTRA_SUBJECT, subject());
			resolvedIntent.putExtra(Intent.EXTRA_TEXT, text());
			
			// The URI is the static cached one, so each intent points at the same file.
			if (DocumentSharingBase.sharedImageUri(this.pageControl) != null)
			{
				resolvedIntent.putExtra(Intent.EXTRA_STREAM, DocumentSharingBase.sharedImageUri(this.pageControl));
			}				

			intents.add(resolvedIntent);
		}
								
		return intents;
	}

	public void setSubjectFormat(String subjectFormat) {
		this.subjectFormat = subjectFormat;
	}

	public void setTextFormat(String textFormat) {
		this.textFormat = textFormat;
	}
	
	public String subjectFormat() {
		return subjectFormat;
	}	
	
	public String textFormat() {
		return textFormat;
	}

}
