package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;

/**
 * Implementations open UI for a deeplink; the boolean tells the caller whether the user actually
 * saw a result.
 */
public interface DeeplinkHandler {
    /**
     * Process a deeplink and open an appropriate UI component(s) where appropriate
     * @param caller activity context initiating the deeplink process
     * @param link the deeplink to process; expected to be a Bolt deeplink as far as possible
     * @return true if the deeplink was opened *with user visibility*, otherwise false
     */
    boolean openUri (Context caller, Uri link);

}
