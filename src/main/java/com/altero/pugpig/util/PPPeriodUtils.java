package com.altero.pugpig.util;

import android.text.TextUtils;

import com.altero.pugpig.products.lib.R;

import h.b.a.a_2;
import h.b.a.b_2;

public class PPPeriodUtils
{
	/**
	 * Transform a period into a periodicity string. Only one field
	 * is used: days, then months, then years, whichever is first positive.
	 */
	public static String cycleStringFromPeriod(b_2 interval)
	{
		String periodDescription = "";
		if (interval.b() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.cycle_day, interval.b(), interval.b());
		}
		else if (interval.c() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.cycle_month, interval.c(), interval.c());
		}
		else if (interval.d() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.cycle_year, interval.d(), interval.d());
		}
		else
		{
			periodDescription = "non-positive cycle";
		}
		return periodDescription;
	}

	/**
	 * Transform a period into a duration string. Only one field
	 * is used: days, then months, then years, whichever is first positive.
	 */
	public static String durationStringFromPeriod(b_2 interval)
	{
		String periodDescription = "";
		if (interval.b() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.duration_day, interval.b(), interval.b());
		}
		else if (interval.c() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.duration_month, interval.c(), interval.c());
		}
		else if (interval.d() > 0)
		{
			periodDescription = StringUtils.getLocalisableQuantityString(R.plurals.duration_year, interval.d(), interval.d());
		}
		else
		{
			periodDescription = "non-positive duration";
		}
		return periodDescription;
	}

	public static boolean isPositive(b_2 period)
	{
		return !period.e() && !period.f();
	}

	/**
	 * Get an {@link b_2} from an ISO 8601 duration
	 * @param isoDuration the ISO 8601 duration
	 * @param defaultPeriod the default period to use as a fallback if <code>isoDuration</code> is <code>null</code>,
	 * 		empty, or unparseable
	 * @return the {@link b_2} for <code>isoDuration</code>,
	 * 		or <code>defaultPeriod</code> if <code>isoDuration</code> is <code>null</code>, empty, or unparseable
	 */
	public static b_2 periodFromString(String isoDuration, b_2 defaultPeriod)
	{
		if (!TextUtils.isEmpty(isoDuration))
		{
			try
			{
				return b_2.h(isoDuration);
			}
			catch (a_2 ise)
			{
				// fall-through
			}
		}

		return defaultPeriod;
	}
}
