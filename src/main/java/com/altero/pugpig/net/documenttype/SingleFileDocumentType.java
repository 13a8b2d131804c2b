/*
 * Handles editions delivered as one PDF file. Only the source is downloaded, and progress follows
 * how much of it has been received. Once the file is cached, the data source wraps it in a
 * manifest with one entry.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

/**
 * An edition that is one file ("application/pdf"): its source is all that is downloaded, and its one page is the
 * cached file, which the app opens outside the reader (a one-page HTMLManifestDataSource).
 */
public class SingleFileDocumentType implements DocumentTypeDelegate {

    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(SingleFileDocumentType.class, "application/pdf");

    public static void register() {

    }

    protected SingleFileDocumentType() {

    }

    // DocumentTypeDelegate implementation

    public DocumentDataSource dataSourceForDocument(Document document) {

        // There is no data source until the source file is in the cache.
        if (!FileManager.fileExistsAtPath(document.cache().filePathForURL(document.sourceURL())))
            return null;

        URL fileURL = document.cache().cacheURLForURL(document.sourceURL());

        // A synthetic manifest whose only CACHE entry is the URL of the cached file.
        HTMLManifest manifest = new HTMLManifest(StringUtils.stringDataUsingEncoding("CACHE MANIFEST\n" + fileURL, "UTF-8"));

        return (DocumentDataSource)new HTMLManifestDataSource().initWithManifest(manifest);

    }

    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary params) {

        // This type downloads nothing beyond the source, so it answers false for any asset.
        return false;

    }

    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary params) {

        // The source is the whole edition, so its arrival completes the download.
        document.setDownloadProgress(1.0f);

        return true;

    }

    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary partialDownloadOptions, float fraction) {

        // Progress follows the fraction of the file received so far.
        document.setDownloadProgress(fraction);

    }

    public void documentReset(Document document) {

    }

}
