/*
 * Handles documents whose source is an Atom feed. When the feed arrives, an entry with zip
 * enclosures contributes those enclosures; otherwise its cache manifest and HTML page are queued,
 * unless the cached copy is at least as new as the entry's updated date. Enclosures are queued
 * last, each carrying in "fractionalSize" its share of the total declared length. Progress
 * callbacks add the completed shares, persisted to a "KGDownloadProgress" file, to the partial
 * shares held in enclosureURLs, and use the sum to raise the document's progress. The class
 * registers itself for "application/atom+xml" when it is loaded.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

import org.w3c.dom.Node;

public class AtomFeedDocumentType extends HTMLManifestDocumentType {
	
	// Instance variables
	protected Dictionary enclosureURLs;
	/**
	 * Sum of the "fractionalSize" shares of enclosures that finished downloading, so it ranges
	 * from 0 to 1. It is reset for each feed download and saved to the document's configuration
	 * path.
	 */
	protected float totalEnclosureSizeDownloaded;
	
	// Class methods
	private static boolean addContentEnclosuresForEntry(AtomEntry entry, Document document, Date entryUpdatedDate, Dictionary enclosureURLSizes, LinkedHashSet<String> sortedEnclosureURLStrings) {
		
		// Returns true when the entry has at least one zip enclosure with an href, even if none
		// needs downloading; the caller then skips that entry's manifest and page. An enclosure is
		// recorded, with its length keyed by URL string and its order kept in the set, when the
		// previous download failed, when the entry or cache date is missing, or when the cached
		// copy is older than the entry.
		XMLDOMParser feed = entry.feed();
		Node[] links = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entry.node());
		if ((links == null) || links.length == 0)
			return false;

		boolean enclosuresPresent = false;
		
		for (Node link : links) {
			URL href = feed.urlFromQuery("@href", link);

			if (href != null) {
				boolean validEnclosure = (document.previousDownloadFailed() == false);
				if (validEnclosure) {
					Date lastModifiedDate = document.cache().lastModifiedDateForURL(href);
					if ((entryUpdatedDate == null) || (lastModifiedDate == null) || (lastModifiedDate.compareTo(entryUpdatedDate) < 0))
						validEnclosure = false;
				}
				if (validEnclosure == false) {
					int length = StringUtils.stringIntegerValue(feed.stringFromQuery("@length", link));
					String urlString = href.toString();
					enclosureURLSizes.setObject(length, urlString);
					sortedEnclosureURLStrings.add(urlString);
				}

				enclosuresPresent = true;
				
			} else
				Helper.Log("Enclosure URL not found for entry in %s", feed.baseURL().toString());
		}
		
		return enclosuresPresent;
	}
	
	private static boolean isEnclosureURL(URL url, URLResponse response) {
		
		// With a null response only the ".zip" extension, compared in lower case, decides.
		// documentDidReceivePartOfURL relies on this.
		String pathExtension = URLUtils.URLPathExtension(url);
		if (pathExtension != null)
			pathExtension = pathExtension.toLowerCase();
		
		String MIMEType = (response != null) ? response.MIMEType() : null;
		return (((MIMEType != null) && MIMEType.startsWith("application/zip")) || ((pathExtension != null) && pathExtension.equals("zip")));
	}
	
	// Instance methods
	private boolean downloadURL(URL url, Document document, Date entryUpdatedDate) {
		// Without an entry date it downloads unconditionally with no userData. With a date it
		// returns false when the cached copy's last-modified date is at or after the entry date.
		// Otherwise it downloads with the date under "ModifiedDate", so the finished asset can
		// stamp the cache. A null URL or a previous failure skips the cache check.
		if (entryUpdatedDate == null)
			return document.downloadURL(url);
		
		if ((url == null) || document.previousDownloadFailed()) {
			Dictionary userData = Dictionary.withObject(entryUpdatedDate, "ModifiedDate");
			return document.downloadURL(url, userData);
		}
		
		Date lastModifiedDate = document.cache().lastModifiedDateForURL(url);
		if ((lastModifiedDate != null) && (lastModifiedDate.compareTo(entryUpdatedDate) >= 0))
			return false;
		
		Dictionary userData = Dictionary.withObject(entryUpdatedDate, "ModifiedDate");
		return document.downloadURL(url, userData);
	}
	
	private void persistTotalDownloadedForDocument(Document document) {
		// Saving the float to a file lets progress be rebuilt when enclosureURLs is null, through
		// retrieveTotalDownloadedForDocument.
		String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
		DataUtils.writeToFile(DataUtils.dataWithFloat(totalEnclosureSizeDownloaded), path);
	}
	
	private void retrieveTotalDownloadedForDocument(Document document) {
		String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
		byte[] data = DataUtils.dataWithContentsOfFile(path);
		totalEnclosureSizeDownloaded =  DataUtils.floatFromData(data);
	}
	
	// DocumentTypeDelegate
	@Override
	public DocumentDataSource dataSourceForDocument(Document document) {
		// The data source reads the feed from the cached copy of the source URL.
		URL feedURL = document.cache().cacheURLForURL(document.sourceURL());
		AtomFeed feed = new AtomFeed(feedURL);
		return (DocumentDataSource) (new AtomFeedDataSource()).initWithFeed(feed);
	}
	
	@Override
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData) {
		if (isEnclosureURL(url, response)) {
			if (userData != null) {
				// The full partial share is reported before it is added to the total and removed
				// from enclosureURLs. This keeps it from being counted twice, and it also rebuilds
				// enclosureURLs if it was null, so the removal below has a table.
				documentDidReceivePartOfURL(document, url, userData, 1.0f);
				totalEnclosureSizeDownloaded += userData.floatForKey("fractionalSize");
				persistTotalDownloadedForDocument(document);
				enclosureURLs.removeObjectForKey(url.getPath());
				// Once progress reaches 1 the partial table is dropped; a later partial callback
				// rebuilds it and reloads the total from the file.
				if (document.downloadProgress() >= 1.0f)
					enclosureURLs = null;
			}
			
			// Only a non-empty cached zip is queued for unzipping. An enclosure URL returns true
			// whether or not userData was present.
			if (FileManager.fileSize(document.cache().filePathForURL(url)) > 0)
				document.queueUnzipURL(url);
			
			return true;
		}
		
		// Other assets go to the superclass. When it handles one, the entry date passed as
		// "ModifiedDate" becomes the cache's last-modified date, which downloadURL compares
		// against on the next feed.
		if (super.documentDidFinishDownloadingAssetURL(document, url, response, userData)) {
			if (userData != null) {
				Date lastModifiedDate = (Date) userData.objectForKey("ModifiedDate");
				document.cache().setLastModifiedDate(lastModifiedDate, url);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData) {
		totalEnclosureSizeDownloaded = 0.0f;
		enclosureURLs = new Dictionary();

		// Read the feed
		byte[] data = document.cache().dataForURL(url);
		AtomFeed feed = new AtomFeed(data);
		feed.setBaseURL(url);
		
		// Get enclosures data
		Dictionary enclosureURLSizes = new Dictionary();
		// The LinkedHashSet keeps first-seen order and drops repeated URLs, so each enclosure is
		// counted and queued once.
		LinkedHashSet<String> sortedEnclosureURLStrings = new LinkedHashSet<String>();

		// Process each entry
		for (int i = 0; i < feed.numberOfEntries(); i++) {
			// Extract required data
			AtomEntry entry = feed.entryAtIndex(i);
			Date entryUpdatedDate = entry.updatedDate();
			// Attempt to add (content type) enclosure URLs, and skip any cache manifests and HTML content if we've got them
			if (addContentEnclosuresForEntry(entry, document, entryUpdatedDate, enclosureURLSizes, sortedEnclosureURLStrings))
				continue;
			
			// Process cache manifest
			URL cacheManifestURL = entry.relatedLinkOfType("text/cache-manifest");
			// The manifest count rises only when a download was actually queued.
			if ((cacheManifestURL != null) && downloadURL(cacheManifestURL, document, entryUpdatedDate))
				super.setManifestCount(super.manifestCount() + 1);
			
			// Process HTML page
			URL contentURL = entry.alternateLink();
			
			if (contentURL == null) {
				Helper.Log("Source URL not found for entry in %s", ((url == null) ? "(null)" : url.toString()));
				// Only the first failure sets the cause, so an earlier cause is kept.
				if (document.downloadFailed() == false) {
					document.setDownloadFailed(true);
					document.setDownloadFailureCause(-4);
				}
			}
			if (downloadURL(contentURL, document, entryUpdatedDate))
				super.setPageCount(super.pageCount() + 1);
		}
		
		// Now queue the (content type) enclosure URLs for download, and start the download operation
		if (enclosureURLSizes.count() != 0) {
			// Lengths of 300 and 100 give a total of 400 and shares of 0.75 and 0.25. When the
			// total is 0, no "fractionalSize" is set.
			float enclosureTotalBytes = 0.0f;
			for (String urlString : sortedEnclosureURLStrings) {
				Number totalBytes = (Number) enclosureURLSizes.objectForKey(urlString);
				if (totalBytes != null)
					enclosureTotalBytes += totalBytes.intValue();
			}
			
			for (String urlString : sortedEnclosureURLStrings) {
				URL enclosureURL = URLUtils.URLWithString(urlString);
				Number totalBytes = (Number) enclosureURLSizes.objectForKey(urlString);
				int intTotalBytes = ((totalBytes != null) ? totalBytes.intValue() : 0);
				userData = new Dictionary();
				if (enclosureTotalBytes > 0.0f)
					userData.setFloat(intTotalBytes / enclosureTotalBytes, "fractionalSize");
				document.downloadURL(enclosureURL, userData);
			}
			
			// Saves the total, which was reset to zero above, for this new round of enclosures.
			persistTotalDownloadedForDocument(document);
		}
		
		// Posted after every download has been queued, not after they complete.
		NotificationCenter.postNotification(Document.DataSourceReadyNotification, document);
		
		return true;
	}
	
	@Override
	public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionOfInnerSize) {
		if (userData == null)
			return;
		if (isEnclosureURL(url, null)) {
			if (enclosureURLs == null) {
				enclosureURLs = new Dictionary();
				retrieveTotalDownloadedForDocument(document);
			}
			float fractionalSize = userData.floatForKey("fractionalSize");
			// Records this enclosure's current partial share keyed by URL path, so half of a 0.75
			// share is 0.375. Progress is the completed total plus all partial shares, and the
			// document's progress only ever increases.
			enclosureURLs.setFloat(fractionOfInnerSize * fractionalSize, url.getPath());
			float currentDownloadProgress = totalEnclosureSizeDownloaded;
			ArrayList<String> keys = enclosureURLs.allKeys();
			for (int i = 0; i < keys.size(); i++) {
				currentDownloadProgress += ((Number) enclosureURLs.objectForKey(keys.get(i))).floatValue();
			}
			if (currentDownloadProgress > document.downloadProgress())
				document.setDownloadProgress(currentDownloadProgress);
		}
	}
	
	@Override
	public void documentReset(Document document) {
		super.documentReset(document);
	}

	// Static methods
	/**
	 * Register to handle the "application/atom+xml" mime type
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(AtomFeedDocumentType.class, "application/atom+xml");
	/**
	 * Call this method to force the registration of "application/atom+xml" when the class is going to get registered
	 * - especially when HTMLManifestDocumentType is also extended
	 */
	public static void register() {
	}
}
