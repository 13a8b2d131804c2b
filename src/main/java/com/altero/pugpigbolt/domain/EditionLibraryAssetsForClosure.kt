package com.altero.pugpigbolt.domain

import okhttp3.HttpUrl

    // Selects the asset set from an (assets, flag) pair
    internal object EditionLibraryAssetsForClosure : (Pair<Set<HttpUrl>, Boolean>) -> Set<HttpUrl> {
        override fun invoke(pair: Pair<Set<HttpUrl>, Boolean>): Set<HttpUrl> {
            // Only the asset set is passed on; the flag is ignored.
            return pair.first
        }
    }
