/*
 * Handles editions delivered as an HTML cache manifest. When the source manifest arrives its CACHE
 * entries are queued for download. Each finished asset is then either expanded, if it is itself a
 * manifest, or announced as an updated page. pageCount, manifestCount and receivedCount drive a
 * download progress that only ever rises, and documentReset zeroes them for a fresh download.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An edition published as an HTML cache manifest ("text/cache-manifest"), whose CACHE entries are its pages; also the
 * base of the types whose pages name such manifests, whose entries it downloads when a manifest arrives. The progress
 * is the share of the counted pages and manifests that have arrived.
 */
public class HTMLManifestDocumentType implements DocumentTypeDelegate {

	/**
	 * Loading the class registers it with DocumentTypeManager for the cache-manifest MIME type;
	 * calling the empty register() forces that class initialisation.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(HTMLManifestDocumentType.class, "text/cache-manifest");

	public static void register() {
	}

	/**
	 * Manifests included in the progress total; this class changes it only through
	 * setManifestCount.
	 */
	protected int manifestCount;
	/**
	 * Entries queued by downloadManifestEntries, counted only when Document.downloadURL accepts
	 * the URL.
	 */
	protected int pageCount;
	/**
	 * Assets that finished with a response or from a file URL.
	 */
	protected int receivedCount;

	protected HTMLManifestDocumentType() {
	}

	protected int manifestCount() {
		return manifestCount;
	}

	protected void setManifestCount(int count) {
		manifestCount = count;
	}

	protected int pageCount() {
		return pageCount;
	}

	protected void setPageCount(int count) {
		pageCount = count;
	}

	/**
	 * A URL ending in .manifest or .appcache counts as a manifest without checking its type;
	 * otherwise the response MIME type, or the cached Content-Type header when there is no
	 * response, must start with text/cache-manifest.
	 */
	private static boolean isManifestURL(Document document, URL url, URLResponse response) {
		String pathExtension = URLUtils.URLPathExtension(url);
		if ("manifest".equalsIgnoreCase(pathExtension) || "appcache".equalsIgnoreCase(pathExtension))
			return true;

		String MIMEType = (response != null) ? response.MIMEType() : null;
		if (MIMEType == null) {
			Dictionary headerFields = document.cache().headerFieldsForURL(url);
			Object contentType = (headerFields != null) ? headerFields.objectForCaseInsensitiveStringKey("Content-Type") : null;
			// Lower-cased so that a cached header such as Text/Cache-Manifest; charset=utf-8 still
			// matches.
			MIMEType = (contentType != null) ? contentType.toString().toLowerCase(Locale.US) : null;
		}
		return (MIMEType != null) && MIMEType.startsWith("text/cache-manifest");
	}

	private void downloadManifestEntries(Document document, URL manifestURL) {
		HTMLManifest manifest = new HTMLManifest(document.cache().dataForURL(manifestURL));
		// Relative entries resolve against the manifest's own URL.
		manifest.setBaseURL(manifestURL);
		ArrayList<URL> cacheURLs = manifest.cacheURLs();
		if (cacheURLs != null)
			for (URL url : cacheURLs)
				if (document.downloadURL(url))
					pageCount++;
	}

	// DocumentTypeDelegate
	@Override
	public DocumentDataSource dataSourceForDocument(Document document) {
		// The data source reads the cached copy of the source manifest.
		HTMLManifest manifest = new HTMLManifest(document.cache().cacheURLForURL(document.sourceURL()));
		return (DocumentDataSource) new HTMLManifestDataSource().initWithManifest(manifest);
	}

	@Override
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData) {
		// A manifest is expanded rather than announced as a page, and a 304 Not Modified response
		// sends no page update.
		if (isManifestURL(document, url, response))
			downloadManifestEntries(document, url);
		else if (response == null || response.statusCode() != 304)
			document.sendPageUpdateNotificationForURL(url);

		// what the cache served without a request was not counted as queued
		if (response != null || URLUtils.isFileURL(url)) {
			receivedCount++;
			int total = pageCount + manifestCount;
			// For example, 3 received of 2 pages plus 2 manifests gives 0.75; more arrivals than
			// were counted cap the value at 1, and an empty total gives 0.
			float progress = (total > 0) ? Math.min(1.0f, (float) receivedCount / total) : 0.0f;
			// Progress is only ever raised, never lowered.
			if (progress > document.downloadProgress())
				document.setDownloadProgress(progress);
		}
		return true;
	}

	@Override
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData) {
		// The source manifest's entries are queued before observers are told that the data source
		// is ready.
		downloadManifestEntries(document, url);
		NotificationCenter.postNotification(Document.DataSourceReadyNotification, document);
		return true;
	}

	@Override
	public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionOfInnerSize) {
	}

	@Override
	public void documentReset(Document document) {
		manifestCount = 0;
		pageCount = 0;
		receivedCount = 0;
	}
}
