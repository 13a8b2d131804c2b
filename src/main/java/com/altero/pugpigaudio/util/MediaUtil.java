/*
 * Builds the media-session description for an audio item from the item's id, URIs, artwork and
 * titles plus the duration the player currently reports.
 */
package com.altero.pugpigaudio.util;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.Player;

import com.altero.pugpigaudio.domain.AudioItem;

public class MediaUtil {
    public static MediaDescriptionCompat buildItemDescription(AudioItem item, Player audioPlayer) {
        Bundle extras = new Bundle();
        long duration = audioPlayer.getDuration();
        // Any duration of zero or less, such as ExoPlayer's unknown-duration value, is stored as
        // -1.
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration > 0 ? duration : -1);
        MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(item.getId())
                .setMediaUri(item.getSourceUri())
                .setIconUri(item.getImageUri())
                .setIconBitmap(item.getImage())
                .setTitle(item.getTitle())
                .setSubtitle(item.getSubtitle())
                .setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

        // Only the description is returned; the playable flag set on the wrapping media item does
        // not travel with it.
        return mediaItem.getDescription();
    }
}
