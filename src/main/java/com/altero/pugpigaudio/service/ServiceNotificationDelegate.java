/*
 * Declares what the host supplies for notifications: a small icon, a fallback bitmap and channel
 * names for the downloader and the audio player.
 */
package com.altero.pugpigaudio.service;

import android.graphics.Bitmap;

public interface ServiceNotificationDelegate {
    int getSmallIcon();
    Bitmap getFallbackImage();
    String getDownloaderChannelName();
    String getAudioPlayerChannelName();
}
