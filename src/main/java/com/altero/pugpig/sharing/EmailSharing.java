/*
 * Prepares email share intents for the current page. canShare resolves every activity that answers
 * a SENDTO mailto intent, but only when the page number is in range and the data source is
 * extended. getIntents then fills each intent with a subject and body built from the two format
 * strings, and attaches the shared page image when one exists. Both formats default to a single
 * placeholder: the title for the subject and the page's plain-text content for the body.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EmailSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
	private PagedDocControl pageControl;
	private String subjectFormat;
	private String bodyFormat;
	private List<Intent> resolvedPackages;

	public EmailSharing(PagedDocControl pageControl) 
	{
		super();
		
		this.pageControl = pageControl;
		this.subjectFormat = "%title%";
		this.bodyFormat = "%content%";
	}

	/**
	 * Reads the page HTML from the data source's URL and converts it to plain text; a null read
	 * gives empty content. For example, "%summary:200% %url%" gives at most 200 summary characters
	 * followed by the external URL.
	 */
	private String body()
	{
		// default limits: title none, summary 1024 chars, content 2048 chars
		String title = StringUtils.stringWithNormalisedWhitespace(DocumentSharingBase.getPageTitle(pageControl));
		String summary = DocumentSharingBase.getPageSummary(pageControl);
		String externalURL = DocumentSharingBase.getExternalURL(pageControl); 
		String contents = StringUtils.stringWithContentsOfURL(pageControl.dataSource().urlForPageNumber(pageControl.pageNumber()));
		
		if (contents == null) contents = "";
		else contents = StringUtils.htmlToPlainText(contents);
		
		String textBody = bodyFormat;
		
		textBody = DocumentSharingBase.stringReplaceWithSizeLimit(textBody, "title", title, 0);
		// %url% is a plain replacement with no size-limit syntax.
		textBody = textBody.replace("%url%", externalURL);
		textBody = DocumentSharingBase.stringReplaceWithSizeLimit(textBody, "summary", summary, 1024);
		textBody = DocumentSharingBase.stringReplaceWithSizeLimit(textBody, "content", contents, 2048);
		
		return textBody;
	}

	private String subject()
	{
		// no default limit for the title
		String title = StringUtils.stringWithNormalisedWhitespace(DocumentSharingBase.getPageTitle(pageControl));
		
		String textSubject = subjectFormat;
		
		textSubject = DocumentSharingBase.stringReplaceWithSizeLimit(textSubject, "title", title, 0);
		textSubject = textSubject.replace("%url%", DocumentSharingBase.getExternalURL(pageControl));
		
		return textSubject;
	}

	public String bodyFormat() {
		return bodyFormat;
	}

	@Override
	public boolean canShare() 
	{
		DocumentDataSource dataSource = pageControl.dataSource();
		
    	// When this check fails, the list from any earlier call is kept, and the return value
    	// reflects that list.
    	if (pageControl.pageNumber() < dataSource.numberOfPages() && dataSource instanceof DocumentExtendedDataSource)
    	{
    		resolvedPackages = buildPackageList(Intent.ACTION_SENDTO, null);    		
		}
		
		if (resolvedPackages != null && resolvedPackages.size() > 0) return true;
		
		return false;
	}

	@Override
	public List<Intent> getIntents()
	{
		List<Intent> intents = new ArrayList<Intent>();
		
		// canShare must have filled resolvedPackages first, since the list is iterated directly.
		// The resolved intents themselves are changed and returned.
		for (Intent resolvedIntent : resolvedPackages)
		{
			resolvedIntent.putExtra(Intent.EXTRA_SUBJECT, subject());
			resolvedIntent.putExtra(Intent.EXTRA_TEXT, body());
			
			// After the first call this returns the cached URI, so every intent gets the same one.
			if (DocumentSharingBase.sharedImageUri(this.pageControl) != null)
			{
				resolvedIntent.putExtra(Intent.EXTRA_STREAM, DocumentSharingBase.sharedImageUri(this.pageControl));
			}
			
			intents.add(resolvedIntent);
    	}
		
		return intents;
	}

	public void setBodyFormat(String bodyFormat) {
		this.bodyFormat = bodyFormat;
	}

	public void setSubjectFormat(String subjectFormat) {
		this.subjectFormat = subjectFormat;
	}

	public String subjectFormat() {
		return subjectFormat;
	}	
}
