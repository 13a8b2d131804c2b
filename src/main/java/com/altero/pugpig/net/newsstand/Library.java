/*
 * Keeps one shared list of issues, rebuilt on first use from the folders under the Library folder,
 * and runs all their downloads through a single queue. Each start in startQueuedDownloads raises
 * activeConnectionCount, and connectionDidEnd lowers it again and starts the next queued download.
 * The count is therefore the number of started connections that have not yet reported their end.
 * The issue list, the queue and the count are all read and changed under the Library's own lock.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * The app's issues (after NKLibrary), each a folder under files/Library named by the issue's escaped name, with its
 * pending downloads beside it; it starts the queued downloads, at most activeConnectionCountLimit at a time.
 */
public class Library {
    private static Library sharedLibrary;

    private final String path;
    private final ArrayList<Issue> issues = new ArrayList<Issue>();
    private final ArrayList<AssetDownload> queue = new ArrayList<AssetDownload>();
    private int activeConnectionCount;
    /**
     * Four connections at a time by default; with a limit of 0 or less nothing starts, and queued
     * downloads wait until the limit is raised.
     */
    private int activeConnectionCountLimit = 4;
    private Issue currentlyReadingIssue;

    private Library() {
        path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Library");
        FileManager.createDirectoryAtPath(path, true);
        // Each folder name is decoded back to an issue name; a name that decodes to null is
        // skipped, and so is any plain file, such as an issue's saved-downloads file beside its
        // folder.
        for (String folderName : FileManager.contentsOfDirectoryAtPath(path)) {
            String name = URLUtils.decode(folderName);
            if (name != null && FileManager.isDirectoryAtPath(StringUtils.stringByAppendingPathComponent(path, folderName)))
                issues.add(new Issue(name, pathForIssueNamed(name)));
        }
    }

    public static synchronized Library sharedLibrary() {
        if (sharedLibrary == null)
            sharedLibrary = new Library();
        return sharedLibrary;
    }

    String pathForIssueNamed(String name) {
        // The name is encoded to make one path component; this and the decode in the constructor
        // must stay inverse, or saved issues are not found again at the next start.
        return StringUtils.stringByAppendingPathComponent(path, DeprecatedUtils.urlEncode(name));
    }

    public synchronized ArrayList<Issue> issues() {
        return new ArrayList<Issue>(issues);
    }

    public synchronized Issue issueWithName(String name) {
        for (Issue issue : issues)
            if (issue.name().equals(name))
                return issue;
        return null;
    }

    /** The issue of that name, made with its folder if there is none. */
    public synchronized Issue addIssueWithName(String name, Date date) {
        // An existing issue is returned unchanged, so adding a name twice never makes a second
        // folder or list entry.
        Issue issue = issueWithName(name);
        if (issue == null) {
            issue = new Issue(name, pathForIssueNamed(name));
            issues.add(issue);
        }
        return issue;
    }

    /** Stops the issue's downloads and removes it with its folder. */
    public void removeIssue(Issue issue) {
        issue.cancelDownloads();
        synchronized (this) {
            issues.remove(issue);
            if (currentlyReadingIssue == issue)
                currentlyReadingIssue = null;
        }
        // The folder and saved-downloads file go last, outside the lock, once the issue is no
        // longer listed.
        issue.removeFiles();
    }

    public synchronized Issue currentlyReadingIssue() {
        return currentlyReadingIssue;
    }

    public synchronized void setCurrentlyReadingIssue(Issue issue) {
        currentlyReadingIssue = issue;
    }

    public synchronized void setActiveConnectionCountLimit(int limit) {
        activeConnectionCountLimit = limit;
        startQueuedDownloads();
    }

    synchronized void enqueue(AssetDownload download) {
        queue.add(download);
        startQueuedDownloads();
    }

    synchronized void dequeue(AssetDownload download) {
        queue.remove(download);
    }

    synchronized void connectionDidEnd() {
        // Each connection started below must call this exactly once when it ends; a missed or
        // doubled call leaves the count wrong, and then too few or too many downloads run.
        activeConnectionCount--;
        startQueuedDownloads();
    }

    /** Starts queued downloads while a connection is free; the download delegate may reorder or drop them first. */
    private void startQueuedDownloads() {
        while (activeConnectionCount < activeConnectionCountLimit && !queue.isEmpty()) {
            // Snapshot taken before the delegate runs: any download that the delegate drops from
            // the queue is ended on its issue. For example, with queue [a, b, c] and b dropped,
            // b's issue forgets b (and may post its completion), and then a starts.
            ArrayList<AssetDownload> scheduled = new ArrayList<AssetDownload>(queue);
            DocumentManager.sharedManager().willScheduleDownloadFromQueue(queue);
            for (AssetDownload download : scheduled)
                if (!queue.contains(download))
                    download.issue().downloadDidEnd(download);
            // If the delegate emptied the queue, stop before a connection is counted for nothing.
            if (queue.isEmpty())
                break;
            // The head of the queue, in the order the delegate left it, is started; the count
            // rises with each start.
            activeConnectionCount++;
            queue.remove(0).start();
        }
    }
}
