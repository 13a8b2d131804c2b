/*
 * Models an authorisation failure as an exception that carries a numeric code, an optional custom
 * message, the exception that caused it and a flag asking callers not to display it. The accessors
 * return each of these as passed to the four-argument constructor.
 */
package com.altero.pugpig.net.auth;

/**
 * An authorisation failure. Codes:
 * -1 unknown, -2 network failure, -3 cancelled, -4 subscription expired, -5 product unavailable,
 * -6 product access expired, -7 sign in failed, -8 purchasing disabled, -9 no internet connection.
 */
public class AuthError extends Exception {
    private final int code;
    private final String customMessage;
    private final Exception originalError;
    private final boolean suppressDisplay;

    public AuthError(int code) {
        this(code, null, null, false);
    }

    public AuthError(int code, String customMessage, Exception originalError, boolean suppressDisplay) {
        // The message given to Exception falls back in order: the custom message, then the cause's
        // localized message, then a generic text, so new AuthError(-7) reads "Authorisation error
        // -7"; the cause is also passed as the Exception cause.
        super(customMessage != null ? customMessage
                : originalError != null && originalError.getLocalizedMessage() != null ? originalError.getLocalizedMessage()
                : "Authorisation error " + code, originalError);
        this.code = code;
        this.customMessage = customMessage;
        this.originalError = originalError;
        this.suppressDisplay = suppressDisplay;
    }

    public int code() {
        return code;
    }

    public String customMessage() {
        return customMessage;
    }

    public Exception originalError() {
        return originalError;
    }

    public boolean shouldSuppressDisplay() {
        return suppressDisplay;
    }
}
