/*
 * Handles documents registered under the application/epub+zip type. The downloaded EPUB is queued
 * for unzipping, and its content is later read from the cache through a kgdoccache URL.
 * Registration runs in the static field initializer when the class is initialized, which calling
 * the empty register() triggers.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class EPUBDocumentType implements DocumentTypeDelegate {

    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(EPUBDocumentType.class, "application/epub+zip");

    public static void register() {

    }

    // Protected constructors

    protected EPUBDocumentType() {

    }

    // DocumentTypeDelegate implementation

    public DocumentDataSource dataSourceForDocument(Document document) {

        DocumentDataSource result = null;

        // The container is looked up in the directory holding the source file, rewritten to a
        // cache URL so that it is read through PugpigURLCacheProtocol.
        URL rootURL = URLUtils.URLByDeletingLastPathComponent(document.sourceURL());
        URL tempURL = document.cache().cacheURLForURL(rootURL);

        EPUBContainer container = new EPUBContainer(tempURL);

        // When the container yields no root URL, no data source is built and null is returned.
        if (container.rootURL() != null) {

            OPFPackage package_ = new OPFPackage(container.rootURL());

            result = (DocumentDataSource)new EPUBDataSource().initWithPackage(package_);

        }

        return result;

    }

    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary params) {

        return false;

    }

    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary params) {

        document.setDownloadProgress(1.0f);

        // Unzipping is skipped only for a 304 response whose cached file size is not above zero.
        // No response, any other status, or a non-empty cached file all queue the unzip.
        if (response == null || response.statusCode() != 304 || FileManager.fileSize(document.cache().filePathForURL(url)) > 0) {

            document.queueUnzipURL(url);

        }

        return true;

    }

    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary partialDownloadOptions, float fraction) {

        document.setDownloadProgress(fraction);

    }

    public void documentReset(Document document) {

    }

}
