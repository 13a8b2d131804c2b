package com.altero.pugpig.ui;

import android.view.MotionEvent;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

    /**
     * Simple interface for launchable, dismissible popovers.
     */
    public interface PPPopover {
        /** Sets the Document associated with this popover
         *  @param document - A {@link Document} object
         */
        public void setDocument(Document document);

        /** Sets the Delegate associated with this popover
         *  @param delegate - A {@link PPPopoverDelegate} object
         */
        public void setDelegate(PPPopoverDelegate delegate);

        /** Sets the PageToken associated with this popover
         *  @param token - A {@link PPUniquePageToken} object
         */
        public void setPageToken(PPUniquePageToken token);

        /**
         * Called to handle touches for tap to dismiss
         */
        public boolean onOutsideTouch(MotionEvent event);
    }
