/*
 * Persists the audio player's queue, current item index, position, playback rate index and offline
 * setting as one JSON object in a private app file. initialise() reads that file once, trims old
 * history from the queue, fills the public properties and starts a background writer thread. Each
 * write method then updates its property and the in-memory JSON, and save() queues a copy for the
 * writer thread. The writer skips any copy whose text hash matches the last one loaded or written.
 * Write methods do nothing until initialise() has run.
 */
package com.altero.pugpigaudio.io

import com.altero.pugpigaudio.domain.PugpigAudioPlayer
import android.content.Context
import android.net.Uri

import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigbolt.util.JSONUtils

import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AudioPlayerCache {

    /**
     * Number of items before the current one that survive a reload; older items are dropped in
     * initialise().
     */
    private const val HISTORY_CACHE_SIZE = 20
    private const val KEY_MEDIA_ITEMS = "media_items"
    private const val KEY_MEDIA_INDEX = "media_index"
    private const val KEY_MEDIA_POSITION = "media_position"
    private const val KEY_PLAYBACK_RATE_INDEX = "playback_rate"
    private const val KEY_AVAILABLE_OFFLINE = "available_offline"

    /**
     * Prefixed with the application id, so each app using this player keeps its own file.
     */
    private val fileName = PugpigAudioPlayer.getApplicationId() + "AudioPlayerCache"
    private var cache: JSONObject = JSONObject()
    private var audioItems: ArrayList<AudioItem> = ArrayList()
    /**
     * Hash of the JSON text last loaded or written. The writer compares against it to skip
     * snapshots that are unchanged.
     */
    private var hashOfCache: Int = 0
    /**
     * Filled by save() with detached copies of the cache. Null entries come from a failed copy and
     * are skipped by the writer.
     */
    private val writeQueue: BlockingQueue<JSONObject?> = LinkedBlockingQueue()
    private var initialised = false

    /**
     * Returns a copy, so callers cannot change the cached list.
     */
    val items: ArrayList<AudioItem>
        get() = ArrayList(audioItems)

    @JvmStatic
    fun hasAudio(): Boolean = audioItems.isNotEmpty()

    @JvmStatic
    fun initialise() {
        // Makes repeat calls no-ops, which also keeps a second writer thread from starting.
        if (initialised) return

        try {
            val fileInputStream = PugpigAudioPlayer.getContext().openFileInput(fileName)
            val objectInputStream = ObjectInputStream(fileInputStream)
            val serializedString = objectInputStream.readObject() as String

            val cache = JSONObject(serializedString)
            objectInputStream.close()

            // An empty stored object leaves the cache empty and the hash at 0.
            if (cache.length() > 0) {
                this.cache = cache
                hashOfCache = cache.toString().hashCode()
            }
        } catch (e: Exception) {
            // Missing or unreadable cache file: keep the empty cache
        }

        itemIndex = cache.optInt(KEY_MEDIA_INDEX)
        elapsedTime = cache.optLong(KEY_MEDIA_POSITION)

        // Keep at most HISTORY_CACHE_SIZE items before the current one
        val offset = if (itemIndex >= HISTORY_CACHE_SIZE) itemIndex - HISTORY_CACHE_SIZE else 0
        // For example, a saved index of 25 gives an offset of 5. Items 0 to 4 are skipped and the
        // index becomes 20, still pointing at the same item.
        itemIndex -= offset

        val itemsJSON = cache.optJSONArray(KEY_MEDIA_ITEMS)

        if (itemsJSON != null) {
            for (i in offset until itemsJSON.length()) {
                val itemJSON = itemsJSON.optJSONObject(i)

                if (itemJSON != null) {
                    // writeItems stores the title beside the metadata, so it is copied back into
                    // the metadata here.
                    val metadata = JSONUtils.getJSONObject(itemJSON, "metadata")
                    JSONUtils.put(metadata, "title", itemJSON.optString("title"))

                    val id = itemJSON.optString("id")
                    val sourceUri = Uri.parse(itemJSON.optString("source_uri"))

                    audioItems.add(AudioItem(id, sourceUri, metadata))
                }
            }
        }

        // Defaults to 1 when absent, the same as the property's initial value.
        playbackRateIndex = cache.optInt(KEY_PLAYBACK_RATE_INDEX, 1)
        availableOfflineEnabled = cache.optBoolean(KEY_AVAILABLE_OFFLINE)

        // Background writer: persists queued snapshots that differ from the last one written
        Thread {
            while (true) {
                // An interrupted take() yields null and the loop keeps waiting; null snapshots are
                // skipped the same way.
                val saveCache = runCatching { writeQueue.take() }.getOrNull() ?: continue
                val serializedString = saveCache.toString()
                val hashOfCache = serializedString.hashCode()

                if (this.hashOfCache != hashOfCache) {
                    try {
                        PugpigAudioPlayer.getContext().openFileOutput(fileName, Context.MODE_PRIVATE)
                            .use { fileOutputStream ->
                                ObjectOutputStream(fileOutputStream).use { objectOutputStream ->
                                    objectOutputStream.writeObject(serializedString)
                                }
                            }
                    } catch (e: IOException) {
                        // Write failures are ignored
                    }

                    // Updated even when the write threw, so an identical later snapshot is not
                    // retried.
                    this.hashOfCache = hashOfCache
                }
            }
        }.start()

        initialised = true
    }

    var itemIndex: Int = 0
        private set

    var elapsedTime: Long = 0
        private set

    var playbackRateIndex: Int = 1
        private set

    var availableOfflineEnabled: Boolean = false
        private set

    /**
     * Replaces both the in-memory list and the stored array, then queues the whole cache.
     */
    fun writeItems(audioItems: ArrayList<AudioItem>) {
        if (!initialised) return

        this.audioItems = ArrayList(audioItems)

        val itemsJSON = JSONArray()

        for (audioItem in audioItems) {
            val itemJSON = JSONObject()

            JSONUtils.put(itemJSON, "id", audioItem.id)
            JSONUtils.put(itemJSON, "source_uri", audioItem.sourceUri.toString())
            JSONUtils.put(itemJSON, "title", audioItem.title)
            JSONUtils.put(itemJSON, "metadata", audioItem.metadata)

            JSONUtils.put(itemsJSON, audioItems.indexOf(audioItem), itemJSON)
        }

        JSONUtils.put(cache, KEY_MEDIA_ITEMS, itemsJSON)
        save()
    }

    fun writeItemIndexAndElapsedTime(itemIndex: Int, elapsedTime: Long) {
        if (!initialised) return

        this.itemIndex = itemIndex
        this.elapsedTime = elapsedTime

        JSONUtils.put(cache, KEY_MEDIA_INDEX, itemIndex)
        JSONUtils.put(cache, KEY_MEDIA_POSITION, elapsedTime)
        save()
    }

    fun writePlaybackRateIndex(playbackRateIndex: Int) {
        if (!initialised) return

        this.playbackRateIndex = playbackRateIndex
        JSONUtils.put(cache, KEY_PLAYBACK_RATE_INDEX, playbackRateIndex)
        save()
    }

    fun writeAvailableOffline(availableOfflineEnabled: Boolean) {
        if (!initialised) return

        this.availableOfflineEnabled = availableOfflineEnabled
        JSONUtils.put(cache, KEY_AVAILABLE_OFFLINE, availableOfflineEnabled)
        save()
    }

    private fun save() {
        writeQueue.add(
            try {
                // Rebuilding from text gives the writer thread its own object, so later edits to
                // cache cannot change a queued snapshot.
                JSONObject(cache.toString())
            } catch (e: JSONException) {
                null
            }
        )
    }
}
