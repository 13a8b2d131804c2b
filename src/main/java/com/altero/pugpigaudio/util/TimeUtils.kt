/*
 * Formats durations for display: getReadableTime gives a fixed clock form, the width-based
 * overloads give localized unit phrases through ICU MeasureFormat, and isUnset checks against the
 * player library's unset marker. All string forms use the player's locale and drop units above
 * their modulus, so hours wrap at 24 and days at 7.
 */
package com.altero.pugpigaudio.util

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit

import com.google.android.exoplayer2.C
import com.altero.pugpigaudio.domain.PugpigAudioPlayer

import java.util.concurrent.TimeUnit

object TimeUtils {
    /**
     * Utility function for altering the way we format time
     * It should be fixed format based on duration. Say for 3661000 milli it should be 01:01:01
     */

    fun getReadableTime(durationMillis: Long): String{
        return getReadableTime(durationMillis, TimeUnit.MILLISECONDS)
    }

    private fun getReadableTime(duration: Long, unit: TimeUnit): String {
        // Negative input yields an empty string, while zero formats as 00:00.
        if (duration < 0) {
            return ""
        }

        // Only SECONDS is converted; every other unit is treated as milliseconds.
        var timeInMilliSecond =  if (TimeUnit.SECONDS == unit) {
            duration * 1000
        } else {
            duration
        }

        // For 3725000 ms this gives 5 s, 2 min and 1 h, so "01:02:05"; 90000000 ms (25 h) wraps to
        // 1 hour and shows "01:00:00".
        val second = timeInMilliSecond / 1000 % 60
        val minutes = timeInMilliSecond / (1000 * 60) % 60
        val hours = timeInMilliSecond / (1000 * 60 * 60) % 24

        // The hour field is left out when hours is zero, which also happens at whole multiples of
        // 24 hours.
        return if (hours != 0L){
            String.format(PugpigAudioPlayer.getLocale(),"%02d:%02d:%02d", hours, minutes, second)
        }
        else{
            String.format(PugpigAudioPlayer.getLocale(),"%02d:%02d", minutes, second)
        }
    }

    /**
     * Returns an i18n-friendly `2 days 3 hours 4 minutes`, properly localized.
     */
    fun getReadableLongTime(duration: Long, unit: TimeUnit): String {
        return getReadableTime(duration, unit, MeasureFormat.FormatWidth.WIDE)
    }

    /**
     * Returns an i18n-friendly `2d 3h 4m`, properly localized.
     */
    fun getReadableAbbreviatedTime(duration: Long, unit: TimeUnit): String {
        return getReadableTime(duration, unit, MeasureFormat.FormatWidth.NARROW)
    }

    fun getReadableTime(duration: Long, unit: TimeUnit, width: MeasureFormat.FormatWidth): String {
        var duration = duration
        // Unlike the clock format, zero also returns an empty string here.
        if (duration <= 0) {
            return ""
        }
        if (TimeUnit.SECONDS == unit) {
            duration = duration * 1000
        }
        val second = duration / 1000 % 60
        val minutes = duration / (1000 * 60) % 60
        val hours = duration / (1000 * 60 * 60) % 24
        // For 93784000 ms this gives 1 day, 2 hours, 3 minutes and 4 seconds; the seconds are
        // dropped whenever a larger unit is non-zero.
        val days = duration / (1000 * 60 * 60 * 24) % 7
        val elapsed: String = if (days > 0) {
            MeasureFormat.getInstance(PugpigAudioPlayer.getLocale(), width)
                .formatMeasures(
                    Measure(days, MeasureUnit.DAY),
                    Measure(hours, MeasureUnit.HOUR),
                    Measure(minutes, MeasureUnit.MINUTE)
                )
        } else if (hours > 0) {
            MeasureFormat.getInstance(PugpigAudioPlayer.getLocale(), width)
                .formatMeasures(Measure(hours, MeasureUnit.HOUR), Measure(minutes, MeasureUnit.MINUTE))
        } else if (minutes > 0) {
            MeasureFormat.getInstance(PugpigAudioPlayer.getLocale(), width)
                .formatMeasures(Measure(minutes, MeasureUnit.MINUTE))
        } else {
            // Under one minute only the seconds are formatted, such as 45 for 45000 ms.
            MeasureFormat.getInstance(PugpigAudioPlayer.getLocale(), width)
                .formatMeasures(Measure(second, MeasureUnit.SECOND))
        }
        return elapsed
    }


    /**
     * Returns true if the duration is unset
     */
    @JvmStatic
    fun isUnset(durationMillis: Long): Boolean {
        return durationMillis == C.TIME_UNSET
    }


}
