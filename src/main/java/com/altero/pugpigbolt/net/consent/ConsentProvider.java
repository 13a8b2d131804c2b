/*
 * Declares a consent source: callers request a consent-info update with a Boolean callback, then
 * read a Status value or consent data by name; reset is also offered.
 */
package com.altero.pugpigbolt.net.consent;

import android.app.Activity;

import com.altero.pugpigbolt.util.IRunnableWith;

public interface ConsentProvider {
    enum Status {
        unknown,
        not_required,
        required,
        obtained,
        no_provider
    }

    void requestConsentInfoUpdate(Activity context, IRunnableWith<Boolean> onSuccess);
    void reset();

    Status getConsentStatus();
    String getConsentData(String which);
}
