package com.altero.pugpigbolt.android;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;

import java.util.Date;

/**
 * Helper logic on top of google's ReviewManager.
 * Allows us to track how long someone on a version has spent using the app
 * before prompting to review.
 *
 * Is a static class as its handling state for the whole app. If someone is very
 * hacky and launches another instance of the activity this shouldn't effect
 * review logic.
 */
public class ReviewManager {

    /**
     * Keys ending in a dot get the version code appended, so the install date and the request flag
     * are kept per version.
     */
    private static final String hasRequestedReviewOnVersionKey = "com.altero.bolt.reviewrequestedonversion.";
    private static final String reviewInteractionTimeKey       = "com.altero.bolt.reviewinteractiontime";
    private static final String versionInstallDateKey          = "com.altero.bolt.versioninstalldate.";

    private static long reviewInteractionTime = 0;

    private static com.google.android.play.core.review.ReviewManager reviewManager;

    /**
     * Note the install/upgrade as the first launch.
     * So we can track length of time on this version.
     */
    public static void trackLaunch() {
        String installDateKey = versionInstallDateKey + App.getVersionCode();

        // On the first launch of this version, store the time and reset the interaction total.
        if (UserDefaults.settings.getLong(installDateKey, 0) == 0) {
            long now = new Date().getTime();

            UserDefaults.settings.edit()
                    .putLong(installDateKey, now).apply();

            resetTimeInteracted();
        }
    }

    /**
     * Reset the amount of time a user has interacted with the app.
     */
    public static void resetTimeInteracted() {
        UserDefaults.settings.edit().remove(reviewInteractionTimeKey).apply();
        reviewInteractionTime = 0;
    }

    /**
     * Add the amount of time a user has interacted with the app.
     */
    public static void addTimeInteracted(long newInteractionTime) {
        // An in-memory 0 means not loaded yet, so the stored total is read first.
        if (reviewInteractionTime == 0)
            reviewInteractionTime = UserDefaults.settings.getLong(reviewInteractionTimeKey, 0);

        reviewInteractionTime += newInteractionTime;

        UserDefaults.settings.edit().putLong(reviewInteractionTimeKey, reviewInteractionTime).apply();

        boolean useDebugTimings = AppUtils.isDebugMode();
        boolean timerReached;

        if (useDebugTimings) {
            // Debug needs over 30 s of interaction and over 1 min since this version was first
            // launched.
            timerReached = reviewInteractionTime > 30000 && timeSinceLastInstall() > 60000;
        } else {
            // Release needs over 600000 ms (10 min) of interaction and over 1000*60*60*72 =
            // 259200000 ms (72 h) since first launch; the product fits in an int.
            timerReached = reviewInteractionTime > 600000 && timeSinceLastInstall() > 1000*60*60*72;
        }

        if (timerReached && canPromptForReview())
            requestReview();
    }

    private static long timeSinceLastInstall() {
        String installDateKey = versionInstallDateKey + App.getVersionCode();
        long installTime = UserDefaults.settings.getLong(installDateKey, -1);

        // With no stored date this returns -1, which never passes either threshold.
        if (installTime >= 0) return new Date().getTime() - installTime;

        return -1;
    }

    private static boolean canPromptForReview() {
        String requestKey = hasRequestedReviewOnVersionKey + App.getVersionCode();
        return !UserDefaults.settings.getBoolean(requestKey, false);
    }

    /**
     * When we know we're in a good spot to request a review, do so
     * then set a flag so we don't keep asking.
     */
    private static void requestReview() {
        App.getLog().d("Review requested");
        if (reviewManager == null) reviewManager = ReviewManagerFactory.create(App.getContext());

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // With no foreground activity no flag is set, so a later call to addTimeInteracted
                // can try again.
                if (App.foregroundActivity() != null) {
                    App.getLog().d("Launching review flow");
                    Task<Void> flow = reviewManager.launchReviewFlow(App.foregroundActivity(), reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                        App.getLog().d("Review flow completed");
                        String requestKey = hasRequestedReviewOnVersionKey + App.getVersionCode();
                        // The flag is set once the flow completes, whether or not a review was
                        // left, so this version is not asked again.
                        UserDefaults.settings.edit().putBoolean(requestKey, true).apply();
                    });
                }
            }
        });
    }
}
