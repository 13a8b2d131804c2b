/*
 * Localised-string lookup, formatting and URL/version helpers. Named lookups use Android string
 * resources unless localizedOverrides holds any entry, in which case every lookup goes to that
 * map. Formatting uses the active bundle's preferred locale, and a bad template comes back
 * unformatted. Plural strings are resolved by appending the suffix from the plural_rule resource
 * to a key and then looking that name up. Period-style durations are turned into text through
 * those plural keys.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import java.net.URI;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

public class StringUtils {

    /**
     * Any entry switches every named lookup to this map, and resources are then ignored, even for
     * keys the map lacks, which read as "".
     */
    public static Map<String, String> localizedOverrides = new HashMap<>();

    public static String autoArchiveStringFromTemporalAmount(TemporalAmount amount) {
        if (!TimeUtils.isPositive(amount)) {
            // NULL, 0 or negative temporal amount -> Never
            return getLocalisableString(R.string.settings_auto_archive_never);
        }
        return getStringFromTemporalAmount(amount, "auto_archive_years", "auto_archive_months", "auto_archive_weeks", "auto_archive_days");
    }

    public static String durationStringFromTemporalAmount(TemporalAmount amount) {
        return getStringFromTemporalAmount(amount, "duration_in_years", "duration_in_months", "duration_in_weeks", "duration_in_days");
    }

    public static String cycleStringFromTemporalAmount(TemporalAmount amount) {
        return getStringFromTemporalAmount(amount, "cycle_in_years", "cycle_in_months", "cycle_in_weeks", "cycle_in_days");
    }

    // Only interested in the first non-zero unit and only whole numbers
    private static String getStringFromTemporalAmount(TemporalAmount amount, String yearsString, String monthsString, String weeksString, String daysString) {
        // Units are visited in getUnits order, which for a Period is YEARS, MONTHS, DAYS. A Period
        // has no WEEKS unit, so two weeks reach the days key as 14.
        for (TemporalUnit r : amount.getUnits()) {
            if (r instanceof ChronoUnit) {
                // The long value is narrowed to int.
                int n = (int)amount.get(r);
                if (n == 0) {
                    // skip to next unit
                    continue;
                }

                String key = null;
                switch ((ChronoUnit)r) {
                    case YEARS:
                        key = yearsString;
                        break;
                    case MONTHS:
                        key = monthsString;
                        break;
                    case WEEKS:
                        key = weeksString;
                        break;
                    case DAYS:
                        key = daysString;
                        break;
                }

                // Passes n as the quantity and as an argument. The callee prepends the quantity
                // again, so the template receives n twice.
                String qty = getNamedLocalisableQuantityString(key, n, n);
                // A missing localised entry falls back to ISO text such as "P2M".
                return TextUtils.isEmpty(qty) ? amount.toString() : qty;
            }
        }

        // Reached when every unit is zero or none is a ChronoUnit, e.g. "P0D".
        return amount.toString();
    }

    public static SpannableString colouredString(String string, int colour) {
        SpannableString rval = new SpannableString(string);
        rval.setSpan(new ForegroundColorSpan(colour), 0, rval.length(), 0);
        return rval;
    }

    public static String getAbsoluteURLString(String contextURLString, String urlString) {
        Uri url = Uri.parse(urlString);
        // Input that already has a scheme is returned unchanged.
        if (url.getScheme() == null) {
            if (urlString.startsWith("/")) {
                Uri contextURL = Uri.parse(contextURLString);
                if (urlString.startsWith("//")) {
                    // A protocol-relative "//cdn/x" takes only the context's scheme.
                    return contextURL.getScheme() + ":" + urlString;
                }
                return contextURL.getScheme() + "://" + contextURL.getEncodedAuthority() + urlString;
            }
            if (!contextURLString.endsWith("/")) {
                int location = contextURLString.lastIndexOf('/');
                contextURLString = contextURLString.substring(0, location + 1);
            }

            url = Uri.parse(contextURLString);
            urlString = Uri.withAppendedPath(url, urlString).toString();
        }

        return urlString;
    }

    public static String getNormalisedURLString(String urlString) {
        try {
            return URI.create(urlString).normalize().toString();
        } catch (Exception e) {
            App.getLog().w("getNormalisedURLString error: %s %s", e.getLocalizedMessage(), urlString);
            return null;
        }
    }

    public static String getNormalisedURLString(String contextURLString, String urlString) {
        return getNormalisedURLString(getAbsoluteURLString(contextURLString, urlString));
    }

    public static int versionCompare(String version1, String version2) {

        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i = 0;
        // Start from the left, see if the elements are equal
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        // Compare the first differing element numerically
        if (i < vals1.length && i < vals2.length) {
            // "1.2.10" against "1.2.9" differs at index 2, and 10 > 9 gives 1. A non-numeric
            // differing part throws NumberFormatException.
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        }
        // Otherwise all shared elements were equal, so the longer version is bigger
        else {
            // "1.2" against "1.2.0" gives -1, because extra parts count as bigger even when zero.
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    public static String getNamedString(String name) {
        // Ignores localizedOverrides and always reads resources; an unknown name gives "".
        int resId = App.getContext().getResources().getIdentifier(name, "string", App.getContext().getPackageName());
        return (resId == 0 ? "" : App.getContext().getString(resId));
    }

    public static String getNamedLocalisableString(String key) {
        String rval = "";

        if (localizedOverrides.isEmpty()) {
            int resId = App.getContext().getResources().getIdentifier(key, "string", App.getContext().getPackageName());
            rval = (resId == 0 ? "" : App.getContext().getString(resId));
        } else {
            String localised = localizedOverrides.get(key);
            if (localised != null) {
                rval = localised;
            }
        }

        return rval;
    }

    public static String getNamedLocalisableString(String key, Object... args) {
        return format(getNamedLocalisableString(key), args);
    }

    public static String getNamedLocalisableStringWithSubstitutions(String key, ICallableWith<String, String> substitutionFunc) {
        // Adapts the callback to Mustache's CustomContext, so each {{name}} in the string is
        // resolved by calling the callback with that name.
        return stringWithSubstitutions(getNamedLocalisableString(key), substitutionFunc::call);
    }

    // Performs a Mustache substitution
    public static String stringWithSubstitutions(String string, Mustache.CustomContext substitutionFunc) {
        String rval = "";
        try {
            Template template = Mustache.compiler().compile(string);
            // Any MustacheException from compiling or executing is logged and gives "".
            rval = template.execute(substitutionFunc);
        } catch (MustacheException e) {
            App.getLog().w("StringUtils failed to substitute string '%s' - %s", string, e.getLocalizedMessage());
        }

        return rval;
    }


    public static String getLocalisableString(int identifier, Object... args) {
        if (localizedOverrides.isEmpty()) {
            // Uses Android's own formatting and the current resource configuration, not the
            // bundle's preferred locale.
            return PugpigAudioPlayer.getContext().getString(identifier, args); // App's, or Products' where its audio player shows
        }

        // Resource id is mapped to its entry name, which then becomes the override key.
        String name = stringName(identifier);
        return format(getNamedLocalisableString(name), args);
    }

    public static String getEnglishFormattedLocalisableString(int identifier, Object... args) {

        if(localizedOverrides.isEmpty()){
            // Locale.ENGLISH keeps ASCII digits. Unlike format, this always formats even with no
            // args, and an IllegalFormatException is not caught.
            return String.format(Locale.ENGLISH, App.getContext().getString(identifier), args);
        }

        String name = stringName(identifier);
        return String.format(Locale.ENGLISH, getNamedLocalisableString(name), args);
    }

    public static String getLocalisableQuantityString(Context context, int identifier, int quantity, Object... args) {
        return context.getResources().getQuantityString(identifier, quantity, args);
    }

    public static String getLocalisableQuantityString(int identifier, int quantity, Object... args) {
        return getLocalisableQuantityString(App.getContext(), identifier, quantity, args);
    }


    public static String getNamedLocalisableQuantityString(String key, int quantity, Object... args) {

        // The plural_rule resource gives the suffix for the quantity's plural category, appended to the key
        String prefix = getLocalisableQuantityString(R.plurals.plural_rule, quantity);
        // For key "duration_in_days", a rule text of "other" gives the lookup
        // "duration_in_days_other".
        String lookup = format("%s_%s", key, prefix);
        String rval = getNamedLocalisableString(lookup);

        ArrayList<Object> al = new ArrayList<>(Arrays.asList(args));
        // The quantity becomes the first format argument, so %1$d is the count and the caller's
        // arguments start at position 2.
        al.add(0, quantity);

        return format(rval, al.toArray());
    }

    //  - - - - - - - - - - - Private Utils - - - - - - - - - - -
    private static String stringName(int identifier) {
        String name = "";
        // With no context or an unknown id the name stays "", and "" is then looked up.
        if (App.getContext() != null) {
            try {
                name = App.getContext().getResources().getResourceEntryName(identifier);
            } catch (Resources.NotFoundException e) {
                // NOP
            }
        }

        return name;
    }

    private static String format(String template, Object... args) {
        return format(BoltBundle.activeBundle.preferredLocale, template, args);
    }

    private static String format(Locale locale, String template, Object... args) {
        // With no arguments the template is returned untouched, so a literal % in it is safe.
        if (args.length == 0) {
            return template;
        }

        try {
            // A malformed template or mismatched arguments is logged and the template is returned
            // unformatted.
            return String.format(locale, template, args);
        } catch (IllegalFormatException e) {
            App.getLog().w("Illegal format for string '%s', returning unformatted.", template);
            return template;
        }
    }
}
