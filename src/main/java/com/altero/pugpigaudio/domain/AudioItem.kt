/*
 * Wraps one audio entry as an id, a source URI and a JSON metadata object, and reads title,
 * subtitle, duration, image URI and user URL from that metadata on every access. On construction
 * it copies the five recognised metadata keys into a string map for analytics. toJSON and fromJSON
 * round-trip through a three-element array of id, URI and metadata.
 */
package com.altero.pugpigaudio.domain

import android.graphics.Bitmap
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class AudioItem(
    val id: String,
    val sourceUri: Uri,
    @JvmField val metadata: JSONObject
) {
    companion object {
        const val NO_DURATION = -1L

        const val METADATA_DURATION = "length"
        const val METADATA_IMAGE_URI = "image_uri"
        const val METADATA_SUBTITLE = "subtitle"
        const val METADATA_TITLE = "title"
        const val METADATA_USER_DEFINED_URL = "url_source"

        @JvmStatic
        fun fromJSON(json: String): AudioItem {
            val array = JSONArray(json)
            // Index order must match toJSON; a missing element throws JSONException.
            return AudioItem(array.getString(0), Uri.parse(array.getString(1)), array.getJSONObject(2))
        }
    }

    @JvmField
    val analyticDimensions = HashMap<String, String>()

    init {
        updateAnalyticDimensionsFromMetadata()
    }

    constructor(audioUri: Uri, metadata: JSONObject) : this(UUID.randomUUID().toString(), audioUri, metadata)

    val title: String
        get() = metadata.optString(METADATA_TITLE)

    val subtitle: String
        get() = metadata.optString(METADATA_SUBTITLE)

    val duration: Long
        get() {
            // A stored value "300" gives 300, but "12.5" or "abc" gives NO_DURATION.
            val duration = metadata.optString(METADATA_DURATION).toLongOrNull()
            return duration ?: NO_DURATION
        }

    val userDefineUrl: String
        get() = metadata.optString(METADATA_USER_DEFINED_URL)

    var image: Bitmap? = null

    val imageUri: Uri?
        get() = metadata.optString(METADATA_IMAGE_URI).let { uri -> if (uri.isNotEmpty()) Uri.parse(uri) else null }

    private fun updateAnalyticDimensionsFromMetadata() {
        analyticDimensions.clear()
        // Keys other than the five named constants are not copied.
        metadata.keys().forEach {
            when (it) {
                METADATA_SUBTITLE, METADATA_DURATION, METADATA_IMAGE_URI, METADATA_USER_DEFINED_URL, METADATA_TITLE -> {
                    analyticDimensions[it] = metadata.optString(it)
                }
            }
        }
    }

    fun toJSON(): String = JSONArray().put(id).put(sourceUri.toString()).put(metadata).toString()

    /**
     * The copy gets a new random id, shares this metadata object and leaves image null.
     */
    fun copy(): AudioItem {
        return AudioItem(this.sourceUri, this.metadata)
    }
}
