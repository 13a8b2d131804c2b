package com.altero.pugpigbolt.domain

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.altero.pugpig.util.URLUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.HttpUtils
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.JSONUtils
import java.net.URL
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import org.json.JSONObject

/**
 * A class to manage the feed URL and update it
 * Its state is managed via LiveData accessible through `getState`
 */
class CatalogFeed(val feedUrl: HttpUrl, private val downloader: NewDownloader) {
    /**
     * Convenience constructor to convert a URL to HttpUrl internally
     */
    constructor(feedUrl: URL, downloader: NewDownloader) : this(feedUrl.toHttpUrlOrNull()!!, downloader)

    /**
     * LiveData accessible through getState()
     * This is read by the UI to be fed the results of the feed refresh
     */
    private val _state = MutableLiveData<FeedResult>()
    val state: LiveData<FeedResult>
        get() = _state

    /**
     * The latest state, readable without observing the LiveData
     */
    var synchronousState: FeedResult? = null

    /**
     * A reentrant lock for ensuring that updates do not overwrite each other
     */
    private val updateLock: ReentrantLock = ReentrantLock()

    /**
     * A integer to store the previous response hash
     */
    private var responseHash = 0

    /**
     * Update the feed's state
     */
    fun update() {
        downloader.download(feedUrl, callback = IRunnableWith2<Response?,Exception?> {response, exception ->
            if (response != null) {
                handleUpdate(response)
            } else if (exception != null) {
                App.getLog().w("CatalogFeed: Failed to update %s", exception.localizedMessage)
                // A failed manual update never replaces an existing success. Only an absent or
                // failed state becomes RESPONSE_FAILED.
                if (synchronousState !is FeedSuccess) {
                    setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED, null, exception.localizedMessage))
                }
            }
        })
    }

    /**
     * Start fetching the feed from the provided URL
     * No state is set immediately. Rather handle the stale-while-revalidate fetched state of the feed
     */
    init {
        App.getLog().d("CatalogFeed starting")
        // Construction starts a download at once. The cached copy arrives through callback, and a
        // later network result arrives through asyncRevalidationCallback.
        downloader.download(feedUrl, cachePolicy = CachePolicy.STALE_WHILE_REVALIDATE, callback = IRunnableWith2<Response?, Exception?> { response, exception ->
            updateLock.lock()
            try {
                // Wait for the app to be ready
                App.awaitReady()

                if (response != null) {
                    handleUpdate(response)
                } else {
                    // The exception may also be null here, so the failure message can be null.
                    setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED, null, exception?.localizedMessage))
                }
            } finally {
                updateLock.unlock()
            }
        }, asyncRevalidationCallback = IRunnableWith2<Response?, Exception?> { response, exception ->
            updateLock.lock()
            try {
                // Wait for the app to be ready
                App.awaitReady()

                if (response != null) {
                    handleUpdate(response)
                } else if (exception != null) {
                    App.getLog().w("CatalogFeed: Async update failed %s", exception.localizedMessage)
                }
            } finally {
                updateLock.unlock()
            }
        })
    }

    /**
     * Re-emits the current state value to update observers, without actually
     * updating the feed itself.
     */
    fun forceRefresh() {
        // Re-posting the same value also runs storeRefreshProducts and refreshSettingsFeedOrder
        // again.
        state.value?.let { it: FeedResult ->
            setState(it)
        }
    }

    /**
     * Set the LiveData state and its synchronous counterpart
     * As this notifies all observers, do it on the main thread
     */
    private fun setState(state: FeedResult) {
        /**
         * Notify everyone of the new state
         */
        val mainHandler = Handler(Looper.getMainLooper())
        // Both fields are assigned inside the posted block, so synchronousState lags until the
        // main thread runs it. Checks made on other threads see the last applied value.
        mainHandler.post {
            synchronousState = state
            _state.value = state

            App.getAuth().storeRefreshProducts()

            /**
             * Refresh the feed order now that the feed state has been set.
             */
            FeedReference.refreshSettingsFeedOrder()

            App.getLog().d("CatalogFeed set has changed to %s", synchronousState.toString())
        }
    }

    private fun handleUpdate(response: Response) {
        // A 304 means the held state is still current, so the state is left untouched.
        if (response.code == 304) {
            App.getLog().d("CatalogFeed got 304")
            response.close()
            return
        }

        if (!response.isSuccessful) {

            // HTTP/2 responses carry no reason phrase, so the text falls back to one derived from
            // the status code.
            val message = if (response.message.isNotEmpty()) response.message
                          else HttpUtils.httpStatusFromCode(response.code)

            setState(FeedFailure(FeedFailure.Type.RESPONSE_UNSUCCESSFUL, response.code, message))
            response.close()
            return
        }

        // The body can be read only once, so it is read into a string before the response is
        // closed.
        val body = response.body?.string()

        response.close()

        // An unchanged body keeps the current success state without emitting again. The check
        // applies only while the state is a success, so an identical body still replaces a
        // failure.
        if (synchronousState is FeedSuccess && body != null && body.hashCode() == responseHash) {
            App.getLog().d("CatalogFeed unchanged")
            return
        }

        // A null body, or an empty or null feed list, ends as NO_FEEDS.
        var result: FeedResult = FeedFailure(FeedFailure.Type.NO_FEEDS)
        if (body != null) {
            // The hash is recorded before parsing, so it is stored even when this body yields
            // NO_FEEDS.
            responseHash = body.hashCode()
            val json = JSONUtils.parse(body)
            // The URL of the request that produced this response is used, so relative feed URLs
            // resolve against the location reached after any redirects.
            val feeds = FeedReference.feedsFromJSON(URLUtils.URLWithString(response.request.url.toString()), json)

            // metadata is optional
            val metadata = json.optJSONObject("metadata")
            if (feeds != null && feeds.isNotEmpty()) {
                // Missing metadata becomes an empty object, so a success always has non-null
                // metadata.
                result = FeedSuccess(feeds, metadata ?: JSONObject())
            }
        }

        setState(result)
    }

    /**
     * Look up a feed by its identifier once the state is available
     */
    fun getFeedByFeedId(feedId: String?, onCompletion: IRunnableWith<FeedReference?>) {
        if (feedId == null) {
            onCompletion.run(null)
        } else {
            fun innerGetFeedByFeedId() {
                // observeForever delivers the current value at once if one exists; otherwise it
                // waits for the first state. The observer removes itself after one value, so
                // onCompletion runs once.
                state.observeForever(object : Observer<FeedResult> {
                    override fun onChanged(feedResult: FeedResult) {
                        feedResult.fold({feeds->
                            val matches = feeds.filter { feed -> feed.identifier == feedId }
                            if (matches.isNotEmpty()) {
                                onCompletion.run(matches[0])
                            } else {
                                onCompletion.run(null)
                            }
                            state.removeObserver(this)
                        },{_->
                            onCompletion.run(null)
                            state.removeObserver(this)
                        })
                    }
                })
            }
            /**
             * Observe the state on the main thread
             */
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // observeForever must be called on the main thread, so calls from other threads
                // are posted there.
                Handler(Looper.getMainLooper()).post { innerGetFeedByFeedId() }
            } else {
                innerGetFeedByFeedId()
            }
        }
    }

    /**
     * Returns the feed with the given identifier from the current state, if any
     */
    fun getFeedByFeedIdSynchronously(feedId: String) : FeedReference? {
        // Returns the first match. It returns null while no state has been set or when the state
        // is a failure.
        return this.synchronousState?.filteredById(feedId)?.fold(
                onSuccess = {list->if (list.isNotEmpty()) list[0] else null},
                onFailure = {_->null})
    }

    /**
     * Helper to reduce boilerplate
     */
    private fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?, onCompletion: IRunnableWith<List<FeedReference>>) {
        if (groupName == null) {
            onCompletion.run(emptyList<FeedReference>())
        } else {
            fun innerFilteredAuthorisedOrderedFeedsForGroup() {
                state.observeForever(object : Observer<FeedResult> {
                    override fun onChanged(feedResult: FeedResult) {
                        feedResult.filteredByAuthorisedOrderedFeedsForGroup(groupName).fold({feeds->
                            onCompletion.run(feeds)
                            state.removeObserver(this)
                        },{ _->
                            onCompletion.run(emptyList<FeedReference>())
                            state.removeObserver(this)
                        })
                    }
                })
            }
            /**
             * Observe the state on the main thread
             */
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler(Looper.getMainLooper()).post { innerFilteredAuthorisedOrderedFeedsForGroup() }
            } else {
                innerFilteredAuthorisedOrderedFeedsForGroup()
            }
        }
    }

    /**
     * The caller is suspended until a state exists, except for a null group, which resumes at once
     * with an empty list.
     */
    suspend fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?) = suspendCoroutine<List<FeedReference>> { continuation ->
            getFilteredAuthorisedOrderedFeedsForGroup(groupName) { feeds ->
                continuation.resume(feeds)
            }
        }

}
