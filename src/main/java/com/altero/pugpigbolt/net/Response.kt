/*
 * Adds cache bookkeeping to OkHttp responses. Two private headers record a last-modified stamp and
 * a 304 flag; extension properties read them back and builder helpers write them. wasStaleAt
 * decides freshness from the max-age, Expires, Age and Date headers.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.util.IntegerUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Response
import okhttp3.internal.UTC

private const val is304XPugpigHeader = "X-Pugpig-Cache-Is-304"
private const val lastModifiedXPugpigHeader = "X-Pugpig-Cache-LastModified"

/**
 * A missing or unparseable header yields the epoch, Date(0).
 */
val Response.lastModified: Date
    get() = headers.getDate(lastModifiedXPugpigHeader) ?: Date(0)

fun Response.Builder.setLastModified(date: Date): Response.Builder {
    return header(lastModifiedXPugpigHeader, date.toHttpDateString())
}

/**
 * No header, or any value other than "true" ignoring case, reads as false.
 */
val Response.is304: Boolean
    get() = headers.get(is304XPugpigHeader).toBoolean()

fun Response.Builder.setIs304(is304: Boolean): Response.Builder {
    return header(is304XPugpigHeader, is304.toString())
}

// Responses without any age information count as stale.
fun Response.wasStaleAt(time: Date): Boolean {
    val responseMaxAgeSeconds = cacheControl.maxAgeSeconds
    // The lifetime starts from max-age. When max-age is absent, zero or negative, the lifetime can
    // later come from Expires minus Date.
    var heuristicFreshnessLifetimeSeconds = if (responseMaxAgeSeconds > 0) responseMaxAgeSeconds else 0

    var staleness = 0

    val ageString = headers.get("Age")
    val age = if (ageString != null) IntegerUtils.parse(ageString, 0) else 0

    // Example: Age 100, max-age 600 and no Date header give staleness 100, which is at most 600,
    // so the response is fresh. With Age 0 and no Date, staleness stays 0 and the response counts
    // as stale.
    if (ageString != null && age > 0) {
        staleness = age
        val lastSeenStaleness = -lastModified.timeIntervalSince(time)
        if (lastSeenStaleness > 0) {
            staleness += lastSeenStaleness.toInt()
        }
    }

    val dateHeaderValue = headers.getDate("Date")
    if (dateHeaderValue != null) {
        val dateHeaderAge = -dateHeaderValue.timeIntervalSince(time)
        val apparentReceivedAge = maxOf(dateHeaderAge, 0L).toInt()
        // The larger of the two age estimates wins.
        staleness = maxOf(staleness, apparentReceivedAge)
    }

    if (dateHeaderValue != null && heuristicFreshnessLifetimeSeconds == 0) {
        val expiresValue = headers.getDate("Expires")
        if (expiresValue != null) {
            heuristicFreshnessLifetimeSeconds = expiresValue.timeIntervalSince(dateHeaderValue).toInt()
        }
    }

    val isFresh = staleness != 0 && staleness <= heuristicFreshnessLifetimeSeconds
    return !isFresh
}

/**
 * Each thread gets its own formatter because SimpleDateFormat holds mutable state. Strict parsing
 * in UTC with a US locale keeps the RFC 1123 text stable.
 */
private val STANDARD_DATE_FORMAT = object : ThreadLocal<DateFormat>() {
    override fun initialValue(): DateFormat {
        val rfc1123: DateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        rfc1123.isLenient = false
        rfc1123.timeZone = UTC
        return rfc1123
    }
}

private fun Date.toHttpDateString(): String = STANDARD_DATE_FORMAT.get().format(this)
