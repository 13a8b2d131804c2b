/*
 * Shows a bottom sheet of actions for one or more audio items: play now, play next, add to queue
 * and open the queue, plus a header and optional go-to-parent and share actions when there is a
 * single item. The items come in through create, are saved as JSON strings in onSaveInstanceState
 * and are rebuilt from them in onCreate, so they survive recreation. onCreateView sets the labels
 * and click handlers. Each queueing action passes the whole list to AudioPlayerService, records
 * analytics through onAudioAdded and then dismisses the sheet. onStart forces the sheet to open
 * fully expanded.
 */
package com.altero.pugpigaudio.ui.fragment

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.service.AudioPlayerService
import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigaudio.util.AudioViewUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentAudioActionsBinding
import com.altero.pugpigbolt.ui.AudioPlayerActivity
import com.altero.pugpigbolt.util.StringUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class AudioActionsFragment : BottomSheetDialogFragment() {

    /**
     * Holds the items every action works on. It starts empty, so a fragment made without create
     * shows no header and queues nothing.
     */
    private var audioItems = ArrayList<AudioItem>()
    companion object {
        @JvmStatic
        fun create(audioItems: ArrayList<AudioItem>): AudioActionsFragment {
            val fragment = AudioActionsFragment()
            // The list is set straight on the instance rather than through fragment arguments, so
            // after recreation it only comes back through the saved-state round trip.
            fragment.audioItems = audioItems
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only when there is saved state. It replaces the current list with items decoded
        // from the saved JSON strings, keeping their order.
        savedInstanceState?.getStringArrayList("audioItems")?.let { items ->
            audioItems = items.mapTo(ArrayList()) { AudioItem.fromJSON(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("audioItems", audioItems.mapTo(ArrayList()) { it.toJSON() })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DataBindingUtil.inflate<FragmentAudioActionsBinding>(
                inflater, R.layout.fragment_audio_actions, container, false
        )

        binding.theme = App.getTheme()
        binding.headerIcon.setImageTintList(
                ColorStateList.valueOf(App.getTheme().audioplayer_actions_header_title_textcolor)
        )

        binding.playNow.text = StringUtils.getLocalisableString(R.string.audioplayer_play_article_now)
        binding.playNext.text = StringUtils.getLocalisableString(R.string.audioplayer_play_article_next)
        binding.addToQueue.text = StringUtils.getLocalisableString(R.string.audioplayer_add_article_to_queue)
        binding.goToParent.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_parent)
        binding.goToQueue.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_queue)
        binding.share.text = StringUtils.getLocalisableString(R.string.audioplayer_share_url)

        // The header, go-to-parent and share actions are handled only for exactly one item. With
        // zero or two or more items they keep their layout visibility and get no click handlers.
        if (audioItems.size == 1) {
            val audioItem = audioItems[0]
            binding.headerContainer.visibility = View.VISIBLE
            binding.headerTitle.text = audioItem.title
            binding.headerSubtitle.text = audioItem.subtitle

            // The duration is in seconds. The abbreviated text is what is shown, and the long form
            // is what accessibility services read aloud.
            binding.headerDuration.text = TimeUtils.getReadableAbbreviatedTime(audioItem.duration, TimeUnit.SECONDS)
            binding.headerDuration.contentDescription = TimeUtils.getReadableLongTime(audioItem.duration, TimeUnit.SECONDS)

            // With an empty user-defined URL, neither go-to-parent nor share is made visible or
            // given a listener.
            if (audioItem.userDefineUrl.isNotEmpty()) {
                binding.goToParent.visibility = View.VISIBLE
                binding.goToParent.setOnClickListener {
                    App.handleDeepLink(context, Uri.parse(audioItem.userDefineUrl), false)
                    dismiss()
                }

                // Share needs a non-empty URL that AudioUriUtils also accepts as shareable.
                if (AudioUriUtils.isShareable(audioItem.userDefineUrl)) {
                    binding.share.visibility = View.VISIBLE
                    binding.share.setOnClickListener {
                        context?.let { context ->
                            AudioViewUtils.shareAudio(context, audioItem)
                        }
                        dismiss()
                    }
                }
            }
        }

        // The three queueing buttons get listeners only if an activity is attached when the view
        // is created. That activity is the context passed to the service.
        getActivity()?.let { activity ->
            binding.playNow.setOnClickListener {
                // The two flags differ for each button: (true, true) here for play now, (true,
                // false) for play next and (false, false) for add to queue.
                AudioPlayerService.addTracks(activity, audioItems, true, true)
                onAudioAdded()
                dismiss()
            }

            binding.playNext.setOnClickListener {
                AudioPlayerService.addTracks(activity, audioItems, true, false)
                onAudioAdded()
                dismiss()
            }

            binding.addToQueue.setOnClickListener {
                AudioPlayerService.addTracks(activity, audioItems, false, false)
                onAudioAdded()
                dismiss()
            }
        }

        binding.goToQueue.setOnClickListener {
            AudioPlayerActivity.start(context)
            dismiss()
        }

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        //To display the BottomDialog in full
        (view as ViewGroup?)?.let { viewGroup ->
            val parent = viewGroup.parent as View
            // The bottom sheet behaviour belongs to the parent container of the fragment's view,
            // so it is looked up there. This step is skipped when no view exists.
            val behaviour = BottomSheetBehavior.from(parent)
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Sends one add-to-queue analytics event per item. All three queueing actions call it,
     * including play now, after the tracks go to the service.
     */
    private fun onAudioAdded() {
        for (audioItem in audioItems) {
            App.getAnalytics().trackAudioAddToQueue(audioItem)
        }
    }
}
