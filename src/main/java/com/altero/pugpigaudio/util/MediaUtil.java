package com.altero.pugpigaudio.util;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import c.a.a.b.x1;

import com.altero.pugpigaudio.domain.AudioItem;

public class MediaUtil {
    public static MediaDescriptionCompat buildItemDescription(AudioItem item, x1 audioPlayer) {
        Bundle extras = new Bundle();
        long duration = audioPlayer.H();
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration > 0 ? duration : -1);
        MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.b_2()
                .f(item.getId())
                .g(item.getSourceUri())
                .e(item.getImageUri())
                .d(item.getImage())
                .i(item.getTitle())
                .h(item.getSubtitle())
                .c(extras).a(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

        return mediaItem.a();
    }
}
