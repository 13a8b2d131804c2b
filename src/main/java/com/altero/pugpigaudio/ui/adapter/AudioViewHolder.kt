/*
 * Binds one audio track row in a list, filling title, artwork, duration and subtitle from an
 * AudioItem and then applying either history or queue behaviour according to the holder's view
 * type. The bound item is kept in a field that the row click, the download buttons and the
 * asynchronous download-state callback all read. Queue rows subscribe to download state and switch
 * between the download icon, the animated downloading icon and no icon. History rows hide the
 * download controls and drag handle. Rebinding replaces the stored item, so late callbacks for an
 * earlier item are dropped.
 */
package com.altero.pugpigaudio.ui.adapter

import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioItemBinding
import com.altero.pugpigbolt.util.StringUtils.getLocalisableString
import java.util.concurrent.TimeUnit

internal class AudioViewHolder(private val binding: ViewAudioItemBinding,
                               private val eventListener: AudioItemAdapter.EventListener
): RecyclerView.ViewHolder(binding.root), View.OnClickListener {
    /**
     * Null until the first onBind; every listener reads it at event time, so a recycled holder
     * acts on its current item.
     */
    private var audioItem: AudioItem? = null

    val container: View
        get() = binding.listItemContainer

    val title: TextView
        get() = binding.title

    val subtitle: TextView
        get() = binding.subtitle

    val separator: TextView
        get() = binding.separator

    val duration: TextView
        get() = binding.duration

    val image: ImageView
        get() = binding.image

    val download: ImageView
        get() = binding.download

    val downloading: ImageView
        get() = binding.downloading

    val handle: ImageView
        get() = binding.handle

    init {
        itemView.setOnClickListener(this)

        // The layout's drawable must be an AnimationDrawable or this cast throws. It is started
        // once here, and the bind methods only toggle the view's visibility afterwards.
        val downloadingDrawable = binding.downloading.drawable as AnimationDrawable
        downloadingDrawable.callback = binding.downloading
        downloadingDrawable.setVisible(true, true)
        downloadingDrawable.start()
    }

    /**
     * Clicks that arrive before the first bind do nothing, because audioItem is still null.
     */
    override fun onClick(view: View) {
        audioItem?.run {
            eventListener.onItemClicked(this)
        }
    }

    /**
     * Shared fields are bound first. View type 0 then gets the history setup and 1 the queue
     * setup; any other type gets only the shared part.
     */
    fun onBind(audioItem: AudioItem, bitmapCache: LruCache<String, Bitmap>) {
        this.audioItem = audioItem

        onBindViewHolder(bitmapCache)

        when (itemViewType) {
            0 -> onBindHistory()
            1 -> onBindQueue()
        }
    }

    fun showDownloadingIcon() {
        binding.downloadFrame.visibility = View.VISIBLE
        binding.download.visibility = View.GONE
        binding.downloading.visibility = View.VISIBLE
    }

    fun showDownloadIcon() {
        binding.downloadFrame.visibility = View.VISIBLE
        binding.download.visibility = View.VISIBLE
        binding.downloading.visibility = View.GONE
    }

    fun hideDownloadIcons() {
        binding.downloadFrame.visibility = View.GONE
        binding.download.visibility = View.GONE
        binding.downloading.visibility = View.GONE
    }
    private fun onBindViewHolder(bitmapCache: LruCache<String, Bitmap>) {
        // With no theme, the binding keeps whatever theme it had before.
        App.getTheme()?.let { binding.theme = it }
        binding.title.text = audioItem?.title

        // A null image URI becomes an empty string, which selects the default image below.
        val imageUrl = audioItem?.imageUri?.toString() ?: ""

        if (imageUrl.isNotEmpty()) {
            AudioBitmapUtils.applyBitmapToImageView(imageUrl,
                binding.image,
                lruCache = bitmapCache)
        } else {
            // Prefers the theme's default cell image and falls back to the bundled audio_waves
            // drawable.
            binding.image.setImageDrawable(
                App.getTheme()?.audioplayer_tracklist_cell_default_image
                    ?: ResourcesCompat.getDrawable(
                        binding.image.context.resources,
                        R.drawable.audio_waves,
                        binding.image.context.theme
                    )
            )
        }

        audioItem?.duration?.let {
            // Duration is treated as seconds.
            binding.duration.text = TimeUtils.getReadableAbbreviatedTime(it, TimeUnit.SECONDS)
            binding.duration.visibility = View.VISIBLE
        } ?: run {
            binding.duration.visibility = View.GONE
        }

        audioItem?.subtitle?.let {
            // A non-null but empty subtitle is hidden as well.
            if (!audioItem?.subtitle.isNullOrEmpty()) {
                binding.subtitle.text = it
                binding.subtitle.visibility = View.VISIBLE
            } else {
                binding.subtitle.visibility = View.GONE
            }
        } ?: run {
            binding.subtitle.visibility = View.GONE
        }

        // Must run after the duration and subtitle visibilities are set. The separator shows only
        // when both are visible.
        binding.separator.visibility = if (binding.duration.visibility == View.VISIBLE && binding.subtitle.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    private fun onBindQueue() {
        val theme = App.getTheme()

        itemView.contentDescription = contentDescription(R.string.audioplayer_description_tracklist_cell_up_next)

        binding.download.contentDescription = getLocalisableString(R.string.audioplayer_description_tracklist_cell_download_icon)
        binding.downloading.contentDescription = getLocalisableString(
                R.string.audioplayer_description_tracklist_cell_downloading_icon)

        if (theme != null) {
            binding.download.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                theme.audioplayer_tracklist_cell_downloadbutton_tintcolor,
                BlendModeCompat.SRC_ATOP
            )

            binding.downloading.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                theme.audioplayer_tracklist_cell_downloadbutton_tintcolor,
                BlendModeCompat.SRC_ATOP
            )

            binding.handle.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                theme.audioplayer_tracklist_cell_dragbutton_tintcolor,
                BlendModeCompat.SRC_ATOP
            )
        }

        // Listeners are reassigned on every bind so they act on the current item.
        binding.download.setOnClickListener {
            AudioDownloadManager.download(audioItem)
        }

        binding.downloading.setOnClickListener {
            audioItem?.run {
                AudioDownloadManager.remove(this)
            }
        }

        // The id is captured now because the state callback can arrive after the holder has been
        // recycled for another item.
        audioItem?.run {
            val id = this.id
            AudioDownloadManager.stateForAudioItem(this,
            { newState: Int ->
                // Ignore the state if this holder has since been bound to another item
                if (id != (this@AudioViewHolder.audioItem?.id ?: true)) {
                    return@stateForAudioItem
                }
                // Negative states and any unlisted value show the download icon. States 0 and 2
                // show the downloading animation, and 3 hides both icons.
                if (newState < 0) {
                    showDownloadIcon()
                } else when(newState) {
                    0, 2 -> showDownloadingIcon()
                    3 -> hideDownloadIcons()
                    else -> showDownloadIcon()
                }
            })
        }
    }

    /**
     * History rows have no download or reorder controls.
     */
    private fun onBindHistory() {
       hideDownloadIcons()
        binding.handleSpace.visibility = View.GONE
        binding.handle.visibility = View.GONE

         itemView.contentDescription = contentDescription(R.string.audioplayer_description_tracklist_cell_history)
    }

    /**
     * Joins title, long-form duration, subtitle and the action text with ", ". Duration is skipped
     * when null and subtitle when null or empty.
     */
    private fun contentDescription(actionStringId: Int) : String {
        return audioItem?.title +
                (audioItem?.duration?.let { ", " + TimeUtils.getReadableLongTime(it, TimeUnit.SECONDS)} ?: "") +
                (if (!audioItem?.subtitle.isNullOrEmpty()) ", " + audioItem?.subtitle else "") +
                ", " + getLocalisableString(actionStringId)
    }
}
