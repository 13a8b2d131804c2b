/*
 * Runs a started and bound Android service that owns one ExoPlayer, which plays a queue of
 * AudioItems through a ConcatenatingMediaSource. The audioItems list mirrors that source index for
 * index, and the source always ends with a SilenceMediaSource sentinel. onCreate restores the
 * persisted queue, position and rate from AudioPlayerCache. It then wires the player to a media
 * session, an analytics listener and, on the first onStartCommand, a foreground notification.
 * Callers queue tracks through the static addTracks, which parks the list in a map under a random
 * ID and starts the service; onStartCommand later claims that list and inserts it. Every queue
 * edit changes the media source first, then mirrors the change into audioItems and persists it in
 * a main-looper completion callback.
 */
package com.altero.pugpigaudio.service

import com.altero.pugpigaudio.domain.PugpigAudioPlayer
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.LruCache
import android.util.Size

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SilenceMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.MediaUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppUtils

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import kotlin.jvm.JvmStatic

/**
 * Once every completion callback has run, mediaSource.size equals audioItems.size + 1, because the
 * silent sentinel sits last; the index checks below depend on that offset.
 */
class AudioPlayerService : Service() {
    /**
     * Chooses how playAudioItem reaches a queued item: seek straight to it, move it just after the
     * current item and skip, or drop every item between the current one and it and skip.
     */
    enum class PlayBehaviour {
        SeekTo,
        MoveToFront,
        ClearInFront,
    }

    /**
     * Returned from onBind so bound clients get a direct reference to this service instance.
     */
    private val binder: IBinder = Binder()

    private lateinit var cacheDataSourceFactory: CacheDataSource.Factory
    private lateinit var mediaSource: ConcatenatingMediaSource
    private lateinit var player: ExoPlayer
    lateinit var mediaSession: MediaSessionCompat
        private set
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * Stays null until the first onStartCommand; setUpNotificationManager builds it at most once
     * while it is non-null.
     */
    private var notificationManager: PlayerNotificationManager? = null
    /**
     * Index-aligned with mediaSource's children except for the trailing silence. Edits land here
     * only in completion callbacks, so the list can briefly lag the media source.
     */
    private var audioItems = ArrayList<AudioItem>()
    /**
     * Holds at most five artwork bitmaps keyed by image URI string, shared by the session metadata
     * and the notification icon.
     */
    private val bitmapCache = LruCache<String, Bitmap>(5)

    override fun onCreate() {
        super.onCreate()

        // The session must be active before the connector built at the end of onCreate publishes
        // state to it.
        mediaSession = MediaSessionCompat(applicationContext, MEDIA_SESSION_TAG)
        this.mediaSession.isActive = true

        // DataSource.Factory reading from the download cache, falling back to upstream
        cacheDataSourceFactory = CacheDataSource.Factory()
            .setCacheWriteDataSinkFactory(null)
            .setCache(AudioDownloadManager.getCache())
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(this))

        // Children are one progressive source per AudioItem, in queue order, followed by the
        // silent sentinel.
        mediaSource = ConcatenatingMediaSource()

        // Restores the persisted queue so each child gets the same index as its item.
        audioItems = AudioPlayerCache.items
        for ((i, item) in audioItems.withIndex()) {
            mediaSource.addMediaSource(i, mediaSourceForAudioItem(item))
        }

        // Zero-length sentinel that is always last; isOnSilentItem and isOnLastItem compare the
        // current index to mediaSource.size - 1 and - 2.
        mediaSource.addMediaSource(SilenceMediaSource(0))
        val itemCount = mediaSource.size
        // The range includes the sentinel's index. With 3 items itemCount is 4: a saved index of 3
        // resumes on the silence, while 4 or -1 falls back to index 0 at position 0.
        val restoreSavedState = AudioPlayerCache.itemIndex in 0..<itemCount
        val indexToPlayFromFirst =
            if (restoreSavedState) AudioPlayerCache.itemIndex else 0
        val seekPositionMs =
            if (restoreSavedState) AudioPlayerCache.elapsedTime else 0L

        // ExoPlayer configuration
        player = ExoPlayer.Builder(this)
            .setSeekBackIncrementMs(SKIP_BY)
            .setSeekForwardIncrementMs(SKIP_BY)
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true
            )
            .build()
        // Restoring a session must not start audio; playback begins only when a caller asks for
        // it.
        player.playWhenReady = false
        player.playbackParameters = PlaybackParameters(playbackRate)
        // The seek comes after setMediaSource and prepare so it targets a window of the restored
        // timeline.
        player.setMediaSource(mediaSource)
        player.prepare()
        player.seekTo(indexToPlayFromFirst, seekPositionMs)

        // Reacts to queue and item changes by recomputing enabled actions and triggering
        // auto-downloads.
        player.addListener(object : Player.Listener {
            // Last seen item and item count, so revalidation runs only when one of them actually
            // changes.
            private var item: AudioItem? = null
            private var size = audioItems.size

            override fun onPlayerError(error: PlaybackException) {
                // Only source (loading) errors are handled: playback pauses and prepare is called
                // again so the player can leave the error state and retry. Other errors are left
                // as they are.
                if (error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_SOURCE) {
                    player.playWhenReady = false
                    player.prepare()
                }
            }

            // Used as the signal that the current item changed; currentAudioItem is compared by
            // equality with the previously seen one.
            override fun onTracksChanged(tracks: Tracks) {
                if (item != currentAudioItem) {
                    item = currentAudioItem
                    revalidateActions()
                    revalidateQueue()
                }
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // audioItems.size changes only inside the add/move/remove callbacks, so this check
                // fires after those mirror their edit into the list.
                if (size != audioItems.size) {
                    size = audioItems.size
                    revalidateActions()
                }
            }
        })

        // EventLogger subclass that both logs and reports analytics. The prev* fields carry state
        // between callbacks, because seek details arrive in onSeekStarted and
        // onPositionDiscontinuity while the transition is reported separately.
        player.addAnalyticsListener(object : EventLogger() {
            private val analytics = PugpigAudioPlayer.getAnalyticsManager()
            // Starts as the item restored in onCreate; onMediaItemTransition overwrites it after
            // each transition.
            private var prevAudioItem: AudioItem? = currentAudioItem
            // -1 and TIME_UNSET mean no seek has been recorded yet; the -1 blocks skip tracking
            // until the first seek.
            private var prevWindowIndex = -1
            private var prevSeekPosition = C.TIME_UNSET
            private var prevDuration = C.TIME_UNSET

            override fun onPlayWhenReadyChanged(
                eventTime: AnalyticsListener.EventTime,
                playWhenReady: Boolean,
                reason: Int
            ) {
                super.onPlayWhenReadyChanged(eventTime, playWhenReady, reason)
                // currentAudioItem is null on the silent sentinel, so nothing is tracked there.
                val item = this@AudioPlayerService.currentAudioItem ?: return

                when (reason) {
                    // User play reports both a play and a started-playing event. User pause
                    // reports a pause and persists the window index and position, so a later
                    // onCreate resumes there.
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                        if (playWhenReady) {
                            analytics.trackAudioPlay(
                                item,
                                eventTime.eventPlaybackPositionMs,
                                currentDuration
                            )
                            analytics.trackAudioStartedPlaying(
                                item,
                                eventTime.eventPlaybackPositionMs, currentDuration
                            )
                        } else {
                            analytics.trackAudioPause(
                                item,
                                eventTime.eventPlaybackPositionMs,
                                currentDuration
                            )
                            AudioPlayerCache.writeItemIndexAndElapsedTime(
                                eventTime.windowIndex,
                                eventTime.eventPlaybackPositionMs
                            )
                        }
                    }

                    else -> {
                        // Non-user reasons such as audio focus, a noisy output or the end of the
                        // queue only report started-playing, and only when playback turns on.
                        if (playWhenReady) {
                            analytics.trackAudioStartedPlaying(
                                item,
                                eventTime.eventPlaybackPositionMs,
                                currentDuration
                            )
                        }
                    }
                }
            }

            override fun onMediaItemTransition(
                eventTime: AnalyticsListener.EventTime,
                mediaItem: MediaItem?,
                reason: Int
            ) {
                super.onMediaItemTransition(eventTime, mediaItem, reason)
                val newItem = currentAudioItem

                when (reason) {
                    // Natural end of a track. prevDuration was set by the AUTO discontinuity
                    // branch to how far the old track played, and that value is reported as the
                    // completed length.
                    Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> {

                        prevAudioItem?.let {
                            analytics.trackAudioTrackComplete(it, prevDuration)
                        }

                        newItem?.let {
                            analytics.trackAudioStartedPlaying(
                                it,
                                eventTime.currentPlaybackPositionMs,
                                this@AudioPlayerService.currentDuration
                            )
                        }
                    }

                    // Seek transitions compare the new window with the index saved at the seek
                    // discontinuity. From window 2, landing on 3 reports skip-next and landing on
                    // 1 reports skip-previous, both with the old position; longer jumps report
                    // neither.
                    Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> {
                        if (prevWindowIndex != -1 && prevAudioItem != null) {
                            if (eventTime.windowIndex == prevWindowIndex + 1) {
                                analytics.trackAudioSkipNext(
                                    prevAudioItem!!,
                                    prevSeekPosition,
                                    prevDuration
                                )

                            } else if (eventTime.windowIndex == prevWindowIndex - 1) {
                                analytics.trackAudioSkipPrevious(
                                    prevAudioItem!!,
                                    prevSeekPosition,
                                    prevDuration
                                )
                            }
                        }

                        // A seek while paused reports no start.
                        if (player.playWhenReady && newItem != null) {
                            analytics.trackAudioStartedPlaying(
                                newItem,
                                eventTime.currentPlaybackPositionMs,
                                currentDuration
                            )
                        }
                    }
                }

                // Updated for every transition reason, including ones not handled above, so the
                // next report names the right previous item.
                prevAudioItem = newItem
            }

            override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
                super.onSeekStarted(eventTime)
                // Snapshots the duration of the item being left before the seek can switch
                // currentDuration to the next item.
                prevDuration = currentDuration
            }

            override fun onPositionDiscontinuity(
                eventTime: AnalyticsListener.EventTime,
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                super.onPositionDiscontinuity(eventTime, oldPosition, newPosition, reason)
                when (reason) {
                    // On an automatic transition the old content position serves as the finished
                    // track's length for trackAudioTrackComplete.
                    Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                        prevDuration = oldPosition.contentPositionMs
                    }

                    // Saves the window and position being left; the SEEK transition branch reads
                    // them.
                    Player.DISCONTINUITY_REASON_SEEK -> {
                        prevWindowIndex = oldPosition.mediaItemIndex
                        prevSeekPosition = oldPosition.contentPositionMs
                    }
                }
            }

            override fun logd(msg: String) {
                // Debug messages go to the app log only in debug mode and are otherwise dropped.
                if (App.getLog() != null && AppUtils.isDebugMode()) {
                    App.getLog().d("Audio - %s", msg)
                }
            }

            override fun loge(msg: String) {
                // Errors are written as warnings to the app log when it exists, and fall back to
                // EventLogger's own output otherwise.
                App.getLog()?.w("Audio - %s", msg) ?: super.loge(msg)
            }
        })

        // Starts auto-downloads for the items queued after the restored position.
        revalidateQueue()

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                PugpigAudioPlayer.getServiceNotificationDelegate().audioPlayerChannelName
                    .ifEmpty { "Audio player" },
                NotificationManager.IMPORTANCE_LOW
            )
        )

        // Bridges session commands and metadata to the player set at the end of onCreate.
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        // Publishes one queue entry per timeline window, with descriptions built from the matching
        // AudioItem.
        mediaSessionConnector.setQueueNavigator(object : TimelineQueueNavigator(mediaSession) {
            override fun getMediaDescription(
                player: Player, windowIndex: Int
            ): MediaDescriptionCompat {
                // The silent sentinel has no AudioItem and gets an empty description.
                val audioItem =
                    getAudioItemAtIndex(windowIndex) ?: return MediaDescriptionCompat.Builder()
                        .build()

                // Use a LruCache to hold any 'retrieved' bitmaps
                // prevents us doing any unnecessary work if we don't need to.
                var bitmap = audioItem.imageUri?.toString()?.takeIf { it.isNotEmpty() }?.let { bitmapCache[it] }
                val uri = audioItem.imageUri?.toString()
                // On a cache miss the bitmap is fetched asynchronously into bitmapCache and this
                // call returns without artwork. A successful fetch invalidates the metadata, so
                // this method runs again and finds the cached bitmap.
                if (uri != null && uri.isNotEmpty() && bitmap == null) {
                    AudioBitmapUtils.retrieveBitmap(uri, imageSize, bitmapCache) {
                        if (it != null) {
                            mediaSessionConnector.invalidateMediaSessionMetadata()
                        }
                    }
                }

                return MediaUtils.buildItemDescription(audioItem, bitmap, player)
            }

            // The item is read before super moves the player. Skip-previous is tracked here only
            // when the item is unchanged and the position reads 0 afterwards, that is, a restart
            // of the current track. Moves to another item are reported by the analytics listener's
            // seek branch.
            override fun onSkipToPrevious(player: Player) {
                val prevItem = currentAudioItem
                super.onSkipToPrevious(player)
                val item = if (prevItem == currentAudioItem && currentPosition == 0L) {
                    prevItem
                } else {
                    null
                }
                item?.let {
                    PugpigAudioPlayer.getAnalyticsManager().trackAudioSkipPrevious(it, currentPosition, currentDuration)
                }
            }

        })
        // Hands the connector the player, wrapped together with this service in
        // AudioPlayerServiceOnCreateClosure5.
        mediaSessionConnector.setPlayer(AudioPlayerServiceOnCreateClosure5(this, player))
    }

    /**
     * Builds the notification manager once. Its ID comes from the clock masked with 0x7fffffff,
     * which clears the sign bit so the int is never negative.
     */
    private fun setUpNotificationManager() {
        if (notificationManager != null) return
        notificationManager = PlayerNotificationManager.Builder(
            this, (System.currentTimeMillis().toInt() and 0x7fffffff), CHANNEL_ID
        ).setSmallIconResourceId(PugpigAudioPlayer.getServiceNotificationDelegate().smallIcon)
            .setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {
                // Title and subtitle come from the current item; on the silent sentinel the title
                // is empty and the subtitle null.
                override fun getCurrentContentTitle(player: Player): CharSequence {
                    return currentAudioItem?.title.orEmpty()
                }

                override fun createCurrentContentIntent(player: Player): PendingIntent {
                    return PugpigAudioPlayer.getUIEventListener().audioNotificationPendingIntent
                }

                override fun getCurrentContentText(player: Player): CharSequence? {
                    return currentAudioItem?.subtitle
                }

                // Returns the cached artwork if present. Otherwise it starts a fetch that
                // invalidates the notification on success, so this method is queried again, and
                // meanwhile shows the delegate's fallback image.
                override fun getCurrentLargeIcon(
                    player: Player,
                    callback: PlayerNotificationManager.BitmapCallback
                ): Bitmap? {
                    val currentItem = currentAudioItem ?: return getDefaultBitmap()
                    val uri = currentItem.imageUri?.toString()
                    var bitmap = if (uri != null) bitmapCache[uri] else null

                    if (uri != null && bitmap == null)
                        AudioBitmapUtils.retrieveBitmap(
                            uri,
                            imageSize,
                            bitmapCache
                        ) { if (it != null) notificationManager?.invalidate() }

                    if (bitmap == null) {
                        bitmap = getDefaultBitmap()
                    }
                    return bitmap
                }

                private fun getDefaultBitmap(): Bitmap? {
                    return PugpigAudioPlayer.getServiceNotificationDelegate().fallbackImage
                }
            }).setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                // ID of the last posted notification; the posted broadcast is sent only on the
                // first post or when the ID changes.
                var id: Int? = null

                override fun onNotificationPosted(
                    notificationId: Int, notification: Notification, ongoing: Boolean
                ) {
                    if (id == null || notificationId != id) {
                        id = notificationId
                        sendBroadcast(
                            AudioActionBroadcastReceiver.buildIntent(
                                AudioActionBroadcastReceiver.Action.AudioNotificationPosted
                            )
                        )
                    }
                    // Called on every post. A service started through startForegroundService must
                    // enter the foreground, and repeating the call keeps the newest notification
                    // attached.
                    startForeground(notificationId, notification)
                }
            }).build()
            .apply {
                // The previous button is always shown; play/pause, next and stop are toggled per
                // item by revalidateActions.
                setMediaSessionToken(mediaSession.sessionToken)
                setPlayer(player)
                setUsePreviousAction(true)
                setUsePreviousActionInCompactView(true)
            }
        // Applies the initial action set now that the notification manager exists.
        revalidateActions()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before handling the intent, so the foreground notification exists even for intents
        // that add nothing.
        setUpNotificationManager()

        if (intent != null && intent.action == ACTION_ADD_TRACKS) {
            val extras = intent.extras
            val transactionId = extras?.getString(PARAM_TRANSACTION_ID)
            // Removing the entry makes each transaction single-use; an ID that is missing from the
            // map adds nothing.
            transactionId?.let { tracksToAdd.remove(it) }?.let {
                addTracks(
                    it,
                    extras!!.getBoolean(PARAM_TO_FRONT, false),
                    extras.getBoolean(PARAM_FORCE_PLAY, false)
                )
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reads the player before player.release at the end; after that call the index and
        // position would no longer be available here.
        AudioPlayerCache.writeItemIndexAndElapsedTime(
            currentlyPlayingIndex,
            player.currentPosition
        )
        mediaSession.release()
        mediaSessionConnector.setPlayer(null)
        notificationManager?.setPlayer(null)
        notificationManager = null
        player.release()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Stopping the service when the app's task is swiped away leads to onDestroy, which saves
        // the position.
        stop()
    }

    /**
     * Chooses the insertion point. Appends go at audioItems.size, just before the silence. Front
     * adds go after the current item when playback should continue, or at the current index so the
     * new track takes its place. Example: with 3 items, current index 1, not forcing play and not
     * on silence, tracks go in at 2.
     */
    private fun addTracks(tracks: ArrayList<AudioItem>, addToFront: Boolean, play: Boolean) {
        if (tracks.isEmpty()) return
        PugpigAudioPlayer.getAudioPreferences().showMiniPlayer = true

        // A current index past the end of the list resets insertion to the front.
        val indexToPlayOn = if (currentlyPlayingIndex > audioItems.size) {
            0
        } else if (addToFront && audioItems.isNotEmpty()) {
            currentlyPlayingIndex + if (!play && !isOnSilentItem) 1 else 0
        } else {
            audioItems.size
        }
        var i = indexToPlayOn
        for (item in tracks) {
            // An item that is already queued is inserted as a copy rather than as the same
            // instance.
            val audioItem = if (audioItems.contains(item)) item.copy() else item
            val index = i
            // With an add, we want to assume it will start playing the resumed content or the newly added content
            // However, if the player is not going to play, and is not on the silent item, we don't want to move the index up the one Exoplayer always assumes
            val playNow = if (play) true else if (addToFront) (!player.playWhenReady || isOnSilentItem) else false
            // Only the first inserted track may seek, and only when it will play or the player is
            // on the silence, so a queue that has run out restarts at the new tracks.
            val seekToItem = index == indexToPlayOn && (playNow || isOnSilentItem)
            // Each insertion is applied to the source first. The main-looper callback then inserts
            // into audioItems at the same index, seeks if needed, triggers downloads and persists
            // the queue.
            mediaSource.addMediaSource(index,
                mediaSourceForAudioItem(audioItem),
                Handler(Looper.getMainLooper())) {
                audioItems.add(index, audioItem)
                if (seekToItem) {
                    player.seekTo(index, 0)
                    player.playWhenReady = playNow
                }
                revalidateQueue()
                AudioPlayerCache.writeItems(audioItems)
            }
            // Consecutive indices keep the tracks in the order given.
            i++
        }
    }

    /**
     * Items not in the queue give -1, which the bounds check in the private overload rejects
     * without doing anything.
     */
    fun move(from: AudioItem?, to: AudioItem?) {
        move(
            audioItems.indexOf(from),
            audioItems.indexOf(to),
            null
        )
    }

    private fun move(fromIndex: Int, toIndex: Int, onCompletion: Runnable?) {
        if (fromIndex < 0 || fromIndex >= mediaSource.size || toIndex < 0 || toIndex >= mediaSource.size) return
        mediaSource.moveMediaSource(fromIndex, toIndex, Handler(Looper.getMainLooper())) {
            // The list is reordered only after the source has moved, then persisted, and only then
            // is the caller's continuation run.
            audioItems.add(toIndex, audioItems.removeAt(fromIndex))
            AudioPlayerCache.writeItems(audioItems)
            onCompletion?.run()
        }
    }

    /**
     * Drops the item from playback and also deletes its downloaded data, once the source removal
     * completes.
     */
    fun remove(audioItem: AudioItem) {
        val indexOf = audioItems.indexOf(audioItem)
        if (indexOf == -1) return
        mediaSource.removeMediaSource(indexOf, Handler(Looper.getMainLooper())) {
            audioItems.remove(audioItem)
            AudioDownloadManager.remove(audioItem)
            AudioPlayerCache.writeItems(audioItems)
        }
    }

    fun clearQueue(onClear: Runnable?) {
        // A size of 2 or less means at most one real item plus the silence. Both early returns
        // skip onClear.
        if (mediaSource.size <= 2) return
        // Check if we're just playing the last relevant item
        if (mediaSource.size - 2 == currentlyPlayingIndex) return
        PugpigAudioPlayer.getAnalyticsManager().trackAudioClear()
        // Removes everything after the current item up to the silence. Example: with 5 items the
        // size is 6; at index 2 the range [3, 5) is removed and the silence ends up at 3.
        removeRange(currentlyPlayingIndex + 1, mediaSource.size - 1, onClear)
    }

    private fun revalidateActions() {
        val onSilentItem = isOnSilentItem
        if (onSilentItem) {
            // The sentinel offers no session actions.
            mediaSessionConnector.setEnabledPlaybackActions(0)
            // To ensure we don't make use of any actions, and so we're not playing the silent item
            player.seekTo(0)
        } else {
            // Fixed action mask used for every real item.
            mediaSessionConnector.setEnabledPlaybackActions(2360143L)
        }

        // Play/pause, next and stop are hidden while on the silence; previous stays visible so the
        // user can step back into the queue.
        notificationManager?.apply {
            setUsePlayPauseActions(!isOnSilentItem)
            setUseNextAction(!isOnSilentItem)
            setUseNextActionInCompactView(!isOnSilentItem)
            setUseStopAction(!isOnSilentItem)
        }
    }

    private fun revalidateQueue() {
        // Offers only the upcoming items (see queue) to the auto-download logic.
        AudioDownloadManager.autoDownloadItemsIfEnabled(queue)
    }

    /**
     * Copy of the items before the current one; empty at index 0.
     */
    val history: ArrayList<AudioItem>
        get() = ArrayList(if (currentlyPlayingIndex > 0) audioItems.subList(
            0, currentlyPlayingIndex
        ) else ArrayList())

    /**
     * Copy of the items after the current one; empty on the last real item or the silence.
     * Example: with 4 items and index 1, it holds items 2 and 3.
     */
    val queue: ArrayList<AudioItem>
        get() = if (!isOnSilentItem && !isOnLastItem) ArrayList(
            audioItems.subList(
                currentlyPlayingIndex + 1, audioItems.size
            )
        ) else ArrayList()

    /**
     * The to index is exclusive. Downloads are deleted immediately, but the list view is cleared
     * only in the callback after the source drops the same range, which keeps both aligned. A from
     * greater than to makes subList throw IllegalArgumentException; in that case only onCompletion
     * runs. Any other throwable runs onCompletion and is rethrown.
     */
    private fun removeRange(from: Int, to: Int, onCompletion: Runnable?) {
        try {
            val subList = audioItems.subList(from, to)
            for (item in subList) AudioDownloadManager.remove(item)
            mediaSource.removeMediaSourceRange(
                from, to, Handler(Looper.getMainLooper())
            ) {
                subList.clear()
                AudioPlayerCache.writeItems(audioItems)
                onCompletion?.run()
            }
        } catch (e: IllegalArgumentException) {
            onCompletion?.run()
            return
        } catch (t: Throwable) {
            onCompletion?.run()
            throw t
        }
    }

    private fun mediaSourceForAudioItem(item: AudioItem): MediaSource {
        // Every source reads through the cache-backed factory. The item ID serves as media ID, tag
        // and custom cache key, so cached data is looked up by ID whatever the source URI is.
        return ProgressiveMediaSource.Factory(cacheDataSourceFactory)
            .createMediaSource(
                MediaItem.Builder().setMediaId(item.id).setUri(item.sourceUri).setTag(item.id)
                    .setCustomCacheKey(item.id).build()
            )
    }

    val currentAudioItem: AudioItem?
        get() = getAudioItemAtIndex(currentlyPlayingIndex)

    /**
     * True when the player sits on the trailing SilenceMediaSource.
     */
    private val isOnSilentItem: Boolean
        get() {
            val index = currentlyPlayingIndex
            return index == mediaSource.size - 1
        }

    /**
     * True on the last real item, just before the silence.
     */
    private val isOnLastItem: Boolean
        get() {
            val index = currentlyPlayingIndex
            return index == mediaSource.size - 2
        }

    private fun getAudioItemAtIndex(index: Int): AudioItem? {
        // Bounds-checked so the sentinel index and negative indices return null instead of
        // throwing.
        return if (audioItems.size > index && index >= 0) audioItems[index] else null
    }

    fun playAudioItem(audioItem: AudioItem, behaviour: PlayBehaviour) {
        // Items not in the queue are ignored, including playback state.
        if (!audioItems.contains(audioItem)) return

        when (behaviour) {
            PlayBehaviour.SeekTo -> {
                player.seekTo(audioItems.indexOf(audioItem), 0)
            }

            PlayBehaviour.MoveToFront -> {
                player.playWhenReady = true // acknowledged before the moved timeline, which the seek below must see
                // Moves the item to the slot after the current one; once the move completes, the
                // skip lands on it.
                move(audioItems.indexOf(audioItem), player.nextMediaItemIndex) {
                    player.seekToNextMediaItem()
                }
            }

            PlayBehaviour.ClearInFront -> {
                // Removes the items between the current one and the target, so the target becomes
                // next; the skip then runs after the removal completes.
                removeRange(
                    player.nextMediaItemIndex, audioItems.indexOf(audioItem)
                ) {
                    if (isOnLastItem) {
                        // handles case where we're on penultimate item
                        player.play()
                    } else {
                        player.seekToNextMediaItem()
                    }
                }
            }
        }
        // Runs right away for all three behaviours, before any asynchronous move or removal
        // finishes.
        player.playWhenReady = true
    }

    fun stop() {
        // Removes the notification, leaves the foreground and ends the service; onDestroy then
        // saves the position.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    fun incrementPlaybackRate() {
        // Cycles 0.5 → 1 → 1.5 → 2 → 0.5 and persists the new index.
        playbackRateIndex = (playbackRateIndex + 1) % playbackRates.size
        player.playbackParameters = PlaybackParameters(playbackRate)
        AudioPlayerCache.writePlaybackRateIndex(playbackRateIndex)
    }

    inner class Binder : android.os.Binder() {
        /**
         * Gives bound clients the service itself, so they call its public methods directly.
         */
        val service: AudioPlayerService get() = this@AudioPlayerService
    }

    /**
     * Snapshot copy; editing it does not change the queue.
     */
    val media: ArrayList<AudioItem> get() = ArrayList(audioItems)

    /**
     * Includes the silent sentinel's index, which is one past the last AudioItem.
     */
    val currentlyPlayingIndex: Int get() = player.currentMediaItemIndex
    val currentPosition: Long
        get() = player.currentPosition
    /**
     * ExoPlayer reports C.TIME_UNSET while the duration is unknown.
     */
    val currentDuration: Long
        get() = player.duration

    companion object {
        /**
         * Rates the player cycles through; index 1 is normal speed.
         */
        private val playbackRates = ArrayList(listOf(.5f, 1f, 1.5f, 2f))
        /**
         * Loaded once when the class initialises and shared by every instance of the service in
         * the process.
         */
        private var playbackRateIndex: Int = AudioPlayerCache.playbackRateIndex
        const val DEFAULT_PLAYBACK_RATE_INDEX = 1
        val playbackRate: Float
            get() = playbackRates[playbackRateIndex]

        private const val IMAGE_HEIGHT = 512
        private const val IMAGE_WIDTH = 512
        /**
         * Size requested for each artwork fetch.
         */
        private val imageSize = Size(IMAGE_WIDTH, IMAGE_HEIGHT)

        /**
         * Prefixed with the application ID so the notification channel is specific to the host
         * app.
         */
        private val CHANNEL_ID = "${PugpigAudioPlayer.getApplicationId()}.AudioPlayerService"
        private const val MEDIA_SESSION_TAG =
            "com.altero.pugpigaudio.service.AudioPlayerService.MEDIA_SESSION_TAG"

        private const val ACTION_ADD_TRACKS =
            "com.altero.pugpigaudio.service.AudioPlayerService.ACTION_ADD_TRACKS"
        private const val PARAM_TO_FRONT =
            "com.altero.pugpigaudio.service.AudioPlayerService.PARAM_FRONT"
        private const val PARAM_FORCE_PLAY =
            "com.altero.pugpigaudio.service.AudioPlayerService.PARAM_PLAY_NEXT"
        private const val PARAM_TRANSACTION_ID =
            "com.altero.pugpigaudio.service.AudioPlayerService.PARAM_TRANSACTION_ID"
        /**
         * Lists waiting for onStartCommand, keyed by transaction ID. They never travel inside the
         * Intent, so only a start in the same process can claim them.
         */
        private val tracksToAdd = HashMap<String, ArrayList<AudioItem>>()

        // Seek back / forward increment in milliseconds
        private const val SKIP_BY: Long = 15 * 1000

        /**
         * Entry point for queueing tracks. An empty list is dropped before anything is stored or
         * started. Otherwise the list is parked under a fresh UUID and the service is started in
         * the foreground, with the ID and flags in the intent.
         */
        @JvmStatic
        fun addTracks(
            activity: Activity,
            tracks: ArrayList<AudioItem>,
            front: Boolean,
            forcePlay: Boolean
        ) {
            if (tracks.isEmpty()) return
            val transactionId = UUID.randomUUID().toString()
            tracksToAdd[transactionId] = tracks
            Util.startForegroundService(activity, Intent(
                activity, AudioPlayerService::class.java
            ).apply {
                action = ACTION_ADD_TRACKS
                putExtra(PARAM_TRANSACTION_ID, transactionId)
                putExtra(PARAM_TO_FRONT, front)
                putExtra(PARAM_FORCE_PLAY, forcePlay)
            })
        }
    }
}
