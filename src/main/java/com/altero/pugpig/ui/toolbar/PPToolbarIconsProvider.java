package com.altero.pugpig.ui.toolbar;

import java.util.Map;

/**
 * Each method takes the toolbar action name. Zero resource IDs mean none, and false means not
 * visible or not handled.
 */
interface PPToolbarIconsProvider {
	/**
	 * Called with the owning toolbar before context updates are delivered.
	 */
	void init(PPToolbar toolbar);
	/**
	* Lets the provider update the toolbar (for example the visible
	* state of an icon) when the toolbar's context changes.
	*
	* @param context A Dictionary containing the names of properties that a
	*        toolbar may be interested in; the values can be null
	*/     
	boolean updateWithContext(String actionName, java.util.Map context);
	
	/**
	* returns 0 for "never", 2 for "always" and 1 otherwise
	*/
	int iconAction(final String actionName);
	
	/**
	* Return true for the visible state of the icon
	*/
	boolean iconVisible(final String actionName);
	
	/**
	* A resource file drawable item
	*/
	int iconResourceID(final String actionName);
	/**
	* A resource file string item for the button label
	*/
	int textResourceID(final String actionName);
	/**
	* A resource file drawable item for the selected state
	*/
	int selectedIconResourceID(final String actionName);
	/**
	* Return true if the click was handled
	*/
	boolean handleClick(final String actionName);
}
