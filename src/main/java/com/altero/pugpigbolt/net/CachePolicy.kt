package com.altero.pugpigbolt.net

enum class CachePolicy {
    // don't cache at all
    IGNORE_CACHE,

    // cache and use according to negotiation as per HTTP standard
    HTTP_STANDARD,

    // fallback on cache on network error even if appears stale or negotiation fails even if stale
    HTTP_STANDARD_STALE_FALLBACK,

    // serve cached content even if stale, and revalidate it when stale
    STALE_WHILE_REVALIDATE;

    fun canServe(stale: Boolean): Boolean {
        return when (this) {
            IGNORE_CACHE -> false
            // The standard policies serve only fresh entries.
            HTTP_STANDARD, HTTP_STANDARD_STALE_FALLBACK -> !stale
            // Stale entries are still served, and shouldRevalidate reports true for them.
            STALE_WHILE_REVALIDATE -> true
        }
    }

    fun shouldRevalidate(stale: Boolean): Boolean {
        // Every policy except IGNORE_CACHE revalidates exactly when the entry is stale.
        return when (this) {
            IGNORE_CACHE -> false
            HTTP_STANDARD -> stale
            HTTP_STANDARD_STALE_FALLBACK -> stale
            STALE_WHILE_REVALIDATE -> stale
        }
    }

    val canServeIfError: Boolean
        get() = when (this) {
            IGNORE_CACHE -> false
            HTTP_STANDARD -> false
            // Only this policy falls back to a stale entry when the network fails.
            HTTP_STANDARD_STALE_FALLBACK -> true
            STALE_WHILE_REVALIDATE -> false
        }
}
