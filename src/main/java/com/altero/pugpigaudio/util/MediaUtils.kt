/*
 * Builds a media description for an audio item from its id, URIs, titles and optional bitmap,
 * carrying the player's current duration in the extras.
 */
package com.altero.pugpigaudio.util

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat

import com.google.android.exoplayer2.Player
import com.altero.pugpigaudio.domain.AudioItem

object MediaUtils {


    fun buildItemDescription(item: AudioItem, bitmap: Bitmap?, player: Player): MediaDescriptionCompat {


        val extras: Bundle = Bundle()
        // The player reports a negative value while the duration is unknown; any duration of zero
        // or below is stored as -1.
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, if (player.duration > 0) player.duration else -1)

        val builder =  MediaDescriptionCompat.Builder()
            .setMediaId(item.id)
            .setMediaUri(item.sourceUri)
            .setIconUri(item.imageUri)
            .setIconBitmap(bitmap)
            .setTitle(item.title)
            .setSubtitle(item.subtitle)
            .setExtras(extras)

        return MediaBrowserCompat.MediaItem(builder.build(),MediaBrowserCompat.MediaItem.FLAG_PLAYABLE).description
    }


}
