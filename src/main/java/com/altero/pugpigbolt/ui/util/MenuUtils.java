/*
 * Adds items to a menu that always appear in the action bar, with an optional icon and tint, and
 * dims an item's icon when it is disabled. AppCompat's MenuBuilder gets extra handling so icons
 * show and tint changes are picked up.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;

/**
 * Helper functions for Android Menus
 */

public class MenuUtils {

    /**
     * Same as the full overload with no icon tint.
     */
    public static MenuItem addMenuItem(Menu menu, int identifier, String title, Drawable icon) {
        return addMenuItem(menu, identifier, title, icon, null);
    }

    public static MenuItem addMenuItem(Menu menu, int identifier, String title, Drawable icon, ColorStateList iconTint) {
        // Forcing optional icons visible makes the icon show even if the item ends up in the
        // overflow menu.
        boolean isBuilder = menu instanceof MenuBuilder;
        if (isBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }
        MenuItem menuItem = menu.add(Menu.NONE, identifier, Menu.NONE, title);
        if (icon != null) {
            menuItem.setIcon(icon);
        }
        if (iconTint != null) {
            // MenuItemCompat applies the tint where the platform or menu supports it.
            MenuItemCompat.setIconTintList(menuItem, iconTint);
            if (isBuilder) {
                // Updating tint requires re-processing the menu
                ((MenuBuilder)menu).onItemsChanged(true);
            }
        }
        // Every item added here asks to always be shown in the action bar.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return menuItem;
    }

    /**
     * A disabled item's icon drops to alpha 63 of 255, about a quarter opacity; enabling restores
     * full opacity.
     */
    public static void setEnabled(MenuItem menuItem, boolean enabled) {
        menuItem.setEnabled(enabled);
        if (menuItem.getIcon() != null) {
            menuItem.getIcon().setAlpha(enabled ? 255 : 63);
        }
    }

}
