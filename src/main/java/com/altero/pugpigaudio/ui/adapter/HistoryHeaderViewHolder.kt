/*
 * Binds the header row shown above the history section of the track list. When the app theme is
 * present, it sets the accessibility description and applies the theme's background colour, title
 * font style, text colour, typeface and separator colour. The title and separator views are
 * exposed so other code can style them when no theme is available.
 */
package com.altero.pugpigaudio.ui.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioHeaderHistoryBinding
import com.altero.pugpigbolt.util.StringUtils.getLocalisableString

internal class HistoryHeaderViewHolder(private val binding: ViewAudioHeaderHistoryBinding): RecyclerView.ViewHolder(binding.root) {
    val title: TextView
        get() = binding.headerTitle

    val separator: View
        get() = binding.headerSeparator

    fun onBind() {
        // Nothing is set without a theme, not even the content description.
        val theme = App.getTheme() ?: return // without Bolt's theme the UIEventListener themed it

        itemView.contentDescription = getLocalisableString(R.string.audioplayer_description_tracklist_header_history)

        itemView.setBackgroundColor(theme.audioplayer_tracklist_header_backgroundcolor)
        // The title text goes through the font style's transform before display, and the same
        // style is then applied to the view.
        binding.headerTitle.text = theme.audioplayer_tracklist_header_title_fontstyle.transform(
            getLocalisableString(R.string.audioplayer_header_title_history))
        theme.audioplayer_tracklist_header_title_fontstyle.apply(binding.headerTitle, 12)
        binding.headerTitle.setTextColor(theme.audioplayer_tracklist_header_title_textcolor)
        binding.headerTitle.typeface = theme.audioplayer_tracklist_header_title_font
        binding.headerSeparator.setBackgroundColor(theme.audioplayer_headerview_separatorcolor)
    }
}
