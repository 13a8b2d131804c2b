/*
 * Turns a file in the cache's on-disk format back into an OkHttp Response, and decides which
 * network responses may be stored. Cache checks cacheable before writing and calls
 * responseFromHTTPResponseFile both after writing and when fetching.
 */
@file:JvmName("CacheKt")

package com.altero.pugpigbolt.net

import java.io.File
import java.io.FileInputStream
import java.nio.channels.FileChannel
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.internal.http.StatusLine
import okhttp3.internal.http1.HeadersReader
import okio.buffer
import okio.source

val cacheableStatusCodes = setOf(200, 203, 204, 300, 301, 302, 303, 404, 405, 410, 414, 501)

fun responseFromHTTPResponseFile(file: File, request: Request, is304: Boolean): Result<Pair<Response, FileChannel>> {
    return try {
        // The stream stays open, because it backs the response body and its channel is handed to
        // the caller.
        val s = FileInputStream(file)
        // The file's modification time serves as both the receive time and Last-Modified, so age
        // is measured from when the file was written.
        val modificationDate = Date(file.lastModified())

        val source = s.source().buffer()
        val reader = HeadersReader(source)

        // For example, HTTP/1.1 200 OK gives protocol HTTP/1.1, code 200 and message OK.
        val parse = StatusLine.parse(reader.readLine())
        val headers = reader.readHeaders()

        val response = Response.Builder()
                .request(request)
                .protocol(parse.protocol)
                .code(parse.code)
                .message(parse.message)
                .headers(headers)
                .receivedResponseAtMillis(modificationDate.time)
                .setLastModified(modificationDate)
                .body(source.asResponseBody())
                .setIs304(is304)
                .build()

        Result.success(Pair(response, s.channel))
    } catch (e: Throwable) {
        // Any error, such as a missing file or a malformed head, is returned as a failure rather
        // than thrown.
        Result.failure(e)
    }
}

/**
 * For example, a 200 with max-age=60 qualifies; a response with no-cache or no-store, or with code
 * 206 or 500, does not.
 */
val Response.cacheable: Boolean
    get() = !this.cacheControl.noCache && !this.cacheControl.noStore && cacheableStatusCodes.contains(this.code)

/**
 * For example, 1_500_000_000 nanoseconds gives 1.5.
 */
val Long.nsInSeconds: Double
    get() = this.toDuration(DurationUnit.NANOSECONDS).toDouble(DurationUnit.SECONDS)
