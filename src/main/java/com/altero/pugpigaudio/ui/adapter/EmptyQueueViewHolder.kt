/*
 * Binds the message shown when the up-next queue is empty. When an app theme exists, it is applied
 * to the binding and the localised markdown text is turned into a styled string with app-handled
 * links in the theme's link colour. The message view is exposed through the adapter's
 * EmptyQueueHolder interface.
 */
package com.altero.pugpigaudio.ui.adapter

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioEmptyQueueBinding
import com.altero.pugpigbolt.util.MarkdownLinkParser.LinkBehaviour
import com.altero.pugpigbolt.util.MarkdownLinkParser.spannedStringFromMarkdownString
import com.altero.pugpigbolt.util.StringUtils.getLocalisableString

internal class EmptyQueueViewHolder(private val binding: ViewAudioEmptyQueueBinding): RecyclerView.ViewHolder(binding.root), AudioItemAdapter.EmptyQueueHolder {
    override val message: TextView
        get() = binding.emptyQueueMessage

    fun onBind() {
        val theme = App.getTheme() ?: return // without Bolt's theme the UIEventListener themed it
        binding.theme = theme

        binding.emptyQueueMessage.text = spannedStringFromMarkdownString(binding.emptyQueueMessage.context,
            getLocalisableString(R.string.audioplayer_no_tracks_up_next_title),
            LinkBehaviour.app,
            theme.audioplayer_tracklist_notracks_title_linkcolor)
        // Without this movement method, the link spans in the text do not respond to taps.
        binding.emptyQueueMessage.movementMethod = LinkMovementMethod.getInstance()
    }
}
