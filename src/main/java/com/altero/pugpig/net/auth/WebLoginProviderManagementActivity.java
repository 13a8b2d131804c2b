package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.UriUtils;

/**
 * Runs a {@link WebLoginProvider}'s web sign-in: opens its page in a browser tab (in Products, in the browser), and
 * takes the redirect back (delivered by {@link #createResponseHandlingIntent}) to complete the login. Coming back
 * without a redirect cancels the login.
 */
public class WebLoginProviderManagementActivity extends Activity {
    static final String KEY_AUTH_URI = "WebLoginProviderManagementActivity.AUTH_URI";
    private static final String KEY_AUTH_STARTED = "WebLoginProviderManagementActivity.AUTH_STARTED";

    private Uri authUri;
    private boolean authStarted;

    /**
     * @return the intent that opens authUri and waits for the redirect
     */
    public static Intent createStartIntent(Context context, Uri authUri) {
        Intent intent = new Intent(context, WebLoginProviderManagementActivity.class);
        intent.putExtra(KEY_AUTH_URI, authUri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * @return the intent that hands the redirect uri back to the screen that opened the sign-in page
     */
    public static Intent createResponseHandlingIntent(Context context, Uri responseUri) {
        Intent intent = new Intent(context, WebLoginProviderManagementActivity.class);
        intent.setData(responseUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state != null) {
            authUri = state.getParcelable(KEY_AUTH_URI);
            authStarted = state.getBoolean(KEY_AUTH_STARTED, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Uri responseUri = getIntent().getData();
        if (responseUri != null) {
            if (!WebLoginProvider.completePendingLogin(responseUri)) {
                WebLoginProvider.cancelPendingLogin();
            }
            finish();
        } else if (!authStarted && authUri != null) {
            authStarted = true;
            if (App.getContext() != null) {
                UriUtils.launchCustomTabActivityUri(this, authUri);
            } else {
                // Products: the page opens in the browser as its other pages outside the app do
                Application.openURL(URLUtils.URLWithString(authUri.toString()));
            }
        } else {
            // back from the browser without the redirect
            WebLoginProvider.cancelPendingLogin();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_AUTH_URI, authUri);
        outState.putBoolean(KEY_AUTH_STARTED, authStarted);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            WebLoginProvider.cancelPendingLogin();
        }
        super.onDestroy();
    }
}
