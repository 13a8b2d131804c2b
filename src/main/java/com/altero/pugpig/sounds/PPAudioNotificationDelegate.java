/*
 * Supplies the audio service's notifications with a small icon, optional fallback artwork and
 * localized channel names for the player and the downloader. Resource lookups go through the
 * context it is given.
 */
package com.altero.pugpig.sounds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigaudio.service.ServiceNotificationDelegate;

public class PPAudioNotificationDelegate implements ServiceNotificationDelegate {

    /**
     * Held for the resource lookups in getFallbackImage.
     */
    final Context context;

    public PPAudioNotificationDelegate(Context context) {
        this.context = context;
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.notificationicon ;
    }

    @Override
    public Bitmap getFallbackImage() {

        Bitmap defaultArtwork = null;
        Resources res = this.context.getResources();
        // The drawable is looked up by name at run time, so an app without
        // media_notification_fallback gets id 0 and this method returns null rather than failing.
        int fallbackImageDrawableId = res.getIdentifier("media_notification_fallback", "drawable", context.getPackageName());
        if (fallbackImageDrawableId != 0) {
            defaultArtwork = BitmapFactory.decodeResource(res, fallbackImageDrawableId);
        }
        return defaultArtwork;
    }

    @Override
    public String getAudioPlayerChannelName() {
        return StringUtils.getLocalizedString("pugpig_notification_channel_name_audio_player", "") ;
    }

    @Override
    public String getDownloaderChannelName() {
        return StringUtils.getLocalizedString("pugpig_notification_channel_name_audio_downloader", "") ;
    }
}
