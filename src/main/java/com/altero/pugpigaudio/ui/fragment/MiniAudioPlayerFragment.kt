/*
 * Shows a mini audio player that binds to AudioPlayerService, builds a MediaControllerCompat from
 * the service's session token, and mirrors the current item's title, image, progress and
 * play/pause/buffering state in a MotionLayout root. Binding is requested on onStart and whenever
 * the broadcast receiver reports AudioNotificationPosted. Once connected, setUpControls wires the
 * buttons to the transport controls and registers a controller callback that feeds onUpdate and
 * updateInterfaceForState. While shown, one main-thread handler polls playback progress every 100
 * ms. A second handler holds back the buffering indicator briefly after a rewind.
 */
package com.altero.pugpigaudio.ui.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.util.Util
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.service.AudioPlayerService
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentMiniAudioPlayerBinding
import com.altero.pugpigbolt.ui.AudioPlayerActivity
import com.altero.pugpigbolt.util.StringUtils
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * The fragment is its own ServiceConnection, so bindService and unbindService both pass this.
 */
class MiniAudioPlayerFragment : Fragment(), ServiceConnection {

    /**
     * Passes each button touch to the horizontal-scroll detector. Once a drag is judged
     * horizontal, events are forwarded to the MotionLayout root so a swipe that starts on a button
     * still moves the layout. Returning false leaves the event unconsumed, so the button's own
     * click handling still runs.
     */
    private fun onButtonTouchEvent(event: MotionEvent): Boolean {
        horizontalScrollGestureDetector.onTouchEvent(event)
        if (isScrollingHorizontallyOnButton) {
            binding.root.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP) {
                isScrollingHorizontallyOnButton = false
            }
        }
        return false
    }

    //region Connection

    override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
        // setUpControls asserts that service is non-null, so it must run after this assignment.
        service = (iBinder as AudioPlayerService.Binder).service

        setUpControls()
        onUpdate()
    }

    /**
     * Nothing is cleared here; service is set back to null only in detachFromAudioService.
     */
    override fun onServiceDisconnected(name: ComponentName?) { }

    //endregion

    private lateinit var activity: Activity
    private lateinit var binding: FragmentMiniAudioPlayerBinding

    private var service: AudioPlayerService? = null

    /**
     * onUpdate compares this with the service's current item to skip redrawing the same item. hide
     * sets it to null so the next onUpdate redraws.
     */
    private var currentItem: WeakReference<AudioItem>? = null
    private var playbackState: PlaybackStateCompat? = null

    /**
     * Stops show from starting a second polling loop and tells hide whether progressChecker must
     * be removed.
     */
    private var progressCheckerRunning = false
    private var isScrollingHorizontallyOnButton = false

    /**
     * Stays empty until setUpControls replaces it, so a dismiss before connection does not stop
     * playback.
     */
    private var onDismiss: Runnable = Runnable {}

    companion object {
        /**
         * Delay in milliseconds before a deferred buffering display is applied once a rewind ends.
         */
        private const val SEEK_COMPLETION_DELAY: Long = 500
        private const val REFRESH_RATE_IN_MILLISECONDS = 100L
    }

    private val setSeekHandler = Handler(Looper.getMainLooper())
    private var pendingInterfaceUpdate: Runnable? = null
    private val progressHandler = Handler(Looper.getMainLooper())

    /**
     * Re-posts itself every 100 ms, so progress keeps refreshing until hide removes it from
     * progressHandler. show starts the first run directly.
     */
    private val progressChecker = object : Runnable {
        override fun run() {
            updateProgress()
            progressHandler.postDelayed(this, REFRESH_RATE_IN_MILLISECONDS)
        }
    }

    /**
     * Set to false during a rewind, so a BUFFERING state that arrives then is stored in
     * pendingInterfaceUpdate instead of being shown at once.
     */
    private var canShowBuffer = true
    private val gestureDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {
        // A single tap on the root opens the full-screen player.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            AudioPlayerActivity.start(context)
            return true
        }
    })

    private val horizontalScrollGestureDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(downEvent: MotionEvent?, currentEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return downEvent != null && handleScroll(downEvent, currentEvent)
        }
        override fun onFling(downEvent: MotionEvent?, currentEvent: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            return downEvent != null && handleScroll(downEvent, currentEvent)
        }

        private fun handleScroll(downEvent: MotionEvent, currentEvent: MotionEvent): Boolean {
            if (!isScrollingHorizontallyOnButton) {
                // The drag counts as horizontal when the x movement is at least the y movement.
                // For example, dx 30 and dy 10 is horizontal; dx 5 and dy 20 is not. While false,
                // the test runs again on each later scroll; once true, it stays true until
                // ACTION_UP.
                isScrollingHorizontallyOnButton = abs(currentEvent.x - downEvent.x) >= abs(currentEvent.y - downEvent.y)
            }
            return true
        }
    })

    private val controllerCallback = object : MediaControllerCompat.Callback() {

        // onUpdate redraws only when the current item has actually changed.
        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            onUpdate()
        }

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat) {
            updateInterfaceForState(playbackState)
        }
    }

    /**
     * A posted audio notification means the service is running, so the fragment binds to it if not
     * yet bound.
     */
    private val audioActionBroadcastReceiver = AudioActionBroadcastReceiver {
        when (it) {
            AudioActionBroadcastReceiver.Action.AudioNotificationPosted -> {
                attachToAudioService()
            }
        }
    }

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = requireActivity()
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
        // Registered per fragment instance and unregistered in onDestroy.
        activity.registerReceiver(audioActionBroadcastReceiver, audioActionBroadcastReceiver.getIntentFilter())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_mini_audio_player,
                container, false)

        binding.theme = App.getTheme()

        binding.root.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
        binding.skipBehind.setOnTouchListener { _, event -> onButtonTouchEvent(event) }
        binding.play.setOnTouchListener { _, event -> onButtonTouchEvent(event) }
        binding.pause.setOnTouchListener { _, event -> onButtonTouchEvent(event) }
        binding.buffering.setOnTouchListener { _, event -> onButtonTouchEvent(event) }
        // Stops playback and unbinds once connected, then sets the preference to false so later
        // onUpdate calls detach instead of showing the player.
        binding.dismiss.setOnClickListener {
                onDismiss.run()

                // Runs the pause listener from setUpControls if one is set; before connection the
                // pause button has no click listener.
                binding.pause.callOnClick()

                App.getAudioPreferences().showMiniPlayer = false

                // Puts the MotionLayout back at the start of its transition.
                binding.root.progress = 0f
        }

        binding.play.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_play)
        binding.pause.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_pause)
        binding.skipBehind.contentDescription =
                StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_behind)
        binding.dismiss.contentDescription =
                StringUtils.getLocalisableString(R.string.audioplayer_description_floater_action_dismiss)

        // The dismiss button is inert until the transition completes at R.id.end.
        binding.dismiss.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        binding.dismiss.isClickable = false
        binding.dismiss.isFocusable = false

        // These stay disabled until a playback state's action bits enable them.
        binding.skipBehind.setEnabled(false)
        binding.pause.setEnabled(false)
        binding.play.setEnabled(false)

        binding.root.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) { }

            override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) { }

            override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) { }

            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                // Only the end state makes dismiss reachable by tap, focus and accessibility;
                // completing at any other state hides it from all three.
                val end = currentId == R.id.end

                binding.dismiss.isClickable = end
                binding.dismiss.isFocusable = end
                binding.dismiss.importantForAccessibility =
                    if (!end) View.IMPORTANT_FOR_ACCESSIBILITY_NO else View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
        })

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Binds only if not already bound; onServiceConnected then wires up the controls.
        attachToAudioService()
    }

    override fun onResume() {
        super.onResume()
        // Returns early inside onUpdate if the service is not yet connected.
        onUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        activity.unregisterReceiver(audioActionBroadcastReceiver)
        // Hides without animation, removes the controller callback and unbinds.
        detachFromAudioService(false)
    }

    //endregion

    private fun setUpControls() {
        // Only called from onServiceConnected, right after service is assigned.
        val service = this@MiniAudioPlayerFragment.service!!

        val controller = MediaControllerCompat(activity, service.mediaSession.sessionToken)
        // Storing the controller on the activity lets detachFromAudioService look it up again to
        // unregister the callback.
        MediaControllerCompat.setMediaController(activity, controller)

        val playbackState = controller.playbackState
        // Applies the initial state directly; later changes arrive through controllerCallback.
        updateInterfaceForState(playbackState)

        val controls = controller.transportControls

        // Marks a seek around the rewind, so buffering caused by it is shown no sooner than 500 ms
        // after the tap.
        binding.skipBehind.setOnClickListener {
            setIsSeeking(true)
            controls.rewind()
            updateProgress()
            setIsSeeking(false)
        }

        binding.buffering.setOnClickListener { controls.pause() }
        binding.pause.setOnClickListener { controls.pause() }
        binding.play.setOnClickListener {
            controls.play()
            // Starts the service as a foreground service so playback can continue beyond this
            // binding.
            Util.startForegroundService(activity, Intent(activity, AudioPlayerService::class.java))
        }

        // Stops playback, then detaches with the collapse animation.
        onDismiss = Runnable {
            controls.stop()
            detachFromAudioService(true)
        }

        controller.registerCallback(controllerCallback)
    }

    private fun onUpdate() {
        val service = service ?: return

        val shouldShowMiniPlayer = App.getAudioPreferences().showMiniPlayer

        // Shows the player only when the preference allows it and the service has media; otherwise
        // it unbinds, hiding without animation.
        if (shouldShowMiniPlayer && !service.media.isEmpty()) {
            val item = service.currentAudioItem

            // A null item hides the player but keeps the binding, so a later metadata change can
            // show it again.
            if (item == null) {
                hide(false)
                return
            } else if (currentItem?.get() == item) {
                return
            }

            currentItem = WeakReference(item)

            // Selecting the title lets it scroll if the layout gives it marquee ellipsizing.
            binding.title.isSelected = true
            binding.title.text = item.title

            val imageUri = item.imageUri?.toString()
            if (!imageUri.isNullOrEmpty()) {
                // Loads a square image sized to the root's minHeight; for example, a minHeight of
                // 64 px requests 64×64.
                AudioBitmapUtils.applyBitmapToImageView(
                    imageUri, binding.image,
                    Size(binding.root.minHeight, binding.root.minHeight), null)
                { success ->
                    // Only show the image if it loaded successfully
                    binding.image.visibility = if (success) View.VISIBLE else View.GONE
                }
            } else {
                val defaultImg = App.getTheme().miniplayer_default_image

                binding.image.setImageDrawable(defaultImg)
                // The image view collapses when the theme has no default image.
                binding.image.visibility = if (defaultImg == null) View.GONE else View.VISIBLE
            }

            show()
        } else {
            detachFromAudioService(false)
        }
    }

    /**
     * Two quick rewinds show how it works. The second call with true removes the first call's
     * scheduled runnable, so the deferred update runs 500 ms after the last rewind rather than
     * after the first. The false branch reapplies the deferred state and re-enables buffering
     * display.
     */
    private fun setIsSeeking(isSeeking: Boolean) {
        if (!isSeeking) {
            // When seeking ends, apply any pending interface update after a short delay.
            setSeekHandler.postDelayed( {
                pendingInterfaceUpdate?.run()
                pendingInterfaceUpdate = null
                canShowBuffer = true
            }, SEEK_COMPLETION_DELAY)
        } else {
            setSeekHandler.removeCallbacksAndMessages(null)
            canShowBuffer = false
        }
    }

    private fun attachToAudioService() {
        // service stays null until onServiceConnected, so this guards only against binding again
        // after a connection.
        if (service == null) {
            activity.bindService(Intent(activity, AudioPlayerService::class.java), this, Context.BIND_AUTO_CREATE)
        }
    }

    private fun detachFromAudioService(animate: Boolean) {
        hide(animate)

        // The callback is removed only if a controller was set on the activity by setUpControls.
        if (MediaControllerCompat.getMediaController(activity) != null) {
            MediaControllerCompat.getMediaController(activity)?.unregisterCallback(controllerCallback)
        }

        // Unbinds only while connected.
        if (service != null) {
            activity.unbindService(this)
            service = null
        }
    }

    private fun updateProgress() {
        val service = this@MiniAudioPlayerFragment.service ?: return

        val duration = service.currentDuration
        // A zero or negative duration skips the update, which also avoids dividing by zero.
        if (duration > 0) {
            // Converts the position to a percentage; for example, position 45000 with duration
            // 180000 gives 4500000 / 180000 = 25.
            val progress = (service.currentPosition * 100 / duration).toInt()
            binding.progress.setProgress(progress, true)
        }
    }

    private fun updateInterfaceForState(newPlaybackState: PlaybackStateCompat) {
        val prevPlaybackState = playbackState

        // Repeated delivery of an equal state changes nothing.
        if (prevPlaybackState == null || newPlaybackState != prevPlaybackState) {
            val capabilities = newPlaybackState.actions

            // Each button is enabled by its own bit in the actions mask. For example, actions set
            // to ACTION_PLAY or ACTION_PAUSE only leaves skipBehind disabled.
            binding.skipBehind.setEnabled(capabilities and PlaybackStateCompat.ACTION_REWIND != 0L)
            binding.play.setEnabled(capabilities and PlaybackStateCompat.ACTION_PLAY != 0L)
            binding.pause.setEnabled(capabilities and PlaybackStateCompat.ACTION_PAUSE != 0L)

            // The visible button changes only when the state code changes; a new state with the
            // same code refreshes only the enabled flags. Clearing the pending update stops an
            // older deferred buffering display from overriding this state. State codes not listed
            // leave the buttons as they are.
            if (prevPlaybackState == null || newPlaybackState.state != prevPlaybackState.state) {
                pendingInterfaceUpdate = null
                when (newPlaybackState.state) {
                    PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED -> showPlayButton()
                    PlaybackStateCompat.STATE_PLAYING -> showPauseButton()
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        if (canShowBuffer) showBuffering()
                        else pendingInterfaceUpdate = Runnable { showBuffering() }
                    }
                }
            }

            // Stored for comparison with the next state.
            playbackState = newPlaybackState
        }
    }

    //region Animation

    private fun show() {
        // The first show ever plays a hint animation; the preference keeps it from playing again.
        if (!App.getAudioPreferences().hasShownMiniPlayer) {
            App.getAudioPreferences().hasShownMiniPlayer = true
            onFirstShow()
        }

        if (!isVisible) {
            // Undoes the translationY left by collapse, so the player reappears in place.
            binding.root.translationY = 0f
            binding.root.visibility = View.VISIBLE
        }
        // Starts polling only once per show.
        if (!progressCheckerRunning) {
            progressChecker.run()
            progressCheckerRunning = true
        }
    }

    private fun onFirstShow() {
        // Transition to the end state, then return to the start state only once.
        binding.root.transitionToEnd(object : Runnable {
            var fired = false
            override fun run() {
                if (!fired) {
                    fired = true
                    binding.root.transitionToStart()
                }
            }
        })
    }

    private fun hide(animate: Boolean) {
        // Clearing the item forces the next onUpdate to redraw, even for the same item.
        currentItem = null
        if (isVisible) {
            if (animate) {
                // Slides the player down and sets it to GONE only after the animation.
                collapse {
                    binding.root.visibility = View.GONE
                }
            } else {
                binding.root.visibility = View.GONE
            }
        }

        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker)
            progressCheckerRunning = false
        }
    }

    private fun collapse(completion: Runnable) {
        // Slides the root down by its full height over 200 ms; show resets the offset.
        val heightAnimator = ObjectAnimator.ofFloat(binding.root, "translationY", binding.root.height.toFloat())
        heightAnimator.duration = 200

        val animatorSet = AnimatorSet()
        animatorSet.addListener(MiniAudioPlayerFragmentCollapseClosure(completion))
        animatorSet.play(heightAnimator)
        animatorSet.start()
    }

    private fun showPauseButton() {
        // Exactly one of the three controls is visible at a time. INVISIBLE keeps each control's
        // layout space, so the layout does not shift.
        binding.play.visibility = View.INVISIBLE
        binding.pause.visibility = View.VISIBLE
        binding.buffering.visibility = View.INVISIBLE
    }

    private fun showPlayButton() {
        binding.play.visibility = View.VISIBLE
        binding.pause.visibility = View.INVISIBLE
        binding.buffering.visibility = View.INVISIBLE
    }

    private fun showBuffering() {
        binding.play.visibility = View.INVISIBLE
        binding.pause.visibility = View.INVISIBLE
        binding.buffering.visibility = View.VISIBLE
    }

    //endregion
}
