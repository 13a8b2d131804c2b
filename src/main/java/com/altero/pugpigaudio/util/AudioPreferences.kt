/*
 * Stores two mini player flags in a private SharedPreferences file: whether the mini player is
 * visible, which defaults to true, and whether it has been shown, which defaults to false.
 */
package com.altero.pugpigaudio.util

import android.content.Context
import android.content.SharedPreferences

class AudioPreferences(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE)

    var showMiniPlayer: Boolean
        /**
         * The JvmName lets Java callers use showMiniPlayer() rather than getShowMiniPlayer().
         */
        @JvmName("showMiniPlayer")
        get() = preferences.getBoolean(MINI_PLAYER_VISIBILITY_KEY, true)
        set(visible) {
            // apply writes to disk asynchronously, but later reads through the same preferences
            // see the new value at once.
            preferences.edit().putBoolean(MINI_PLAYER_VISIBILITY_KEY, visible).apply()
        }

    var hasShownMiniPlayer: Boolean
        @JvmName("hasShownMiniPlayer")
        get() = preferences.getBoolean(MINI_PLAYER_HAS_SHOWN_KEY, false)
        set(hasShownMiniPlayer) {
            preferences.edit().putBoolean(MINI_PLAYER_HAS_SHOWN_KEY, hasShownMiniPlayer).apply()
        }

    companion object {
        private const val PREFERENCES_TAG = "com.altero.pugpigaudio.util.AudioPreferences"
        private const val MINI_PLAYER_VISIBILITY_KEY = PREFERENCES_TAG + ".MINI_PLAYER_VISIBILITY_KEY"
        private const val MINI_PLAYER_HAS_SHOWN_KEY = PREFERENCES_TAG + ".MINI_PLAYER_HAS_SHOWN_KEY"
    }
}
