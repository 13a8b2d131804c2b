/*
 * Extension helpers on File: one gives the later of a file's modification and access times, the
 * other replaces its contents through AtomicFile.
 */
package com.altero.pugpigbolt.util

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

val File.lastAccessed: Long
    get() {
        try {
            val attrs = Files.readAttributes(toPath(), BasicFileAttributes::class.java)
            // Either kind of use counts, so the newer time wins.
            return maxOf(
                attrs.lastModifiedTime().toMillis(),
                attrs.lastAccessTime().toMillis()
            )
        } catch (e: IOException) { }
        // Unreadable or missing files report 0.
        return 0L
    }

@Suppress("DEPRECATION")
fun File.writeAtomically(bytes: ByteArray) {
    val file = AtomicFile(this)
    file.startWrite().run {
        write(bytes)
        file.finishWrite(this)
    }
}
