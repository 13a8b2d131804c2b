@file:JvmName("DateKt")

package com.altero.pugpigbolt.net

import java.util.Date

/**
 * Calculates interval in seconds between dates
 */

fun Date.timeIntervalSince(another: Date): Long {
    // Division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1.
    return (this.time - another.time) / 1000
}
