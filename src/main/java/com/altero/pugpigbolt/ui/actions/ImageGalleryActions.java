package com.altero.pugpigbolt.ui.actions;

/**
 * Actions available to activity via Image Gallery fragment.
 */
public interface ImageGalleryActions {
    /**
     * Lets the gallery fragment turn the host's scrolling on or off.
     */
    void setScrollingEnabled(boolean enabled);
}
