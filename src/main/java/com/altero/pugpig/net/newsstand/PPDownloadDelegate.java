package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;

/** The app's download delegate for DocumentManager: reports each failed edition download to analytics. */
public class PPDownloadDelegate {
    /** Returns false: the document still counts the failure. */
    public boolean connectionDidFailWithError(AssetURLConnection connection, Exception error) {
        AssetDownload download = connection.newsstandAssetDownload();
        Document document = DocumentManager.sharedManager().documentWithUuid(download.issue().name());
        if (document != null)
            KGAnalyticsManager.sharedInstance().trackDownloadError(document,
                    error != null ? error.getLocalizedMessage() : null, download.URLRequest().URL());
        return false;
    }
}
