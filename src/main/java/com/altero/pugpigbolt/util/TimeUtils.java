/*
 * Parses text durations into java.time amounts and tests whether such an amount has passed since a
 * given instant. Blank strings give null, or the caller's default for the two-argument period
 * parser. The two-argument elapsed check uses the current time and the system zone, then delegates
 * to the four-argument form, which does the arithmetic.
 */
package com.altero.pugpigbolt.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;

public class TimeUtils
{
	public static @Nullable TemporalAmount temporalAmountFromString(@Nullable String durationString) {
		if (!TextUtils.isEmpty((durationString))) {
			return DateComponents.parse(durationString);
		} else {
			return null;
		}
	}

	public static Period periodFromString(@Nullable String periodString, @NonNull Period defaultValue) {
		// A blank or unparseable string falls back, so "" or "P1X" returns defaultValue.
		Period parsed = periodFromString(periodString);
		return parsed != null ? parsed : defaultValue;
	}

	public static @Nullable Period periodFromString(@Nullable String periodString) {
		if (!TextUtils.isEmpty((periodString))) {
			try {
				// A malformed period raises DateTimeParseException, a DateTimeException subclass,
				// and yields null.
				return Period.parse(periodString);
			} catch(DateTimeException ex) {
				return null;
			}
		} else {
			return null;
		}
	}

	public static boolean isPositive(@Nullable TemporalAmount temporalAmount) {
		if (temporalAmount == null) {
			return false;
		}
		// Any single positive unit is enough, so a mixed amount like P1M-5D counts as positive.
		for (TemporalUnit unit : temporalAmount.getUnits()) {
			if (temporalAmount.get(unit) > 0) { return true; }
		}
		return false;
	}

	public static boolean hasElapsedAmountSinceInstant(@NonNull TemporalAmount elapsedAmount, @Nullable Instant fromUtcInstant) {
		return hasElapsedAmountSinceInstant(ZonedDateTime.now(), elapsedAmount, fromUtcInstant, ZoneId.systemDefault());
	}

	public static boolean hasElapsedAmountSinceInstant(@NonNull ZonedDateTime now, @NonNull TemporalAmount elapsedAmount, @Nullable Instant fromInstant, @NonNull ZoneId fromInstantZone) {
		if(fromInstant == null || elapsedAmount == null) return false;

		ZonedDateTime start = ZonedDateTime.ofInstant(fromInstant, fromInstantZone);
		// Adding in the given zone matters for day and month units, which follow local calendar
		// and daylight-saving rules.
		ZonedDateTime end = start.plus(elapsedAmount);

		// Strictly before: when end equals now exactly, the amount has not yet elapsed.
		return end.isBefore(now);
	}
}
