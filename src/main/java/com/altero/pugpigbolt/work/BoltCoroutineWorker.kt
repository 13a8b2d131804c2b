/*
 * Base for the app's coroutine workers, giving each one a log prefix built from its concrete
 * class's simple name.
 */
package com.altero.pugpigbolt.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

abstract class BoltCoroutineWorker(open val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    val LOG_TAG = "BoltWorker ${this.javaClass.simpleName}"

    abstract override suspend fun doWork(): Result
}
