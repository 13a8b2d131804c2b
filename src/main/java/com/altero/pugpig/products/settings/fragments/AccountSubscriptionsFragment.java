/*
 * Drives the settings screen where an existing subscriber logs in or out. init picks one
 * PPPugpigAuthorisation from the purchases manager, using an item number parsed from mItemId, and
 * builds the form. A three-state machine (logged out, authorising, logged in) controls the screen:
 * setState stores a new state and calls updateState, which shows or hides the credential rows,
 * sets input behaviour and the button title, and fills in the copy. A login click either logs out,
 * or sends the field values as credentials; the completion handler passes the result to
 * showLoginResult, which shows a message, records analytics, sets the final state and may schedule
 * dismissSettings. Text edits, auth-change notifications and a reachability observer registered by
 * method name all lead back to loginIsReady or updateState. Every string key goes through
 * indexedKey, so each item can have its own copy.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class AccountSubscriptionsFragment extends BaseFragment implements TextWatcher {
    /**
     * The state starts as Authorizing. It leaves that state only through setState, in init (when
     * an auth object exists), in handleLoginClick or in showLoginResult.
     */
    private enum PPExistingSubsStates {
        PPExistingSubsStateLoggedOut,
        PPExistingSubsStateAuthorizing,
        PPExistingSubsStateLoggedIn
    }

    /**
     * Zero-based index into the purchases manager's pugpigAuths, taken from the last
     * colon-separated part of mItemId. indexedKey adds one to it to build one-based key suffixes.
     */
    protected int itemNumber = 0;
    /**
     * Holds the themed text colour read after the login button is styled, so afterTextChanged can
     * restore it when the button is enabled again.
     */
    protected int loginTextColor = Color.WHITE;
    protected Button loginButton;
    protected Button registerButton;
    protected TextView errorMessage;
    protected TextView subsTitle;
    protected TextView subsCopy;
    protected TextView registerCopy;
    protected TextView helpTitle;
    protected TextView helpCopy;
    protected EditText userID;
    protected EditText password;
    protected LinearLayout userIDRow;
    protected LinearLayout passwordRow;

    /**
     * Records whether init registered with NetworkReachability, so onDestroy removes only an
     * observer that was actually added.
     */
    private boolean addedNetworkObserver = false;
    /**
     * Blocks a second launch of the receipt registration activity until onResume clears the flag.
     */
    private boolean launchedChildIntent = false;

    /**
     * Maps each state to a string key name rather than to display text. updateState resolves the
     * key through PPStringUtils.setLocalizedHTML.
     */
    protected HashMap<PPExistingSubsStates, String> buttonTitles = new HashMap<>();
    protected PPExistingSubsStates state = PPExistingSubsStates.PPExistingSubsStateAuthorizing;
    protected PPPugpigAuthorisation pugpigAuth;

    /**
     * Reached by name through the NotificationCenter observer added in onStart. It is skipped
     * while Authorizing so that showLoginResult decides the outcome of a login in flight.
     * updateState is also called directly because setState does nothing when the state has not
     * changed.
     */
    private void authChangeNotification(Notification notification) {
        if (state != PPExistingSubsStates.PPExistingSubsStateAuthorizing) {
            setState(pugpigAuth != null && pugpigAuth.hasValidToken() ? PPExistingSubsStates.PPExistingSubsStateLoggedIn
                                                                      : PPExistingSubsStates.PPExistingSubsStateLoggedOut);
            updateState();
            updateReceiptPostbackState();
        }
    }

    /**
     * Returns a key name, not text. For example, with itemNumber 1 and the name
     * pugpig_button_subscriberlogin, it tries pugpig_button_subscriberlogin_2, then
     * pugpig_button_subscriberlogin_1, then the bare name, and returns the first one that has
     * non-empty localized text. When itemNumber is 0, the _1 try is the first lookup, so a miss
     * falls straight back to the bare name.
     */
    private String indexedKey(int identifier) {
        String key = PPStringUtils.stringName(identifier);
        String indexedKey = StringUtils.machineFormat("%s_%d", key, itemNumber + 1);
        CharSequence localizedString = PPStringUtils.getLocalizedCharSequence(indexedKey);

        if ((localizedString == null) || (localizedString.length() == 0)) {
            if (0 != itemNumber) {
                indexedKey = StringUtils.machineFormat("%s_1", key);
                localizedString = PPStringUtils.getLocalizedCharSequence(indexedKey);
                key = ((null != localizedString) && (localizedString.length() > 0)) ? indexedKey : key;
            }
        } else {
            key = indexedKey;
        }

        return key;
    }

    /**
     * A null format leaves the field's input settings untouched. Format letters are matched
     * without regard to case: P makes the field a password field, A turns suggestions back on and
     * removes any masking (even after P), C capitalises every character, and E adds the email
     * variation.
     */
    private void setBehaviourForEditText(EditText editText, String format) {
        if ((null != format) && (null != editText)) {
            int flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            format = format.toUpperCase(Locale.getDefault());
            boolean secure = format.contains("P");
            TransformationMethod transformation = null;
            if (secure) {
                flags |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                transformation = PasswordTransformationMethod.getInstance();
            }
            // "A" allows suggestions and leaves the text visible.
            if (format.contains("A")) {
                flags &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                transformation = null;
            }
            if (format.contains("C")) {
                flags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            }
            if (format.contains("E")) {
                flags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            }
            editText.setInputType(flags);
            editText.setTransformationMethod(transformation);
            // A password input type can change the field's font, so the default typeface is set
            // again to keep both fields looking the same.
            editText.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Runs from the login completion handler. The message is chosen in this order: error code -9
     * gives the no-internet text; otherwise a non-empty subscription message from the auth object;
     * otherwise, if there is still no message, text for codes -7, -2, -4 or -1. Any other code
     * with no subscription message leaves the message area empty.
     */
    private void showLoginResult(AuthError error) {
        CharSequence errorString = null;

        // Network error overrides everything.
        if ((null != error) && (-9 == error.code())) {
            errorString = PPStringUtils.getCharSequence(R.string.pugpig_error_no_internet_connection);
        } else {
            // Are we showing a subscription message?
            // This may be an error or a good thing.
            if ((null != pugpigAuth.subscriptionMessage()) && (pugpigAuth.subscriptionMessage().length() > 0)) {
                errorString = pugpigAuth.subscriptionMessage();
            }
        }

        // If we have an error and nothing else to show then the error message goes up.
        if ((null != error) && (null == errorString)) {
            switch (error.code()) {
                case -7:
                    errorString = PPStringUtils.getCharSequence(R.string.pugpig_autherror_signin);
                    break;
                case -2:
                    errorString = PPStringUtils.getCharSequence(R.string.pugpig_autherror_networkfailure);
                    break;
                case -4:
                    errorString = PPStringUtils.getCharSequence(R.string.pugpig_autherror_subscriptionexpired);
                    break;
                // For code -1, the original exception's localized message is placed into the
                // detailed template when there is one; otherwise the generic unknown-error text is
                // used.
                case -1:
                    if (error.originalError() != null) {
                        errorString = error.originalError().getLocalizedMessage();
                    }
                    if (null != errorString) {
                        String format = PPStringUtils.get(R.string.pugpig_autherror_unknown_detailed);
                        errorString = PPStringUtils.processIfHTML(PPStringUtils.userFormat(format, errorString));
                    } else {
                        errorString = PPStringUtils.getCharSequence(R.string.pugpig_autherror_unknown);
                    }
                    break;
            }
        }

        if (!TextUtils.isEmpty(errorString)) {
            PPStringUtils.setHTML(errorMessage, errorString.toString());
        } else {
            errorMessage.setText("");
        }

        // Do the state setting here according to what actually succeeded.
        if (pugpigAuth.hasLoggedIn()) {
            KGAnalyticsManager.sharedInstance().trackLogin();
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedIn);
        } else {
            if (null == error) {
                error = new AuthError(-1);
            }
            KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }

        // If the user is validly subscribed, close the Settings dialog.
        // We wait a little if a message is shown.
        if (pugpigAuth.hasPurchasedSubscription()) {
            // The delay is 0 when there is no subscription message and 1 when one is shown, which
            // leaves the message on screen briefly before dismissSettings is invoked by name on
            // this fragment.
            double delay = TextUtils.isEmpty(pugpigAuth.subscriptionMessage()) ? 0.0 : 1.0;
            Dispatch.performSelectorAfterDelay(this, "dismissSettings", null, delay);
        }
    }

    private void updateReceiptPostbackState() {
        // The register button and its copy appear only when an auth object exists, it has a
        // registration endpoint, and the purchases manager reports an app store subscriber. All
        // three must hold.
        boolean postbackRequired = (null != pugpigAuth)
                && (pugpigAuth.registrationEndpoint != null)
                && PPPurchasesManager.sharedManager().isAppStoreSubscriber();
        registerButton.setVisibility(postbackRequired ? View.VISIBLE : View.GONE);
        registerCopy.setVisibility(postbackRequired ? View.VISIBLE : View.GONE);
    }

    // TextWatcher interface for handling links between state of text fields and login button.
    @Override
    public void afterTextChanged(Editable s) {
        // updateState also calls this with a null argument, and the argument is never read. The
        // null checks cover calls made before init has assigned the button or when no auth object
        // was found.
        if ((null != loginButton) && (null != pugpigAuth)) {
            loginIsReady();
            if (loginButton.isEnabled()) {
                loginButton.getBackground().setColorFilter(null);
                loginButton.setTextColor(loginTextColor);
            } else {
                // A disabled button gets a blend-mode tint on its background and light grey text.
                // Enabling it removes the filter and restores loginTextColor.
                loginButton.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(0xff888888, BlendModeCompat.LIGHTEN));
                loginButton.setTextColor(Color.LTGRAY);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * hasLoggedIn decides whether the button logs out or logs in, matching the logged-in title
     * shown by updateState.
     */
    protected void handleLoginClick() {
        PPWindowUtils.hideKeyboard(getActivity());

        if (pugpigAuth.hasLoggedIn()) {
            pugpigAuth.logout();
            KGAnalyticsManager.sharedInstance().trackLogout();
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        } else {
            // The state is set to Authorizing first, so auth-change notifications are ignored
            // until showLoginResult runs. The button must be disabled after setState, because
            // updateState calls loginIsReady and would otherwise enable it again.
            setState(PPExistingSubsStates.PPExistingSubsStateAuthorizing);
            loginButton.setEnabled(false);

            Dictionary credentials = loginCredentials(pugpigAuth);
            pugpigAuth.loginWithSubscriberData(credentials, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                @Override
                public void run(AuthError error) {
                    showLoginResult(error);
                }
            });
        }
    }

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        // An mItemId such as name:2 sets itemNumber to 2. An id with no colon leaves it at 0, and
        // a last part that is not a number makes parseInt throw. The reachability observer is
        // registered only when mItemId is present and an application context exists.
        if (mItemId != null) {
            String[] components = mItemId.split(":");
            if (components.length > 1) {
                itemNumber = Integer.parseInt(components[components.length - 1]);
            }
            if (Application.context() != null) {
                NetworkReachability.addObserver(this, "updateState");
                addedNetworkObserver = true;
            }
        }

        // Titles are stored as resolved key names, so the per-item fallback in indexedKey is
        // worked out once here rather than on every state change.
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedOut, indexedKey(R.string.pugpig_button_subscriberlogin));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateAuthorizing, indexedKey(R.string.pugpig_button_subscriberauthorising));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedIn, indexedKey(R.string.pugpig_button_subscriberlogout));

        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.account_existing_subscribers, container, false);
        PPStringUtils.setTextView(R.string.pugpig_heading_existingsubscriber, mainView.findViewById(R.id.settings_title));
        PPTheme currentTheme = PPTheme.currentTheme();
        int backgroundColor = currentTheme.colorForKey("Settings.BackgroundColor");
        container.setBackgroundColor(backgroundColor);
        mainView.setBackgroundColor(backgroundColor);

        userID = (EditText) mainView.findViewById(R.id.userID);
        userID.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_userID), "Username"));

        password = (EditText) mainView.findViewById(R.id.password);
        password.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_password), "Password"));

        userIDRow = (LinearLayout) mainView.findViewById(R.id.userIDRow);
        passwordRow = (LinearLayout) mainView.findViewById(R.id.passwordRow);

        loginButton = (Button) mainView.findViewById(R.id.loginButton);
        currentTheme.styleButtonWithName(loginButton, "Settings.LoginButton", currentTheme.colorForKey("PrimaryButton.BackgroundColor"));
        // The colour is read after styleButtonWithName so that the themed colour, not the layout
        // default, is restored later.
        loginTextColor = loginButton.getCurrentTextColor();
        errorMessage = (TextView) mainView.findViewById(R.id.errorMessage);

        subsTitle = (TextView) mainView.findViewById(R.id.settings_title);
        // setLocalizedHTML returns the TextView it fills, and the field is reassigned from that
        // return value.
        subsTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriber), subsTitle);
        subsCopy = (TextView) mainView.findViewById(R.id.subsCopy);
        subsCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriber), subsCopy);
        // This setText replaces the text setLocalizedHTML just put in subsCopy. updateState
        // replaces subsCopy again whenever it runs.
        subsCopy.setText(StringUtils.getLocalizedString("pugpig_copy_register", "Link your Google subscription and get access to all of our platforms"));
        currentTheme.styleTextViewWithName(subsCopy, "Settings");
        registerCopy = (TextView) mainView.findViewById(R.id.registerCopy);
        registerCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_register), registerCopy);
        registerButton = (Button) mainView.findViewById(R.id.registerButton);
        registerButton.setText(StringUtils.getLocalizedString("pugpig_button_register", "Link subscription"));
        currentTheme.styleButtonWithName(registerButton, "Settings.RegisterButton", backgroundColor);
        helpTitle = (TextView) mainView.findViewById(R.id.helpTitle);
        helpTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriberhelp), helpTitle);
        helpCopy = (TextView) mainView.findViewById(R.id.helpCopy);
        helpCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp), helpCopy);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoginClick();
            }
        });

        registerButton.setOnClickListener(this::onRegisterClick);

        userID.addTextChangedListener(this);
        password.addTextChangedListener(this);

        // The auth object may be null. In that case setState is not called, so the state stays
        // Authorizing and updateState has not run by the end of init.
        pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);

        if (null != pugpigAuth) {
            // Coming from the initial Authorizing state, either target state is a change, so this
            // call always runs updateState and fills the form for the first time.
            setState(pugpigAuth.hasValidToken() ? PPExistingSubsStates.PPExistingSubsStateLoggedIn : PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }

        updateReceiptPostbackState();
        return mainView;
    }

    /**
     * Field text is stored under the parameter names the auth object declares. A null parameter
     * name leaves that field out, so the dictionary is empty when neither name is set.
     */
    protected Dictionary loginCredentials(PPPugpigAuthorisation pugpigAuth) {
        Dictionary credentials = new Dictionary();
        boolean userIdRequired = (pugpigAuth.userIDParameter != null);
        boolean passwordRequired = (pugpigAuth.passwordParameter != null);

        if (userIdRequired) {
            credentials.setObject(userID.getText().toString(), pugpigAuth.userIDParameter);
        }
        if (passwordRequired) {
            credentials.setObject(password.getText().toString(), pugpigAuth.passwordParameter);
        }

        return credentials;
    }

    /**
     * The button stays enabled when a valid token exists (it then logs out) or when a login
     * provider is set. Otherwise each declared parameter needs non-empty text. For example, with a
     * user ID parameter, no password parameter and the user ID field holding abc, login is
     * allowed.
     */
    protected void loginIsReady() {
        boolean canLogin = true;

        if (pugpigAuth.hasValidToken()) {
            // Already logged in; the button logs out.
        } else if (null != pugpigAuth.loginProvider) {
            // Login is handled by the provider.
        } else {
            boolean passwordRequired = (pugpigAuth.passwordParameter != null);

            boolean userIDOK = (pugpigAuth.userIDParameter == null) || ((null != userID) && (userID.getText().length() > 0));
            boolean passwordOK = (passwordRequired) ? ((null != password) && (password.getText().length() > 0)) : true;
            canLogin = userIDOK & passwordOK;
        }

        loginButton.setEnabled(canLogin);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removal depends on the flag set in init, so a fragment that never registered does not
        // try to unregister.
        if ((Application.context() != null) && addedNetworkObserver) {
            NetworkReachability.removeObserver(this);
            addedNetworkObserver = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this fragment, for example from the registration activity, allows the
        // register button to launch again.
        launchedChildIntent = false;
    }

    @Override
    public void onStart() {
        // Register for authentication change during subscription management.
        super.onStart();
        // This observer is paired with the removal in onStop, so auth-change notifications reach
        // this fragment only between onStart and onStop.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
    }

    @Override
    public void onStop() {
        // The keyboard is hidden while the activity is still available, before the fragment stops.
        PPWindowUtils.hideKeyboard(getActivity());
        super.onStop();

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    // TextWatcher interface
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    void postStyling(ViewGroup mainView) {
        PPTheme currentTheme = PPTheme.currentTheme();
        // Each of the four text views is hidden when its text is empty, so sections with no
        // localized copy take no space.
        currentTheme.styleTextViewWithName(errorMessage, "Settings.Error", 20.0F, currentTheme.settingsBackgroundColor());

        subsTitle.setVisibility(TextUtils.isEmpty(subsTitle.getText()) ? View.GONE : View.VISIBLE);
        subsCopy.setVisibility(TextUtils.isEmpty(subsCopy.getText()) ? View.GONE : View.VISIBLE);
        helpTitle.setVisibility(TextUtils.isEmpty(helpTitle.getText()) ? View.GONE : View.VISIBLE);
        helpCopy.setVisibility(TextUtils.isEmpty(helpCopy.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Repeating the same state does nothing. Callers that need a refresh without a state change
     * call updateState themselves.
     */
    protected void setState(PPExistingSubsStates newState) {
        if (state != newState) {
            state = newState;
            updateState();
        }
    }

    protected void updateState() {
        boolean isLoggedIn = (state == PPExistingSubsStates.PPExistingSubsStateLoggedIn);
        // A credential row shows only when the network is reachable, the user is not logged in,
        // and the auth object declares that parameter.
        boolean showUserID = (NetworkReachability.isNetworkReachable()) && !isLoggedIn && (pugpigAuth.userIDParameter != null);
        boolean showPassword = (NetworkReachability.isNetworkReachable()) && !isLoggedIn && (pugpigAuth.passwordParameter != null);
        String userIDFormat = null;
        String passwordFormat = "P";

        // parameterFormatting holds the user ID format and the password format separated by a
        // colon. For example, E:PA gives an email user ID and a visible password with suggestions.
        // :C leaves the user ID field as it is and makes the password field capitalised and
        // unmasked. Without a second part, the password format stays P.
        if (null != pugpigAuth.parameterFormatting) {
            String[] components = pugpigAuth.parameterFormatting.split(":");

            if ((components.length > 0) && (components[0].length() > 0)) {
                userIDFormat = components[0];
            }
            if ((components.length > 1) && (components[1].length() > 0)) {
                passwordFormat = components[1];
            }
        }

        setBehaviourForEditText(userID, userIDFormat);
        setBehaviourForEditText(password, passwordFormat);
        userIDRow.setVisibility(showUserID ? View.VISIBLE : View.GONE);
        passwordRow.setVisibility(showPassword ? View.VISIBLE : View.GONE);
        afterTextChanged(null); // This makes sure the login button is correctly enabled if necessary.

        // The title is a key name from buttonTitles. The Authorizing title shows while a login is
        // in progress.
        String buttonTitle = buttonTitles.get(state);

        PPStringUtils.setLocalizedHTML(buttonTitle, loginButton);

        // Logged in, the copy prefers the subscription message, then active or inactive text
        // depending on hasPurchasedSubscription. The help heading and copy try existing-subscriber
        // keys first and fall back to the general subscriber help. The Authorizing state uses the
        // logged-out texts.
        if (isLoggedIn) {
            errorMessage.setText("");
            CharSequence text = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_loggedinsubscriber));
            subsTitle.setText(text);
            text = (!TextUtils.isEmpty(pugpigAuth.subscriptionMessage()))
                    ? pugpigAuth.subscriptionMessage()
                    : (pugpigAuth.hasPurchasedSubscription() ? PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_loggedinsubscriber), "Your subscription is active.")
                    : PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_expiredsubscriber), "Your subscription is inactive."));
            subsCopy.setText(text);
            text = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriberhelp));
            text = TextUtils.isEmpty(text) ? PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp)) : text;
            helpTitle.setText(text);
            text = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriberhelp));
            text = TextUtils.isEmpty(text) ? PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_subscriberhelp)) : text;
            PPStringUtils.setLocalizedHTML(text, helpCopy);
        } else {
            CharSequence text = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriber));
            subsTitle.setText(text);

            text = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriber));
            subsCopy.setText(text);

            text = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp));
            helpTitle.setText(text);

            PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp), helpCopy);
        }
    }

    // Opens the receipt registration screen once until the fragment resumes again.
    private void onRegisterClick(View view) {
        if (!launchedChildIntent) {
            // The activity receives the auth object's registration endpoint and its active token.
            startActivity(RegisterReceiptViewController.getStartIntent(getContext(), pugpigAuth.registrationEndpoint, pugpigAuth.activeToken()));
            launchedChildIntent = true;
        }
    }
}
