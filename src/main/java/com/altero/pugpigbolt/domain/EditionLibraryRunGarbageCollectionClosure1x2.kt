/*
 * Finishes a garbage-collection pass once its keep list is ready: on success it logs the size and
 * asks the library's download cache to drop its oldest items while sparing the listed assets. A
 * failed keep list leaves the cache untouched.
 */
package com.altero.pugpigbolt.domain

import com.google.common.util.concurrent.FutureCallback
import com.altero.pugpigbolt.App

import okhttp3.HttpUrl

    class EditionLibraryRunGarbageCollectionClosure1x2 internal constructor(private val library: EditionLibrary) :
        FutureCallback<Set<HttpUrl>> {
        override fun onSuccess(keepList: Set<HttpUrl>) {
            App.getLog().i("GC will keep %d downloaded assets", keepList.size)
            // 200 MiB
            library.downloader.cache.reduceCacheSizeByRemovingOldestItems(209715200L, keepList)
        }

        override fun onFailure(t: Throwable) {
            // Failures are ignored
        }
    }
