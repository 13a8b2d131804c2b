/*
 * Turns the config flag into a single named periodic WorkManager job that runs BackgroundUpdate
 * only on unmetered networks with battery not low. When the flag is off, that named job is
 * cancelled instead.
 */
package com.altero.pugpigbolt.work

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppUtils

import java.util.concurrent.TimeUnit

class BoltWorker {
    companion object {
        @JvmStatic
        fun startBackgroundUpdate() {
            runBackgroundUpdate()
        }

        @JvmStatic
        fun forceBackgroundUpdate() {
            runBackgroundUpdate(ExistingPeriodicWorkPolicy.UPDATE)
        }

        @JvmStatic
        fun runBackgroundUpdate(workPolicy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP) {
            if (App.getConfig().enableBackgroundFetch) {
                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .setRequiresBatteryNotLow(true)
                        .build()

                // Debug builds repeat every 15 minutes, which is WorkManager's minimum period.
                // Other builds repeat every 6 hours.
                val repeatingInterval = if (AppUtils.isDebugMode()) 15L else 6L
                val unit = if (AppUtils.isDebugMode()) TimeUnit.MINUTES else TimeUnit.HOURS
                val backgroundFetch = PeriodicWorkRequest.Builder(BackgroundUpdate::class.java, repeatingInterval, unit)
                        .setConstraints(constraints)
                        .build()

                WorkManager.getInstance(App.getContext())
                        .enqueueUniquePeriodicWork("background_edition_update", workPolicy, backgroundFetch)
            } else {
                App.getLog().i("background fetch disabled at runtime")
                // Cancelling by the same unique name stops any fetch scheduled while the flag was
                // on.
                WorkManager.getInstance(App.getContext())
                        .cancelUniqueWork("background_edition_update")
            }

        }
    }
}
