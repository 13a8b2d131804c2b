/*
 * Supplies a screen with a list of feed references as LiveData. With a dynamic string, the list is
 * parsed once from it and then fixed. Otherwise the model observes the catalog feed forever,
 * narrows each update to one authorised feed id or to a group's authorised, ordered feeds, and
 * detaches in onCleared. The Factory passes all four constructor arguments through so a
 * ViewModelProvider can build it.
 */
package com.altero.pugpigbolt.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.FeedFailure
import com.altero.pugpigbolt.domain.FeedReference
import com.altero.pugpigbolt.domain.FeedResult
import com.altero.pugpigbolt.domain.FeedSuccess

class FeedResultViewModel(private val name: String, val group: String?, feedId: String?, dynamicString: String?) : ViewModel(), Observer<FeedResult> {

    private val _feedResult = MutableLiveData<FeedResult>()
    val feedResult: LiveData<FeedResult> = _feedResult

    private val feedId = feedId

    fun getAnalyticsScreenName(feedId: String?): String {
        // An empty name or a null or empty feedId becomes UNKNOWN, e.g. name "news" and feedId ""
        // give "/t/news/UNKNOWN".
        return "/t/${name.ifEmpty { "UNKNOWN" }}/${feedId?.ifEmpty { null } ?: "UNKNOWN"}"
    }

    fun getFeedReference(feedId: String): FeedReference? {
        // Null when no result has arrived, when it is a failure, or when no reference has that
        // identifier.
        return feedResult.value?.fold(
                onSuccess = { feedReferences ->
                    feedReferences.firstOrNull { it.identifier == feedId }
                },
                onFailure = {
                    null
                }
        )
    }

    class Factory(private val name: String, private val group: String?, private val feedId: String?, private val dynamicString: String?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FeedResultViewModel(name, group, feedId, dynamicString) as T
        }
    }

    init {
        if (dynamicString != null) {
            val references = FeedReference.feedFromString(App.getConfig().timeLinesURL, dynamicString)
            // An empty parse becomes a NO_FEEDS failure, not an empty success.
            _feedResult.value = if (references.isNotEmpty()) {
                FeedSuccess(references)
            } else {
                FeedFailure(FeedFailure.Type.NO_FEEDS)
            }
        } else {
            App.getCatalogFeed().state.observeForever(this)
        }
    }

    override fun onChanged(value: FeedResult) {
        // A set feedId takes precedence, and group is then ignored.
        _feedResult.value = if (feedId != null) {
            value.filteredById(feedId).filteredByAuthorisedFeeds()
        } else {
            value.filteredByAuthorisedOrderedFeedsForGroup(group)
        }
    }

    override fun onCleared() {
        // Needed because observeForever keeps this model registered beyond any lifecycle.
        App.getCatalogFeed().state.removeObserver(this)
        super.onCleared()
    }
}
