/*
 * Reports whether the active bundle's preferred locale lays text out right to left, as a Boolean
 * or as a direction string.
 */
package com.altero.pugpigbolt.util

import android.text.TextUtils
import android.util.LayoutDirection
import com.altero.pugpigbolt.domain.BoltBundle

object LayoutDirectionUtils {

    @JvmStatic
    fun isRtl(): Boolean = LayoutDirection.RTL == TextUtils.getLayoutDirectionFromLocale(BoltBundle.activeBundle.preferredLocale)

    @JvmStatic
    fun directionString(): String = when (TextUtils.getLayoutDirectionFromLocale(BoltBundle.activeBundle.preferredLocale)) {
        // Any direction other than RTL, not just LTR, yields "ltr".
        LayoutDirection.RTL -> "rtl"
        LayoutDirection.LTR -> "ltr"
        else -> "ltr"
    }
}
