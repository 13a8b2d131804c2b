/*
 * Keeps HTTP responses on disk under baseDir, one file per host and path. Each file holds the
 * status line, the headers, a blank line and the raw body. store and update write a temp file
 * inside baseDir, parse it back through responseFromHTTPResponseFile, then rename it to the path
 * given by cacheFileFor; fetch reads that path directly. Writers share the read lock, so they can
 * run side by side. reduceCacheSizeByRemovingOldestItems and the file-to-directory replacement
 * take the exclusive write lock. The access time that fetch sets is what the size reduction sorts
 * by.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.lastAccessed
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.concurrent.locks.ReentrantReadWriteLock
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.StatusLine
import okhttp3.internal.http1.HeadersReader
import okio.buffer
import okio.sink
import okio.source

/**
 * Cache provides API to interact with cache directory on disk
 */

class Cache(private val baseDir: File) {
    /**
     * store and update hold the read lock, which is shared. Size reduction and directory
     * replacement hold the write lock. fetch and isInCache take no lock.
     */
    private val rwLock = ReentrantReadWriteLock()

    /**
     * Get cache location for url
     */

    fun cacheFileFor(url: HttpUrl): File {
        var relativePath = url.host
        // A separator inside a decoded segment is escaped, so one segment never becomes two
        // directories.
        relativePath += url.pathSegments.joinToString (File.separator, prefix=File.separator) { it.replace(File.separator, "%2F") }

        val cacheFile = File(baseDir, relativePath)

        return cacheFile
    }

    /**
     * Reverse calculate remote URL for cache file
     */

    private fun remoteURLForCacheFile(cacheFile: File): HttpUrl? {
        // Inverse of cacheFileFor, assuming https: the path relative to baseDir becomes host plus
        // path. baseDir itself relativizes to an empty path, which is no valid URL, so the result
        // is null.
        return ("https://" + baseDir.toURI().relativize(cacheFile.toURI()).rawPath).toHttpUrlOrNull()
    }

    fun isInCache(remoteUrl: HttpUrl): Boolean
    {
        val cacheFile = cacheFileFor(remoteUrl)
        return cacheFile.exists()
    }

    /**
     * Fetch remote URL from cache and build Response instance from it
     */

    fun fetch(request: Request): Pair<Response, FileChannel>? {
        val cacheFile = cacheFileFor(request.url)

        // If you fetch it, you must have used it
        try {
            // Records now as the last access time. The null lastModified and creation arguments
            // leave those times unchanged, so the modification time used as the response's receive
            // time is kept. A missing file makes this throw, which is ignored; the parse below
            // then fails and null is returned.
            val attributes = Files.getFileAttributeView(cacheFile.toPath(), BasicFileAttributeView::class.java)
            attributes?.setTimes(null, FileTime.from(Instant.now()), null)
        } catch (e: IOException) {}

        // The caller gets the FileChannel of the same stream that feeds the response body, and
        // must close it.
        return responseFromHTTPResponseFile(cacheFile, request, true).getOrNull()
    }

    /**
     * Store response & body in cache
     */

    @Throws(IOException::class)
    fun store(response: Response, request: Request): Response
    {
        rwLock.readLock().lock()
        try {
            // A response that is not cacheable is returned as is, with its body unread.
            if (!response.cacheable) return response

            // The temp file is created inside baseDir, the same tree as the destination it is
            // renamed to.
            val cacheItem = File.createTempFile("bolt_cache_response", null, baseDir)
            cacheItem.sink().buffer().use { sink ->
                val responseHeaders = response.headers
                sink.writeUtf8(StatusLine.get(response).toString()).writeUtf8("\r\n")
                for (i in 0 until responseHeaders.size) {
                    sink.writeUtf8(responseHeaders.name(i))
                            .writeUtf8(": ")
                            .writeUtf8(responseHeaders.value(i))
                            .writeUtf8("\r\n")
                }
                sink.writeUtf8("\r\n")
                // Copies the body into the file and closes it. The original body can't be read
                // again, so the caller must use the returned response.
                response.body?.use { it.source().readAll(sink) }
            }

            // The returned response reads its body from the written file, not from the network.
            val response2 = responseFromHTTPResponseFile(cacheItem, request, false).getOrThrow().first

            if (!prepareDestinationAndStoreAtomically(cacheItem, cacheFileFor(response.request.url))) {
                throw IOException("failed to prepare or store atomically")
            }

            // OkHttp's Response.Builder rejects a networkResponse that carries a body or nested
            // responses, so these are cleared before the copy is attached below.
            val response1 = response2.newBuilder()
                    .body(null)
                    .networkResponse(null)
                    .cacheResponse(null)
                    .priorResponse(null)
                    .build()

            return response2.newBuilder().networkResponse(response1).build()
        } finally {
            rwLock.readLock().unlock()
        }
    }

    /**
     * Update stale cached response with the one produced by re-validation
     */

    @Throws(IOException::class)
    fun update(staleResponseStatus: StatusLine,
               staleResponseHeaders: Headers,
               staleResponseBody: FileInputStream,
               notModifiedResponse: Response,
               request: Request
    ): Response {
        rwLock.readLock().lock()
        try {
            notModifiedResponse.use {
                val cacheItem = File.createTempFile("bolt_cache_response", null, baseDir)
                cacheItem.sink().buffer().use { sink ->

                    val updatedResponseHeaders = staleResponseHeaders.newBuilder().addAll(notModifiedResponse.headers).build()

                    sink.writeUtf8(staleResponseStatus.toString()).writeUtf8("\r\n")
                    for (i in 0 until updatedResponseHeaders.size) {
                        sink.writeUtf8(updatedResponseHeaders.name(i)).writeUtf8(": ").writeUtf8(updatedResponseHeaders.value(i)).writeUtf8("\r\n")
                    }
                    sink.writeUtf8("\r\n")

                    // The stale stream must be positioned at the start of the old cache file. Its
                    // status line and headers are read and dropped, so only body bytes follow the
                    // new head.
                    val source = staleResponseBody.source().buffer()
                    HeadersReader(source).run {
                        StatusLine.parse(readLine())
                        readHeaders()
                    }
                    source.readAll(sink)
                }

                val response2 = responseFromHTTPResponseFile(cacheItem, request, true).getOrThrow().first

                if (!prepareDestinationAndStoreAtomically(cacheItem, cacheFileFor(request.url))) {
                    throw IOException("failed to prepare or store atomically")
                }

                val response1 = notModifiedResponse.newBuilder()
                        .body(null)
                        .networkResponse(null)
                        .cacheResponse(null)
                        .priorResponse(null)
                        .build()

                return response2.newBuilder().networkResponse(response1).setIs304(true).build()
            }
        } finally {
            rwLock.readLock().unlock()
        }
    }

    /**
     * Create the directory and all its parents, from the root down.
     * If a plain file is in the way of one of these directories, it is deleted and replaced by a directory.
     */

    private fun createDirectoriesWithIntermediatesAndFileReplacement(dir: File): Boolean {
        // Must be called while holding the read lock, which is swapped for the write lock and back
        // when a file is in the way. Ancestors are collected from dir up to the file system root,
        // then created root first.
        val dirs = ArrayList<File>().apply {
            add(dir)
        }
        while (dirs.last().parentFile != null) {
            dirs.add(dirs.last().parentFile!!)
        }
        for (d in dirs.reversed()) {
            if (!d.mkdir() && d.isFile) {
                // need to drop the reader lock so we can acquire the writer lock
                // the file system may change in the gap between releasing the readLock and acquiring the writeLock,
                // so the state is checked again under the writeLock.

                rwLock.readLock().unlock()
                rwLock.writeLock().lock()
                try {
                    if (d.isDirectory) continue
                    // continue inside try still runs the finally block, so the locks are swapped
                    // back.
                    if (d.delete() && d.mkdir()) continue
                    return false
                } finally {
                    // Taking the read lock while still holding the write lock is an allowed
                    // downgrade. The thread therefore returns holding the read lock its caller
                    // will release, with no unlocked gap.
                    rwLock.readLock().lock()
                    rwLock.writeLock().unlock()
                }
            }
        }
        return true
    }

    /**
     * Do everything required to safely store item in destination under cacheDir
     */

    private fun prepareDestinationAndStoreAtomically(item: File, destination: File): Boolean {
        // The destination always lies below baseDir, so it has a parent.
        val destinationDir = destination.parentFile!!
        createDirectoriesWithIntermediatesAndFileReplacement(destinationDir)
        // Success is reported from the rename alone. If the directory could not be made, the
        // rename fails and the callers throw IOException.
        return item.renameTo(destination)
    }

    /**
     * Reduces cache size using simple strategy
     * If cache is bigger than targetSize, oldest files (by last access time) are deleted
     * Files for preservingRemoteURLs are never deleted
     */

    fun reduceCacheSizeByRemovingOldestItems(targetSize: Long, preservingRemoteURLs: Set<HttpUrl>) {
        val startNS = System.nanoTime()

        // Waits until every store and update in progress releases the read lock, and blocks new
        // ones until the sweep ends.
        rwLock.writeLock().lock()

        val lockNS = System.nanoTime()
        var markTimeNS = 0L
        var sortTimeNS = 0L

        try {
            val fileList = ArrayList<FileRecord>()
            var cacheFiles = 0
            var cacheDirs = 0

            // The bottom-up walk also visits directories. Entries that map to no URL or to a
            // preserved URL are neither counted nor deleted, and preserved files don't count
            // toward targetSize.
            baseDir.walkBottomUp().iterator().forEach {
                // skip entries without a remote URL and URLs still in use

                val remoteURL = remoteURLForCacheFile(it)
                if (remoteURL == null || preservingRemoteURLs.contains(remoteURL)) {
                    return@forEach
                }

                if (it.isFile) {
                    cacheFiles += 1
                    val item = FileRecord(it, it.lastAccessed, it.length())
                    // Inserting at the binary-search point keeps fileList sorted with the oldest
                    // access first.
                    var idx = fileList.binarySearch(item)
                    if (idx < 0) {
                        idx = -idx - 1
                    }
                    fileList.add(idx, item)
                } else {
                    cacheDirs += 1
                }
            }

            markTimeNS = System.nanoTime()

            var remainingItemsSize: Long = 0
            val totalItems =  fileList.size
            // keep the most recently accessed files that fit in the target size;
            // whatever is left in the list gets deleted
            for (i in fileList.size - 1 downTo 0) {
                // Example: target 100 and sizes 30, 50, 40 from oldest to newest. 40 is kept
                // (total 40), then 50 (total 90). 30 would give 120, so the loop stops and only
                // the 30-byte file is deleted. The scan stops at the first file that doesn't fit,
                // even if older, smaller files would.
                val newSize = remainingItemsSize + fileList[i].length
                if (newSize > targetSize) {
                    break
                } else {
                    // Index i is always the last element, since each kept file is removed from the
                    // end.
                    fileList.removeLast()
                    remainingItemsSize = newSize
                }
            }

            App.getLog().i("GC Mark selected %d out of %d total in cache %d (%d dirs)", fileList.size, totalItems, cacheFiles, cacheDirs)

            sortTimeNS = System.nanoTime()

            if (fileList.isNotEmpty()) {
                var currentFile = 0
                fileList.forEach {
                    // Only files are deleted; directories emptied this way remain.
                    if (!it.file.delete()) {
                        App.getLog().w("Failed to delete %s from cache", it.file.absolutePath)
                    }
                    currentFile += 1
                }
                App.getLog().i("Cleared %d files, cache now %d bytes (target %d bytes)", currentFile, remainingItemsSize, targetSize)
            } else {
                App.getLog().i("Cache is %d bytes (less than target %d bytes), nothing to delete", remainingItemsSize, targetSize)
            }
        } finally {
           rwLock.writeLock().unlock()
        }

        val endNS = System.nanoTime()

        // Dwell is the wait for the write lock. Mark covers the walk, sort covers the selection
        // loop and sweep covers the deletion.
        val dwellTimeS = (lockNS - startNS).nsInSeconds
        val gcTimeS = (endNS - lockNS).nsInSeconds
        val markTimeS = (markTimeNS - lockNS).nsInSeconds
        val sortTimeS = (sortTimeNS - markTimeNS).nsInSeconds
        val sweepTimeS = (endNS - sortTimeNS).nsInSeconds
        App.getLog().i("GC queued for %fs, finished in %fs (mark %fs sort %fs sweep %fs)",
                dwellTimeS,
                gcTimeS, markTimeS, sortTimeS, sweepTimeS);
    }

    /**
     * Ordered by lastAccessed alone, which is what the binarySearch insertion above relies on.
     */
    data class FileRecord(val file: File, val lastAccessed: Long, val length: Long): Comparable<FileRecord> {
        override fun compareTo(other: FileRecord): Int {
            return this.lastAccessed.compareTo(other.lastAccessed)
        }
    }
}
