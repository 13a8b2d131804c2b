/*
 * Builds the per-url remapping function used when a caller with this identifier cancels: it
 * removes that caller's callbacks and, if no other caller still waits on the url, adds the url to
 * urlsToCancel and returns null.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.util.IRunnableWith2

import okhttp3.HttpUrl

    internal class EditionLibraryCancelClosure(
        private val urlsToCancel: MutableSet<HttpUrl>,
        private val url: HttpUrl,
        private val identifier: String
    ) : (HttpUrl, List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>?) -> List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>? {
        override fun invoke(
            key: HttpUrl,
            callbacks: List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>?
        ): List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>? {
            if (callbacks != null) {
                // Keep the callbacks registered by other identifiers; if none remain, the url gets cancelled
                val remainingCallbacks = callbacks.filter {
                    it.first != identifier
                }
                if (remainingCallbacks.isNotEmpty()) return remainingCallbacks
                urlsToCancel.add(url)
            }
            // Null is also returned when there were no callbacks at all, and in that case the url
            // is not added to urlsToCancel.
            return null
        }
    }
