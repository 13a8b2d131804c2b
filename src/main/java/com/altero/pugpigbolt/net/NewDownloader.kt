/*
 * Downloads HTTP resources through a custom on-disk cache. For each request it decides whether to
 * serve a cached copy, refresh that copy in the background, or wait for the network. A download
 * call first looks the URL up in the cache on the background executor, then chooses a path from
 * the cache policy and the copy's staleness. Network results go through OkHttp and are written
 * back into the cache before the caller sees them. When a cached copy exists and a timeout is
 * given, a shared handler thread races the network call, and a flag locked on the handler lets
 * only one side answer the main callback.
 */
package com.altero.pugpigbolt.net

import android.os.Handler
import android.os.HandlerThread
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.IRunnableWith2
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.channels.FileChannel
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import okhttp3.internal.http.StatusLine

/**
 * additionalHeaders are appended to every outgoing request, ahead of the per-call headers.
 */
class NewDownloader(val cache: Cache, val additionalHeaders: Headers) {
    private val LOG_TAG = "NewDownloader"
    private val fetchCacheExecutor: Executor
    private val client: OkHttpClient

    companion object {
        /**
         * This one thread is shared by every instance and started once in the companion init.
         * Timeout runnables are posted to its looper.
         */
        private val handlerThread = HandlerThread("DownloaderTimeoutsHandlerThread")
        private val emptyHeaders: Headers = headersOf()

        init {
            handlerThread.start()
        }
    }

    init {
        this.client = OkHttpClient.Builder()
                .cache(null) // we handle our own cache
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

        // Raises OkHttp's dispatcher limits so up to 100 calls can run at once, all of them
        // allowed against a single host.
        this.client.dispatcher.maxRequestsPerHost = 100
        this.client.dispatcher.maxRequests = 100

        // Cache lookups run on the app's background executor, so the download decision and serving
        // a cached copy happen off the caller's thread.
        this.fetchCacheExecutor = App.INSTANCE.backgroundExecutor
    }

    /**
     * A string that can't be parsed as an HTTP URL is reported through callback with an
     * IllegalArgumentException and never reaches the cache or the network.
     */
    fun download(urlString: String, requestHeaders: Headers = emptyHeaders, cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD,
                 timeout: Timeout = Timeout.distantFuture, callback: IRunnableWith2<Response?, Exception?>,
                 asyncRevalidationCallback: IRunnableWith2<Response?, Exception?>? = null) {

        val url = urlString.toHttpUrlOrNull()
        if (url != null) {
            download(url, requestHeaders, cachePolicy, timeout, callback, asyncRevalidationCallback)
        } else {
            callback.run(null, IllegalArgumentException("String failed to convert to HTTP URL"))
        }
    }

    fun download(url: HttpUrl, requestHeaders: Headers = emptyHeaders, cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD,
                 timeout: Timeout = Timeout.distantFuture, callback: IRunnableWith2<Response?, Exception?>,
                 asyncRevalidationCallback: IRunnableWith2<Response?, Exception?>? = null) {

        fetchFromCache(url, { cacheResult, _ ->
            if (cacheResult != null) {
                // Staleness is judged against the current time on each call.
                val wasStale = cacheResult.first.wasStaleAt(Date())
                if (cachePolicy.canServe(wasStale)) {
                    // Serving an allowed cached copy may also start a background refresh with no
                    // timeout. Its result goes to asyncRevalidationCallback or, when none is
                    // given, is just closed.
                    if (cachePolicy.shouldRevalidate(wasStale)) {
                        // trigger async network refresh
                        fetchFromNetwork(url, requestHeaders, Timeout.distantFuture,
                                asyncRevalidationCallback
                                        ?: IRunnableWith2<Response?, Exception?> { response, _ ->
                                            if (response != null) {
                                                response.closeQuietly()
                                            }
                                        }, cacheResult, null)
                    }
                    App.getLog().v("%s - Serving cached response for %s", LOG_TAG, url)
                    callback.run(cacheResult.first, null)
                } else {
                    // When the cached copy can't be served, the network result wins. On failure,
                    // for example a timeout, the caller gets the cached copy if canServeIfError is
                    // set; otherwise the cached copy is closed and the error is passed on.
                    fetchFromNetwork(url, requestHeaders, timeout, IRunnableWith2<Response?, Exception?> { response, e ->
                        if (response != null) {
                            cacheResult.first.closeQuietly()
                            callback.run(response, null)
                        } else if (cachePolicy.canServeIfError) {
                            callback.run(cacheResult.first, null)
                        } else {
                            cacheResult.first.closeQuietly()
                            callback.run(null, e!!)
                        }

                    }, cacheResult, asyncRevalidationCallback)
                }
            } else {
                // On a cache miss no cached response exists, so no timeout is armed and the call
                // waits for the network.
                fetchFromNetwork(url, requestHeaders, Timeout.distantFuture, callback, null, null)
            }
        })
    }

    // callback called on background thread
    private fun fetchFromCache(url: HttpUrl, callback: IRunnableWith2<Pair<Response, FileChannel>, Exception?>) {
        // This FORCE_CACHE request only serves as the lookup key for cache.fetch and is never
        // sent.
        val request = Request.Builder().url(url).cacheControl(CacheControl.FORCE_CACHE).build()

        fetchCacheExecutor.execute {
            val result = cache.fetch(request)
            if (result != null) {
                callback.run(result, null)
            } else {
                // download ignores this exception and treats the null result as a miss.
                callback.run(null, IOException("not in cache"))
            }
        }
    }

    /**
     * @param cacheResponse If passed in, response may be a 304 which we will update in the cache.
     * @param asyncRevalidationCallback Receives the network result if the callback has already
     *        been answered by the timeout.
     *
     * This method handles updating the cache on success.
     */
    private fun fetchFromNetwork(url: HttpUrl, requestHeaders: Headers, timeout: Timeout,
                                 callback: IRunnableWith2<Response?, Exception?>,
                                 cacheResponse: Pair<Response, FileChannel>?,
                                 asyncRevalidationCallback: IRunnableWith2<Response?, Exception?>? = null) {

        val cachedResponse = cacheResponse?.first
        val cachedChannel = cacheResponse?.second
        // The cached body is copied to a temp file before the request so the 304 path can pass it
        // to cache.update as the body. Without a cached channel the file stays empty. It is
        // deleted only after the network callback has run.
        val cachedTempFile = java.io.File.createTempFile("stale_body", null)
        if (cachedChannel != null) {
            FileOutputStream(cachedTempFile).use {
                cachedChannel.transferTo(0, Long.MAX_VALUE, it.channel)
            }
        }

        // The timeout runnable and the network callback both read and set timedOut under the
        // handler's lock. Whichever sets it first owns callback.
        var timedOut = false
        // A timeout is armed only when a cached response exists and timeout differs from
        // distantFuture.
        val handler = if (timeout != Timeout.distantFuture && cachedResponse != null) Handler(handlerThread.looper) else null
        handler?.postDelayed({
            synchronized(handler) {
                if (timedOut) return@postDelayed
                timedOut = true
            }

            // This runs outside the lock. The wrapper built in download then decides whether to
            // fall back to the cached copy.
            callback.run(null, IOException("timed-out"))
        }, timeout.millis)

        val requestBuilder = Request.Builder().url(url)

        // Conditional request headers taken from the cached response.
        val cachedResponseEtag = cachedResponse?.headers?.get("Etag")
        val cachedResponseLastModified = cachedResponse?.headers?.get("Last-Modified")

        // An ETag takes precedence, and Last-Modified is sent only when no ETag is present, so at
        // most one validator goes out.
        if (!cachedResponseEtag.isNullOrEmpty()) {
            requestBuilder.header("If-None-Match", cachedResponseEtag)
        } else if (!cachedResponseLastModified.isNullOrEmpty()) {
            requestBuilder.header("If-Modified-Since", cachedResponseLastModified)
        }

        enqueueCall(requestBuilder.build(), requestHeaders, { response, e ->
            var updatedResponse: Response? = null

            // 304 responses can come back with a populated body. Throw it away.
            if (response != null) {
                // A 304 keeps the cached status line, headers and body and lets cache.update merge
                // in the new response. Any other response, including error statuses, goes to
                // cache.store.
                if (response.code == 304 && cachedResponse != null) {
                    FileInputStream(cachedTempFile).use { bodyFileStream ->
                        // Update the stale response in the cache to make it fresh.
                        App.getLog().v("%s - Response not modified for %s. " +
                                "Updating cache with stale response.", LOG_TAG, url)
                        updatedResponse = cache.update(StatusLine.get(cachedResponse),
                                cachedResponse.headers, bodyFileStream, response, response.request)
                    }
                } else {
                    App.getLog().v("%s - Fresh response for %s - storing response in cache.", LOG_TAG, url)
                    updatedResponse = cache.store(response, response.request)
                }
            }

            if (handler != null) {
                // Cancels a timeout that hasn't fired yet. The flag below covers a timeout that is
                // already running.
                handler.removeCallbacksAndMessages(null)

                var alreadyTimedOut: Boolean
                synchronized(handler) {
                    alreadyTimedOut = timedOut
                    timedOut = true
                }

                // Example: the timeout fires at 5 s and the network answers at 8 s.
                // alreadyTimedOut is then true, so the result goes to asyncRevalidationCallback or
                // is closed instead of reaching callback a second time.
                if (!alreadyTimedOut) {
                    callback.run(updatedResponse, e)
                } else if (asyncRevalidationCallback != null) {
                    asyncRevalidationCallback.run(updatedResponse, e)
                } else {
                    if (updatedResponse != null) {
                        updatedResponse!!.closeQuietly()
                    }
                }
            } else {
                // Without a handler there is no race, so callback gets the result directly.
                callback.run(updatedResponse, e)
            }

            cachedTempFile.delete()
        })
    }

    // callback is called on OkHttp thread
    private fun enqueueCall(request: Request, requestHeaders: Headers,
                            callback: IRunnableWith2<Response?, Exception?>) {

        App.getLog().v("%s - Enqueuing request %s", LOG_TAG, request.url)

        // Headers are added, not replaced: the request's own conditional headers come first, then
        // additionalHeaders, then requestHeaders. A repeated name therefore ends up carrying
        // several values.
        val finalRequest = request.newBuilder().headers(
                request.headers.newBuilder().addAll(additionalHeaders)
                        .addAll(requestHeaders).build()
        ).build()

        client.newCall(finalRequest).enqueue(object : Callback {

            // Every HTTP response arrives here, error status codes included; only transport
            // failures reach onFailure.
            override fun onResponse(call: Call, response: Response) {
                App.getLog().v("%s - Response successful for %s", LOG_TAG, request.url)
                callback?.run(response, null)
            }

            override fun onFailure(call: Call, e: IOException) {
                App.getLog().v("%s - Response failed for %s %s", LOG_TAG, request.url, e.localizedMessage)
                // Only an IOException whose message is exactly "timeout" is rewrapped as an
                // InterruptedIOException; other failures pass through unchanged.
                val isTimeout = "timeout" == e.localizedMessage
                val exc: Exception = if (isTimeout) InterruptedIOException("The request timed out.") else e

                callback?.run(null, exc)
            }
        })

    }

    // Java-friendly method overloads

    fun download(urlString: String, callback: IRunnableWith2<Response?, Exception?>) {
        // Each Java overload fills the omitted arguments with the Kotlin defaults and passes no
        // revalidation callback.
        download(urlString, emptyHeaders, CachePolicy.HTTP_STANDARD, Timeout.distantFuture, callback, null)
    }

    fun download(urlString: String, requestHeaders: Headers, cachePolicy: CachePolicy,
                 timeout: Timeout, callback: IRunnableWith2<Response?, Exception?>) {
        download(urlString, requestHeaders, cachePolicy, timeout, callback, null)
    }

    fun download(urlString: String, requestHeaders: Headers, cachePolicy: CachePolicy,
                 callback: IRunnableWith2<Response?, Exception?>) {
        download(urlString, requestHeaders, cachePolicy, Timeout.distantFuture, callback, null)
    }

    fun download(urlString: String, requestHeaders: Headers, callback: IRunnableWith2<Response?, Exception?>) {
        download(urlString, requestHeaders, CachePolicy.HTTP_STANDARD, Timeout.distantFuture, callback, null)
    }
}
