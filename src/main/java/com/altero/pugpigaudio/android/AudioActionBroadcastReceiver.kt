/*
 * Sends and receives audio actions as broadcasts whose action string is a fixed prefix followed by
 * an enum name. buildIntent makes such an intent, getIntentFilter registers one action per enum
 * value, and onReceive strips the prefix and passes the matching value to the callback.
 */
package com.altero.pugpigaudio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.altero.pugpigbolt.util.IRunnableWith

class AudioActionBroadcastReceiver(val onAction: IRunnableWith<Action>) : BroadcastReceiver() {

    enum class Action {
        AudioNotificationPosted,
    }

    companion object {
        private const val ACTION_PREFIX = "com.altero.pugpigaudio.android."

        fun buildIntent(action: Action): Intent {
            return Intent("$ACTION_PREFIX${action.name}")
        }
    }

    fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        Action.values().forEach { action ->
            intentFilter.addAction("$ACTION_PREFIX${action.name}")
        }
        return intentFilter
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A string that names no enum value makes valueOf throw; runCatching drops it, so no
        // callback runs.
        intent.action?.let { action ->
            runCatching { Action.valueOf(action.removePrefix(ACTION_PREFIX)) }.onSuccess { action ->
                onAction.run(action)
            }
        }
    }
}
