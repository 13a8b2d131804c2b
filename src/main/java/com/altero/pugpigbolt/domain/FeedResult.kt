package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App

import org.json.JSONObject

// ============================================================
// FeedResult — the outcome of loading feeds: either a
// FeedSuccess carrying the feeds and their metadata, or a
// FeedFailure.
// ============================================================
sealed class FeedResult {

    /** The metadata attached to the feed source.
     *
     *  Returns the empty object for [FeedFailure] (which carries no metadata).
     */
    fun metadata(): JSONObject = when (this) {
        is FeedSuccess -> metadata
        is FeedFailure -> JSONObject()
    }

    // On success, feeds whose timeline sets don't match the app's active timeline
    // sets are dropped before onSuccess runs; feeds without timeline sets always pass.
    fun <T> fold(onSuccess: (List<FeedReference>) -> T, onFailure: (FeedFailure) -> T): T = when (this) {
        is FeedSuccess -> {
            // !! throws when no timeline sets exist; an empty set passes every feed.
            val timelineSets = App.getTimelineSets()!!
            if (timelineSets.isEmpty()) onSuccess(feeds)
            else onSuccess(feeds.filter { feed ->
                if (feed.timelineSets.isEmpty()) true
                else feed.timelineSets.any { feedTimelineSet -> timelineSets.contains(feedTimelineSet) }
            })
        }
        is FeedFailure -> onFailure(this)
    }

    fun map(transform: (List<FeedReference>) -> List<FeedReference>): FeedResult = when (this) {
        is FeedSuccess -> FeedSuccess(transform(feeds), metadata)
        is FeedFailure -> this
    }

    /** Keeps only the feeds visible for the current authorisation state.
     *
     *  An empty result becomes [FeedFailure.Type.NO_AUTHORISED_FEEDS].
     */
    fun filteredByAuthorisedFeeds(): FeedResult {
        // Failure in → failure out.
        if (this is FeedFailure) return this
        val filtered = map { feeds -> feeds.filter { it.isVisibleForAuthorisationState() } }
        // The check goes through fold, so it counts only feeds passing the timeline-set filter;
        // the returned result is not timeline-filtered.
        return if (filtered.fold({ it.isNotEmpty() }, { false })) filtered
        else FeedFailure(FeedFailure.Type.NO_AUTHORISED_FEEDS)
    }

    /**
     * No match yields an empty success, not a failure.
     */
    fun filteredById(id: String): FeedResult = map { timelines ->
        timelines.filter { feed -> id == feed.identifier }
    }

    private fun filteredByGroup(group: String?): FeedResult {
        if (this is FeedFailure) return this
        val filtered = map { timelines ->
            timelines.filter { feed -> feed.timelineGroups.contains(group) }
        }
        return if (filtered.fold({ it.isNotEmpty() }, { false })) filtered
        else FeedFailure(FeedFailure.Type.NO_FEEDS)
    }

    // authorised feeds belonging to the given group
    fun filteredByAuthorisedFeedsForGroup(group: String): FeedResult {
        // Authorisation runs first, so a group with no authorised feeds reports
        // NO_AUTHORISED_FEEDS rather than NO_FEEDS.
        return filteredByAuthorisedFeeds().filteredByGroup(group)
    }

    // Authorised feeds of a group, restricted to and ordered by the feed id list
    // stored in settings for that group. Without a stored list, all authorised
    // feeds of the group are returned.
    fun filteredByAuthorisedOrderedFeedsForGroup(group: String?): FeedResult {
        // A null or empty group fails before settings are read.
        if (group.isNullOrEmpty()) return FeedFailure(FeedFailure.Type.NO_FEEDS)
        val order = FeedReference.orderedFeedIdsFromSettings(group)
            ?: return filteredByAuthorisedFeedsForGroup(group)
        // feed id → its position in the stored list
        val order2 = order.withIndex().associate { it.value to it.index }
        // The group filter runs first here, so an empty group gives NO_FEEDS. Ids absent from the
        // stored list are dropped, which can leave an empty success. A repeated id takes its last
        // position, so [a, b, a] orders b before a.
        return filteredByGroup(group)
            .filteredByAuthorisedFeeds()
            .map { feeds ->
                feeds.filter { it.identifier in order2 }.sortedBy { order2[it.identifier] }
            }
    }
}
