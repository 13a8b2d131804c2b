/*
 * Parses, holds and applies ISO 8601 durations component by component. parse matches the text
 * against one pattern, turns each captured group into a long in the fixed order years, months,
 * weeks, days, hours, minutes, seconds, and stores them in a private array. get, addTo and
 * subtractFrom walk that array index by index against UNITS, so the two must keep the same order.
 * toString rebuilds the text from the non-zero components.
 */
package com.altero.pugpigbolt.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO 8601 duration kept as its separate components (years, months, weeks, days, hours, minutes, seconds),
 * so that "P2W" stays two weeks rather than fourteen days. toString() gives back the ISO 8601 form.
 */
public final class DateComponents implements TemporalAmount {

    /**
     * All seven components are zero, so toString gives "P0D" and addTo returns its argument
     * unchanged.
     */
    public static final TemporalAmount ZERO = new DateComponents(0, 0, 0, 0, 0, 0, 0);

    /**
     * Every component is optional and may carry a sign; the M before T captures months and the M
     * after T captures minutes. Matching ignores case, so "p1d" is accepted too.
     */
    private static final Pattern ISO_8601 = Pattern.compile(
            "P(?:([-+]?\\d+)Y)?(?:([-+]?\\d+)M)?(?:([-+]?\\d+)W)?(?:([-+]?\\d+)D)?" +
            "(?:T(?:([-+]?\\d+)H)?(?:([-+]?\\d+)M)?(?:([-+]?\\d+)S)?)?", Pattern.CASE_INSENSITIVE);

    private static final List<TemporalUnit> UNITS = Arrays.asList(
            ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.WEEKS, ChronoUnit.DAYS,
            ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS);

    private final long[] values;

    private DateComponents(long years, long months, long weeks, long days, long hours, long minutes, long seconds) {
        values = new long[] { years, months, weeks, days, hours, minutes, seconds };
    }

    /**
     * @return the duration, or null if the string is not an ISO 8601 duration such as "P1Y", "P3M", "P2W", "P1DT12H"
     */
    public static @Nullable TemporalAmount parse(@Nullable String string) {
        if (string == null) return null;

        String trimmed = string.trim();
        Matcher matcher = ISO_8601.matcher(trimmed);
        // "P" and a trailing "T" carry no component
        if (!matcher.matches() || trimmed.length() == 1 || trimmed.toUpperCase().endsWith("T")) {
            return null;
        }

        long[] parsed = new long[UNITS.size()];
        try {
            for (int i = 0; i < parsed.length; i++) {
                String group = matcher.group(i + 1);
                // A leading "+" is stripped before parseLong, so "P+3M" gives three months. A
                // value outside the long range throws, and the whole parse then returns null.
                parsed[i] = group != null ? Long.parseLong(group.startsWith("+") ? group.substring(1) : group) : 0;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new DateComponents(parsed[0], parsed[1], parsed[2], parsed[3], parsed[4], parsed[5], parsed[6]);
    }

    @Override
    public long get(TemporalUnit unit) {
        // Any unit outside the seven in UNITS, such as NANOS, throws rather than returning zero.
        int index = UNITS.indexOf(unit);
        if (index < 0) {
            throw new UnsupportedTemporalTypeException("Unsupported unit: " + unit);
        }
        return values[index];
    }

    @Override
    public List<TemporalUnit> getUnits() {
        return UNITS;
    }

    @Override
    public Temporal addTo(Temporal temporal) {
        for (int i = 0; i < values.length; i++) {
            // Components are applied from largest to smallest and zeros are skipped, so months
            // land before days; the order matters when adding a month clamps to a month's end.
            if (values[i] != 0) temporal = temporal.plus(values[i], UNITS.get(i));
        }
        return temporal;
    }

    @Override
    public Temporal subtractFrom(Temporal temporal) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0) temporal = temporal.minus(values[i], UNITS.get(i));
        }
        return temporal;
    }

    @Override
    public boolean equals(Object other) {
        // Components are compared one by one without normalising, so P2W and P14D are not equal.
        return other instanceof DateComponents && Arrays.equals(values, ((DateComponents) other).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder date = new StringBuilder("P");
        String[] dateDesignators = { "Y", "M", "W", "D" };
        for (int i = 0; i < 4; i++) {
            if (values[i] != 0) date.append(values[i]).append(dateDesignators[i]);
        }

        StringBuilder time = new StringBuilder();
        String[] timeDesignators = { "H", "M", "S" };
        for (int i = 0; i < 3; i++) {
            if (values[i + 4] != 0) time.append(values[i + 4]).append(timeDesignators[i]);
        }
        // "T" is written only when a time component is non-zero; one day and twelve hours gives
        // "P1DT12H".
        if (time.length() > 0) date.append('T').append(time);

        // With every component zero, only "P" would remain, so "P0D" is returned to keep the
        // output a valid duration.
        return date.length() == 1 ? "P0D" : date.toString();
    }
}
