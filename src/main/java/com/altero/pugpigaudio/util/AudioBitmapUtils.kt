/*
 * Loads bitmaps by URI, checking an optional memory cache first and otherwise asking the player's
 * UI event listener to fetch one, then caching the result; applyBitmapToImageView adds a tag check
 * so a late load cannot overwrite a view that has since been given another URI.
 */
package com.altero.pugpigaudio.util

import android.graphics.Bitmap
import android.util.LruCache
import android.util.Size
import android.widget.ImageView

import com.altero.pugpigaudio.domain.PugpigAudioPlayer
import com.altero.pugpigbolt.util.IRunnableWith

object AudioBitmapUtils {
    fun retrieveBitmap(uri: String, size: Size, lruCache: LruCache<String, Bitmap>?, onCompletion: IRunnableWith<Bitmap?>){
        val cachedBitmap: Bitmap? = lruCache?.get(uri)
        if (cachedBitmap != null){
            onCompletion.run(cachedBitmap)
        } else {
            // Only non-null results are cached, so a failed fetch is tried again on the next call.
            PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri(uri, size) { bitmap: Bitmap? ->
                if (lruCache != null && bitmap != null){
                    lruCache.put(uri, bitmap)
                }
                onCompletion.run(bitmap)
            }
        }
    }


    fun applyBitmapToImageView(
        uri: String,
        imageView: ImageView,
        size: Size? = null,
        lruCache: LruCache<String, Bitmap>? = null,
        onCompletion: IRunnableWith<Boolean>? = null
    ) {
        // The tag holds the most recently requested URI; the callback compares against it and
        // ignores results for older requests, including the completion call.
        imageView.tag = uri

        val runnable = Runnable {
            // With no explicit size, the view's laid-out width and height are used, which is why
            // the run is posted until layout has happened.
            retrieveBitmap(uri, size?: Size(imageView.width, imageView.height), lruCache) { bitmap ->
                if (uri == imageView.tag) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                    }

                    onCompletion?.run(bitmap != null)
                }
            }
        }

        // this will post the runnable if layout hasnt happened yet otherwise just execute it
        if (!imageView.isLaidOut) {
            imageView.post(runnable)
        } else {
            runnable.run()
        }
    }

}
