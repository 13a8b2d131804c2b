/*
 * Holds a timeout in seconds and milliseconds; distantFuture means none.
 */
package com.altero.pugpigbolt.net

data class Timeout(val seconds: Long) {
    val millis: Long = seconds * 1000

    companion object {
        @JvmField
        val distantFuture = Timeout(Long.MAX_VALUE)
    }
}
