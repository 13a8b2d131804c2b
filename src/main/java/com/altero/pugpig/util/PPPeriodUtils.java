package com.altero.pugpig.util;

import android.text.TextUtils;

import com.altero.pugpig.products.lib.R;

import org.threeten.bp.DateTimeException;
import org.threeten.bp.Period;

public class PPPeriodUtils
{
	/**
	 * Transform a period into a periodicity string. Only one field
	 * is used: days, then months, then years, whichever is first positive.
	 */
	public static String cycleStringFromPeriod(Period interval)
	{
		String periodDescription = "";
		// The fields are read as stored, not normalised. P1Y2M uses months (2), and P14M uses 14
		// months rather than 1 year.
		if (interval.getDays() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.cycle_day, interval.getDays(), interval.getDays());
		}
		else if (interval.getMonths() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.cycle_month, interval.getMonths(), interval.getMonths());
		}
		else if (interval.getYears() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.cycle_year, interval.getYears(), interval.getYears());
		}
		else
		{
			// Reached when days, months and years are all zero or negative, e.g. P0D or P-1M.
			periodDescription = "non-positive cycle";
		}
		return periodDescription;
	}

	/**
	 * Transform a period into a duration string. Only one field
	 * is used: days, then months, then years, whichever is first positive.
	 */
	public static String durationStringFromPeriod(Period interval)
	{
		String periodDescription = "";
		if (interval.getDays() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.duration_day, interval.getDays(), interval.getDays());
		}
		else if (interval.getMonths() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.duration_month, interval.getMonths(), interval.getMonths());
		}
		else if (interval.getYears() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.duration_year, interval.getYears(), interval.getYears());
		}
		else
		{
			periodDescription = "non-positive duration";
		}
		return periodDescription;
	}

	public static boolean isPositive(Period period)
	{
		// isNegative is true if any one unit is negative, so P1M-1D is not positive.
		return !period.isNegative() && !period.isZero();
	}

	/**
	 * Get an {@link Period} from an ISO 8601 duration
	 * @param isoDuration the ISO 8601 duration
	 * @param defaultPeriod the default period to use as a fallback if <code>isoDuration</code> is <code>null</code>,
	 * 		empty, or unparseable
	 * @return the {@link Period} for <code>isoDuration</code>,
	 * 		or <code>defaultPeriod</code> if <code>isoDuration</code> is <code>null</code>, empty, or unparseable
	 */
	public static Period periodFromString(String isoDuration, Period defaultPeriod)
	{
		if (!TextUtils.isEmpty(isoDuration))
		{
			try
			{
				// Accepts ISO forms such as "P1Y2M3D". Weeks are stored as days, so "P2W" becomes
				// 14 days.
				return Period.parse(isoDuration);
			}
			catch (DateTimeException ise)
			{
				// fall-through
			}
		}

		return defaultPeriod;
	}
}
