/*
 * Shares an item's user-defined URL as plain text through the system chooser, with the title as
 * subject; an item whose URL is empty or a local file is skipped without any feedback.
 */
package com.altero.pugpigaudio.util

import android.content.Context
import android.content.Intent

import com.altero.pugpigaudio.domain.AudioItem

object AudioViewUtils {

    fun shareAudio(context: Context, item: AudioItem){
        if (AudioUriUtils.isShareable(item.userDefineUrl)) {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, item.title)
                putExtra(Intent.EXTRA_TEXT, item.userDefineUrl)
            }
            val shareIntent = Intent.createChooser(sendIntent, null)
            context.startActivity(shareIntent)
        }
    }

}
