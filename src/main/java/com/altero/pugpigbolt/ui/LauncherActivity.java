/*
 * Handles each launch in one pass, whether it comes from onCreate or from onNewIntent. launch()
 * reads the notification flags and takes the deep link from the intent data, or else from the
 * notification payload. A web sign-in redirect ends the launcher there. Otherwise the flow runs
 * onboarding, then sign-in, then openContent, and each step that opens another screen continues
 * from that screen's result callback. awaitingResult and the saved instance state let a recreated
 * or re-delivered launcher keep waiting on that result instead of starting the launch again.
 */
package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The app's entry point (MAIN/LAUNCHER, deep links, notifications, web sign-in redirects).
 * It takes what the intent brings, shows the onboarding screens the reader has not seen yet,
 * asks for sign-in when the config's required_auth needs it, then opens the deep link or the tabs.
 */
public class LauncherActivity extends BaseActivity {

    public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
    public static final String NOTIFICATION_CAMPAIGN = "NOTIFICATION_CAMPAIGN";

    private static final String SEEN_HELP_SCREENS = "com.altero.pugpigbolt.launcher.seenHelpScreens";
    private static final String STATE_DEEP_LINK = "LauncherActivity.DEEP_LINK";
    private static final String STATE_FROM_NOTIFICATION = "LauncherActivity.FROM_NOTIFICATION";

    private Uri deepLink;
    private boolean fromNotification;
    /**
     * True while the onboarding or sign-in screen is on top and its result will carry the launch
     * on; onNewIntent then only stores the new link instead of starting a second launch.
     */
    private boolean awaitingResult = false;

    private final ActivityResultLauncher<Intent> onboarding =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The result code is ignored, so finishing, skipping or backing out of onboarding
                // all lead on to the sign-in check.
                awaitingResult = false;
                signInOrContinue();
            });

    private final ActivityResultLauncher<Intent> signIn =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                awaitingResult = false;
                // Checks requiresLogin again instead of reading the result code: if the reader
                // backs out of sign-in, login is still required and the launcher finishes without
                // opening any content.
                if (App.getAuth().requiresLogin()) {
                    App.getLog().i("Launcher: sign-in required and not completed");
                    finish();
                } else {
                    openContent();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Recreated while onboarding or sign-in is on top: their result continues the launch
            deepLink = savedInstanceState.getParcelable(STATE_DEEP_LINK);
            fromNotification = savedInstanceState.getBoolean(STATE_FROM_NOTIFICATION);
            // The launchers registered above deliver the pending result to this recreated
            // instance, and that result resumes the flow, so launch() must not run again here.
            awaitingResult = true;
            return;
        }

        launch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (awaitingResult) {
            // Onboarding or sign-in is still on top: take a sign-in redirect, keep any other link for later
            Uri data = intent.getData();
            // A redirect that Auth consumes belongs to the pending sign-in and is not kept; any
            // other link replaces deepLink and opens after the flow ends.
            if (data != null && !App.getAuth().consumedWebAuthRedirectUrl(this, data)) {
                deepLink = data;
            }
            return;
        }
        launch(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_DEEP_LINK, deepLink);
        outState.putBoolean(STATE_FROM_NOTIFICATION, fromNotification);
    }

    private void launch(Intent intent) {
        Bundle extras = intent.getExtras();

        // Null extras count as not from a notification.
        fromNotification = extras != null && extras.getBoolean(FROM_NOTIFICATION, false);
        if (fromNotification) {
            App.getAnalytics().trackNotificationOpen(extras.getString(NOTIFICATION_CAMPAIGN));
        }

        // A notification delivered by the system puts its payload in the extras (download ids, deep link)
        Uri notificationLink = AppFirebaseMessagingService.processLaunchNotification(extras);
        // Intent data takes precedence; the notification's link is used only when the intent
        // carries none.
        deepLink = intent.getData() != null ? intent.getData() : notificationLink;

        Auth auth = App.getAuth();
        // A redirect only completes a sign-in that is already in progress, so the launcher closes
        // without running onboarding or opening content.
        if (deepLink != null && auth.consumedWebAuthRedirectUrl(this, deepLink)) {
            App.getLog().i("Launcher: web sign-in redirect %s", deepLink);
            finish();
            return;
        }

        Set<String> unseen = unseenHelpScreens();
        if (!unseen.isEmpty()) {
            // The screens are marked seen before onboarding starts, so they count as seen even if
            // the reader skips or leaves onboarding early.
            markHelpScreensSeen(unseen);
            awaitingResult = true;
            onboarding.launch(new Intent(this, OnboardingActivity.class)
                    .putStringArrayListExtra(OnboardingActivity.SCREEN_NAMES, new ArrayList<>(unseen)));
        } else {
            signInOrContinue();
        }
    }

    private void signInOrContinue() {
        Auth auth = App.getAuth();
        if (auth.requiresLogin()) {
            Intent signInIntent = auth.getLoginIntent(this, PugpigAuthorisation.AuthSessionType.requiredAuth);
            if (signInIntent != null) {
                awaitingResult = true;
                signIn.launch(signInIntent);
            } else {
                App.getLog().w("Launcher: sign-in required but no sign-in screen is available");
                finish();
            }
            return;
        }
        openContent();
    }

    private void openContent() {
        App.DeepLinkSource source = new App.DeepLinkSource(fromNotification ? "Notification" : "DeepLink");
        // A null link, or one that handleDeepLink does not handle (returns false), falls back to
        // the tabs.
        if (deepLink == null || !App.handleDeepLink(this, deepLink, source, true)) {
            startActivity(new Intent(this, TabContainerActivity.class));
        }
        // The launcher finishes in every case, so it is not left in the back stack behind the
        // content.
        finish();
    }

    // The configured help screens whose conditions match the reader's subscription state and that were not yet shown
    private Set<String> unseenHelpScreens() {
        // Android forbids modifying the set returned by getStringSet, so this set is only read
        // here, and markHelpScreensSeen copies it before adding names.
        Set<String> seen = App.getSharedPreferences().getStringSet(SEEN_HELP_SCREENS, new HashSet<>());
        Auth.VagueAuthState state = App.getAuth().subscriberStatus();

        // LinkedHashSet keeps the screens in config order for onboarding, and a name configured
        // twice is listed only once.
        Set<String> unseen = new LinkedHashSet<>();
        for (BoltConfig.HelpScreen screen : App.getConfig().helpScreens) {
            if (screen.conditions.contains(state) && !seen.contains(screen.name)) {
                unseen.add(screen.name);
            }
        }
        return unseen;
    }

    private void markHelpScreensSeen(Set<String> names) {
        Set<String> seen = new HashSet<>(App.getSharedPreferences().getStringSet(SEEN_HELP_SCREENS, new HashSet<>()));
        seen.addAll(names);
        App.getSharedPreferences().edit().putStringSet(SEEN_HELP_SCREENS, seen).apply();
    }
}
