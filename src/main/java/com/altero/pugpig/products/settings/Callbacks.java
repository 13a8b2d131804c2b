/*
 * Lets a host supply the settings menu and receive selected item ids.
 */
package com.altero.pugpig.products.settings;

public interface Callbacks {
    void onItemSelected(String id);
    SettingsMenu menuItems();
}
