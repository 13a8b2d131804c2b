/*
 * Handles application/pugpigpkg+xml documents. The source XML lists parts, each with a size and a
 * src. Every part is downloaded carrying its share of the total size, and parts with content are
 * queued for unzipping. Progress adds totalDownloaded, the summed shares of finished parts, to
 * fractionForURLs, which holds each in-flight part's share times its fraction, keyed by URL path.
 * totalDownloaded is written to a KGDownloadProgress file in the document's configuration
 * directory after each change and read back whenever the map must be rebuilt. The data source is
 * an Atom feed read through the cache from the package's root URL.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Node;

public class PugpigPackageDocumentType implements DocumentTypeDelegate {

    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(PugpigPackageDocumentType.class, "application/pugpigpkg+xml");

    public static void register() {

    }

    // Protected members

    protected float totalDownloaded;
    protected HashMap<String,Float> fractionForURLs;

    // Protected constructors

    protected PugpigPackageDocumentType() {

    }

    // Private methods

    private XMLDOMParser XMLDOMParserFromURL(URL aURL, Document document) {

        // Parses the cached copy of aURL, with aURL set as the parser's base URL for its URL
        // queries.
        byte[] data = document.cache().dataForURL(aURL);

        XMLDOMParser result = new XMLDOMParser(data);
        result.setBaseURL(aURL);

        return result;

    }

    private void persistTotalDownloadedForDocument(Document document) {

        String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");

        DataUtils.writeToFile(DataUtils.dataWithFloat(totalDownloaded), path);

    }

    private void retrieveTotalDownloadedForDocument(Document document) {

        String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");

        totalDownloaded = DataUtils.floatFromData(DataUtils.dataWithContentsOfFile(path));

    }

    // DocumentTypeDelegate implementation

    public DocumentDataSource dataSourceForDocument(Document document) {

        XMLDOMParser parser = XMLDOMParserFromURL(document.sourceURL(), document);

        URL rootURL = parser.urlFromQuery("/package/@root");

        // A missing root gives a feed built from null, which the zero-entry check below then logs.
        URL tempURL = rootURL != null? document.cache().cacheURLForURL(rootURL) : null;

        AtomFeed feed = new AtomFeed(tempURL);

        if (feed.numberOfEntries() == 0)
          Helper.Log("Package feed malformed: root url = %s", rootURL != null? rootURL.toString() : "(unknown)");

        return (DocumentDataSource)new AtomFeedDataSource().initWithFeed(feed);

    }

    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary params) {

        if (params != null) {

            // Reporting fraction 1 first sets this part's entry to its full share. That share is
            // then moved into totalDownloaded and the entry removed, so it is not counted twice.
            documentDidReceivePartOfURL(document, url, params, 1.0f);

            totalDownloaded += params.floatForKey("fractionalSize");

            persistTotalDownloadedForDocument(document);

            fractionForURLs.remove(url.getPath());

            // Once progress reaches 1 the map is dropped; a later partial report rebuilds it from
            // the persisted total.
            if (document.downloadProgress() >= 1)
                fractionForURLs = null;

        }

        // Parts are queued for unzipping only when the cached file has content, whether or not
        // params were given.
        if (FileManager.fileSize(document.cache().filePathForURL(url)) > 0)
           document.queueUnzipURL(url);

        return true;

    }

    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary params) {

        XMLDOMParser parser = XMLDOMParserFromURL(url, document);

        Node[] nodes = parser.nodesFromQuery("/package/part");

        float totalSize = 0;

        // A fresh source download restarts progress at zero and persists that before any part is
        // requested, so an older total cannot be reloaded.
        totalDownloaded = 0;

        persistTotalDownloadedForDocument(document);

        fractionForURLs = new HashMap<String,Float>();

        if (nodes != null) {

            // Shares example: sizes 300 and 100 sum to 400, so the two parts carry fractionalSize
            // 0.75 and 0.25.
            for (Node node : nodes)
                totalSize += StringUtils.stringIntegerValue(parser.stringFromQuery("@size", node));

            for (Node node : nodes) {

                float current = StringUtils.stringIntegerValue(parser.stringFromQuery("@size", node));

                Dictionary partialDownloadOptions = new Dictionary();
                partialDownloadOptions.setFloat(current / totalSize, "fractionalSize");

                URL packageURL = parser.urlFromQuery("@src", node);

                document.downloadURL(packageURL, partialDownloadOptions);

            }

        }

        return true;

    }

    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary partialDownloadOptions, float fraction) {

        // The source XML itself is not one of the parts and adds nothing to progress.
        if (URLUtils.URLIsEqualToURL(url, document.sourceURL()))
            return;

        if (partialDownloadOptions != null) {

            // A null map means the in-flight state was discarded, so the persisted total is
            // reloaded before in-flight parts are added.
            if (fractionForURLs == null) {

                fractionForURLs = new HashMap<String,Float>();

                retrieveTotalDownloadedForDocument(document);

            }

            float fractionalSize = partialDownloadOptions.floatForKey("fractionalSize");

            fractionForURLs.put(url.getPath(), fractionalSize*fraction);

            // Example: a totalDownloaded of 0.75 plus the 0.25 part at fraction 0.4 gives 0.75 +
            // 0.1 = 0.85.
            float overallProgress = totalDownloaded;

            for (String path : fractionForURLs.keySet())
                overallProgress += fractionForURLs.get(path);

            // Progress only rises here; a sum lower than the current progress is ignored.
            if (overallProgress > document.downloadProgress())
                document.setDownloadProgress(overallProgress);

        }

    }

    public void documentReset(Document document) {

    }

}
