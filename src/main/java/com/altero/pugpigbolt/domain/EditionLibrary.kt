/*
 * Keeps the device's library of downloaded editions: which edition ids count as downloaded (a JSON
 * array in db), each edition's reading position (a JSON object in editionUserStateDB), last-read
 * times in UserDefaults, and a cache of download progress. download marks an edition as downloaded
 * and then queues one unique WorkManager job per edition. The overriding download(urls, ...)
 * registers per-URL delegates in assetsToEdition before queuing those URLs on the Enqueuer, and
 * didDownload runs and clears them. Progress changes are cached and broadcast locally as
 * EditionUpdate. Removal, either explicit or by auto-archive from the last-read time, drops the
 * edition and its user state, then runs garbage collection over the asset sets of the editions
 * still downloaded.
 */
package com.altero.pugpigbolt.domain

import android.os.Bundle

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.altero.pugpig.util.Dictionary
import com.altero.pugpig.util.StringUtils
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.TimeUtils
import com.altero.pugpigbolt.util.writeAtomically
import com.altero.pugpigbolt.work.FeedAssetsDownload

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.time.temporal.TemporalAmount
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONArray
import org.json.JSONObject

class EditionLibrary(
    private val db: File,
    private val editionUserStateDB: File,
    val downloader: NewDownloader,
) : Enqueuer.Delegate, FeedAssetsDownload.Delegate {

    /**
     * Queue that fetches asset URLs, with this library as its delegate; it is started in init
     * below.
     */
    private val enqueuer = Enqueuer(8, downloader, this)

    /**
     * Read fresh from UserDefaults on every access, so each use in runGarbageCollection sees the
     * current preference. A stored value is used only if it parses and is one of the configured
     * options; for example, a saved period that is not in autoArchive.options falls back to
     * defaultOption.
     */
    var autoArchivePeriod: TemporalAmount
        get() {
            val userPref: TemporalAmount? = TimeUtils.temporalAmountFromString(
                UserDefaults().stringForKey(AUTO_ARCHIVE_PREFERENCE_KEY)
            )
            if (userPref != null && App.getConfig().autoArchive.options.contains(userPref)) {
                return userPref
            }
            return App.getConfig().autoArchive.defaultOption
        }
        set(value) {
            val defaults = UserDefaults()
            defaults.setObject(value.toString(), AUTO_ARCHIVE_PREFERENCE_KEY)
            defaults.synchronize()
        }

    /**
     * Maps an edition id to its last-read entry; a missing preference gives an empty Dictionary.
     * Changes are written and synchronized only when a dictionary is assigned back through the
     * setter, which is why the helpers below read, modify and reassign.
     */
    private var lastRead: Dictionary
        get() {
            return UserDefaults().dictionaryForKey(LAST_READ_PREFERENCE_KEY) ?: Dictionary()
        }
        set(value) {
            val defaults = UserDefaults()
            defaults.setObject(value, LAST_READ_PREFERENCE_KEY)
            defaults.synchronize()
        }

    /**
     * Both properties read from map by their own names, so every map given here must hold the keys
     * storyURL and partition; the loader and setEditionUserState always supply both.
     */
    data class EditionUserState(val map: Map<String, Any?>) {
        val storyURL: String? by map
        val partition: String? by map
    }

    /**
     * Loaded from editionUserStateDB on first access; a missing file counts as an empty object,
     * and a null parse result gives an empty map. Entries that are not objects or have an empty
     * storyURL become null and are filtered out below; a missing partition becomes an empty string
     * through optString.
     */
    private val _editionUserState: MutableMap<String, EditionUserState> by lazy {
        val contents = try {
            String(FileInputStream(editionUserStateDB).readBytes(), Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            "{}"
        }
        val innerDict = JSONUtils.parse(contents)?.let { innerDict ->
            innerDict.keys().asSequence().associateBy({ it }, {
                // Entries without a story URL are skipped
                innerDict.optJSONObject(it)
                    ?.takeIf { it.optString(EditionUserState::storyURL.name).isNotEmpty() }
                    ?.let {
                        mapOf(
                            EditionUserState::storyURL.name to it.optString(EditionUserState::storyURL.name),
                            EditionUserState::partition.name to it.optString(EditionUserState::partition.name)
                        )
                    }
            })
        } ?: emptyMap()
        innerDict.filter { it.value != null }
            .mapValues { EditionUserState(it.value!!) }
            .toMutableMap()
    }

    fun getEditionUserState(): Map<String, EditionUserState> = _editionUserState

    /**
     * Replaces any earlier state for the edition and rewrites the whole file; the literal keys
     * must match the EditionUserState property names.
     */
    fun setEditionUserState(editionId: String, storyURL: String, partition: String) {
        _editionUserState[editionId] =
            EditionUserState(mapOf("storyURL" to storyURL, "partition" to partition))

        writeUserStatetoDisk()
    }

    /**
     * Serializes each entry's map as a JSON object keyed by edition id, the same shape the lazy
     * loader reads back.
     */
    private fun writeUserStatetoDisk() {
        val data = JSONObject()
        for (k in _editionUserState) {
            data.put(k.key, JSONObject(k.value.map))
        }
        editionUserStateDB.writeAtomically(data.toString().encodeToByteArray())
    }

    /**
     * Parses the first element of the entry's list as a long with 0 as the fallback; a missing
     * entry, an empty list or a value of 0 all give null, and runGarbageCollection never archives
     * an edition with a null date.
     */
    private fun getLastReadDate(editionId: String): Date? {
        val dates = lastRead.objectForKey(editionId) as ArrayList<*>?
        if (dates != null && dates.size > 0) {
            val lastReadInSeconds = StringUtils.longFromString(dates[0] as String, 0)
            if (lastReadInSeconds != 0L) {
                return Date(lastReadInSeconds)
            }
        }
        return null
    }

    /**
     * Overwrites any earlier time with the current epoch milliseconds as a string.
     */
    fun updateLastReadDate(editionId: String) {
        val dict = lastRead
        dict.setObject(Date().time.toString(), editionId)
        lastRead = dict
    }

    private fun removeLastReadDate(editionId: String) {
        val dict = lastRead
        dict.removeObjectForKey(editionId)
        lastRead = dict
    }

    var forceKeepList: Set<HttpUrl> = emptySet()

    /**
     * Read eagerly from db when the library is built; a missing file counts as an empty array.
     * Single calls are synchronized, but iterating needs a lock on the set itself, as writeToDisk
     * and undownloadAll take.
     */
    val downloadedIdentifiers: MutableSet<String> =
        Collections.synchronizedSet(
            run {
                val contents = try {
                    String(FileInputStream(db).readBytes(), Charsets.UTF_8)
                } catch (e: FileNotFoundException) {
                    "[]"
                }
                val jsonIdentifiers = JSONUtils.parseArray(contents)
                val identifiers = mutableSetOf<String>()
                for (i in 0 until jsonIdentifiers.length()) {
                    jsonIdentifiers.optString(i)?.let {
                        identifiers.add(it)
                    }
                }
                identifiers
            }
        )

    /**
     * An existing last-read time is kept, so only an edition with no entry starts its auto-archive
     * clock now. The id is persisted as downloaded before prefetch queues the job.
     */
    fun download(identifier: String, downloadMethod: DownloadMethod) {
        if (!lastRead.allKeys().contains(identifier)) {
            updateLastReadDate(identifier)
        }
        downloadedIdentifiers.add(identifier)
        writeToDisk()
        prefetch(identifier, downloadMethod)
    }

    private val downloadingIdentifiers: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * progress returns an entry here before any recount, so an entry overrides what the cache
     * would show.
     */
    private val cachedProgress: MutableMap<String, DownloadProgress> =
        Collections.synchronizedMap(mutableMapOf())

    init {
        enqueuer.start()
    }

    /**
     * assetsToDownload defaults to 1, so an empty instance reports progress 0.0 instead of
     * dividing by zero.
     */
    data class DownloadProgress(
        val isDownloading: Boolean = false,
        val assetsDownloaded: Int = 0,
        val assetsToDownload: Int = 1,
        val downloadError: String? = null
    ) {

        /**
         * For example, 9 of 12 assets gives 0.75.
         */
        val progress: Double
            get() = (assetsDownloaded.toDouble()) / (assetsToDownload)

        /**
         * Only the ratio is packed, not the raw counts, under the companion keys that receivers of
         * EditionUpdate read.
         */
        fun toBundle(identifier: String): Bundle {
            return Bundle().apply {
                putString(IdentifierKey, identifier)
                putBoolean(DownloadingKey, isDownloading)
                putDouble(ProgressKey, progress)
                putString(DownloadErrorKey, downloadError)
            }
        }

    }

    companion object {
        const val AUTO_ARCHIVE_PREFERENCE_KEY =
            "com.altero.pugpigbolt.domain.EditionLibrary.AUTO_ARCHIVE_PREFERENCE_KEY"
        const val LAST_READ_PREFERENCE_KEY =
            "com.altero.pugpigbolt.domain.EditionLibrary.LAST_READ_PREFERENCE_KEY"

        const val IdentifierKey = "editionId"
        const val DownloadingKey = "downloading"
        const val ProgressKey = "progress"
        const val DownloadErrorKey = "downloadError"
    }


    /**
     * Keeps downloadingIdentifiers in step with isDownloading, which prefetch checks to skip
     * duplicate jobs, then broadcasts. Passing DownloadProgress() resets an edition to not
     * downloading at 0.
     */
    internal fun updateProgress(identifier: String, progress: DownloadProgress) {
        cachedProgress[identifier] = progress
        if (progress.isDownloading) {
            downloadingIdentifiers.add(identifier)
        } else {
            downloadingIdentifiers.remove(identifier)
        }

        AppBroadcastReceiver.sendBroadcast(
            LocalBroadcastManager.getInstance(App.getContext()),
            AppBroadcastReceiver.Action.EditionUpdate,
            progress.toBundle(identifier)
        )
    }

    /**
     * Runs submitted tasks one at a time, in submission order, on the app's background executor.
     */
    private val delegateExecutor = MoreExecutors.newSequentialExecutor(App.INSTANCE.backgroundExecutor)

    override fun getDelegateExecutor(): Executor {
        return delegateExecutor
    }

    /**
     * Each URL gets this edition's delegate added to its list, merged with any list already
     * waiting through EditionLibraryDownloadClosure. Only then is the set queued, so a URL that
     * completes at once still finds its delegates registered.
     */
    override fun download(
        urls: Set<HttpUrl>,
        identifier: String,
        downloadMethod: DownloadMethod?,
        delegate: IRunnableWith2<HttpUrl, Throwable?>
    ) {
        for (url in urls) {
            assetsToEdition.merge(url, listOf(Pair(identifier, delegate))) { list1, list2 ->
                EditionLibraryDownloadClosure.invoke(list1, list2)
            }
        }

        enqueuer.addToQueue(urls, downloadMethod)
    }

    /**
     * Removing the entry before running the delegates means each registration runs once; a URL
     * that no edition registered gives null and nothing runs.
     */
    override fun didDownload(url: HttpUrl, error: Throwable?) {
        val editions = assetsToEdition.remove(url)
        editions?.let {
            for (pair in it) {
                val (_, delegate) = pair
                delegate.run(url, error)
            }
        }
    }

    /**
     * Each URL's list is recomputed by EditionLibraryCancelClosure for this edition; only the URLs
     * that closure adds to needCancelling are cancelled in the enqueuer.
     */
    override fun cancel(urls: Set<HttpUrl>, identifier: String) {
        val needCancelling = mutableSetOf<HttpUrl>()
        for (url in urls) {
            assetsToEdition.compute(url) { key, list ->
                EditionLibraryCancelClosure(needCancelling, url, identifier).invoke(key, list)
            }
        }
        enqueuer.cancel(needCancelling)
    }

    /**
     * Nothing happens while the edition is marked as downloading. Otherwise a job is queued under
     * the unique name BoltDownload-<id>; with KEEP, a pending or running job of that name stays
     * and this request is dropped.
     */
    fun prefetch(identifier: String, downloadMethod: DownloadMethod) {
        if (synchronized(downloadingIdentifiers) { downloadingIdentifiers.contains(identifier) }) {
            return
        }

        val request = OneTimeWorkRequest.Builder(FeedAssetsDownload::class.java)
            .setInputData(FeedAssetsDownload.inputData(identifier, downloadMethod))
            .build()

        WorkManager.getInstance(App.getContext())
            .enqueueUniqueWork("BoltDownload-$identifier", ExistingWorkPolicy.KEEP, request)
    }

    fun cancelEditionDownload(identifier: String) {
        App.getLog().i("Cancelling edition download '%s'.", identifier)
        App.getAnalytics().trackEditionDownloadCancelled(identifier)
        cancelDownload(identifier)
    }

    /**
     * Uses the same unique name as prefetch, so the two must stay equal. The edition stays in
     * downloadedIdentifiers.
     */
    fun cancelDownload(identifier: String) {
        removeLastReadDate(identifier)
        WorkManager.getInstance(App.getContext()).cancelUniqueWork("BoltDownload-$identifier")
    }

    /**
     * Asset URL to the editions and delegates waiting for it; filled by download(urls, ...),
     * cleared per URL by didDownload and changed by cancel.
     */
    private val assetsToEdition: ConcurrentHashMap<HttpUrl, List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>> =
        ConcurrentHashMap()

    /**
     * A cached snapshot wins. An edition that is neither downloading nor downloaded gets an empty
     * snapshot. Otherwise the calling thread blocks on the feed fetch, counts the assets already
     * in the downloader's cache (9 of 12 gives 0.75) and caches the result. A failed fetch throws
     * from get and yields an uncached empty snapshot, so the next call tries again.
     */
    fun progress(identifier: String): DownloadProgress {
        val downloading = downloadingIdentifiers.contains(identifier)
        return cachedProgress[identifier] ?: try {
            if (!downloading && !downloadedIdentifiers.contains(identifier)) {
                DownloadProgress(downloading)
            } else {
                (assetsFor(identifier).get()?.let {
                    if (it.isEmpty()) {
                        DownloadProgress(downloading)
                    } else {
                        DownloadProgress(
                            isDownloading = downloading,
                            assetsDownloaded = it.count {
                                downloader.cache.isInCache(it)
                            },
                            assetsToDownload = it.size,
                            downloadError = null
                        )
                    }
                } ?: DownloadProgress(downloading)).also { cachedProgress[identifier] = it }
            }
        } catch (e: Throwable) {
            DownloadProgress(downloading)
        }
    }

    /**
     * The pair is mapped through EditionLibraryAssetsForClosure on the thread that completes the
     * fetch.
     */
    fun assetsFor(identifier: String): ListenableFuture<Set<HttpUrl>> {
        val future = assetsAnd304For(identifier)
        return Futures.transform(future, { response ->
            EditionLibraryAssetsForClosure.invoke(response)
        }, MoreExecutors.directExecutor())
    }

    /**
     * Fails on a fetch error, an EMPTY response or an unsuccessful one. The set holds the feed URL
     * plus every story's prefetch URLs passed through urlRewriter.sourceURL, with unparseable ones
     * dropped and shared ones kept once. The Boolean is true when the feed reports no change.
     */
    fun assetsAnd304For(identifier: String): ListenableFuture<Pair<Set<HttpUrl>, Boolean>> {
        return CallbackToFutureAdapter.getFuture { completer ->
            StoriesFeed.fetch(identifier) { storiesFeedResponse ->
                storiesFeedResponse.error?.let {
                    completer.setException(it)
                    return@fetch
                }

                if (storiesFeedResponse == StoriesFeed.Response.EMPTY) {
                    completer.setException(Exception("no feed found"))
                    return@fetch
                }

                if (!storiesFeedResponse.isSuccessful) {
                    completer.setException(Exception("storiesFeedResponse not successful"))
                    return@fetch
                }

                val assets: MutableSet<HttpUrl> = mutableSetOf()

                storiesFeedResponse.url?.let { assets.add(it) }

                val storiesIterator = storiesFeedResponse.storyList
                while (storiesIterator.hasNext()) {
                    val story = storiesIterator.next()
                    assets.addAll(
                        story.prefetchURLs
                            .asSequence()
                            .map { storiesFeedResponse.urlRewriter.sourceURL(it) }
                            .mapNotNull { it.toHttpUrlOrNull() }
                    )
                }

                completer.set(Pair(assets, !storiesFeedResponse.hasChanged()))
            }
        }
    }

    //  GARBAGE COLLECTION

    fun markAllowForGarbageCollection(identifiers: Collection<String>) {
        // Only forgets the ids and their user state and persists both; it cancels no job, keeps
        // last-read times and sends no broadcast.
        downloadedIdentifiers.removeAll(identifiers)
        writeToDisk()

        for (editionId in identifiers) {
            _editionUserState.remove(editionId)
        }
        writeUserStatetoDisk()
    }

    /**
     * Cancels the job, drops and persists the id and the user state, overwrites the cached
     * progress with an empty snapshot, then collects garbage against the updated set.
     */
    fun undownload(identifier: String) {
        App.getLog().i("Removing edition '%s'.", identifier)
        App.getAnalytics().trackEditionDeleted(identifier)

        cancelDownload(identifier)
        downloadedIdentifiers.remove(identifier)
        writeToDisk()

        _editionUserState.remove(identifier)
        writeUserStatetoDisk()

        updateProgress(identifier, DownloadProgress())

        runGarbageCollection()
    }

    /**
     * Each running job is cancelled and each downloaded edition's progress is reset and broadcast
     * before both stores are cleared and persisted.
     */
    fun undownloadAll() {
        App.getAnalytics().trackDeleteAllEditions()

        // Hold the lock while iterating the synchronized sets
        synchronized(downloadingIdentifiers) {
            downloadingIdentifiers.forEach { cancelDownload(it) }
        }
        synchronized(downloadedIdentifiers) {
            downloadedIdentifiers.forEach { updateProgress(it, DownloadProgress()) }
        }
        downloadedIdentifiers.clear()
        writeToDisk()

        _editionUserState.clear()
        writeUserStatetoDisk()

        runGarbageCollection()
    }

    /**
     * Copies the ids under the set's lock and writes the array after releasing it, replacing the
     * whole file.
     */
    private fun writeToDisk() {
        val downloadedIdentifiersArray = JSONArray()
        synchronized(downloadedIdentifiers) {
            downloadedIdentifiers.forEach {
                downloadedIdentifiersArray.put(it)
            }
        }

        db.writeAtomically(downloadedIdentifiersArray.toString().encodeToByteArray())
    }

    //Deletions

    fun runGarbageCollection() {
        // Runs on the background executor. With a positive period, each edition in the last-read
        // dictionary whose time is older than the period is cancelled, dropped and reset; with a
        // 30-day period, an edition last read 31 days ago goes. User state is written once, only
        // if something was removed.
        App.INSTANCE.backgroundExecutor.execute {

            if (TimeUtils.isPositive(autoArchivePeriod)) {
                var deletionsNeeded = false
                lastRead.map.keys.forEach {
                    getLastReadDate(it)?.apply {
                        if (TimeUtils.hasElapsedAmountSinceInstant(
                                autoArchivePeriod,
                                this.toInstant()
                            )
                        ) {
                            App.getLog().i(
                                "Edition '%s' hasn't been opened for %s; scheduling deletion.",
                                it,
                                autoArchivePeriod.toString()
                            )

                            cancelDownload(it)
                            downloadedIdentifiers.remove(it)
                            writeToDisk()

                            _editionUserState.remove(it)
                            updateProgress(it, DownloadProgress())

                            deletionsNeeded = true

                            App.getAnalytics().trackEditionAutoArchived(it)
                        }
                    }
                }

                if (deletionsNeeded) {
                    writeUserStatetoDisk()
                }
            }

            // The list is snapshotted under the lock, and the closure receives it in the same
            // order as the futures.
            val identifiersOfEditions = synchronized(downloadedIdentifiers) {
                downloadedIdentifiers.toList()
            }
            val futures = identifiersOfEditions.map {
                assetsFor(it)
            }
            // successfulAsList puts null in place of any failed fetch instead of failing the
            // combined future.
            val futureKeepList =
                Futures.transformAsync(Futures.successfulAsList(futures), { keep ->
                    EditionLibraryRunGarbageCollectionFutureKeepListClosure1x2(identifiersOfEditions).invoke(keep)
                }, MoreExecutors.directExecutor())

            // The keep-list result goes to EditionLibraryRunGarbageCollectionClosure1x2, built
            // with this library, on the background executor.
            Futures.addCallback(
                futureKeepList,
                EditionLibraryRunGarbageCollectionClosure1x2(this),
                App.INSTANCE.backgroundExecutor
            )
        }
    }
}
