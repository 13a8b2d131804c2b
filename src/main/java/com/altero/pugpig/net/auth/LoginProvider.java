package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Gets an access token for a {@link PugpigAuthorisation} from somewhere other than its sign_in endpoint.
 */
public interface LoginProvider {

    interface CompletionHandler {
        void run(String accessToken, Exception error);
    }

    /**
     * @return the intent of the screen that signs the user in; the completion gets the token or the error.
     */
    Intent loginWithCompletionHandler(Context context, PugpigAuthorisation.AuthSessionType authSessionType, CompletionHandler completion);

    /**
     * @return true if the uri is this provider's redirect and was used to complete a pending login
     */
    boolean handleAuthorisationRedirectUrl(Uri uri);
}
