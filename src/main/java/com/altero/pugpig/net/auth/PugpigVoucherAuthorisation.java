/*
 * Authorises through vouchers. The login intent opens the voucher redemption screen, and
 * loginWithSubscriberData starts a login from submitted subscriber data. Before starting, it
 * snapshots the current subscription state and stores a wrapped completion that restores that
 * snapshot on failure.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.ui.RedeemVoucherActivity;

import java.util.ArrayList;

public class PugpigVoucherAuthorisation extends PugpigAuthorisation {
    @Override
    public void initWithName(String name, String reqAuthURL, String reqAuthMessage, String authToken, String resource) {
        super.initWithName(name, reqAuthURL, reqAuthMessage, authToken, resource);
    }

    @Override
    public void loginWithSubscriberData(Dictionary subscriberData, final PugpigAuthorisationLoginCompletionHandler completion) {
        // Without a network the caller gets error code -9 at once, and no state is changed.
        if (!NetworkReachability.isNetworkReachable()) {
            completion.run(errorForErrorCode(-9, null, null));
            return;
        }

        this.subscriberData = subscriberData;

        final String existingMessage = activeSubscriptionMessage;
        final Dictionary existingUserInfo = activeUserInfo;
        final ArrayList<String> existingAllowedIssues = allowedIssues;
        final boolean existingSubscriptionActive = subscriptionActive;
        final String existingToken = activeToken;
        // Stored here rather than called. The caller's completion runs first; then, on an error,
        // the snapshot is restored, but only if a token existed before and hasLoggedIn is false.
        this.pendingLoginCompletion = new PugpigAuthorisationLoginCompletionHandler() {
            @Override
            public void run(AuthError error) {
                completion.run(error);
                if (error != null && !TextUtils.isEmpty(existingToken) && !hasLoggedIn()) {
                    // Reset to previous good state
                    setActiveSubscriptionMessage(existingMessage);
                    setActiveUserInfo(existingUserInfo);
                    setAllowedIssues(existingAllowedIssues);
                    setSubscriptionActive(existingSubscriptionActive);
                    setActiveToken(existingToken);
                }
            }
        };

        // Clears the last failed update time before the new attempt.
        setLastUpdateFailedTimestamp((float) 0);

        // Non-empty subscriber data goes on to fetch a token; empty data only sends the pending
        // login notification.
        if (this.subscriberData.count() != 0) {
            getAuthToken();
        } else {
            sendPendingLoginNotification();
        }
    }

    @Override
    public Intent loginIntent(Context context, AuthSessionType signInType, PugpigAuthorisationLoginCompletionHandler completion) {
        // Null when authorisation is disabled.
        return enabled ?
                new Intent(context, RedeemVoucherActivity.class) : null;
    }
}
