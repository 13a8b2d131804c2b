/*
 * Lenient, NSString-style string helpers: numbers parsed from the start of a string, splitting and
 * joining, path pieces, byte encodings and percent escapes, HTML stripping, localised lookups and
 * measuring laid-out text. The methods are static and mostly independent. The path helpers share
 * withoutTrailingSlashes, the URL readers build on stringWithData, and the three size measurers
 * all end in stringSizeWithPaint. The only mutable shared state is localizedOverrides, which
 * getLocalizedString reads before the app's resources. Many helpers pass null straight through,
 * but the splitting, last-component and extension helpers call methods on their argument, so they
 * need a non-null string.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String helpers after NSString. pugpigbolt.util.StringUtils is Bolt's own, different API. */
public class StringUtils {

    /**
     * Optional whitespace, then an optional sign and digits. Group 1 leaves out the whitespace so
     * parseInt accepts it, and trailing text is ignored: "  42abc" captures "42".
     */
    private static final Pattern leadingInteger = Pattern.compile("^\\s*([+-]?\\d+)");
    /**
     * Accepts forms such as "3.", ".5" and "1e3", with an optional exponent. The alternation needs
     * at least one digit, so "." or "e5" alone fails to match and the caller returns 0. " -2.5e1x"
     * captures "-2.5e1".
     */
    private static final Pattern leadingFloat = Pattern.compile("^\\s*([+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)");

    /* Formatting and numbers */

    /** Formats for machines (URLs, scripts, keys): always with the US locale. */
    public static String machineFormat(String format, Object... args) {
        // Locale.US keeps the decimal point and ASCII digits whatever the device locale is: %.1f
        // of 1.5 gives "1.5" where a comma-decimal locale would give "1,5".
        return String.format(Locale.US, format, args);
    }

    public static double doubleFromString(String string, double defaultValue) {
        // Any failure gives the default, including a null string (a NullPointerException) or
        // malformed text. parseDouble itself tolerates surrounding whitespace.
        try {
            return Double.parseDouble(string);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long longFromString(String string, long defaultValue) {
        // Unlike parseDouble, parseLong rejects surrounding whitespace and any suffix, so " 5" or
        // "5L" gives the default. A value beyond the long range also gives the default.
        try {
            return Long.parseLong(string);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The integer at the start of the string (after whitespace), or 0, like NSString intValue. */
    public static int stringIntegerValue(String string) {
        Matcher matcher = string != null ? leadingInteger.matcher(string) : null;
        // No match, as for "abc" or "", gives 0.
        if (matcher == null || !matcher.find())
            return 0;
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            // The digits matched but lie outside the int range, so the result is clamped by sign:
            // "99999999999" gives Integer.MAX_VALUE and "-99999999999" gives Integer.MIN_VALUE.
            return matcher.group(1).startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
    }

    /** The number at the start of the string (after whitespace), or 0, like NSString floatValue. */
    public static float stringFloatValue(String string) {
        Matcher matcher = string != null ? leadingFloat.matcher(string) : null;
        // The pattern admits only valid float syntax, so parseFloat gets a parsable prefix. A
        // magnitude beyond the float range becomes infinity rather than an error.
        return matcher != null && matcher.find() ? Float.parseFloat(matcher.group(1)) : 0.0f;
    }

    /* Pieces */

    public static String prefix(String string, int length) {
        // A length at or beyond the string's length returns the string itself. A negative length
        // reaches substring and throws.
        return string == null || string.length() <= length ? string : string.substring(0, length);
    }

    public static String suffix(String string, int length) {
        // Keeps the last length characters: ("abcdef", 3) gives "def".
        return string == null || string.length() <= length ? string : string.substring(string.length() - length);
    }

    /** Splits at each occurrence of the separator, keeping empty pieces, like NSString componentsSeparatedByString. */
    public static ArrayList<String> componentsSeparatedByString(String string, String separator) {
        // Pattern.quote makes the separator literal, so "." or "|" split as plain text. The limit
        // of -1 keeps trailing empty pieces: "a,,b," split on "," gives [a, "", b, ""], and ""
        // gives [""].
        return new ArrayList<String>(Arrays.asList(string.split(Pattern.quote(separator), -1)));
    }

    public static ArrayList<String> componentsSeparatedByNewlineCharacters(String string) {
        // Each line-break character is a separator on its own, so "\r\n" leaves an empty piece
        // between its two characters: "a\r\nb" gives [a, "", b].
        return new ArrayList<String>(Arrays.asList(string.split("[\\n\\r\\u0085\\u2028\\u2029]", -1)));
    }

    public static String componentsJoinedByString(List<?> components, String separator) {
        return TextUtils.join(separator, components);
    }

    public static String stringByTrimmingWhitespaceCharacters(String string) {
        return string != null ? string.trim() : null;
    }

    public static String stringWithNormalisedWhitespace(String string) {
        // Runs of any whitespace, including tabs and newlines, collapse to one space before the
        // ends are trimmed: " a\n\t b " gives "a b".
        return string != null ? string.replaceAll("\\s+", " ").trim() : null;
    }

    /* Paths */

    public static String stringByAppendingPathComponent(String path, String component) {
        return FileUtils.appendPath(path, component);
    }

    public static String stringByAppendingPathExtension(String path, String extension) {
        // Adds a dot and the extension unconditionally: ("a/b", "txt") gives "a/b.txt".
        return path + "." + extension;
    }

    public static String stringByDeletingLastPathComponent(String path) {
        // Trailing slashes are dropped first, so "a/b/" behaves like "a/b" and gives "a".
        String trimmed = withoutTrailingSlashes(path);
        int slash = trimmed.lastIndexOf('/');
        // With no slash the result is "". When the only slash is the leading one the result is the
        // root: "/a" gives "/".
        return slash < 0 ? "" : slash == 0 ? "/" : trimmed.substring(0, slash);
    }

    public static String stringLastPathComponent(String path) {
        String trimmed = withoutTrailingSlashes(path);
        // With no slash, lastIndexOf gives -1 and the whole string is returned. "a/b.txt/" gives
        // "b.txt", and "/" gives "".
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public static String stringPathExtension(String path) {
        String component = stringLastPathComponent(path);
        int dot = component.lastIndexOf('.');
        // dot > 0 means a leading dot does not start an extension: ".profile" gives "" and
        // "a.tar.gz" gives "gz". A trailing dot gives "" as well.
        return dot > 0 ? component.substring(dot + 1) : "";
    }

    private static String withoutTrailingSlashes(String path) {
        // The length > 1 guard keeps a lone "/" as the root instead of emptying it, while "a//"
        // becomes "a".
        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /* Data and encodings */

    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        try {
            // A null string gives null, and so does an encoding name the runtime does not know,
            // instead of an exception.
            return string != null ? string.getBytes(encoding) : null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String stringWithData(byte[] data, String encoding) {
        try {
            return data != null ? new String(data, encoding) : null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String stringWithContentsOfURL(URL url) {
        // Decodes the URL's bytes as UTF-8. If no data comes back, stringWithData returns null.
        return stringWithData(DataUtils.dataWithContentsOfURL(url), "UTF-8");
    }

    public static StringBuilder mutableStringWithContentsOfURL(URL url) {
        String string = stringWithContentsOfURL(url);
        return string != null ? new StringBuilder(string) : null;
    }

    /** Escapes what may not stand in a URL (controls, spaces, non-ASCII and "%<>[\]^`{|}), like NSString stringByAddingPercentEscapesUsingEncoding. */
    public static String stringByAddingPercentEscapes(String string, String encoding) {
        // Escaping works on the encoded bytes, so a non-ASCII character becomes one escape per
        // byte: "é" in UTF-8 gives "%C3%A9". A null string or an unknown encoding gives null.
        byte[] bytes = stringDataUsingEncoding(string, encoding);
        if (bytes == null)
            return null;
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0–255, so bytes from 0x80 upward compare as high
            // values instead of negatives.
            int c = b & 0xff;
            // Only printable ASCII from '!' to '~' is kept, minus the listed characters. Space
            // (0x20) and DEL (0x7f) fall outside the range, so "a b" gives "a%20b".
            if (c > 0x20 && c < 0x7f && "\"%<>[\\]^`{|}".indexOf(c) < 0)
                result.append((char) c);
            else
                result.append(machineFormat("%%%02X", c));
        }
        return result.toString();
    }

    public static String MD5DigestString(String string) {
        StringBuilder result = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits. The mask stops negative bytes from
        // being sign-extended into longer output.
        for (byte b : DataUtils.MD5Digest(stringDataUsingEncoding(string, "UTF-8")))
            result.append(machineFormat("%02x", b & 0xff));
        return result.toString();
    }

    /* HTML */

    /** Removes the tags and keeps the text between them as it is. */
    public static String stringByStrippingHTML(String html) {
        // Removes everything from a '<' to the next '>' and leaves entities such as &amp;
        // undecoded. A '<' with no '>' after it stays in the text.
        return html != null ? html.replaceAll("<[^>]*>", "") : null;
    }

    /** The text that the HTML shows: tags dropped, entities decoded. */
    public static String htmlToPlainText(String html) {
        return html != null ? DeprecatedUtils.fromHtml(html).toString() : null;
    }

    /* Localised strings */

    /** The strings of a downloaded bundle, by resource name: they come before the app's own. */
    public static Map<String, String> localizedOverrides = new HashMap<>();

    /** The bundle's string, else the app's string resource of that name, else the default. */
    public static String getLocalizedString(String key, String defaultValue) {
        // An override wins even when the app has a resource of the same name.
        String override = localizedOverrides.get(key);
        if (override != null)
            return override;
        Context context = Application.context();
        // getIdentifier looks the name up at runtime among this package's string resources and
        // returns 0 when there is none, which selects the default.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : defaultValue;
    }

    public static String getLocalisableQuantityString(int identifier, int quantity, Object... args) {
        // The quantity chooses the plural form by the current locale's rules, and args fill that
        // form's format.
        return Application.context().getResources().getQuantityString(identifier, quantity, args);
    }

    /* Sizes of laid out text */

    public static Size stringSizeWithPaint(CharSequence string, TextPaint paint, Size size) {
        // The available width becomes the layout width, clamped at 0 so the builder never gets a
        // negative value. Text wraps at that width.
        StaticLayout layout = StaticLayout.Builder.obtain(string, 0, string.length(), paint, Math.max(0, (int) size.width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build();
        float width = 0;
        // The widest line gives the text's width, not the layout width: one short line in a
        // 300-wide box measures at its own width.
        for (int i = 0; i < layout.getLineCount(); i++)
            width = Math.max(width, layout.getLineWidth(i));
        // Both dimensions are capped by the box. The width is rounded up to whole pixels, so 120.3
        // becomes 121 in a 300-wide box. The height is the laid-out height, limited to
        // size.height.
        return new Size(Math.min((float) Math.ceil(width), size.width), Math.min(layout.getHeight(), size.height));
    }

    public static Size stringSizeWithFont(String string, Font font, Size size) {
        // A new anti-aliased paint carries only the font's typeface and size, so no other text
        // styling affects the measurement.
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.typeface);
        paint.setTextSize(font.size);
        return stringSizeWithPaint(string, paint, size);
    }

    public static Size stringSizeWithLabel(String string, Label label, Size size) {
        return stringSizeWithPaint(string, label.getPaint(), size);
    }

    public static Size stringSizeWithLabel(Label label, Size size) {
        return stringSizeWithLabel(label.getText(), label, size);
    }
}
