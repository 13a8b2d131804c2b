/*
 * Runs queued background work that refreshes the OPDS feed and then downloads one edition
 * automatically. onHandleWork marks the service busy, starts the asynchronous feed update through
 * downloadDocument, and then blocks until busyFlag is cleared, so the job stays alive while the
 * download runs. The feed callback picks an edition and either finishes at once or hands off to
 * exitAfterDocumentDownload. That method re-posts itself every 500 ms on the main looper until the
 * edition is downloaded, stalled or stopped. The finishing paths call signalCompletion, which
 * clears busyFlag under busyLock and wakes the waiting worker thread.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;
import java.util.List;

public class DownloadService extends JobIntentService {
    /**
     * Seconds the download progress may stay unchanged before makingProgress reports a stall.
     */
    private static final int NO_PROGRESS_TIMEOUT = 60;
    /**
     * With a limit of one, a download is started only once per work item; if the edition drops
     * back to state 0 or 1 afterwards, startedDownloadingDocument reports failure instead of
     * retrying.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 1;

    private Document document;
    private boolean triggeredByPush = false;
    /**
     * busyLock guards busyFlag, which is true while a work item's download is in flight and is
     * what waitUntilIdle waits on.
     */
    private ConditionLock busyLock = new ConditionLock();
    private boolean busyFlag = false;
    private String serviceId;
    private int downloadAttempts;
    /**
     * Moment progress was first seen unchanged; null while progress is still moving.
     */
    private Date lastProgressUnchanged;
    /**
     * Starts at -1 so the first progress reading always differs from it and is recorded.
     */
    private float lastProgress;
    /**
     * Elapsed-realtime stamp of the last periodic progress log line.
     */
    private long lastProgressReportedTime;

    public DownloadService()
    {
        // The hex hash code tags every log line, so output from separate service instances can be
        // told apart.
        this.serviceId = Integer.toHexString(this.hashCode());
    }

    private void downloadDocument(Uri workUri) {
        // Per-item state is reset here because one service instance can handle several work items
        // in turn.
        document = null;
        downloadAttempts = 0;
        String editionID = null;
        lastProgressUnchanged = null;
        lastProgress = -1;

        if (workUri != null) {
            editionID = workUri.getQueryParameter("editionID");
        }

        triggeredByPush = workUri != null && workUri.getBooleanQueryParameter("triggered_by_push", false);

        final AppDelegate appDelegate = (AppDelegate) Application.delegate();

        if (triggeredByPush) {
            PPLog.Log("DownloadService[%s]: Triggered by push: NetworkReachability:%s AllowMobile:%s AllowWifi:%s", serviceId,
                    NetworkReachability.networkReachabilityState(),
                    !appDelegate.allowMobileAutomaticDownloads() ? "N" : "Y",
                    !appDelegate.allowWifiAutomaticDownloads()   ? "N" : "Y");

            // When both network types are allowed this is true whatever the current state;
            // otherwise the current type must match an allowed one, e.g. only Wifi allowed while
            // on Mobile gives false and the download is deferred.
            boolean isReachable = (appDelegate.allowMobileAutomaticDownloads() && appDelegate.allowWifiAutomaticDownloads())
                    || (appDelegate.allowMobileAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile)
                    || (appDelegate.allowWifiAutomaticDownloads()   && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Wifi);

            if (!isReachable) {
                PPLog.Log("DownloadService[%s]: Not allowed to use network, aborting", serviceId);
                KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();
                signalCompletion();
                return;
            }
        }

        final URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (url == null) {
            PPLog.Log("DownloadService[%s]: No endpoint found, aborting", serviceId);
            if (triggeredByPush)
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoEndpoint");
            signalCompletion();
            return;
        }

        PPLog.Log("DownloadService[%s]: Updating OPDS %s", serviceId, url.toString());
        // Final copy so the anonymous callback below can capture the edition ID.
        final String finalEditionID = editionID;
        DocumentManager.
                sharedManager().
                addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
                    @Override
                    public void apply(int reachability, Exception reachabilityResult) {
                        PPLog.Log("DownloadService[%s]: OPDS updated", serviceId);

                        // The feed result is recorded and queued downloads are resumed before an
                        // edition is chosen.
                        appDelegate.setOPDSUpdated(url, reachabilityResult);

                        DocumentManager.sharedManager().resumeDownloads();

                        // This local shadows the field; the field is set only once automatic
                        // download is allowed, so exitAfterDocumentDownload never sees a refused
                        // edition.
                        Document document = null;
                        if (finalEditionID != null) {
                            document = DocumentManager.sharedManager().documentWithUuid(finalEditionID);
                        } else {
                            List<Document> documents = DocumentManager.sharedManager().documents();
                            if (documents.size() > 0) {
                                PPLog.Log("DownloadService[%s]: No edition ID specified, fetching latest document", serviceId);
                                document = documents.get(0);
                            }
                        }

                        if (PPDocumentUtils.canDownloadAutomatically(document)) {
                            PPLog.Log("DownloadService[%s]: Automatically downloading edition '%s'", serviceId, document.uuid());
                            DownloadService.this.document = document;
                            exitAfterDocumentDownload();
                        } else {
                            // The branches below only classify why the edition was refused, for
                            // the log and, on push, for analytics.
                            if (document == null) {
                                PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, finalEditionID == null ? "(null)" : finalEditionID, "could not be found");
                                if (triggeredByPush)
                                    KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoDocument");
                            } else if (document.state() == 5) { // downloaded
                                PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, document.uuid(), "is already downloaded");
                                if (triggeredByPush)
                                    KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoNewDocument");
                            } else if (document.requiresAuthorisation()) {
                                PPLog.Log("DownloadService[%s]: Document '%s' %s (%s preview)", serviceId, document.uuid(), "access denied", PPDocumentUtils.hasPreview(document) ? "has" : "no");
                                if (triggeredByPush)
                                    KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("FailedToAuth");
                            } else {
                                PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, document.uuid(), "unknown error");
                                if (triggeredByPush)
                                    KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("Unknown");

                            }
                            // Every refusal branch ends here, releasing the worker blocked in
                            // onHandleWork.
                            signalCompletion();
                        }
                    }
                });
    }

    public static void enqueueWork(Context context, Uri work) {
        PPLog.Log("DownloadService: enqueueWork: %s", work);
        // JobIntentService expects the same job ID for all work enqueued to one service class, so
        // the ID is fixed.
        JobIntentService.enqueueWork(context, DownloadService.class, 102, new Intent(context, DownloadService.class).setData(work));
    }

    /**
     * Checks run in order on each poll: terminal states first, then starting the download, then
     * the stall check, then a stop by the system; only the last branch keeps polling.
     */
    private void exitAfterDocumentDownload() {
        if (document == null) {
            PPLog.Log("DownloadService[%s]: No document, aborting", serviceId);
            if (triggeredByPush)
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("DownloadAborted");
        } else if (document.state() == 5) { // downloaded
            PPLog.Log("DownloadService[%s]: Downloaded %s, finished", serviceId, document.uuid());
        } else if (document.state() == 6) { // clearing
            PPLog.Log("DownloadService[%s]: Document %s is clearing, aborting", serviceId, document.uuid());
        } else if (!startedDownloadingDocument()) {
            PPLog.Log("DownloadService[%s]: Unable start downloading document %s, aborting", serviceId, document.uuid());
        } else if (!makingProgress()) {
            PPLog.Log("DownloadService[%s]: Stalled %s, aborting", serviceId, document.uuid());
        } else if (isStopped()) {
            PPLog.Log("DownloadService[%s]: suspending because job reports stopped", serviceId);
        } else {
            // Logs at most every 30 s and only while progress is moving; since
            // lastProgressReportedTime starts at zero, the first eligible poll logs at once.
            if (lastProgressUnchanged == null && SystemClock.elapsedRealtime() - lastProgressReportedTime > 30*1000) {
                PPLog.Log("DownloadService[%s]: Downloading %s, state: %d, progress: %f", serviceId, document.uuid(), document.state(), document.downloadProgress());
                lastProgressReportedTime = SystemClock.elapsedRealtime();
            }

            // busyFlag is false here after onDestroy has called signalCompletion, so polling ends
            // without signalling again.
            if (!busyFlag) {
                PPLog.Log("DownloadService[%s]: suspending because job was stopped", serviceId);
                return;
            }

            // poll again shortly while the download is still running
            final DownloadService service = this;
            // The early return below skips signalCompletion, keeping the worker blocked until a
            // later poll finishes.
            new Handler(Looper.getMainLooper()).postDelayed(() -> service.exitAfterDocumentDownload(), 500);

            return;
        }

        signalCompletion();
    }

    /**
     * Trace: progress 0.4 after -1 is recorded and returns true; the next poll at 0.4 stamps
     * lastProgressUnchanged; later polls at 0.4 return false once 60 or more whole seconds have
     * passed since that stamp.
     */
    private boolean makingProgress() {
        if (lastProgress != document.downloadProgress()) {
            lastProgressUnchanged = null;
            lastProgress = document.downloadProgress();
        } else if (lastProgressUnchanged == null) {
            lastProgressUnchanged = new Date();
        } else {
            // Integer division truncates, so 59.9 s counts as 59 and does not yet trip the
            // timeout.
            long delta = (new Date().getTime() - lastProgressUnchanged.getTime())/1000;
            if (delta >= NO_PROGRESS_TIMEOUT) {
                PPLog.Log("DownloadService[%s]: Reached no progress download timeout (%d seconds) for %s ", serviceId, delta, document.uuid());
                return false;
            }
        }
        return true;
    }

    private void signalCompletion() {
        try {
            busyLock.lock();
            busyFlag = false;
            busyLock.signalAll();
        } finally {
            busyLock.unlock();
        }
    }

    /**
     * Any state other than 0 or 1 returns true, treating the download as already under way; an
     * exception while starting returns false.
     */
    private boolean startedDownloadingDocument() {
        try {
            if ((document.state() == 0) || (document.state() == 1)) {
                if (downloadAttempts >= MAX_DOWNLOAD_ATTEMPTS) {
                    PPLog.Log("DownloadService[%s]: Reached max download attempts (%d) for %s ", serviceId, downloadAttempts, document.uuid());
                    return false;
                } else {
                    downloadAttempts++;
                    PPLog.Log("DownloadService[%s]: Downloading %s", serviceId, document.uuid());
                    // The request source depends on whether the work item came from a push.
                    PPDocumentUtils.download(document, triggeredByPush ? PPDocumentUtils.RequestedBy.Push : PPDocumentUtils.RequestedBy.User);
                }
            }
        } catch (Exception e) {
            PPLog.Log("DownloadService[%s]: Download error: %s ", serviceId, e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    /**
     * busyFlag is assigned in the finally block, so the new value is applied even if the wait ends
     * by an exception.
     */
    private void waitUntilIdle(boolean justBusy) {
        try {
            busyLock.lock();
            while (busyFlag) {
                busyLock.await();
            }
        } finally {
            busyFlag = justBusy;
            busyLock.unlock();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("DownloadService[%s]: Service created", serviceId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("DownloadService[%s]: Service finished", serviceId);
        // Signalling here releases a worker still waiting in onHandleWork and makes the polling
        // loop stop.
        signalCompletion();
    }

    @Override
    protected void onHandleWork(Intent work) {
        long startTime = SystemClock.elapsedRealtime();
        PPLog.Log("DownloadService[%s]: onHandleWork: %s", serviceId, work);
        // Waits for any earlier item to finish, then claims busyFlag for this one.
        waitUntilIdle(true);
        try {
            // An exception while starting the work is logged here instead of leaving onHandleWork.
            downloadDocument(work.getData());
        } catch (Exception e) {
            PPLog.Log("DownloadService[%s]: failed with exception %s", serviceId, e.toString());
        }
        // Blocks until signalCompletion clears busyFlag, so the job outlives the asynchronous feed
        // update and download.
        waitUntilIdle(false);
        PPLog.Log("DownloadService[%s]: work handled in %d sec", serviceId, (SystemClock.elapsedRealtime() - startTime)/1000);
    }
}
