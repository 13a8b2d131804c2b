/*
 * Decides when the app should present the user details capture screen by reacting to analytics
 * callbacks for foreground entry, view appearance and capture outcomes. Each session start adds
 * one to a persisted session count. Once that count passes the configured threshold, a countdown
 * is armed that runs only while a view is on screen: it pauses on disappear and resumes from the
 * time left. When the countdown ends, capture is scheduled after a delay whenever a document view
 * is showing. The outcome callbacks then either record the capture time, which stops all later
 * counting, or clear the counters so the cycle starts over.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.os.CountDownTimer;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.UserDefaults;

public class UserCaptureRulesManager extends KGAnalyticsContext implements KGAnalytics
{
    /**
     * Sessions that must be counted before the countdown is armed; with the default 4, the fifth
     * session arms it.
     */
    private int	sessionsBeforeShowingUserCapture;
    /**
     * Countdown length in seconds, converted to milliseconds when armed.
     */
    private float timeBeforeShowingUserCapture;
    /**
     * Cap on how many times the screen is presented across runs; zero or below means no cap.
     */
    private int	maximumTimesToPresentUserCapture;
    private boolean mustCaptureDetails;
    /**
     * Set when the screen is presented and cleared by each of the three outcome callbacks.
     */
    private boolean	capturingDetails;
    private CountDownTimer stopwatch;
    /**
     * Countdown left in milliseconds: 0 means not armed, positive means armed or paused, and -1
     * means finished, which also keeps startSession from doing anything more on this instance.
     */
    private long stopwatchTimeRemaining;
    
    public UserCaptureRulesManager()
    {
        sessionsBeforeShowingUserCapture = 4;
        timeBeforeShowingUserCapture = 60;
        maximumTimesToPresentUserCapture = 8;
        mustCaptureDetails = false;
        stopwatch = null;
        stopwatchTimeRemaining = 0;
    }

    /**
     * Only keys present in the dictionary override the constructor defaults, so a missing key
     * keeps its default; the first session is counted before the base init runs.
     */
    public UserCaptureRulesManager initWithParameters(Dictionary userCaptureParams)
    {
        if (userCaptureParams != null)
        {
            if (userCaptureParams.objectForKey("Sessions") != null)
                sessionsBeforeShowingUserCapture = userCaptureParams.integerForKey("Sessions");

            if (userCaptureParams.objectForKey("Timeout") != null)
                timeBeforeShowingUserCapture = (float)userCaptureParams.floatForKey("Timeout");

            if (userCaptureParams.objectForKey("Repeats") != null)
                maximumTimesToPresentUserCapture = userCaptureParams.integerForKey("Repeats");
        }

        startSession();

        return (UserCaptureRulesManager)super.init();
    }

    private void captureUserDetails()
    {
        capturingDetails = true;
        ((AppDelegate) Application.delegate()).captureUserDetails();

        UserDefaults userDefaults = new UserDefaults();
        // Counts each presentation persistently, so startSession can stop once the Repeats cap is
        // reached.
        int capturesToDate = userDefaults.integerForKey("PPUserCaptureTimesShown");
        userDefaults.setInteger(capturesToDate + 1, "PPUserCaptureTimesShown");
        userDefaults.synchronize();

        // Cleared so that a later view appearance does not schedule a second presentation.
        mustCaptureDetails = false;
    }

    /**
     * Clearing the capture time and the session count makes the next session count from one again;
     * the times-shown count is kept, so the Repeats cap still applies.
     */
    private void resetSessionTracking()
    {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.remove("PPUserCaptureTimeCaptured");
        userDefaults.remove("PPUserCaptureSessionCount");
        userDefaults.synchronize();
    }
                                     
    private void showCaptureFormAfterDelay(ViewController newViewController)
    {
        if (newViewController instanceof DocumentViewController)
        {
            // captureUserDetails is named by a string here and in the cancel call, so renaming the
            // method means updating both strings; the finish log describes this delay as 10
            // seconds.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "captureUserDetails", null, 10);
        }
    }

    private void startSession()
    {
        // Runs only while no countdown is armed or paused; after the countdown finishes the value
        // is -1, so later foreground events do nothing here.
        if (stopwatchTimeRemaining == 0)
        {
            final String PPUserCaptureTimeCaptured = "PPUserCaptureTimeCaptured";
            final String PPUserCaptureSessionCount = "PPUserCaptureSessionCount";
            final String PPUserCaptureTimesShown = "PPUserCaptureTimesShown";

            PPLog.Log("UserCaptureRulesManager: startSession");

            UserDefaults userDefaults = new UserDefaults();

            // Are we allowed to capture details any more?
            int timesShown = userDefaults.integerForKey(PPUserCaptureTimesShown);
            // Example: with Repeats 8 and a stored count of 8, the session is not counted at all.
            if (maximumTimesToPresentUserCapture > 0 && timesShown >= maximumTimesToPresentUserCapture)
                return;

            // If the user has already captured their details, never mind.
            int timeCaptured = userDefaults.integerForKey(PPUserCaptureTimeCaptured);

            PPLog.Log("UserCaptureRulesManager: startSession timeCaptured %s", timeCaptured);

            // A non-zero capture time is written by trackUserDataCapture and means details were
            // already given.
            if (timeCaptured != 0)
                return;

            // OK, we're in range

            int sessionCount = userDefaults.integerForKey(PPUserCaptureSessionCount);
            sessionCount++;
            userDefaults.setInteger(sessionCount, PPUserCaptureSessionCount);

            // With the defaults of 4 sessions and 60 s, the fifth session sets 60000 ms; each
            // later session in a new run arms it too until the count is reset.
            if (sessionCount > sessionsBeforeShowingUserCapture)
                stopwatchTimeRemaining = (long) (timeBeforeShowingUserCapture * 1000);

            userDefaults.synchronize();

            PPLog.Log("UserCaptureRulesManager: startSession sessionCount=%s sessionsBeforeShowingUserCapture=%s stopwatchTimeRemaining=%ss", sessionCount, sessionsBeforeShowingUserCapture, timeBeforeShowingUserCapture);
        }
    }

    private void startStopwatch()
    {
        // A new timer is built from the time left, which is how a paused countdown resumes:
        // stopStopwatch drops the timer but keeps the last ticked value.
        if (stopwatch == null && stopwatchTimeRemaining > 0)
        {
            stopwatch = new CountDownTimer(stopwatchTimeRemaining, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Saved every second, so a resumed countdown restarts from the last whole
                    // tick.
                    stopwatchTimeRemaining = millisUntilFinished;
                }

                public void onFinish() {
                    PPLog.Log("UserCaptureRulesManager: countdown finished, user capture next time the user is in a document for 10s");

                    mustCaptureDetails = true;
                    // -1 keeps both startStopwatch and startSession from arming again.
                    stopwatchTimeRemaining = -1;

                    // Schedules at once if a document is on top; otherwise trackViewWillAppear
                    // does it when one appears, because mustCaptureDetails stays true.
                    showCaptureFormAfterDelay(Application.topViewController());
                }

            };
        }
        if (stopwatch != null)
            stopwatch.start();
    }

    private void stopStopwatch()
    {
        if (stopwatch != null)
            stopwatch.cancel();
        // Nulled so the next appearance creates a fresh timer from stopwatchTimeRemaining.
        stopwatch = null;
    }

    // KGAnalyticsContext over-rides

    @Override
    public void trackApplicationWillEnterForeground()
    {
        super.trackApplicationWillEnterForeground();

        // Each return to the foreground counts as a new session.
        startSession();
    }

    /**
     * Empty override, so the base class first-run handling is not run for this context.
     */
    @Override
    public void trackFirstRun()
    {
    }

    @Override
    public void trackUserDataCapture()
    {
        super.trackUserDataCapture();

        UserDefaults userDefaults = new UserDefaults();

        // Seconds since the epoch are non-zero, so from now on startSession stops counting
        // sessions.
        userDefaults.setInteger((int)(System.currentTimeMillis() / 1000), "PPUserCaptureTimeCaptured");
        userDefaults.synchronize();

        capturingDetails = false;
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error)
    {
        super.trackUserDataCaptureFailedWithError(error);

        resetSessionTracking();

        capturingDetails = false;
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
        super.trackUserDataCaptureSkipped();

        resetSessionTracking();

        capturingDetails = false;
    }

    @Override
    public void trackViewWillAppear(ViewController viewController)
    {
        super.trackViewWillAppear(viewController);

        // Starts or resumes the countdown whenever any view appears.
        startStopwatch();

        // Reschedules after leaving a document cancelled a pending call, or after the countdown
        // finished with no document on top; showCaptureFormAfterDelay ignores non-document views.
        if (mustCaptureDetails)
            showCaptureFormAfterDelay(viewController);
    }

    @Override
    public void trackViewWillDisappear(ViewController viewController)
    {
        super.trackViewWillDisappear(viewController);

        // Pauses the countdown while no view is showing.
        stopStopwatch();

        // Leaving a document cancels any pending delayed presentation of the user details screen.

        if (mustCaptureDetails && viewController instanceof DocumentViewController)
            Dispatch.cancelPreviousPerformRequestsWithSelector(this, "captureUserDetails", null);
    }
}
