/*
 * Lets other objects claim toolbar icon clicks before the icon providers do.
 */
package com.altero.pugpig.ui.toolbar;

public interface PPToolbarDelegate {

    boolean handleIconClick(String icon);
}
