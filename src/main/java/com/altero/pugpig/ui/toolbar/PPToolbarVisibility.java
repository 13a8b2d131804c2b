package com.altero.pugpig.ui.toolbar;

/**
* Icons that are always shown when the toolbar is shown vs those
* that are only displayed when there's space (left to right)
* or any that should appear only in the portrait toolbar
*/
public enum PPToolbarVisibility {
	/**
	 * Declaration order fixes the ordinal values, so reordering the constants changes them.
	 */
	Auto,
	AutoTop,
	Always,
}
