/*
 * Shows an audio player screen with a "now playing" header, a track list of history and queue, and
 * transport controls, all driven by a bound AudioPlayerService. onStart binds the service and
 * registers a download broadcast receiver. onServiceConnected either detaches at once when the
 * service has no media, or starts a once-per-second progress poll, wires the controls to a
 * MediaControllerCompat's transport controls and fills the list. Controller callbacks then route
 * playback-state changes to button enabling and play/pause/buffering visibility, and metadata
 * changes to a track list refresh. onStop undoes the binding, callback, poll and receiver, and the
 * public getters expose the inflated views.
 */
package com.altero.pugpigaudio.ui.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.util.Util
import com.google.android.material.slider.Slider
import com.altero.pugpigaudio.android.DownloadChangedReceiver
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.domain.PugpigAudioPlayer
import com.altero.pugpigaudio.service.AudioPlayerService
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigaudio.util.AudioViewUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentAudioPlayerBinding
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

class AudioPlayerFragment : Fragment() {

    /** The texts of an alert dialog (its message and its two buttons) that a Java UIEventListener supplies. */
    interface AlertDialogText {
        fun message(): String
        fun positive(): String
        fun negative(): String
    }

    /**
     * Set in onCreate and used for binding, receiver registration and dialogs; reading it before
     * onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var hostActivity: Activity
    private lateinit var binding: FragmentAudioPlayerBinding
    private lateinit var audioItemAdapter: AudioItemAdapter

    /**
     * Non-null only between onServiceConnected and detachFromAudioService; every click handler
     * goes through it with ?. so user actions are ignored while unbound.
     */
    private var service: AudioPlayerService? = null
    /**
     * Guards unbindService so it runs once per connection; unbinding a connection that is not
     * bound throws IllegalArgumentException.
     */
    private var connectedToAudioService = false
    /**
     * Last current item seen by updateTrackList; the download receiver compares request ids
     * against it to decide between the header icons and the list adapter.
     */
    private var playingItem: AudioItem? = null
    /**
     * Last state applied by updateInterfaceForState, kept to skip repeats and to detect changes of
     * the state code.
     */
    private var playbackState: PlaybackStateCompat? = null
    /**
     * Main-thread handler used only for the delayed restore after a seek gesture, so its queue can
     * be cleared wholesale.
     */
    private val setSeekHandler = Handler(Looper.getMainLooper())
    /**
     * A buffering display deferred while seeking; it is run once by the restore in setIsSeeking,
     * or dropped when the state code changes first.
     */
    private var pendingInterfaceUpdate = null as Runnable?
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Lets detachFromAudioService remove the poll only when it was started.
     */
    private var progressCheckerRunning = false
    /**
     * Each run refreshes the progress and reposts itself 1000 ms later, so one direct call starts
     * a loop that lasts until removeCallbacks.
     */
    private val progressChecker = object : Runnable {
        override fun run() {
            updateProgress()
            progressHandler.postDelayed(this, 1000)
        }
    }
    /**
     * False while a seek gesture is active; a BUFFERING state seen then is stored in
     * pendingInterfaceUpdate instead of being shown.
     */
    private var canShowBuffer = true

    /**
     * Events whose id matches the playing item change the header's download icons; all others go
     * to the adapter, including every event while playingItem is null, since an id never equals
     * null here.
     */
    private val downloadChangedReceiver = DownloadChangedReceiver(object : DownloadChangedReceiver.DownloadStateListener {
        override fun onAddToDownloadQueue(requestId: String) {
            when {
                requestId == playingItem?.id -> showDownloadingIcon()
                else -> audioItemAdapter.onAddToDownloadQueue(requestId)
            }
        }

        override fun onDownloading(requestId: String) {
            if (requestId == playingItem?.id) showDownloadingIcon()
            else audioItemAdapter.onDownloading(requestId)
        }

        override fun onDownloadComplete(requestId: String) {
            if (requestId == playingItem?.id) showDownloadedIcon()
            else audioItemAdapter.onDownloadComplete(requestId)
        }

        override fun onDownloadRemoved(requestId: String) {
            if (requestId == playingItem?.id) showDownloadIcon()
            else audioItemAdapter.onDownloadRemoved(requestId)
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireActivity throws IllegalStateException if the fragment is not attached at this
        // point.
        hostActivity = requireActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_audio_player, container, false)
        binding.theme = App.getTheme()

        binding.playingNow.apply {

            // Auto-mirroring flips the arrow in right-to-left layouts; if the drawable cannot be
            // loaded the button keeps its existing icon.
            ResourcesCompat.getDrawable(resources, R.drawable.arrow_right, url.context.theme)?.let {
                it.isAutoMirrored = true
                url.icon = it
            }
        }

        binding.apply {
            audioItemList.run {
                audioItemAdapter = AudioItemAdapter(this, object : AudioItemAdapter.EventListener {
                    override fun onItemClicked(audioItem: AudioItem) {
                        service?.let { audioPlayer ->
                            val historyIndex = audioPlayer.media.indexOf(audioItem)

                            // Items before the current index, or the one right after it, are
                            // played directly with SeekTo; items further ahead ask first. Example:
                            // current index 3, tapping index 4 plays at once, tapping index 6
                            // opens the dialog. A -1 index takes the direct branch whenever
                            // currentlyPlayingIndex is 0 or more.
                            if (historyIndex < audioPlayer.currentlyPlayingIndex || historyIndex == audioPlayer.currentlyPlayingIndex + 1) {
                                audioPlayer.playAudioItem(audioItem, AudioPlayerService.PlayBehaviour.SeekTo)
                            }
                            else {
                                // The listener may return null; then all three texts fall back to
                                // localisable string resources.
                                val texts = PugpigAudioPlayer.getUIEventListener().trackSelectedAlertDialogText
                                val messageText = texts?.message() ?: StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_alert_message)
                                val buttonKeepQueue = texts?.positive() ?: StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_alert_keep_queue)
                                val buttonClearQueue = texts?.negative() ?: StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_alert_clear_queue)

                                // The positive button plays the item with MoveToFront, the
                                // negative with ClearInFront; dismissing the dialog changes
                                // nothing.
                                AlertDialog.Builder(hostActivity)
                                    .setMessage(messageText)
                                    .setPositiveButton(buttonKeepQueue) { _, _ ->
                                        audioPlayer.playAudioItem(audioItem, AudioPlayerService.PlayBehaviour.MoveToFront)
                                    }
                                    .setNegativeButton(buttonClearQueue) { _, _ ->
                                        audioPlayer.playAudioItem(audioItem, AudioPlayerService.PlayBehaviour.ClearInFront)
                                    }
                                    .show()

                            }
                        }
                    }

                    override fun onItemRemoved(audioItem: AudioItem) {
                        // Removal and moves are delegated to the service; with no service bound
                        // they are dropped.
                        service?.remove(audioItem)
                    }

                    override fun onItemMoved(from: AudioItem, to: AudioItem) {
                        service?.move(from, to)
                    }

                    // onClear is handed to clearQueue only when the user confirms; on cancel it
                    // never runs, so the adapter is left as it was.
                    override fun onClearQueueRequested(audioItems: ArrayList<AudioItem>, onClear: Runnable) {
                        service?.let { audioPlayer ->
                            val texts = PugpigAudioPlayer.getUIEventListener().clearAllAlertDialogText
                            val alertTitle = texts?.message() ?: StringUtils.getLocalisableString(R.string.audioplayer_clear_all_alert_title)
                            val buttonConfirm = texts?.positive() ?: StringUtils.getLocalisableString(R.string.audioplayer_clear_all_alert_confirm)
                            val buttonCancel = texts?.negative() ?: StringUtils.getLocalisableString(R.string.audioplayer_clear_all_alert_cancel)

                            AlertDialog.Builder(hostActivity)
                                .setMessage(alertTitle)
                                .setPositiveButton(buttonConfirm) { _, _ ->
                                    audioPlayer.clearQueue(onClear)
                                }
                                .setNegativeButton(buttonCancel, null)
                                .show()
                        }
                    }
                })
            }
            // The adapter starts empty via defaultInterface and is filled by updateTrackList once
            // the service connects.
            audioItemList.adapter = audioItemAdapter

            playingNow.apply {
                heading.text = StringUtils.getLocalisableString(R.string.audioplayer_now_playing_title)
                App.getTheme()?.audioplayer_headerview_nowplaying_title_fontstyle?.apply(heading, 12)
                playingNothingMessage.text = StringUtils.getLocalisableString(R.string.audioplayer_now_playing_nothing)
                url.text = StringUtils.getLocalisableString(R.string.audioplayer_now_playing_track_url_button)
                image.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_now_playing_image)
            }

            controls.run {
                slider.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_slider)
                App.getTheme()?.let {
                    slider.trackTintList = ColorStateList.valueOf(it.audioplayer_control_slider_tintcolor)
                    slider.thumbTintList = ColorStateList.valueOf(it.audioplayer_control_slider_thumbtintcolor)
                }
                timeElapsed.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_time_elapsed)
                trackLength.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_track_length)
                download.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_download)
                App.getTheme()?.let {
                    // SRC_ATOP tints only the indicator images' opaque pixels with the theme
                    // colours.
                    downloadingIndicator.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(it.audioplayer_control_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
                    downloadedIndicator.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(it.audioplayer_control_check_tintcolor, BlendModeCompat.SRC_ATOP)
                }
                previousTrack.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_previous)
                skipBehind.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_behind)
                play.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_play)
                pause.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_pause)
                skipAhead.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_ahead)
                nextTrack.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_next)
                share.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_share)
                buffering.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_loading_spinner)

                (downloadingIndicator.drawable as AnimationDrawable).run {
                    callback = downloadingIndicator
                    setVisible(true, true);
                    start()
                }
            }
        }

        // Starts with empty lists and disabled controls until a connected service has media.
        defaultInterface()

        binding.executePendingBindings()
        // Called after pending bindings run so the listener can restyle fully populated views
        // through the public getters.
        PugpigAudioPlayer.getUIEventListener().onAudioPlayerCreated(this)
        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later on
        // connection.
        hostActivity.bindService(Intent(hostActivity, AudioPlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
        // Registered here and unregistered in onStop so the pair always matches within one
        // start/stop cycle.
        hostActivity.registerReceiver(downloadChangedReceiver, downloadChangedReceiver.getIntentFilter())
    }

    override fun onResume() {
        super.onResume()

        // While this fragment is resumed, the hardware volume keys adjust the music stream.
        hostActivity.volumeControlStream = AudioManager.STREAM_MUSIC

        PugpigAudioPlayer.getAnalyticsManager().trackAudioPlayerAppear(activity)
    }

    override fun onStop() {
        super.onStop()

        // Removes the controller callback and progress poll before unbinding, so no update touches
        // views after stop.
        detachFromAudioService()
        hostActivity.unregisterReceiver(downloadChangedReceiver)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, serviceBinder: IBinder) {
            connectedToAudioService = true
            service = (serviceBinder as AudioPlayerService.Binder).service

            // With no media the connection is dropped at once and the default disabled interface
            // stays until the next onStart.
            if (service?.media.isNullOrEmpty()) {
                detachFromAudioService()
            } else {
                // The direct call updates progress now and schedules the next tick.
                progressChecker.run()
                progressCheckerRunning = true

                setUpControls()
                updateTrackList()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
        }
    }

    /**
     * Builds a new MediaControllerCompat on each connection and stores it on the activity, where
     * detachFromAudioService finds it to unregister the callback.
     */
    private fun setUpControls() {
        val audioPlayer = service ?: return

        val mediaController = MediaControllerCompat(hostActivity, audioPlayer.mediaSession.sessionToken).apply { MediaControllerCompat.setMediaController(hostActivity, this) }

        // Applied immediately because the callback only reports later changes.
        val playbackState = mediaController.playbackState
        updateInterfaceForState(playbackState)

        val transportControls = mediaController.transportControls

        binding.controls.apply {

            // Clears listeners from any earlier connection so repeated onStart cycles do not stack
            // duplicate seeks.
            slider.clearOnChangeListeners()
            slider.clearOnSliderTouchListeners()
            // The slider runs 0 to 100 as a percentage; with a duration of 240000, a value of 25
            // seeks to 60000. Nothing seeks while the duration is 0 or negative, and changes made
            // by code (fromUser false) are ignored.
            slider.addOnChangeListener { _, value, fromUser ->
                if (fromUser) {
                    val duration = audioPlayer.currentDuration

                    if (duration > 0L) {
                        transportControls.seekTo((value.toDouble() / 100.0 * duration).toLong())
                        updateProgress()
                    }
                }
            }

            // Dragging counts as seeking, so buffering during a drag is deferred until 500 ms
            // after release.
            slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) { setIsSeeking(true) }

                override fun onStopTrackingTouch(slider: Slider) { setIsSeeking(false) }
            })

            playbackRate.run {
                isEnabled = true
                setOnClickListener {
                    // The rate lives on AudioPlayerService, so the button label is re-read from
                    // there after each increment.
                    audioPlayer.incrementPlaybackRate()
                    updatePlaybackRateButton()
                }
            }

            download.setOnClickListener {
                // Progress of this download returns through downloadChangedReceiver, which swaps
                // the header icons.
                AudioDownloadManager.download(playingItem)
            }

            // Wrapping the skip in setIsSeeking keeps a buffering spinner from flashing during the
            // track change; the false call only schedules the restore 500 ms later.
            previousTrack.setOnClickListener {
                setIsSeeking(true)
                transportControls.skipToPrevious()
                setIsSeeking(false)
            }
            skipBehind.setOnClickListener {
                setIsSeeking(true)
                transportControls.rewind()
                updateProgress()
                setIsSeeking(false)
            }
            // Tapping the spinner pauses, the same as the pause button.
            buffering.setOnClickListener {
                transportControls.pause()
            }
            pause.setOnClickListener {
                transportControls.pause()
            }

            // Turns on the mini player preference, plays, then starts the service as a foreground
            // service so it keeps running after this fragment unbinds in onStop.
            val playAction = View.OnClickListener {
                if (!PugpigAudioPlayer.getAudioPreferences().showMiniPlayer) PugpigAudioPlayer.getAudioPreferences().showMiniPlayer = true
                transportControls.play()
                Util.startForegroundService(hostActivity, Intent(hostActivity, AudioPlayerService::class.java))
            }
            play.setOnClickListener(playAction)
            // Tapping the header plays too; it is enabled only while the state allows ACTION_PLAY.
            binding.playingNow.root.setOnClickListener(playAction)
            skipAhead.setOnClickListener {
                setIsSeeking(true)
                transportControls.fastForward()
                updateProgress()
                setIsSeeking(false)
            }
            nextTrack.setOnClickListener {
                setIsSeeking(true)
                transportControls.skipToNext()
                setIsSeeking(false)
            }
            share.setOnClickListener {
                playingItem?.let { audioItem -> AudioViewUtils.shareAudio(hostActivity, audioItem) }
            }
        }

        // Registered last, after all controls are wired, so state callbacks never hit
        // half-initialised listeners.
        mediaController.registerCallback(controllerCallback)
    }

    /**
     * true cancels any scheduled restore and blocks buffering display; false restores after 500
     * ms. Example: a tap causes BUFFERING, which is stored; if PLAYING arrives within 500 ms,
     * updateInterfaceForState clears the stored update and no spinner is ever shown.
     */
    private fun setIsSeeking(isSeeking: Boolean) {
        if (!isSeeking) {
            setSeekHandler.postDelayed({
                pendingInterfaceUpdate?.run {
                    this.run()
                    pendingInterfaceUpdate = null
                }
                canShowBuffer = true
            }, 500)
        } else {
            // A null token removes every post on this handler, which holds only these restores.
            setSeekHandler.removeCallbacksAndMessages(null)
            canShowBuffer = false
        }
    }

    /**
     * Each step is guarded, so onStop calling it after an early detach in onServiceConnected
     * repeats nothing.
     */
    private fun detachFromAudioService() {
        if (MediaControllerCompat.getMediaController(hostActivity) != null) MediaControllerCompat.getMediaController(hostActivity).unregisterCallback(controllerCallback)
        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker)
            progressCheckerRunning = false
        }
        if (connectedToAudioService) {
            hostActivity.unbindService(connection)
            service = null
            connectedToAudioService = false
        }
    }

    /**
     * Resets to the empty state: no items, all controls disabled, times at 00:00, play button
     * shown, header showing the nothing-playing message.
     */
    private fun defaultInterface() {
        audioItemAdapter.setItems(ArrayList(), ArrayList())

        binding.controls.apply {

            download.isEnabled = false
            binding.playingNow.root.isEnabled = false
            previousTrack.isEnabled = false
            skipBehind.isEnabled = false
            pause.isEnabled = false
            play.isEnabled = false
            skipAhead.isEnabled = false
            nextTrack.isEnabled = false
            share.isEnabled = false

            playbackRate.isEnabled = false
            slider.isEnabled = false
            slider.value = 0f
            timeElapsed.text = "00:00"
            trackLength.text = "00:00"
        }

        updatePlaybackRateButton()
        showDownloadIcon()
        showPlayButton()
        hideNowPlaying()
    }

    /**
     * Bridges the media session to the UI: state changes drive the controls, metadata changes
     * refresh the header and list.
     */
    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat) { updateInterfaceForState(playbackState) }

        override fun onMetadataChanged(metadata: MediaMetadataCompat) { updateTrackList() }
    }

    private fun updatePlaybackRateButton() {
        val playbackRate = AudioPlayerService.playbackRate

        binding.controls.playbackRate.run{
            // For a rate of 1.5 the label reads "1.5x".
            text = String.format("%sx", playbackRate)
            contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_playback_rate, playbackRate)
        }
        // The listener receives the button and rate after the default text is set, so it can
        // override both.
        PugpigAudioPlayer.getUIEventListener().onPlaybackRateUpdated(binding.controls.playbackRate, playbackRate)
    }

    /**
     * A state equal to the last applied one is skipped entirely.
     */
    private fun updateInterfaceForState(newPlaybackState: PlaybackStateCompat) {
        playbackState?.let { lastPlaybackState ->
            if (newPlaybackState == lastPlaybackState) return
        }

        with(newPlaybackState) {
            binding.controls.run {
                // Each control's enabled flag follows the matching action bit; a state without
                // ACTION_SEEK_TO, for example, disables the slider.
                slider.isEnabled = (actions and PlaybackStateCompat.ACTION_SEEK_TO) != 0L
                previousTrack.isEnabled = (actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L
                skipBehind.isEnabled = (actions and PlaybackStateCompat.ACTION_REWIND) != 0L
                binding.playingNow.root.isEnabled = (actions and PlaybackStateCompat.ACTION_PLAY) != 0L
                play.isEnabled = (actions and PlaybackStateCompat.ACTION_PLAY) != 0L
                pause.isEnabled = (actions and PlaybackStateCompat.ACTION_PAUSE) != 0L
                skipAhead.isEnabled = (actions and PlaybackStateCompat.ACTION_FAST_FORWARD) != 0L
                nextTrack.isEnabled = (actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L
            }
        }

        // Play/pause/buffering visibility only changes with the state code; codes not listed in
        // the when leave the buttons as they were.
        if (newPlaybackState.state != playbackState?.state) {
            // A deferred buffering display is stale once the state code moves on.
            pendingInterfaceUpdate = null

            when (newPlaybackState.state) {
                PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> showPlayButton()
                PlaybackStateCompat.STATE_PLAYING -> showPauseButton()
                PlaybackStateCompat.STATE_BUFFERING -> if (canShowBuffer) showBuffering() else pendingInterfaceUpdate = Runnable { showBuffering() }
            }
        }

        playbackState = newPlaybackState
    }

    /**
     * The header and list are rebuilt only when the current item changes; track length and
     * progress are refreshed on every call.
     */
    private fun updateTrackList() {
        val audioPlayer = service ?: return

        val audioItem = audioPlayer.currentAudioItem

        // && binds tighter than ||, so this also rebuilds when no item is current yet media
        // exists.
        if (audioItem != playingItem || audioItem == null && audioPlayer.media.isNotEmpty()) {
            playingItem = audioItem

            audioItemAdapter.setItems(audioPlayer.history, audioPlayer.queue)

            playingItem?.let { newItem ->
                binding.playingNow.apply {

                    title.text = newItem.title

                    // Durations are read as seconds; a long form is kept for accessibility.
                    var readableTime = TimeUtils.getReadableAbbreviatedTime(newItem.duration, TimeUnit.SECONDS)
                    var longTime = TimeUtils.getReadableLongTime(newItem.duration, TimeUnit.SECONDS)

                    if (newItem.subtitle.isNotEmpty()) {
                        // With subtitle "Episode 2" the line reads "<time> — Episode 2".
                        readableTime = String.format("%s — %s", readableTime, newItem.subtitle)
                        longTime = String.format("%s — %s", longTime, newItem.subtitle)
                    }

                    subtitle.text = readableTime
                    subtitle.contentDescription = longTime

                    // Made visible before loading so the image view has space while the bitmap
                    // arrives.
                    showNowPlayingImage()

                    val imageUrl = newItem.imageUri?.toString()
                    if (!imageUrl.isNullOrEmpty()) {

                        AudioBitmapUtils.applyBitmapToImageView(imageUrl, image)

                    } else {

                        // Falls back to the theme's default image, then to the bundled audio_waves
                        // drawable.
                        val defaultImage = App.getTheme()?.audioplayer_headerview_nowplaying_default_image
                                ?: ResourcesCompat.getDrawable(resources, R.drawable.audio_waves, binding.playingNow.image.context.theme)
                        image.setImageDrawable(defaultImage)

                    }

                    // Download state codes: 0 and 2 are in progress, 3 is completed
                    AudioDownloadManager.stateForAudioItem(newItem) {
                        // A result that arrives after the playing item changed is ignored by
                        // comparing ids; negative and unlisted codes show the plain download icon.
                        when {
                            playingItem?.let { newItem.id == it.id } != true -> {}
                            it < 0 -> showDownloadIcon()
                            it == 0 || it == 2 -> showDownloadingIcon()
                            it == 3 -> showDownloadedIcon()
                            else -> showDownloadIcon()
                        }
                    }

                    // A null listener clears the button, and revalidateNowPlaying uses
                    // hasOnClickListeners to hide it.
                    url.setOnClickListener(
                        when {
                            newItem.userDefineUrl.isNotEmpty() -> View.OnClickListener { _ -> PugpigAudioPlayer.getUIEventListener().handleUrl(context, newItem.userDefineUrl) }
                            else -> null
                        }
                    )
                }
            }

            // Visibility is settled after the texts and listener are set, because it reads them.
            revalidateNowPlaying()
        }

        audioPlayer.currentDuration.let {
            // A negative duration means unknown, so the previous length text stays.
            if (it >= 0) binding.controls.trackLength.text = TimeUtils.getReadableTime(it)
        }
        updateProgress()
    }

    /**
     * Position becomes a 0 to 100 slider value; position 45000 of duration 180000 gives 25. The
     * slider is left alone while the duration is 0 or less, but elapsed time is still shown.
     */
    private fun updateProgress() {
        service?.run {
            val position = currentPosition
            val duration = currentDuration

            if (duration > 0L) binding.controls.slider.value = (100 * position / duration).toInt().toFloat()
            binding.controls.timeElapsed.text = TimeUtils.getReadableTime(position)
        }
    }

    private fun hideNowPlaying() {
        binding.playingNow.apply {
            title.visibility = View.GONE
            subtitle.visibility = View.GONE
            url.visibility = View.GONE
            image.visibility = View.GONE
            imageSpace.visibility = View.GONE
            playingNothingMessage.run{ visibility = View.VISIBLE }
        }
    }

    private fun revalidateNowPlaying() {
        binding.playingNow.apply {
            title.visibility = if (playingItem != null) View.VISIBLE else View.GONE
            // The subtitle shows only when an item exists and updateTrackList gave it text.
            subtitle.visibility = if (playingItem != null && subtitle.text.isNullOrEmpty() == false) View.VISIBLE else View.GONE
            url.visibility = if (playingItem != null && url.hasOnClickListeners()) View.VISIBLE else View.GONE
            image.visibility = if (playingItem != null) View.VISIBLE else View.GONE
            imageSpace.visibility = if (playingItem != null) View.VISIBLE else View.GONE
            playingNothingMessage.visibility = if (playingItem == null) View.VISIBLE else View.GONE
        }
        binding.controls.apply {
            download.apply {
                visibility = if (playingItem == null) View.VISIBLE else View.GONE
                isEnabled = playingItem != null
            }
            downloadedIndicator.visibility = if (playingItem != null) View.VISIBLE else View.GONE

            val canShare = playingItem?.let { AudioUriUtils.isShareable(it.userDefineUrl) } ?: false
            // INVISIBLE rather than GONE keeps the share button's space, so neighbouring controls
            // do not shift.
            share.visibility = if (!canShare) View.INVISIBLE else View.VISIBLE
            share.isEnabled = canShare
        }
    }

    private fun showNowPlayingImage() {
        binding.playingNow.run {
            image.visibility = View.VISIBLE
            imageSpace.visibility = View.VISIBLE
        }
    }


    /**
     * After any of these three helpers exactly one of play, pause and buffering is visible.
     */
    private fun showPauseButton() {
        binding.controls.apply {
            play.visibility = View.GONE
            pause.visibility = View.VISIBLE
            buffering.visibility = View.GONE
        }
    }

    private fun showPlayButton() {
        binding.controls.apply {
            play.visibility = View.VISIBLE
            pause.visibility = View.GONE
            buffering.visibility = View.GONE
        }
    }

    private fun showBuffering() {
        binding.controls.apply {
            play.visibility = View.GONE
            pause.visibility = View.GONE
            buffering.visibility = View.VISIBLE
        }
    }

    /**
     * After any of these three helpers exactly one of download, downloading and downloaded is
     * visible.
     */
    private fun showDownloadIcon() {
        binding.controls.apply {
            download.visibility = View.VISIBLE
            downloadingIndicator.visibility = View.GONE
            downloadedIndicator.visibility = View.GONE
        }
    }

    private fun showDownloadingIcon() {
        binding.controls.apply {
            download.visibility = View.GONE
            downloadingIndicator.visibility = View.VISIBLE
            downloadedIndicator.visibility = View.GONE
        }
    }

    private fun showDownloadedIcon() {
        binding.controls.apply {
            download.visibility = View.GONE
            downloadingIndicator.visibility = View.GONE
            downloadedIndicator.visibility = View.VISIBLE
        }
    }

    /**
     * These getters read the lateinit binding, so they throw if used before onCreateView;
     * onAudioPlayerCreated is the first point they work.
     */
    val audioPlayerContainer: View
        get() = binding.audioPlayerContainer

    val bottomHeaderSeparator: View
        get() = binding.headerSeparatorBottom

    val nowPlayingHeading: TextView
        get() = binding.playingNow.heading

    val nowPlayingEmptyMessage: TextView
        get() = binding.playingNow.playingNothingMessage

    val nowPlayingTitle: TextView
        get() = binding.playingNow.title

    val nowPlayingSubtitle: TextView
        get() = binding.playingNow.subtitle

    val nowPlayingUserUrl: Button
        get() = binding.playingNow.url

    val nowPlayingImage: ImageView
        get() = binding.playingNow.image

    val audioItemList: View
        get() = binding.audioItemList

    val controlsContainer: View
        get() = binding.controls.root

    val slider: Slider
        get() = binding.controls.slider

    val timeElapsed: TextView
        get() = binding.controls.timeElapsed

    val trackLength: TextView
        get() = binding.controls.trackLength

    val playbackRateButton: Button
        get() = binding.controls.playbackRate

    val downloadedIndicator: ImageView
        get() = binding.controls.downloadedIndicator

    val downloadingIndicator: ImageView
        get() = binding.controls.downloadingIndicator

    val downloadButton: ImageButton
        get() = binding.controls.download

    val previousTrackButton: ImageButton
        get() = binding.controls.previousTrack

    val skipBehindButton: ImageButton
        get() = binding.controls.skipBehind

    val playButton: ImageButton
        get() = binding.controls.play

    val pauseButton: ImageButton
        get() = binding.controls.pause

    val skipAheadButton: ImageButton
        get() = binding.controls.skipAhead

    val nextTrackButton: ImageButton
        get() = binding.controls.nextTrack

    val shareButton: ImageButton
        get() = binding.controls.share

    val bufferingSpinner: ProgressBar
        get() = binding.controls.buffering
}
