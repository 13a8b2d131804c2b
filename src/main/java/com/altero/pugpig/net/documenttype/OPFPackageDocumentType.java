/*
 * Handles application/opf documents. The package file is fetched first, then every item in its
 * manifest is downloaded, and progress counts finished items against those still downloading.
 * Registration runs in the static initializer when the class is initialized, which calling
 * register() triggers.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public class OPFPackageDocumentType implements DocumentTypeDelegate {

    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(OPFPackageDocumentType.class, "application/opf");

    public static void register() {

    }

    // Protected members

    protected int pagesReceived;

    // Protected constructors

    protected OPFPackageDocumentType() {

    }

    // DocumentTypeDelegate implementation

    public DocumentDataSource dataSourceForDocument(Document document) {

        // The package is read through its kgdoccache URL, so the cached copy of the source is
        // used.
        URL tempURL = document.cache().cacheURLForURL(document.sourceURL());

        OPFPackage package_ = new OPFPackage(tempURL);

        return (DocumentDataSource)new EPUBDataSource().initWithPackage(package_);

    }

    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary params) {

        // Assets returned as 304 send no page update notification.
        if (response == null || response.statusCode() != 304)
            document.sendPageUpdateNotificationForURL(url);

        // Counts this asset as received: with pagesReceived at 3 and numberOfDownloadingAssets
        // returning 7, total is 10 and progress becomes 4/10 = 0.4.
        int total = document.numberOfDownloadingAssets() + pagesReceived;

        document.setDownloadProgress(++pagesReceived / (float)total);

        return true;

    }

    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary params) {

        byte[] data = document.cache().dataForURL(url);

        OPFPackage package_ = new OPFPackage(data);
        // The package is parsed from the cached bytes and given the source URL as its base before
        // its manifest hrefs are requested.
        package_.setBaseURL(url);

        for (OPFItem item : package_.manifest())
            document.downloadURL(item.href());

        return true;

    }

    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary partialDownloadOptions, float fraction) {

    }

    public void documentReset(Document document) {

        // Restarting the count stops progress from carrying over into a new download of the
        // document.
        pagesReceived = 0;

    }

}
