/*
 * Runs one background thread that takes queued urls in insertion order and downloads them, with at
 * most capacity downloads in flight. addToQueue and cancel change the queue under the shared
 * ConditionLock, which the loop in run waits on. Each finished download returns its permit and is
 * reported to the delegate.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpig.util.ConditionLock
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.IRunnableWith2

import java.util.concurrent.Semaphore
import kotlin.concurrent.withLock

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.internal.closeQuietly

    class Enqueuer(
        capacity: Int,
        private val downloader: NewDownloader,
        private val delegate: Enqueuer.Delegate
    ) :
        Thread("com.altero.editionlibrary.enqueuer") {
        /**
         * One permit per download slot; run takes a permit before it dequeues and the download
         * callback gives it back, so with capacity 3 a fourth url waits until one finishes.
         */
        private val semaphore = Semaphore(capacity)
        private val conditionVariable = ConditionLock()

        /**
         * A LinkedHashSet keeps first-in order, and adding a url that is already waiting leaves
         * only one entry.
         */
        private val queue = LinkedHashSet<HttpUrl>()
        /**
         * Download method per url, sent as a request header; only the first method given for a url
         * is kept.
         */
        private val initiators = mutableMapOf<HttpUrl, DownloadMethod>()
        /**
         * Urls being fetched now; addToQueue skips them, so a url is not fetched twice at once.
         */
        private val inflightTasks = mutableSetOf<HttpUrl>()

        /**
         * Callback for when a url was downloaded (or failed to download).
         */
        interface Delegate {
            /**
             * @param url The downloaded url
             * @param error The exception raised for this download or null if successful.
             */
            fun didDownload(url: HttpUrl, error: Throwable?)
        }

        override fun run() {
            while (true) {
                // The permit is taken before the lock, so waiting for a free slot does not hold
                // the lock and block addToQueue or cancel.
                semaphore.acquire()
                conditionVariable.withLock {
                    // The loop waits again whenever the queue is empty on wake-up, for example
                    // after cancel removed the urls that were signalled.
                    while (queue.size == 0) {
                        conditionVariable.await()
                    }
                    val first = queue.first()
                    queue.remove(first)
                    inflightTasks.add(first)
                    val headers = Headers.Builder().apply {
                        // The initiator is removed so the header is sent only once; a url with no
                        // initiator gets no header.
                        this@Enqueuer.initiators.remove(first)?.run {
                            set("x-pugpig-download-initiator", name)
                        }
                    }.build()
                    downloader.download(first, headers,
                        callback = IRunnableWith2 { response: Response?, error: Exception? ->
                            if (response != null) {
                                response.closeQuietly()
                            }
                            conditionVariable.withLock {
                                inflightTasks.remove(first)
                            }
                            semaphore.release()

                            delegate.didDownload(first, error)
                        }
                    )
                }
            }
        }

        fun addToQueue(urls: Set<HttpUrl>, downloadMethod: DownloadMethod?) {
            conditionVariable.withLock {
                for (url in urls) {
                    // A url that is in flight is not queued again, but its initiator is still
                    // recorded.
                    if (!inflightTasks.contains(url)) {
                        queue.add(url)
                    }
                    if (downloadMethod != null) {
                        initiators.putIfAbsent(url, downloadMethod)
                    }
                }
                conditionVariable.signal()
            }
        }

        fun cancel(urls: Set<HttpUrl>) {
            conditionVariable.withLock {
                for (url in urls) {
                    // Only waiting urls are removed; a download already in flight finishes and
                    // still reaches the delegate.
                    queue.remove(url)
                    initiators.remove(url)
                }
            }
        }
    }
