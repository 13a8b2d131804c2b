/*
 * Serves toolbar buttons whose action name has the form openlink(...). The text inside the
 * parentheses is parsed into a URL, a label string resource, an icon drawable and a
 * requires-content flag, and the result is cached per name. Each query method first calls
 * isInitialised, which does the parsing the first time a name is seen. A click opens the cached
 * URL through PPBrowserHelper. Context updates show or hide content-dependent buttons on the
 * toolbar passed to init, so init must run before updateWithContext.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PPToolbarURLActions implements PPToolbarIconsProvider {
	
	private static final String prefixForOpenLink = "openlink(";
	
    private class IconDetails
    {
        public URL url = null;
        public int iconResourceID = 0;
        public int textResourceID = 0;
        public boolean requiresContent = false;
    }

    private PPToolbar toolbar;
    /**
     * Keyed by the full action name, including prefix and closing parenthesis. Entries are added
     * lazily by isInitialised, and nothing in this class removes them.
     */
    private final HashMap<String, IconDetails> instances = new HashMap<String, IconDetails>();
	
	@Override
	public void init(PPToolbar toolbar) { 
		this.toolbar = toolbar;
	}

	@Override
	public int iconAction(final String actionName) {
		return PPToolbarIconsHelper.iconAction(actionName);
	}

	@Override
	public int selectedIconResourceID(final String string) {
		return 0;
	}

	private static boolean isSupported(final String actionName) {
		// Case-sensitive, unlike PPToolbarIcons, so "OpenLink(...)" is not supported.
		return (actionName != null && actionName.startsWith(prefixForOpenLink) && actionName.endsWith(")"));
	}
	private boolean isInitialised(final String actionName) {
		if (isSupported(actionName))
		{
			if (instances.containsKey(actionName))
				return true;
			
			// Strips the prefix and the trailing ")", so "openlink(X)" passes only "X" to the
			// parser.
			Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(actionName.substring(prefixForOpenLink.length(), actionName.length() - 1));
	    		
			final IconDetails details = new IconDetails();
	        details.url = URLUtils.URLWithString((String)dict.objectForKey("url"));
	        details.textResourceID = PPTheme.getResourceID((String)dict.objectForKey("localisable_string"), "string");
	        details.iconResourceID = PPTheme.getResourceID((String)dict.objectForKey("icon"), "drawable");
	        // if the string is missing we default to `no`
            String requires = (String)dict.objectForKey("requirescontent");
            // "yes" in any case sets the flag; a missing key or any other value leaves it false.
            details.requiresContent = (requires != null && requires.equalsIgnoreCase("yes") ? true : false);
	        instances.put(actionName, details);
	        
	        return true;
		}
		return false;
	}

	@Override
	public boolean iconVisible(final String actionName) {
		return isInitialised(actionName);
	}

	@Override
	public int iconResourceID(final String actionName) {
		return (isInitialised(actionName) ? instances.get(actionName).iconResourceID : 0);
	}

	@Override
	public int textResourceID(final String actionName) {
		return (isInitialised(actionName) ? instances.get(actionName).textResourceID : 0);
	}

	@Override
	public boolean handleClick(final String actionName) {
		if (isInitialised(actionName)) {
			PPBrowserHelper.openURL(instances.get(actionName).url);
			return true;
        }
        return false;
	}

	@Override
	public boolean updateWithContext(final String actionName,
			final Map dictionary) {
		boolean handled = false;
		if (isSupported(actionName)) {
            // The lookup expects an entry already cached by isInitialised, which only the other
            // query methods create.
            if (instances.get(actionName).requiresContent) {
            	PagedDocControl docControl = (PagedDocControlEx)dictionary.get("KGPagedDocControl");
            	// Visible only when the context holds a paged document control that has a data
            	// source reporting a non-zero page count.
            	boolean visible = (docControl != null && docControl.dataSource() != null && docControl.dataSource().numberOfPages() != 0);
            	toolbar.setIconVisibleState(actionName, visible);
            	handled = true;
            }
        }
		
		return handled;
	}
	
}
