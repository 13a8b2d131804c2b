/*
 * Callbacks a document type implements to build a document's data source, react to finished source
 * and asset downloads, track partial download progress, and reset. In AtomFeedDocumentType, a true
 * result from the download callbacks means the URL was handled.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public interface DocumentTypeDelegate {
	
	public DocumentDataSource dataSourceForDocument(Document document);
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL URL, URLResponse response, Dictionary userData);
	
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL URL, URLResponse response, Dictionary userData);
	
	public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionOfInnerSize);
	
	public void documentReset(Document document);
}
