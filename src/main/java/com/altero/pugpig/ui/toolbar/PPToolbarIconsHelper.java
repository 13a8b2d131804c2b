/*
 * Reads the visibility word that can be attached to a toolbar action name, comparing lowercased
 * text against PPToolbarIcons.SHOW_NEVER and SHOW_ALWAYS. Both PPToolbarIcons and
 * PPToolbarURLActions route iconAction through here.
 */
package com.altero.pugpig.ui.toolbar;

import java.util.Locale;

class PPToolbarIconsHelper {

	// 0 for "never", 2 for "always", 1 otherwise
	public static int iconAction(final String iconName) {
		// Null counts as neither word, so it gets the middle value 1; matching ignores case, so
		// "ALWAYS" gives 2.
		if (iconName == null)
			return 1;

        String lower = iconName.toLowerCase(Locale.getDefault());
		switch (lower) {
		case PPToolbarIcons.SHOW_NEVER:
			return 0;
		case PPToolbarIcons.SHOW_ALWAYS:
			return 2;
		}
		return 1;
	}

	public static String[] iconSplitFromAction(final String iconName) {
		String[] parts = new String[2];
		
		// make it lower case
        String lower = iconName.toLowerCase(Locale.getDefault());
		
		// We split on the rightmost ":" as we want the visibility
        if (lower.endsWith(":" + PPToolbarIcons.SHOW_ALWAYS)) {
        	// For example, "Home:Always" lowers to "home:always", and 11 - 6 - 1 = 4, so the parts
        	// become {"home", "always"}. A name without either suffix gets an empty second part.
        	// Null input throws here.
        	parts[0] = lower.substring(0, iconName.length() - PPToolbarIcons.SHOW_ALWAYS.length() - ":".length());
        	parts[1] = PPToolbarIcons.SHOW_ALWAYS;
        }
        else if (lower.endsWith(":" + PPToolbarIcons.SHOW_NEVER)) {
        	parts[0] = lower.substring(0, iconName.length() - PPToolbarIcons.SHOW_NEVER.length() - ":".length());
        	parts[1] = PPToolbarIcons.SHOW_NEVER;
        }
        else {
        	parts[0] = lower;
        	parts[1] = "";
        }
		return parts;
	}
}
