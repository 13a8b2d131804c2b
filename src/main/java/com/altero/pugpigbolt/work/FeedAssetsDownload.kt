/*
 * Runs as a WorkManager job that downloads every asset of one edition, named by the identifier in
 * its input data. startWork marks the edition as downloading, asks EditionLibrary for its asset
 * URLs and a skipped flag, and continues on the delegate executor. Empty or already cached work
 * succeeds at once; otherwise per-URL callbacks are counted on the main thread until the last one
 * arrives, and that completes the future. Cancelling the future cancels the downloads, and a
 * failed future triggers progress, log and analytics reporting. The companion's inputData builds
 * the matching input.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.EditionLibrary
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.util.IRunnableWith2
import okhttp3.HttpUrl
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

class FeedAssetsDownload(val context: Context, workerParams: WorkerParameters): ListenableWorker(context, workerParams) {
    private val LOG_TAG = "BoltWorker ${this::class.java.simpleName}"

    /**
     * The callback passed to download is invoked with a URL and a Throwable that is null on
     * success, matching the (url, error) lambda that startWork passes to EditionLibrary.download.
     */
    interface Delegate {
        fun download(urls: Set<HttpUrl>, identifier: String, downloadMethod: DownloadMethod?, delegate: IRunnableWith2<HttpUrl, Throwable?>)
        fun cancel(urls: Set<HttpUrl>, identifier: String)
        fun getDelegateExecutor(): Executor
    }

    /**
     * Throws if the input lacks ID, so the worker must be enqueued with data from inputData.
     */
    private val identifier: String = workerParams.inputData.getString(ID)!!

    /**
     * A missing or unknown name makes valueOf throw, leaving null. A null method turns off every
     * analytics call and logs "unknown method".
     */
    private val downloadMethod: DownloadMethod? =
        try { DownloadMethod.valueOf(workerParams.inputData.getString(DOWNLOAD_METHOD) ?: "") }
        catch (_: Exception) { null }

    private val analyticsCategory: String =
        workerParams.inputData.getString(ANALYTICS_CATEGORY) ?: ""

    /**
     * Set before trackDownloadStarted so onFailure does not report the start a second time.
     */
    private var hasTrackedStarted = false

    override fun startWork(): ListenableFuture<Result> {
        App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(isDownloading = true))
        val methodName = downloadMethod?.name ?: "unknown method"
        App.getLog().v("$LOG_TAG started for '$identifier' from $methodName.")

        // Yields a pair of asset URLs and a skipped flag. If this future fails, the transform
        // below never runs and only onFailure reports.
        val future = App.getEditionLibrary().assetsAnd304For(identifier)

        val workFuture = Futures.transformAsync(future, { pair ->

            val (urls, skipped) = pair

            // Nothing to fetch, or the feed was unchanged and every asset is already cached
            if (urls.isEmpty() || skipped && urls.all { App.getEditionLibrary().downloader.cache.isInCache(it) }) {

                // Progress is posted to the main looper. assetsDownloaded is 1 when skipped is
                // true and 0 when the URL set was empty.
                Handler(Looper.getMainLooper()).post {
                    App.getEditionLibrary().updateProgress(
                        identifier,
                        EditionLibrary.DownloadProgress(assetsDownloaded = if (skipped) 1 else 0)
                    )
                }

                // No op succeed
                return@transformAsync Futures.immediateFuture(Result.success())
            }

            if (downloadMethod != null) {
                hasTrackedStarted = true
                App.getAnalytics().trackDownloadStarted(identifier, downloadMethod, analyticsCategory)
            }

            // Turns the callback API into a future that completes only after every URL has
            // reported.
            CallbackToFutureAdapter.getFuture { completer ->
                var remaining = urls.size
                var errors = 0
                var lastError: Throwable? = null
                App.getEditionLibrary().download(urls, identifier, downloadMethod) { _, error ->
                    Handler(Looper.getMainLooper()).post {
                        remaining--

                        if (error != null) {
                            // Only the first error is kept for the message, while errors counts
                            // every failure.
                            if (lastError == null) lastError = error
                            errors++
                        }

                        // Example: with 5 URLs, one of which has failed and two still pending,
                        // remaining is 2 and assetsDownloaded is 5 - 2 - 1 = 2. A
                        // CancellationException is not shown as an error.
                        App.getEditionLibrary().updateProgress(
                            identifier,
                            EditionLibrary.DownloadProgress(
                                isDownloading = !isStopped && remaining > 0,
                                assetsDownloaded = urls.size - remaining - errors,
                                assetsToDownload = urls.size,
                                downloadError = if (lastError !is CancellationException) lastError?.localizedMessage else null
                            ))
                        // The future completes only when remaining reaches 0, so a URL whose
                        // callback never fires leaves the work pending.
                        if (remaining == 0) {
                            if (errors == 0) {
                                App.getLog().v("$LOG_TAG completed for '$identifier' from $methodName.")
                                if (downloadMethod != null) {
                                    App.getAnalytics().trackDownloadCompleted(identifier, downloadMethod, analyticsCategory)
                                }

                                completer.set(Result.success())
                            } else {
                                App.getLog().w("$LOG_TAG failed for '$identifier' from $methodName: %s.", lastError?.localizedMessage)
                                if (downloadMethod != null) {
                                    App.getAnalytics().trackDownloadFailed(identifier, downloadMethod, analyticsCategory,
                                        lastError?.localizedMessage)
                                }
                                // Heuristic downloads still resolve as success (see failResult).
                                completer.set(failResult())
                            }
                        }
                    }
                }
                // Runs if WorkManager cancels the future. It stops the outstanding downloads and
                // resets progress to a default DownloadProgress on the main thread.
                completer.addCancellationListener({
                    App.getEditionLibrary().cancel(urls, identifier)
                    Handler(Looper.getMainLooper()).post {
                        App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress())
                    }
                }, App.getEditionLibrary().getDelegateExecutor())
            }

        }, App.getEditionLibrary().getDelegateExecutor())

        Futures.addCallback(workFuture, object: FutureCallback<Result> {
            override fun onSuccess(result: Result) {
                // no-op
            }

            // Covers a failed URL lookup, an exception in the transform, and cancellation.
            // Progress is shown as 0 of 1, with no error text for a cancellation.
            override fun onFailure(t: Throwable) {
                App.getEditionLibrary().updateProgress(identifier,
                    EditionLibrary.DownloadProgress(isDownloading = false, assetsDownloaded = 0, assetsToDownload = 1, downloadError = if (t !is CancellationException) t.localizedMessage else null))

                App.getLog().w("$LOG_TAG failed for '$identifier' from ${downloadMethod?.name ?: "unknown method"}: %s.", t.localizedMessage)
                if (downloadMethod != null) {
                    // Sends a started event first when the failure came before the transform
                    // reached tracking, so every failed event follows a started one.
                    if (!hasTrackedStarted) {
                        App.getAnalytics().trackDownloadStarted(
                            identifier,
                            downloadMethod,
                            analyticsCategory
                        )
                    }
                    App.getAnalytics().trackDownloadFailed(
                        identifier,
                        downloadMethod,
                        analyticsCategory,
                        t.localizedMessage
                    )
                }
            }

        }, App.getEditionLibrary().getDelegateExecutor())

        return workFuture
    }

    /**
     * Only the Heuristic method hides failures from WorkManager by reporting success; every other
     * method, including a null one, returns Result.failure().
     */
    private fun failResult(): Result {
        return if (downloadMethod == DownloadMethod.Heuristic) {
            Result.success()
        } else {
            Result.failure()
        }
    }

    companion object {
        private const val ID = "com.altero.pugpigbolt.work.FeedAssetsDownload.ID"
        private const val DOWNLOAD_METHOD = "com.altero.pugpigbolt.work.FeedAssetsDownload.DOWNLOAD_METHOD"
        private const val ANALYTICS_CATEGORY = "com.altero.pugpigbolt.work.FeedAssetsDownload.ANALYTICS_CATEGORY"
        fun inputData(
            identifier: String,
            downloadMethod: DownloadMethod,) =
            Data.Builder().apply {
                putString(ID, identifier)
                putString(DOWNLOAD_METHOD, downloadMethod.name)
                // Heuristic and Push downloads are filed under "/Internal". Other methods use the
                // screen category current at the time the input is built.
                putString(ANALYTICS_CATEGORY, if (setOf(DownloadMethod.Heuristic, DownloadMethod.Push).contains(downloadMethod)) "/Internal" else App.getAnalytics().screenCategory())
            }.build()
    }
}
