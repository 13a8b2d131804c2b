/*
 * Schedules the background edition refresh as one chain of download jobs. doWork first cancels any
 * earlier jobs carrying BACKGROUND_UPDATE_TAG. It then marks downloaded editions outside every
 * storefront's authorised feeds as collectable and builds one FeedAssetsDownload request per
 * edition. These cover viewed feeds, the first timeline edition, every downloaded edition and the
 * saved feed, in that order. A ReportWorker runs last, and the whole list is enqueued as a single
 * sequential WorkContinuation.
 */
package com.altero.pugpigbolt.work

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.FeedReference
import com.altero.pugpigbolt.domain.StoryManager
import com.altero.pugpigbolt.net.DownloadMethod

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.coroutineScope

class BackgroundUpdate(override val context: Context, workerParams: WorkerParameters) : BoltCoroutineWorker(context, workerParams) {

    companion object {
        const val BACKGROUND_UPDATE_TAG = "com.altero.pugpigbolt.work.BackgroundUpdate.BACKGROUND_UPDATE_TAG"
    }

    /**
     * The periodic request from BoltWorker carries no BACKGROUND_UPDATE_TAG, so cancelling by that
     * tag clears only leftover chain jobs and not this running worker.
     */
    override suspend fun doWork(): Result = coroutineScope {
        App.getLog().d("$LOG_TAG scheduling in progress.")
        val workManager = WorkManager.getInstance(context)
        workManager.cancelAllWorkByTag(BACKGROUND_UPDATE_TAG)

        val workRequests = mutableListOf<OneTimeWorkRequest>()
        val catalogFeed = App.getCatalogFeed()

        // Lets get the combined list of all the feeds the user can see (via current offers/subscriptions)
        // in all the storefronts
        val allowedIds = App.getConfig().tabs.filter { tab -> tab.type == BoltConfig.TabType.storefront}.fold(emptySet<String>()) { previousLevel, tab ->
            val allEditions = catalogFeed.getFilteredAuthorisedOrderedFeedsForGroup(tab.name)
            val allowed = allEditions.map { it.identifier }
            previousLevel + allowed
        }
        App.getLog().d("Checking for unreachable editions: %s", App.getEditionLibrary().downloadedIdentifiers)
        App.getLog().d("Allowed editions: %s", allowedIds)

        // Downloaded editions that are no longer in the allowed set may be garbage collected
        val garbageCollectable = App.getEditionLibrary().downloadedIdentifiers - allowedIds
        if (garbageCollectable.isNotEmpty()) {
            App.getEditionLibrary().markAllowForGarbageCollection(garbageCollectable)
            App.getLog().d("Marking unreachable editions as GC-able: %s", garbageCollectable)
        }

        // A set removes repeats within this group, but an identifier also present in
        // downloadedEditionsList still gets a second request later in the chain.
        val latestEditionsSet = mutableSetOf<String>().apply {
            addAll(FeedReference.getViewedFeedIds())

            // Add the first edition of the timeline which we want to make sure is always downloaded
            val firstEdition = App.getConfig().tabs
                .firstOrNull { tab -> tab.type == BoltConfig.TabType.timeline}
                ?.let { catalogFeed.getFilteredAuthorisedOrderedFeedsForGroup(it.name) }
                ?.let { if (it.isNotEmpty()) it[0] else null }
            if (firstEdition != null) {
                add(firstEdition.identifier)
            }
        }

        if (latestEditionsSet.isNotEmpty()) {
            val latest = latestEditionsSet.map { feedAssetsDownloadWorkRequest(it) }.toMutableList()
            workRequests.addAll(latest)
        }

        // make a copy of sds as it can be updated on a another thread/from delegate callbacks
        val downloadedEditionsList: MutableSet<String> = synchronized(App.getEditionLibrary().downloadedIdentifiers) {App.getEditionLibrary().downloadedIdentifiers.toMutableSet() }

        if (downloadedEditionsList.isNotEmpty()) {
            val sds = downloadedEditionsList.map { feedAssetsDownloadWorkRequest(it) }.toMutableList()
            workRequests.addAll(sds)
        }

        if (workRequests.isNotEmpty()) {
            val editionsString = latestEditionsSet.joinToString(",") { it }
            val downloadedString = downloadedEditionsList.joinToString(",") { it }

            // The comma is only added when both parts are non-empty. For example, latest "a,b" and
            // downloaded "c" log as "[a,b,c]", while an empty latest part logs "[c]".
            val editionsPrefix = if (editionsString.isNotEmpty() && downloadedString.isNotEmpty()) {
                "$editionsString,"
            } else {
                editionsString
            }

            App.getLog().d("$LOG_TAG background update scheduled [%s%s]", editionsPrefix, downloadedString)
        }
        App.getLog().d("$LOG_TAG scheduled saved assets.")

        val savedFeedId = StoryManager.getSavedFeedId()

        // The saved feed and the report are appended unconditionally, so workRequests is never
        // empty and the continuation below is always built.
        workRequests.add(feedAssetsDownloadWorkRequest(savedFeedId))

        workRequests.add(reportWorkRequest)

        var continuation: WorkContinuation? = null
        // The first request starts the chain with beginWith, and each later one is attached with
        // then. A job therefore runs only after the one before it succeeds, and if one fails,
        // WorkManager fails everything after it.
        workRequests.forEach {
            continuation = continuation?.then(it) ?: workManager.beginWith(it)
        }

        continuation?.enqueue()
        App.getLog().d("$LOG_TAG completed scheduling.")
        Result.success()
    }

    /**
     * Linear backoff multiplies the 10 second delay by the attempt count, giving waits of 10 s, 20
     * s, 30 s and so on when FeedAssetsDownload asks for a retry.
     */
    private fun feedAssetsDownloadWorkRequest(identifier: String): OneTimeWorkRequest {
        App.getLog().v("$LOG_TAG scheduled feed '$identifier'.")
        return OneTimeWorkRequest.Builder(FeedAssetsDownload::class.java)
                .addTag(BACKGROUND_UPDATE_TAG)
                .setInputData(FeedAssetsDownload.inputData(identifier, DownloadMethod.Heuristic))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .build()
    }

    /**
     * Logs the tag passed in its input data once every earlier job in the chain has succeeded. The
     * !! throws if the input lacks the TAG key.
     */
    class ReportWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
        val tag = workerParams.inputData.getString(TAG)!!

        companion object {
            const val TAG = "identifier"
        }

        override fun doWork(): Result {
            App.getLog().v("$tag completed all downloads.")
            return Result.success()
        }
    }

    /**
     * Built during construction, after the base class has set LOG_TAG, so the report logs
     * "BoltWorker BackgroundUpdate".
     */
    private val reportWorkRequest = OneTimeWorkRequest.Builder(ReportWorker::class.java)
            .addTag(BACKGROUND_UPDATE_TAG)
            .setInputData(Data.Builder()
                    .putString(ReportWorker.TAG, LOG_TAG)
                    .build())
            .build()
}
