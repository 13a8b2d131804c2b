package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * One edition in the Library (after NKIssue): its content folder and the downloads under way for it, kept in a file
 * beside the folder so that they can be resumed after a restart.
 */
public class Issue {
    /** Posted, with the issue, when its last download under way has ended. */
    public static final String DownloadCompletedNotification = "NKIssueDownloadCompletedNotification";

    private final String name;
    private final String path;
    private final ArrayList<AssetDownload> downloadingAssets = new ArrayList<AssetDownload>();

    Issue(String name, String path) {
        this.name = name;
        this.path = path;
        FileManager.createDirectoryAtPath(path, true);
        FileManager.removeItemAtPath(downloadsFolderPath());
        Dictionary saved = Dictionary.withContentsOfFile(savedDownloadsPath());
        ArrayList<?> assets = saved != null ? (ArrayList<?>) saved.objectForKey("assets") : null;
        if (assets != null)
            for (Object asset : assets)
                downloadingAssets.add(new AssetDownload(this, (Dictionary) asset));
    }

    private String savedDownloadsPath() {
        return path + ".downloads";
    }

    /** Where the connections write the files they fetch (emptied at start, when none is under way). */
    String downloadsFolderPath() {
        return StringUtils.stringByAppendingPathComponent(path, "Downloads");
    }

    public String name() {
        return name;
    }

    public URL contentURL() {
        return URLUtils.fileURLWithPath(path);
    }

    public synchronized ArrayList<AssetDownload> downloadingAssets() {
        return new ArrayList<AssetDownload>(downloadingAssets);
    }

    public synchronized boolean isDownloadingURL(URL url) {
        for (AssetDownload download : downloadingAssets)
            if (URLUtils.URLIsEqualToURL(download.URLRequest().URL(), url))
                return true;
        return false;
    }

    public AssetDownload addAssetWithRequest(URLRequest request) {
        AssetDownload download = new AssetDownload(this, request);
        synchronized (this) {
            downloadingAssets.add(download);
        }
        save();
        return download;
    }

    public void cancelDownloads() {
        for (AssetDownload download : downloadingAssets())
            download.cancel();
        synchronized (this) {
            downloadingAssets.clear();
        }
        save();
    }

    /** Forgets the download; when none is left, posts DownloadCompletedNotification. */
    void downloadDidEnd(AssetDownload download) {
        boolean completed;
        synchronized (this) {
            if (!downloadingAssets.remove(download))
                return;
            completed = downloadingAssets.isEmpty();
        }
        save();
        if (completed)
            NotificationCenter.postNotification(DownloadCompletedNotification, this);
    }

    synchronized void save() {
        if (downloadingAssets.isEmpty()) {
            FileManager.removeItemAtPath(savedDownloadsPath());
            return;
        }
        ArrayList<Dictionary> assets = new ArrayList<Dictionary>();
        for (AssetDownload download : downloadingAssets)
            assets.add(download.dictionary());
        Dictionary.withObject(assets, "assets").writeToFile(savedDownloadsPath());
    }

    void removeFiles() {
        FileManager.removeItemAtPath(path);
        FileManager.removeItemAtPath(savedDownloadsPath());
    }
}
