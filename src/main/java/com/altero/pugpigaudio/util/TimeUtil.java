/*
 * Formats a positive duration, given in milliseconds or seconds, as short display text; zero or
 * negative input gives an empty string.
 */
package com.altero.pugpigaudio.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {
    public static String getReadableAbbreviatedTime(long timeInMillis, TimeUnit unit) {
        if (timeInMillis <= 0) {
            return "";
        }
        else {
            if (TimeUnit.SECONDS == unit) {
                // Only SECONDS is converted; every other unit is read as milliseconds.
                timeInMillis *= 1000;
            }
            // Holds the seconds within the current minute: 3725000 ms gives 5, with minutes 2 and
            // hours 1.
            long milliseconds = timeInMillis / 1000 % 60;
            long minutes = timeInMillis / (1000 * 60) % 60;
            long hours = timeInMillis / (1000 * 60 * 60) % 24;
            // Days are taken modulo 7, so 8 days shows as 1d.
            long days = timeInMillis / (1000 * 60 * 60 * 24) % 7;

            String time;
            // 3725000 ms gives "1h 2m"; 45000 ms has no minutes and falls through to "45s".
            if (days > 0) {
                time = String.format(Locale.US, "%dd %dh %dm", days, hours, minutes);
            }
            else if (hours > 0) {
                time = String.format(Locale.US, "%dh %dm", hours, minutes);
            }
            else if (minutes > 0) {
                time = String.format(Locale.US, "%dm", minutes);
            }
            else {
                time = String.format(Locale.US, "%ds", milliseconds);
            }
            return time;
        }
    }

    public static String getReadableTime(long timeInMillis) {
        return getReadableTime(timeInMillis, TimeUnit.MILLISECONDS);
    }

    public static String getReadableTime(long timeInMillis, TimeUnit unit) {
        if (timeInMillis <= 0) {
            return "";
        }
        else {
            if (TimeUnit.SECONDS == unit) {
                timeInMillis *= 1000;
            }
            long milliseconds = timeInMillis / 1000 % 60;
            long minutes = timeInMillis / (1000 * 60) % 60;
            // Hours wrap at 24 and there is no day field, so whole days are not shown.
            long hours = timeInMillis / (1000 * 60 * 60) % 24;

            String time;
            // 3725000 ms formats as "01:02:05"; under an hour, 125000 ms gives "02:05".
            if (hours != 0) {
                time = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, milliseconds);
            }
            else  {
                time = String.format(Locale.US, "%02d:%02d", minutes, milliseconds);
            }
            return time;
        }
    }
}
