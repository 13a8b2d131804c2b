package com.altero.pugpigbolt.domain

import org.json.JSONObject

// variants — Kotlin's shape of a discriminated union
data class FeedSuccess(val feeds: List<FeedReference>, val metadata: JSONObject = JSONObject()) : FeedResult() {
    /**
     * Shows only the feed count, not the feeds or metadata.
     */
    override fun toString(): String = "Success(${feeds.size} feeds)"
}
