package com.altero.pugpig.ui;

import android.widget.FrameLayout;

    /**
     * These are the calls a popover uses to show, hide, resize or destroy itself.
     */
    public interface PPPopoverDelegate {
        /**
         * Destroy the popover
         */
        public void destroy();

        /**
         * Hide the popover
         */
        public void hide();

        /**
         * Set the layout params of the popover
         * @param params the layout params
         */
        public void setLayoutParams(FrameLayout.LayoutParams params);

        /**
         * Show the popover
         */
        public void show();
    }
