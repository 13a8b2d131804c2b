/*
 * Keeps a string map in a JSON file, loaded once on the background executor and written back in
 * batches. Each entry is an object holding the value and when it was last read or written. Callers
 * block until loading ends, then change the shared JSONObject under one lock, and at most one save
 * is pending at a time.
 */
package com.altero.pugpigbolt.util

import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import com.altero.pugpigbolt.App
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

class PersistentKVStore(val path: File) {
    private var jsonStore: JSONObject = JSONObject()
    private val isStoreReady = ConditionVariable()
    private val lock = ReentrantLock()
    private val isWriteScheduled = AtomicBoolean()

    init {
        App.INSTANCE.backgroundExecutor.execute {
            // A missing file starts an empty store.
            val text = try {
                FileInputStream(path).use { it.readBytes() }.toString(Charsets.UTF_8)
            } catch (exception: FileNotFoundException) {
                "{}"
            }
            jsonStore = JSONUtils.parse(text)
            isStoreReady.open()
        }
    }

    operator fun get(key: String): String? {
        // Waits for init to finish parsing, so calls never see the empty placeholder.
        isStoreReady.block()
        lock.withLock {
            val obj = jsonStore.optJSONObject(key) ?: return null
            // Reading refreshes the timestamp, so a get also schedules a save.
            obj.put("lastAccessedEpoch", System.currentTimeMillis())
            jsonStore.put(key, obj)
            schedulePersist()
            return obj.getString("value")
        }
    }

    operator fun set(key: String, value: String?) {
        isStoreReady.block()
        lock.withLock {
            if (value == null) {
                jsonStore.remove(key)
            } else {
                val newObject = JSONObject()
                newObject.put("value", value)
                newObject.put("lastAccessedEpoch", System.currentTimeMillis())
                jsonStore.put(key, newObject)
            }
            schedulePersist()
        }
    }

    private fun schedulePersist() {
        // Only the first change after a save sets the flag; later changes within the 3000 ms delay
        // are written by that same save.
        if (isWriteScheduled.compareAndSet(false, true)) {
            val timer = Handler(Looper.getMainLooper())
            timer.postDelayed({
                // Cleared before the snapshot, so a change made during the write schedules another
                // save.
                isWriteScheduled.set(false)
                App.INSTANCE.backgroundExecutor.execute {
                    // The snapshot is taken under the lock, while the file write runs outside it.
                    val bytes = lock.withLock {
                        jsonStore.toString().toByteArray()
                    }
                    path.writeAtomically(bytes)
                }
            }, 3000)
        }
    }
}
