package com.altero.pugpig.util;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;

public class DateUtils {

    /** yyyy-MM-dd, then optionally 'T'HH:mm[:ss[.fraction]] and an offset (Z, +hh:mm or +hhmm); no offset means UTC. */
    private static final DateTimeFormatter ISO8601 = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart()
            .appendLiteral('T')
            .appendValue(ChronoField.HOUR_OF_DAY, 2).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .optionalStart().appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .optionalEnd()
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .optionalEnd()
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
            .toFormatter();

    /** The date of an ISO 8601 (RFC 3339) date-time such as 2024-03-01T09:30:00Z; null if the string is not one. */
    public static Date parseISO8601DateTime(String string) {
        if (string == null)
            return null;
        try {
            return new Date(ISO8601.parse(string.trim(), OffsetDateTime::from).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The date relative to now, in the device's language ("5 minutes ago", "in 2 days", "Yesterday"...). */
    public static String relativeTimeString(Date date) {
        if (date == null)
            return null;
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
