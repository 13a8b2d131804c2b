/*
 * Merges the per-edition keep lists into one set for garbage collection. Each input entry lines up
 * by position with currentDownloadedIdentifiers, so a null at index i logs the identifier at i and
 * adds nothing to the set.
 */
package com.altero.pugpigbolt.domain

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigbolt.App

import okhttp3.HttpUrl

    internal class EditionLibraryRunGarbageCollectionFutureKeepListClosure1x2(private val currentDownloadedIdentifiers: List<String>) :
        (List<Set<HttpUrl>?>) -> ListenableFuture<Set<HttpUrl>> {
        override fun invoke(input: List<Set<HttpUrl>?>): ListenableFuture<Set<HttpUrl>> {
            val additional = mutableSetOf<HttpUrl>()

            for ((index, keepList) in input.withIndex()) {
                if (keepList != null) {
                    additional.addAll(keepList)
                } else {
                    App.getLog().i("GC will clear not found %s", currentDownloadedIdentifiers[index])
                }
            }
            // The set is already complete, so it is wrapped in a completed future. An empty or
            // all-null input yields an empty set.
            return Futures.immediateFuture<Set<HttpUrl>>(additional)
        }

    }
