/*
 * Opens the provider's receipt registration page in the browser screen. launch and
 * offerReceiptRegistrationIfPossible build an intent carrying the registration endpoint and the
 * user's token, and viewDidLoad then POSTs the encoded receipt as a form body to that endpoint,
 * adding the token when there is one. offerReceiptRegistrationIfPossible does nothing unless there
 * is both a registration provider and a top activity.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.util.StringUtils;

/**
 * The receipt registration screen (pugpig://register): the provider's register_googleplay_receipt page, opened with
 * the store receipt and the user's token POSTed to it, where the user links the subscription to an account.
 */
public class RegisterReceiptViewController extends BrowserViewController {
    private static final String EXTRA_ENDPOINT = "RegisterReceiptViewController.ENDPOINT";
    private static final String EXTRA_TOKEN = "RegisterReceiptViewController.TOKEN";

    public static Intent getStartIntent(Context context, String registrationEndpoint, String token) {
        Intent intent = new Intent(context, RegisterReceiptViewController.class);
        intent.putExtra(EXTRA_ENDPOINT, registrationEndpoint);
        intent.putExtra(EXTRA_TOKEN, token);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void launch(Context context, PPPugpigAuthorisation provider) {
        context.startActivity(getStartIntent(context, provider.registrationEndpoint, provider.activeToken()));
    }

    /** After a subscription purchase: opens the screen where a provider allows registration. */
    public static void offerReceiptRegistrationIfPossible() {
        PPPugpigAuthorisation provider = PPPurchasesManager.sharedManager().receiptRegistrationProvider();
        if (provider != null && Application.topActivity() != null)
            launch(Application.topActivity(), provider);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // The form is built as a URI query so that getEncodedQuery yields a URL-encoded body, for
        // example receipt=R&token=T.
        Uri.Builder form = new Uri.Builder().appendQueryParameter("receipt", PPPurchasesManager.sharedManager().encodedReceiptData());
        String token = getIntent().getStringExtra(EXTRA_TOKEN);
        if (token != null)
            form.appendQueryParameter("token", token);
        String endpoint = getIntent().getStringExtra(EXTRA_ENDPOINT);
        // Without an endpoint nothing is loaded; otherwise the POST body is the UTF-8 bytes of the
        // encoded query.
        if (endpoint != null)
            webView.postUrl(endpoint, StringUtils.stringDataUsingEncoding(form.build().getEncodedQuery(), "UTF-8"));
    }
}
