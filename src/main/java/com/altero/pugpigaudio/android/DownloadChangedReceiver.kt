/*
 * Relays download state changes as broadcasts. buildIntent packs a download's request id and
 * integer state under one fixed action, and onReceive unpacks them and calls the listener method
 * for that state. The receiver must be registered with getIntentFilter to get these intents, since
 * the filter matches only that action.
 */
package com.altero.pugpigaudio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.google.android.exoplayer2.offline.Download

class DownloadChangedReceiver(private val onDownloadChanged: DownloadStateListener) : BroadcastReceiver() {
    interface DownloadStateListener {
        fun onAddToDownloadQueue(requestId: String)

        fun onDownloading(requestId: String)

        fun onDownloadComplete(requestId: String)

        fun onDownloadRemoved(requestId: String)
    }

    companion object {
        private const val ACTION_DOWNLOAD_CHANGED =
            "com.altero.pugpigaudio.android.DownloadChangedReceiver.ACTION_DOWNLOAD_CHANGED"
        private const val PARAM_REQUEST_ID =
            "com.altero.pugpigaudio.android.DownloadChangedReceiver.PARAM_REQUEST_ID"
        private const val PARAM_REQUEST_STATE =
            "com.altero.pugpigaudio.android.DownloadChangedReceiver.PARAM_REQUEST_STATE"

        fun buildIntent(download: Download): Intent {
            return Intent(ACTION_DOWNLOAD_CHANGED).apply {
                // The request id is what the listener receives, so callers can match it to an
                // audio item's id.
                putExtra(PARAM_REQUEST_ID, download.request.id)
                putExtra(PARAM_REQUEST_STATE, download.state)
            }
        }
    }

    fun getIntentFilter(): IntentFilter {
        return IntentFilter(ACTION_DOWNLOAD_CHANGED)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val requestId = intent.getStringExtra(PARAM_REQUEST_ID)
        // -1 marks a missing state extra, which the check below skips.
        val state = intent.getIntExtra(PARAM_REQUEST_STATE, -1)
        // A broadcast without a request id is ignored.
        requestId?.let {
            if (state >= 0) {
                // Other states, such as failed, stopped or restarting, fire no callback.
                when (state) {
                    Download.STATE_COMPLETED -> onDownloadChanged.onDownloadComplete(it)
                    Download.STATE_DOWNLOADING -> onDownloadChanged.onDownloading(it)
                    Download.STATE_QUEUED -> onDownloadChanged.onAddToDownloadQueue(it)
                    Download.STATE_REMOVING -> onDownloadChanged.onDownloadRemoved(it)
                }
            }
        }
    }
}
