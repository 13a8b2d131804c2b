package com.altero.pugpig.ui;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

    /**
     * Manages popover fragments. The string returned by presentPopover is the identifier later
     * passed to hidePopover and destroyPopover.
     */
    public interface PPPopoverLauncher {
        /**
         * Show the given popover
         * @param popover the popover to show
         * @param layoutParams the layout params to use
         * @param popoverTag the tag of the popover
         * @return a string representing the popover
         */
        public String presentPopover(Fragment popover, FrameLayout.LayoutParams layoutParams, String popoverTag);

        /**
         * Hide the popover
         * @param identifier the popover to be hidden
         */
        public void hidePopover(String identifier);

        /**
         * Destroy the popover
         * @param identifier the popover to be destroyed
         */
        public void destroyPopover(String identifier);
    }
