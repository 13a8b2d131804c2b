package com.altero.pugpigbolt.net

/**
 * Describes what initiated a download
 */

enum class DownloadMethod {
    Heuristic,

    User,

    Push;
}
