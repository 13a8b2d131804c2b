/*
 * A URI is local only when its scheme is file; a string is shareable only when it is non-empty and
 * not local.
 */
package com.altero.pugpigaudio.util

import android.net.Uri

object AudioUriUtils {
    fun isLocalFile(uri: Uri?): Boolean {
        return uri != null && uri.scheme != null && uri.scheme == "file"
    }

    fun isShareable(uri: String?): Boolean {
        return !uri.isNullOrEmpty() && !isLocalFile(Uri.parse(uri))
    }
}
