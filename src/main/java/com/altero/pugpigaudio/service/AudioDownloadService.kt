/*
 * Foreground download service backed by the shared download manager from AudioDownloadManager.
 * onCreate registers a low-importance notification channel before any progress notification is
 * built on it. The channel is named by the notification delegate, or "Audio downloader" when that
 * name is empty. No scheduler is supplied.
 */
package com.altero.pugpigaudio.service

import com.altero.pugpigaudio.domain.PugpigAudioPlayer
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.altero.pugpigaudio.domain.AudioDownloadManager

/**
 * The foreground notification id is the current time in milliseconds cut to an Int, fixed when
 * this service instance is created.
 */
class AudioDownloadService : DownloadService(System.currentTimeMillis().toInt()) {

    companion object {
        /**
         * Shared by onCreate and getForegroundNotification, so the notification is posted on the
         * channel registered here.
         */
        private val CHANNEL_ID = PugpigAudioPlayer.getApplicationId() + ".AudioDownloadService"
    }

    override fun onCreate() {
        super.onCreate()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val channelName = PugpigAudioPlayer.getServiceNotificationDelegate().downloaderChannelName.ifEmpty {
            "Audio downloader"
        }

        val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)

        notificationManager.createNotificationChannel(channel)
    }

    override fun getDownloadManager(): DownloadManager {
        return AudioDownloadManager.getDownloadManager()
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        // No content intent and no message; the notification shows only the downloads' progress
        // and the unmet requirements.
        return DownloadNotificationHelper(this, CHANNEL_ID).buildProgressNotification(
            this,
            PugpigAudioPlayer.getServiceNotificationDelegate().smallIcon,
            null,
            null,
            downloads,
            notMetRequirements
        )
    }

    /**
     * Without a scheduler, the service is not restarted in the background when unmet requirements
     * are later met.
     */
    override fun getScheduler(): Scheduler? {
        return null
    }
}
