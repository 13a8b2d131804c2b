/*
 * Binds the header row above the audio queue list: it totals the queued tracks' durations, applies
 * theme colours, fonts and icons when a theme is available, and writes a subtitle with the track
 * count and total time. Its download toggle flips the shared offline flag in AudioPlayerCache,
 * redraws the two icons from that flag, and then starts or stops downloads. The clear-all button
 * hands the bound list back, and both actions are reported through EventListener.
 */
package com.altero.pugpigaudio.ui.adapter

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.domain.PugpigAudioPlayer
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding
import com.altero.pugpigbolt.domain.BoltBundle
import com.altero.pugpigbolt.util.StringUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class QueueHeaderViewHolder internal constructor(private val eventListener: EventListener,
                                                 val binding: ViewAudioHeaderQueueBinding
) : RecyclerView.ViewHolder(binding.root) {


    /**
     * Each call replaces both click listeners, so they always act on the list from the most recent
     * bind.
     */
    fun onBind(audioItems: ArrayList<AudioItem>) {
        val theme = App.getTheme()
        var duration = 0L

        // Only positive durations are summed, in seconds, so tracks of 120, -1 and 60 give 180 and
        // unknown lengths do not lower the total.
        for (audio in audioItems) {
            if (audio.duration > 0) {
                duration += audio.duration
            }
        }

        if (theme != null) { // without it the UIEventListener themed the header
            itemView.setBackgroundColor(theme.audioplayer_tracklist_header_backgroundcolor)
            // The spoken description uses the long time form, while the visible subtitle further
            // down uses the abbreviated form of the same total.
            itemView.contentDescription =
                    StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_up_next) + ", " +getQueuedHeaderSubtitle(
                            audioItems.size, TimeUtils.getReadableLongTime(duration, TimeUnit.SECONDS))

            binding.separator.setBackgroundColor(theme.audioplayer_headerview_separatorcolor)

            binding.title.setTextColor(theme.audioplayer_tracklist_header_title_textcolor)
            binding.title.typeface = theme.audioplayer_tracklist_header_title_font
            binding.title.text = theme.audioplayer_tracklist_header_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.audioplayer_header_title_up_next))
            theme.audioplayer_tracklist_header_title_fontstyle.apply(binding.title, 12)

            binding.subtitle.setTextColor(theme.audioplayer_tracklist_header_subtitle_textcolor)
            binding.subtitle.typeface = theme.audioplayer_tracklist_header_subtitle_font
            binding.subtitle.text = theme.audioplayer_tracklist_header_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.audioplayer_header_title_up_next))
            binding.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.audioplayer_tracklist_header_subtitle_fontsize)

            binding.clearAllButton.text = StringUtils.getLocalisableString(R.string.audioplayer_clear_all_label)
            binding.clearAllButton.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_clear_all_button)
            binding.clearAllButton.setTextColor(theme.audioplayer_headerview_controls_clearallbutton_textcolor)
            binding.clearAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.audioplayer_headerview_controls_clearallbutton_fontsize)
            binding.clearAllButton.typeface = theme.audioplayer_headerview_controls_clearallbutton_font

            binding.downloadIcon.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_downloadbutton)
            binding.downloadIcon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_header_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
            theme.audioplayer_tracklist_header_downloadbutton_image?.let {
                binding.downloadIcon.setImageDrawable(it)
            }
            binding.checkIcon.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_downloadbutton_on)
            binding.checkIcon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_header_downloadbutton_ontintcolor, BlendModeCompat.SRC_ATOP)
            theme.audioplayer_tracklist_header_downloadbutton_onimage?.let {
                binding.checkIcon.setImageDrawable(it)
            }
        }

        // Set outside the theme check so the count and total appear even with no theme, replacing
        // any subtitle text assigned inside that block.
        binding.subtitle.text = getQueuedHeaderSubtitle(audioItems.size, TimeUtils.getReadableAbbreviatedTime(duration, TimeUnit.SECONDS))
        // INVISIBLE rather than GONE keeps the subtitle's space, so an empty queue, which yields
        // an empty string, does not shift the header layout.
        binding.subtitle.visibility = if (binding.subtitle.text == null || binding.subtitle.text.toString().isEmpty()) View.INVISIBLE else View.VISIBLE

        updateDownloadButton()
        binding.downloadToggle.setOnClickListener {
            val availableOfflineEnabled = AudioPlayerCache.availableOfflineEnabled

            // Writes the inverted flag, and updateDownloadButton must run next because it rereads
            // the cache to choose which icon is visible.
            AudioPlayerCache.writeAvailableOffline(!availableOfflineEnabled)
            updateDownloadButton()

            // Read after the redraw, so the check icon's visibility reflects the new flag: visible
            // means every item in the bound list is sent for download, otherwise active downloads
            // are stopped.
            val enabled = binding.checkIcon.visibility == View.VISIBLE
            PugpigAudioPlayer.getAnalyticsManager().trackAudioOfflineToggle(enabled)

            if (enabled) {
                for (audio in audioItems) {
                    AudioDownloadManager.download(audio)
                }
            } else {
                AudioDownloadManager.stopActiveDownloads()
            }
            eventListener.onDownloadToggled(enabled)
        }
        // With an empty list the button is disabled and its listener removed, so a recycled header
        // cannot act on a list from an earlier bind.
        if (audioItems.isNotEmpty()) {
            binding.clearAllButton.isEnabled = true
            binding.clearAllButton.setOnClickListener {
                eventListener.onClearQueueSelected(audioItems)
            }
        } else {
            binding.clearAllButton.isEnabled = false
            binding.clearAllButton.setOnClickListener(null)
        }
    }

    /**
     * A non-null subtitle from the UI event listener is returned as is; otherwise an empty queue
     * gives an empty string and any other size builds the text from localised templates.
     */
    private fun getQueuedHeaderSubtitle(queueSize: Int, totalDuration: String): String {
        PugpigAudioPlayer.getUIEventListener().getQueuedHeaderSubtitle(queueSize, totalDuration)?.let { return it }
        if (queueSize < 1) {
            return ""
        }
        // The resource name is the fixed prefix plus the plural category string returned for
        // queueSize, so each plural form has its own named string.
        val countStringKey = String.format("audioplayer_number_of_tracks_%s", StringUtils.getLocalisableQuantityString(R.plurals.plural_rule, queueSize))
        var countTemplate = StringUtils.getNamedLocalisableString(countStringKey)
        // The count is formatted with the active bundle's preferred locale; the up-next template
        // then takes the count text and the duration as its two arguments.
        var trackCountString = String.format(BoltBundle.activeBundle.preferredLocale, countTemplate, queueSize)

        var upNextTemplate = StringUtils.getLocalisableString(R.string.audioplayer_header_subtitle_up_next)
        return String.format(upNextTemplate, trackCountString, totalDuration)
    }

    /**
     * Exactly one of the two icons is shown, chosen from the cached offline flag; the click
     * handler relies on this to infer the new state.
     */
    private fun updateDownloadButton() {
        if (AudioPlayerCache.availableOfflineEnabled) {
            binding.downloadIcon.visibility = View.GONE
            binding.checkIcon.visibility = View.VISIBLE
        } else {
            binding.downloadIcon.visibility = View.VISIBLE
            binding.checkIcon.visibility = View.GONE
        }
    }

    /**
     * onDownloadToggled receives the new offline state and onClearQueueSelected the list that was
     * bound when the button was tapped.
     */
    interface EventListener {
        fun onDownloadToggled(checked: Boolean)
        fun onClearQueueSelected(audioItems: ArrayList<AudioItem>)
    }

    /**
     * These properties return the binding's views directly and hold no state of their own.
     */
    val downloadToggle: FrameLayout
        get() = binding.downloadToggle

    val clearButton: Button
        get() = binding.clearAllButton

    val title: TextView
        get() = binding.title

    val subtitle: TextView
        get() = binding.subtitle

    val separator: View
        get() = binding.separator

    val downloadIcon: ImageView
        get() = binding.downloadIcon

    val checkIcon: ImageView
        get() = binding.checkIcon

}
