/*
 * Singleton that owns the download manager and the on-disk cache for audio items. initialise must
 * run first: it builds the cache in the app's external files directory, creates the manager,
 * rebroadcasts every download change, and starts one background thread that runs queued index
 * queries in order. State lookups, existence checks and stopping downloads go through that queue,
 * so index reads stay off the caller's thread. Add and remove requests are sent to
 * AudioDownloadService.
 */
package com.altero.pugpigaudio.domain

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadCursor
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.altero.pugpigaudio.android.DownloadChangedReceiver
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigaudio.service.AudioDownloadService
import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigbolt.util.IRunnableWith
import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue

object AudioDownloadManager {
    /**
     * Prefixing the application id gives each app its own cache directory name.
     */
    private val fileName = "${PugpigAudioPlayer.getApplicationId()}AudioDownloadData"
    /**
     * Set only at the end of initialise; most public methods return early while it is false.
     */
    private var initialised = false

    private var downloadManager: DownloadManager? = null

    /**
     * Throws before initialise has run.
     */
    fun getDownloadManager(): DownloadManager {
        if (!initialised || downloadManager == null) {
            throw IllegalArgumentException("Audio library needs to be initialised.")
        }
        return downloadManager!!
    }

    private lateinit var downloadIndex: DownloadIndex
    private lateinit var cache: Cache

    /**
     * Drained by the single worker thread, so queries run one at a time in the order added.
     */
    private val downloadQueryBlockingQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()

    /**
     * Before initialise the lateinit field is unset, so this throws.
     */
    @Synchronized
    fun getCache(): Cache {
        return cache
    }

    @JvmStatic
    fun initialise() {
        // A repeated call does nothing.
        if (initialised) {
            return
        }

        val databaseProvider = StandaloneDatabaseProvider(PugpigAudioPlayer.getContext())

        val contentDirectory =
            File(PugpigAudioPlayer.getContext().getExternalFilesDir(null), fileName)

        // NoOpCacheEvictor never evicts, so downloaded audio stays until removed.
        cache = SimpleCache(
            contentDirectory,
            NoOpCacheEvictor(),
            databaseProvider
        )

        // The executor runs each task directly on the thread that submits it.
        downloadManager = DownloadManager(
            PugpigAudioPlayer.getContext(),
            databaseProvider,
            getCache(),
            DefaultDataSource.Factory(PugpigAudioPlayer.getContext()),
            Executor { runnable -> runnable.run() })

        downloadManager!!.addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(
                downloadManager: DownloadManager,
                download: Download,
                finalException: Exception?
            ) {
                // DownloadChangedReceiver turns this broadcast back into listener calls.
                PugpigAudioPlayer.getContext().sendBroadcast(DownloadChangedReceiver.buildIntent(download))
            }
        })
        downloadIndex = downloadManager!!.downloadIndex

        // start processing queries; failures of a single query are ignored
        Thread {
            // take() blocks while the queue is empty; the thread is never stopped.
            while (true) {
                try {
                    downloadQueryBlockingQueue.take().run()
                } catch (t: Throwable) {
                }
            }
        }.start()

        // Set last, so guarded methods do nothing until setup has finished.
        initialised = true
    }

    fun stateForAudioItem(
        audioItem: AudioItem,
        onStateRetrieved: IRunnableWith<Int>
    ) {
        if (!initialised) {
            return
        }

        // The calling thread must have a Looper, or the !! throws; the result is posted back to
        // it.
        val mainHandler = Handler(Looper.myLooper()!!)
        downloadQueryBlockingQueue.add(Runnable {
            val download = getDownload(audioItem.id)
            mainHandler.post {
                // -1 means there is no record or the lookup failed.
                onStateRetrieved.run(download?.state ?: -1)
            }
        })
    }

    fun autoDownloadItemsIfEnabled(audioItems: List<AudioItem>) {
        // Each item goes through download, which skips items already recorded.
        if (initialised && AudioPlayerCache.availableOfflineEnabled) {
            audioItems.forEach { download(it) }
        }
    }

    fun download(audioItem: AudioItem?) {
        if (audioItem == null) {
            return
        }
        // The completion runs on the worker thread. A request is sent only when there is no record
        // or the record failed, so failed downloads are added again.
        hasDownload(audioItem) {
            if (!it) {
                val downloadRequest = DownloadRequest.Builder(
                    audioItem.id, audioItem.sourceUri
                ).apply {
                    // Cache entries are keyed by the item id, not by the URI.
                    setCustomCacheKey(audioItem.id)
                    setData(ByteArray(0))
                }.build()

                // The last argument is the library's foreground flag: remote sources start the
                // service in the foreground, local files do not.
                val nonBlocking = !AudioUriUtils.isLocalFile(audioItem.sourceUri)

                DownloadService.sendAddDownload(
                    PugpigAudioPlayer.getContext(),
                    AudioDownloadService::class.java,
                    downloadRequest,
                    nonBlocking
                )
            }
        }
    }

    /**
     * Sends a remove request for every download that is not completed; finished downloads are
     * kept.
     */
    fun stopActiveDownloads() {
        if (!initialised) {
            return
        }
        downloadQueryBlockingQueue.add(Runnable {
            downloadCursor?.use { downloadCursor ->
                while (downloadCursor.moveToNext()) {
                    val download = downloadCursor.download
                    if (download.state != Download.STATE_COMPLETED) {
                        DownloadService.sendRemoveDownload(
                            PugpigAudioPlayer.getContext(),
                            AudioDownloadService::class.java,
                            download.request.id,
                            false
                        )
                    }
                }
                downloadCursor.close()
            }
        })
    }

    /**
     * Passes true when a record exists and has not failed. The completion runs on the worker
     * thread.
     */
    private fun hasDownload(audioItem: AudioItem, completion: IRunnableWith<Boolean>) {
        downloadQueryBlockingQueue.add(Runnable {
            val download = getDownload(audioItem.id)
            completion.run(download != null && download.state != Download.STATE_FAILED)
        })
    }

    /**
     * Removes the item by id, whatever its state.
     */
    fun remove(audioItem: AudioItem) {
        if (!initialised) {
            return
        }
        DownloadService.sendRemoveDownload(
            PugpigAudioPlayer.getContext(),
            AudioDownloadService::class.java,
            audioItem.id,
            false
        )
    }

    /**
     * Each access opens a new cursor, which the caller must close; it is null when reading the
     * index throws.
     */
    private val downloadCursor: DownloadCursor?
        get() = try {
            downloadIndex.getDownloads()
        } catch (t: Throwable) {
            null
        }

    /**
     * Null when not initialised, when there is no record, or when the index throws.
     */
    private fun getDownload(id: String): Download? {
        if (!initialised) {
            return null
        }

        return try {
            downloadIndex.getDownload(id)
        } catch (t: Throwable) {
            null
        }
    }
}
