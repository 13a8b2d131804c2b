/*
 * Merges the callback lists for a url being downloaded into a new list, with the existing entries
 * first and then the added ones in iteration order. Duplicates are kept, so one identifier can
 * appear more than once.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.util.IRunnableWith2

import okhttp3.HttpUrl

    // Appends the new callbacks to the already registered ones
    internal object EditionLibraryDownloadClosure :
        (List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>, Iterable<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>) -> List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>> {
        override fun invoke(
            existing: List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>,
            added: Iterable<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>
        ): List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>> {
            return existing.plus(added)
        }
    }
