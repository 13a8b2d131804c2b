/*
 * Static text helpers for the app. They parse "key: value; ..." property strings, look up
 * localized text by the entry name of an Android resource id, and turn elapsed milliseconds into
 * plural-aware relative phrases. They also put plain or HTML text into TextViews and do small
 * number and version checks. Resource lookups go through stringName, which records the entry name
 * in lastStringRes so that userFormat can name a resource when a format fails. The time phrases
 * read UTC calendar fields as offsets from the epoch and take their plurals from
 * Application.context() resources.
 */
package com.altero.pugpig.util;

import android.content.res.Resources;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UnknownFormatConversionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PPStringUtils {

    /**
     * Used with a limit of 2, so only the first colon splits: "a:b:c" gives key "a" and value
     * "b:c".
     */
    private final static Pattern _colonSplit = Pattern.compile(":");

	/**
	 * Compiled lazily on the first call of removeUnwantedLeadingSlashes.
	 */
	private static Pattern removeUnwantedLeadingSlashes;
    /**
     * Entry name from the most recent stringName call, even an empty one; userFormat reads it only
     * for its error report.
     */
    private static String lastStringRes = "";

    /**
     * Millisecond units for getShortDurationString; YEAR is a fixed 365 days.
     */
    private static final long SECOND = 1000;
    private static final long MINUTE = SECOND * 60;
    private static final long HOUR   = MINUTE * 60;
    private static final long DAY    = HOUR * 24;
    private static final long YEAR   = DAY * 365;

    /**
     * Each direct Dictionary value in the map returned by map() becomes a JSONObject, then the
     * whole map is serialised. Replacing the values of existing keys does not change the map's
     * structure, so the keySet iteration is not disturbed.
     */
    static String JSONStringFromDictionary(Dictionary dictionary) {
        HashMap<String,Object> dict = dictionary.map();

        Iterator i = dict.keySet().iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            Object v = dict.get(key);
            if (v instanceof Dictionary) {
                dict.put(key, new JSONObject( ((Dictionary) v).map() ) );
            }
        }

        JSONObject json = new JSONObject(dict);

        return json.toString();
    }

    /**
     * Example: "Color: 'red'; Size" gives key "color" with value "red" and key "size" with value
     * "". Null input returns null, not an empty Dictionary.
     */
    public static Dictionary dictionaryFromPugpigPropertyString(String aPugpigPropertyString) {
        if (aPugpigPropertyString != null) {
            Dictionary result = new Dictionary();

            for (String element : StringUtils.componentsSeparatedByString(aPugpigPropertyString, ";")) {
                String[] keyArr = _colonSplit.split(element, 2);
                // Skips elements with nothing before the colon, such as the empty piece after a
                // trailing semicolon.
                if (keyArr.length > 0 && keyArr[0].length() > 0) {
                    String key=keyArr[0];
                    // Keys are lower-cased with the default locale and then trimmed, so lookups
                    // must use lower-case names.
                    key = StringUtils.stringByTrimmingWhitespaceCharacters(key.toLowerCase(Locale.getDefault()));

                    String val = (keyArr.length == 1) ? "" :
                                 stripWrappingQuotes(StringUtils.stringByTrimmingWhitespaceCharacters(keyArr[1]));

                    result.setObject(val, key);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Removes one pair of matching single or double quotes; a mixed pair or a lone quote is
     * returned unchanged.
     */
    private static String stripWrappingQuotes(String s) {
        if (s != null && s.length() >= 2) {
            boolean check = (s.startsWith("'") && s.endsWith("'")) ||
                            (s.startsWith("\"") && s.endsWith("\""));

            if (check)
                return s.substring(1, s.length()-1);
        }
        return s;
    }

	/**
	 * Goes from the id to its entry name and then to the localized text; the result is never null.
	 */
	public static String get(int stringRes) {
        return getLocalizedString(stringName(stringRes), "");
    }

	public static CharSequence getCharSequence(int stringRes) {
        return getLocalizedCharSequence(stringName(stringRes), "");
    }

	/**
	 * Reads aDate as a length of time after the epoch and compares UTC calendar fields at 0 and at
	 * aDate. With the same year and month the result is in days: 5 days lands on January 6, 1970,
	 * and 6 − 1 = 5 days.
	 */
	public static String getDurationString(long aDate) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);

		int fdayNum = cal.get(Calendar.DAY_OF_YEAR);
		int fmonthNum = cal.get(Calendar.MONTH);
		int fyearNum = cal.get(Calendar.YEAR);

		cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(aDate);

		int ldayNum = cal.get(Calendar.DAY_OF_YEAR);
		int lmonthNum = cal.get(Calendar.MONTH);
		int lyearNum = cal.get(Calendar.YEAR);

		int months = 0;
		int days = 0;

		if (fyearNum == lyearNum) {
			if (fmonthNum == lmonthNum) {
				days = ldayNum - fdayNum;
				return Application.context().getResources()
									 .getQuantityString(R.plurals.period_days, 
												  		days, days);
			}
			else {
				// Same year, different month: 45 days lands on February 15, giving 1 month.
				months = lmonthNum - fmonthNum;
				return Application.context().getResources()
									.getQuantityString(R.plurals.period_months, 
												  		months, months);
			}
		}
		else {
			// Twelve months per year (the least maximum of MONTH is 11) plus the month difference.
			// 400 days lands on February 5, 1971, giving 1 × 12 + 1 − 0 = 13 months; leftover days
			// are dropped.
			months = ((lyearNum - fyearNum) * (cal.getLeastMaximum(Calendar.MONTH) + 1)) + lmonthNum - fmonthNum;
			return Application.context().getResources()
								 .getQuantityString(R.plurals.period_months, 
											  		months, months);
		}
	}

    public static CharSequence getLocalizedCharSequence(String aKey) {
        return getLocalizedString(aKey, "");
	}

	public static CharSequence getLocalizedCharSequence(String aKey, String aDefault) {
		return getLocalizedString(aKey, aDefault);
	}

	/**
	 * Returns the localised string for the given key,
	 * or an empty string if none is available.
	 */
	private static String getLocalizedString(String key, String def) {
        // A null from the lookup becomes "", so callers can use isEmpty or toString without
        // checks.
        String result = StringUtils.getLocalizedString(key, def);
		if (result == null) {
			result = "";
		}
		return result;
	}

	/**
	 * Looks up the string with the id "<name of serviceKey>_<indexVar>".
	 */
	public static String getLocalizedStringIndexed(int serviceKey, Object indexVar) {
		// Example: an id whose entry name is "menu_title", with indexVar 2, builds the key
		// "menu_title_2".
		String key = StringUtils.machineFormat("%s_%s", stringName(serviceKey), indexVar);

		return getLocalizedString(key, "");
	}

	/**
	 * Under a minute gives "now", and so does a future date, since the difference is then
	 * negative. Under an hour gives a minute count. While the elapsed time, placed on the epoch,
	 * stays within 1970, it gives "today" with the time, a day count, or a week count under three.
	 * Anything else uses the short absolute date.
	 */
	public static String getRelativeStringSince(Date aDate) {

		Resources res = Application.context().getResources();

		long diff = System.currentTimeMillis() - aDate.getTime();

		int minutes = (int) (diff / 1000 / 60);

		if (minutes < 1) {
			return PPStringUtils.get(R.string.pugpig_relative_date_now);
		}
		else if (minutes < 60) {
			return res.getQuantityString(R.plurals.pugpig_relative_date_minutes,
										 minutes,
										 minutes);
		}
		else {
			// If our difference from now is less than a year, then do relative phrasing of days/weeks
			// otherwise do absolute date
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			now.setTimeInMillis(0);
			
			Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Elapsed time as a UTC date after the epoch; its year is still 1970 only if less than
			// one calendar year has passed.
			date.setTime(new Date(diff));
			
			if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
				// DAY_OF_YEAR is 1-based, so 3 days and 2 hours elapsed lands on January 4 and
				// gives 3 days.
				int days = date.get(Calendar.DAY_OF_YEAR) - 1;
				
				// Only reached after at least an hour, so this covers 1 to 24 hours ago; the time
				// shown is aDate's own time in the default time zone.
				if (days < 1) { // Is it today?
					java.text.DateFormat df = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
					return PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_relative_date_today), df.format(aDate));
				}
				else if (days < 7) {
					return res.getQuantityString(R.plurals.pugpig_relative_date_days,
												 days,
												 days);
				}
				else {
					// WEEK_OF_YEAR follows the default locale's week rules. Counts of 3 or more,
					// or an empty plural, fall through to the absolute date.
					int weeks = date.get(Calendar.WEEK_OF_YEAR) - 1;
					String yesterday = res.getQuantityString(R.plurals.pugpig_relative_date_weeks,
														 	 weeks,
														 	 weeks);
					if (!TextUtils.isEmpty(yesterday) && weeks < 3) { // This version displays anything between 0-2 weeks ago
						return yesterday;
					}
				}
			}
			java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
			return PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_relative_date_on_date), df.format(aDate));
		}
	}

	/**
	 * Compact age of a timestamp in milliseconds. 90 000 ms ago gives "1m" and 3 hours ago gives
	 * "3h", since each unit is cut by integer division. A timestamp in the future gives "1m".
	 */
	public static String getShortDurationString(long duration) {
		String tmpDiff = null;
		Date now = new Date();
		long diff = now.getTime() - duration;

		if (diff < 0) {
			tmpDiff = PPStringUtils.userFormat("1m");
		}
		else if (diff < MINUTE) {
			tmpDiff = PPStringUtils.userFormat("%ds", diff / SECOND);
		}
		else if (diff < HOUR) {
			tmpDiff = PPStringUtils.userFormat("%dm", diff / MINUTE);
		}
		else if (diff < DAY) {
			tmpDiff = PPStringUtils.userFormat("%dh", diff / HOUR);
		}
		else if (diff < YEAR) {
			tmpDiff = PPStringUtils.userFormat("%dd", diff / DAY);
		}
		else {
			tmpDiff = PPStringUtils.userFormat("%dy", diff / YEAR);
		}

		return tmpDiff;
	}

	/**
	 * Any failure, including null, "12a" or " 12" with a space, returns aDefault.
	 */
	public static int intFromString(String aString, int aDefault) {
		try {
			aDefault = Integer.parseInt(aString);
		} 
		catch (Exception e) {}

		return aDefault;
	}

	public static boolean isNullOrEmpty(String s) {
		return (s == null || s.length() == 0);
	}

	/**
	 * The empty string is neither null nor whitespace here, so "" returns false while "  " returns
	 * true.
	 */
	public static boolean isNullOrWhitespace(String s) {
		return (s == null || isWhitespace(s));
	}

	private static boolean isWhitespace(String s) {
		int length = s.length();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				if (!Character.isWhitespace(s.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same rule as intFromString: any parse failure returns aDefault.
	 */
	public static long longFromString(String aString, long aDefault) {
		try {
			aDefault = Long.parseLong(aString);
		} 
		catch (Exception e) {}

		return aDefault;
	}

	// Only text starting with "<html" is parsed as HTML
	public static Spanned processIfHTML(String html) {
        Spanned strText;
        // The prefix check is case-sensitive and allows no leading whitespace.
        if (html != null && html.startsWith("<html")) {
			// Below Android N, two line breaks are inserted before each closing list item tag;
			// from N on, the HTML is passed unchanged.
			strText = DeprecatedUtils.fromHtml((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ?
													html.replace("</li>", "<br><br></li>") : html);
        }
        else {
            strText = new SpannableString(html);
        }
        return strText;
    }

	/**
	 * Collapses two or more slashes at the very start into one: "///a/b" becomes "/a/b", while
	 * "/a" and "a//b" are unchanged.
	 */
	public static String removeUnwantedLeadingSlashes(String s) {
		if (removeUnwantedLeadingSlashes == null) {
			removeUnwantedLeadingSlashes = Pattern.compile("^/{2,}");
		}

		Matcher matcher = removeUnwantedLeadingSlashes.matcher(s);
		return matcher.replaceFirst("/");
	}

	/**
	 * Null text leaves the view untouched. Otherwise the text is set and LinkMovementMethod makes
	 * its links tappable.
	 */
	public static TextView setHTML(TextView view, String text) {
        if (text != null) {
			// Linkify.ALL is the union of the web, email, phone and map flags; the 0xf mask keeps
			// only those bits.
			int maskAll = (Linkify.ALL & 0xf);

			if ((view.getAutoLinkMask() & maskAll) == maskAll && text.toLowerCase().contains("<a ")) {
				//The mask is set to link up all detectable links (ALL).
				//However, the HTML provided also contains an <a> link so we don't want to auto-link stuff.
				//This is because otherwise the detected text (e.g. email address) can be of a different format
				//than the href (e.g. same email address without domain) which leads to broken behaviour if one is tapped.
				view.setAutoLinkMask(0);
			}

            view.setText(PPStringUtils.processIfHTML(text));
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return view;
    }

    /**
     * With autoHide, an empty lookup result hides the view with GONE and any other result shows
     * it; the text is set either way.
     */
    private static TextView setHTML(String key, TextView view, boolean autoHide) {
        String text = PPStringUtils.getLocalizedString(key, "");
        if (autoHide) {
            view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return setHTML(view, text);
    }

    /**
     * Goes from the id to its entry name and then to the localized text; visibility follows
     * whether that text is empty.
     */
    public static void setHTML(int stringRes, TextView aTextView) {
        setLocalizedHTML(stringName(stringRes), aTextView);
	}

    public static TextView setLocalizedHTML(CharSequence localizedText, TextView textView) {
        // An empty text still gets set, leaving a GONE view with empty content.
        textView.setVisibility(TextUtils.isEmpty(localizedText) ? View.GONE : View.VISIBLE);
        return setHTML(textView, localizedText.toString());
    }

    public static TextView setLocalizedHTML(String localisationKey, TextView textView) {
        CharSequence string = PPStringUtils.getLocalizedCharSequence(localisationKey);
        return setLocalizedHTML(string, textView);
    }

    /**
     * Views that are not TextViews are ignored.
     */
    public static void setTextView(int nStringRes, View aView) {
		if (aView instanceof TextView) {
			((TextView)aView).setText(get(nStringRes));
		}
	}

	/**
	 * Cuts at the last dot: "archive.tar.gz" becomes "archive.tar", ".hidden" becomes "", and
	 * "notes" is unchanged. Null and "" are returned as given.
	 */
	public static String stringByRemovingFileExtension(String aString) {
		if (aString != null && !aString.isEmpty()) {
			int i = aString.lastIndexOf('.');
			if (i != -1) {
				aString = aString.substring(0, i);
			}
		}
		return aString;
	}

	/**
	 * Returns the entry name of a resource id, the name that follows R.string in code. A missing
	 * context or an unknown id gives "".
	 */
	public static String stringName(int aSwarmResource) {
		String result = "";

		try {
			result = Application.context() != null ?
					 Application.context().getResources().getResourceEntryName(aSwarmResource) : "";
		} 
		catch (Resources.NotFoundException nfe) {
			// leave the result as being an empty string
		}

		result = result != null ? result : "";
        // Recorded for userFormat's error report, even when empty.
        lastStringRes = result;
		return result;
	}

	public static Size stringSizeWithFont(String aString, Font aFont, Size aSize) {
		return StringUtils.stringSizeWithFont(aString, aFont, aSize);
	}

	public static Size stringSizeWithLabel(String aString, Label aLabel, Size aSize) {
		return StringUtils.stringSizeWithLabel(aString, aLabel, aSize);
	}

	public static Size stringSizeWithLabel(Label aLabel, Size aSize) {
		return StringUtils.stringSizeWithLabel(aLabel, aSize);
	}

	public static Size stringSizeWithLabel(Label aLabel) {
		// The Integer.MAX_VALUE bounds measure the label with no width or height limit.
		return StringUtils.stringSizeWithLabel(aLabel, new Size(Integer.MAX_VALUE, Integer.MAX_VALUE));
	}

	/*
	 * Formats with the default locale; an unknown conversion is reported and the format is returned as is.
	 */
	public static String userFormat(String format, Object... args) {
        // Other format errors, such as a missing argument, are not caught and reach the caller.
        String result = format;
        try {
            result = String.format(Locale.getDefault(),
                                   format,
                                   args);
        } catch (UnknownFormatConversionException e) {
            // The report names lastStringRes, the last resource resolved through stringName, which
            // may not be where this format came from.
            KGAnalyticsManager.sharedInstance()
                              .trackDeveloperEvent(String.format(Locale.US,"String format ERROR: '%s' [Check resource: '%s'?]", format, lastStringRes));
        }

        return result;
	}

	/*
	 * Compares dotted version strings numerically, returning -1, 0 or 1.
	 */
    public static int versionCompare(String version1, String version2) {
        String[] vals1;
        String[] vals2;
        int i = 0;

        // Remove any non-integer/non-"." characters
        version1 = version1.replaceAll("[^0-9.]", "");
        // Non-digit, non-dot characters are dropped first, so "v1.2-beta" compares as "1.2".
        version2 = version2.replaceAll("[^0-9.]", "");

        vals1 = version1.split("\\.");
        vals2 = version2.split("\\.");
        // Skips the equal leading parts: "1.2.10" against "1.2.9" stops at index 2 and compares 10
        // with 9, giving 1.
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
          i++;
        }

        if (i < vals1.length && i < vals2.length) {
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        }
        else {
            // When one list is a prefix of the other, the longer one wins: "1.2" against "1.2.0"
            // gives -1.
            return Integer.signum(vals1.length - vals2.length);
        }
    }
}
