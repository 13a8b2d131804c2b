/*
 * Base for table-of-contents banners. initFromType picks the built-in text banner or a custom
 * subclass by name. The typed helpers read style values from a per-feed configuration dictionary
 * and fall back to the current theme under a namespace a subclass can override.
 * setFeedConfiguration must be called before any helper, since each one dereferences the
 * dictionary. Subclasses fill their state in configureWithDocument and then supply a view and
 * layout params.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;

abstract class PPTableOfContentsBanner {
    /**
     * A null type gives null, and "text" in any letter case gives the text banner; any other name
     * goes to PPCustomClassHelper with this package and base class.
     */
    static PPTableOfContentsBanner initFromType(String type) {
        if (type == null) {
            return null;
        } else {
            switch (type.toLowerCase()) {
                case "text": return new PPTableOfContentsBannerText();
                default:
                    return PPCustomClassHelper.instanceFromName(
                        type,
                        "com.altero.pugpig.ui",
                        PPTableOfContentsBanner.class
                    );
            }
        }
    }

    protected Dictionary _feedConfiguration;

    protected boolean booleanForConfigurationKey(String key, boolean defaultValue) {
        // The dictionary is looked up with the lowercased key and the theme with the original key
        // after the namespace; "Gravity" on a text banner reads "gravity" and then
        // "TableOfContents.Banner.Text.Gravity".
        Object value = feedConfiguration().objectForKey(key.toLowerCase());

        if (value != null) {
            return (boolean)value;
        } else {
            return PPTheme.currentTheme().booleanForKey(themeNamespace() + key, defaultValue);
        }
    }

    protected int colorForConfigurationKey(String key, int defaultValue) {
        // The default passed is null, so a missing key falls through to the theme and not to
        // defaultValue here.
        String value = stringForConfigurationKey(key.toLowerCase(), null);

        if (value != null) {
            int color = PPColorUtils.colorFromString(value);
            // A parsed value of 0x00010101 is replaced by the caller's default.
            return color == 0x00010101 ? defaultValue : color;
        } else {
            return PPTheme.currentTheme().colorForKey(themeNamespace() + key, defaultValue);
        }
    }

    abstract void configureWithDocument(Document document);
    abstract View contentView();

    protected Dictionary feedConfiguration() { return _feedConfiguration; }

    protected int integerForConfigurationKey(String key, int defaultValue) {
        String value = (String)feedConfiguration().objectForKey(key.toLowerCase());
        // Any failure falls back to the theme: a missing key gives parseInt(null), which throws,
        // as does non-numeric text, and both log before the theme lookup.
        try {
            return Integer.parseInt(value);
        } catch (Exception e)
        {
            PPLog.Log("PPTableOfContentsBanner: Invalid int in banner_style at key: ", key);
            return PPTheme.currentTheme().intForKey(themeNamespace() + key, defaultValue);
        }
    }

    abstract ViewGroup.LayoutParams layoutParams();

    public void setFeedConfiguration(Dictionary feedConfiguration) {
        _feedConfiguration = feedConfiguration;
    }

    protected String stringForConfigurationKey(String key, String defaultValue) {
        Object value = feedConfiguration().objectForKey(key.toLowerCase());

        if (value != null) {
            return (String)value;
        } else {
            return PPTheme.currentTheme().stringForKey(themeNamespace() + key, defaultValue);
        }
    }

    /**
     * Prefix for theme fallback keys; subclasses override it to read their own theme entries.
     */
    protected String themeNamespace() { return "TableOfContents.Banner."; }
}
