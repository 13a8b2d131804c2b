/*
 * Ties an Android activity's lifecycle to ViewController hooks and app-wide notifications. Static
 * counters and flags shared by all helpers track started activities, the resumed activity and
 * whether the app is active, launched or backgrounded. The first onCreate posts
 * did-finish-launching, the last stop posts did-enter-background, and a pause with no resume
 * within 100 ms posts will-resign-active. Presenting packs a ViewLauncher's init method, arguments
 * and runnables into an intent bundle. onCreate unpacks them to initialise the new activity, and
 * the first layout pass after onPreStart runs viewDidLoad and the load runnable.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

class ViewControllerHelper {
    /**
     * Set when a controller is presented and cleared by the next layout callback in onPreStart;
     * dispatchTouchEvent reports it.
     */
    static boolean    isPresenting = false;
    private Activity  activity;
    private int       layoutResID;
    private ViewGroup view;
    private int       currentOrientation;
    private Runnable  sizeRunnable;
    private boolean   wasCreated = false;

    private ViewController.IntentCompletionHandler intentCompletionHandler = null;
    /**
     * Incremented before each launch, so the first request code is 9001; onActivityResult only
     * accepts the most recent code.
     */
    private int                                    intentRequestCode       = 9000;

    private boolean isFinished = false;

    /**
     * Number of started activities: onPostStart adds one and onPreStop removes one, so zero means
     * none is visible.
     */
    private static int     activityCount;
    private static boolean appDidEnterBackground;

    /**
     * The activity that last claimed the resumed slot; onPause clears it only if it still holds
     * this helper's activity.
     */
    private static Activity foregroundActivity;
    private static boolean  isActive;
    private static boolean  finishedLaunching;

    ViewControllerHelper(Activity activity, int layoutResID) {
        this.activity = activity;
        this.layoutResID = layoutResID;

        Application.registerActivity(activity);
    }

    ViewControllerHelper(Activity activity) {
        this.activity = activity;

        Application.registerActivity(activity);
    }

    /**
     * Posts will-resign-active only if the app is marked active and no activity has resumed since
     * the last pause; clearing isActive stops a repeat until onResume sets it again.
     */
    private void checkForegroundActivityState() {
        if (isActive && foregroundActivity == null) {
            NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
            Application.delegate.willResignActive();

            isActive = false;
        }
    }

    /**
     * Each launcher field is wrapped in a ParcelableIntentExtra inside a nested bundle. The class
     * loader lets the bundle rebuild those extras, and launchClass is stored separately so
     * presenting and finish can push and pop by class name.
     */
    static Intent getIntent(ViewLauncher viewLauncher, Context context) {
        Intent intent = new Intent(context, viewLauncher.cls);
        Bundle bundle = new Bundle();

        bundle.setClassLoader(ParcelableIntentExtra.class.getClassLoader());
        bundle.putParcelable("initMethod", new ParcelableIntentExtra(viewLauncher.method));
        bundle.putParcelable("initArguments", new ParcelableIntentExtra(viewLauncher.args));
        bundle.putParcelable("onInitRunnable", new ParcelableIntentExtra(viewLauncher.onInitRunnable));
        bundle.putParcelable("onLoadRunnable", new ParcelableIntentExtra(viewLauncher.onLoadRunnable));

        intent.putExtra("initBundle", bundle);
        intent.putExtra("launchClass", viewLauncher.cls.getCanonicalName());

        return intent;
    }

    /**
     * Returns null when the intent, the bundle or the entry is missing; onCreate then falls back
     * to the plain init().
     */
    static ParcelableIntentExtra getIntentExtra(Intent intent, String name) {
        Bundle bundle = (intent != null ? intent.getBundleExtra("initBundle") : null);

        return (bundle != null ? bundle.<ParcelableIntentExtra>getParcelable(name) : null);
    }

    static void presentViewController(Context context, Intent intent) {
        // Set before the activity starts so touches are reported as presenting until the new
        // controller's first layout.
        isPresenting = true;

        ParcelableIntentExtra.pushIntent(intent.getStringExtra("launchClass"));
        context.startActivity(intent);
    }

    void dismissViewController() {
        activity.finish();
    }

    boolean dispatchTouchEvent(MotionEvent ev) {
        return isPresenting;
    }

    /**
     * isFinished makes the popIntent step run at most once, even though onDestroy calls finish
     * again after an explicit finish.
     */
    void finish() {
        // clear if this is the top view controller
        if (Application.topViewController == activity) {
            Application.topViewController = null;
        }

        Intent intent = activity.getIntent();

        if (!isFinished && intent.hasExtra("launchClass")) {
            ParcelableIntentExtra.popIntent(intent.getStringExtra("launchClass"));
        }

        Application.unregisterActivity(activity);

        isFinished = true;
    }

    Context getContext() {
        return activity;
    }

    /**
     * Only one sender may be pending at a time. Returns false when a handler is still waiting or
     * sending fails, and clears the handler on failure so a later launch can proceed.
     */
    boolean launchIntent(android.content.IntentSender intent, ViewController.IntentCompletionHandler completionHandler) {
        if (intentCompletionHandler != null) {
            return false;
        }

        try {
            intentCompletionHandler = completionHandler;

            int resultCode = ++intentRequestCode;

            activity.startIntentSenderForResult(intent, resultCode, new android.content.Intent(), 0, 0, 0);
            return true;
        } catch (android.content.IntentSender.SendIntentException e) {
            intentCompletionHandler = null;
        }

        return false;
    }

    void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with an older request code are ignored and the pending handler is kept.
        if (intentCompletionHandler != null && requestCode == intentRequestCode) {
            intentCompletionHandler.run(resultCode, intent);
            intentCompletionHandler = null;
        }
    }

    void onConfigurationChanged(Configuration newConfig) {
        final int newOrientation = newConfig.orientation;

        // Cancels a checker still polling from an earlier rotation so two checkers never report
        // the same rotation.
        if (sizeRunnable != null) {
            if (view().getHandler() != null) {
                view().getHandler().removeCallbacks(sizeRunnable);
            }

            sizeRunnable = null;
        }

        ((ViewController)activity).willRotateToInterfaceOrientation(newOrientation);

        // polls until the view size changes, then reports the rotation as finished
        class SizeChecker implements Runnable {
            Size currentSize;

            public Runnable init(Size size) {
                currentSize = size;
                return (this);
            }

            @Override
            public void run() {
                // While the size is unchanged, the check is rescheduled every 25 ms with the
                // original size. For example, 800x480 keeps polling until 480x800 is seen.
                // didRotate then gets the old orientation, and only after that is
                // currentOrientation updated.
                if (new Size(view.getWidth(), view.getHeight()).equals(currentSize)) {
                    sizeRunnable = new SizeChecker().init(currentSize);
                    view().postDelayed(sizeRunnable, 25);
                } else {
                    ((ViewController)activity).didRotateFromInterfaceOrientation(currentOrientation);
                    currentOrientation = newOrientation;
                }
            }
        }

        // Captures the pre-rotation size that the checker compares against.
        sizeRunnable = new SizeChecker().init(new Size(view.getWidth(), view.getHeight()));

        view.post(sizeRunnable);
    }

    void onCreate(Bundle savedInstanceState) {
        Application.initialiseFromActivity(activity);
        currentOrientation = activity.getResources().getConfiguration().orientation;

        // The first created controller becomes the top only if none is set; onResume replaces it
        // later.
        if (Application.topViewController == null) {
            Application.topViewController = (ViewController)activity;
        }

        Intent                     intent             = activity.getIntent();
        ParcelableIntentExtra      initMethodExtra    = getIntentExtra(intent, "initMethod");
        ParcelableIntentExtra      initArgumentsExtra = getIntentExtra(intent, "initArguments");
        ParcelableIntentExtra      onInitRunnableExtra;
        RunnableWith<?>            runnable;

        // A launch from a ViewLauncher invokes the matched init method by reflection, with or
        // without arguments; a null method finishes the activity instead of initialising it.
        if (initMethodExtra != null && initArgumentsExtra != null) {
            Method   initMethod    = (Method)initMethodExtra.object();
            Object[] initArguments = (Object[])initArgumentsExtra.object();

            if (initMethod == null) {
                activity.finish();
            } else if  (initArguments == null) {
                Dispatch.invokeMethod(initMethod, activity);
            } else {
                Dispatch.invokeMethod(initMethod, activity, initArguments);
            }
        } else {
            ((ViewController)activity).init();
        }

        // The init runnable runs after init, before the content view exists.
        onInitRunnableExtra = getIntentExtra(intent, "onInitRunnable");

        if (onInitRunnableExtra != null) {
            runnable = (RunnableWith<?>)onInitRunnableExtra.object();

            if (runnable != null) {
                ((RunnableWith<Activity>)runnable).run(activity);
            }
        }

        // Static, so only the first onCreate in the process posts did-finish-launching.
        if (!finishedLaunching) {
            finishedLaunching = true;

            NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, null);

            Application.delegate.didFinishLaunching();
        }

        // A layout resource is inflated and its content frame used. Without one, an existing
        // content frame with children is reused; otherwise a full-size FrameLayout is installed.
        if (layoutResID != 0) {
            activity.setContentView(layoutResID);

            view = ((ViewGroup)activity.findViewById(android.R.id.content));
        } else if ((view = (ViewGroup)activity.findViewById(android.R.id.content)) == null ||
                   view.getChildCount() == 0) {

            view = new FrameLayout(getContext());

            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activity.setContentView(view);
        }

        // Tells the next layout callback to run viewDidLoad once; restarts leave it false and skip
        // that step.
        wasCreated = true;
    }

    void onDestroy() {
        finish();

        ((ViewController)activity).viewDidUnload();

        // With no started activity left at destroy time, the app posts will-terminate.
        if (activityCount == 0) {
            NotificationCenter.postNotification(Application.WillTerminateNotification, null);
        }
    }

    void onLowMemory() {
        ((ViewController)activity).didReceiveMemoryWarning();
    }

    void onPause() {
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }

        // The 100 ms delay lets the next activity's onResume claim foregroundActivity first, so
        // switching between activities does not post resign-active.
        Dispatch.mainQueue().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkForegroundActivityState();
                }
            }, 100);
    }

    void onPostStart() {
        ++activityCount;
    }

    void onPostStop() {
        ((ViewController)activity).viewDidDisappear();

        // onPreStop has already decremented the count, so zero here means the last visible
        // activity has stopped.
        if (activityCount == 0) {
            appDidEnterBackground = true;

            NotificationCenter.postNotification(Application.DidEnterBackgroundNotification, null);

            Application.delegate.didEnterBackground();
        }
    }

    void onPreStart() {
        // After a background period, will-enter-foreground is posted once by whichever activity
        // starts first.
        if (appDidEnterBackground) {
            appDidEnterBackground = false;

            NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null);

            Application.delegate.willEnterForeground();
        }

        final Activity viewController = activity;

        // One-shot listener: it removes itself on its first call, so each start runs the appear
        // hooks once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    DeprecatedUtils.removeOnGlobalLayoutListener(view, this);

                    // we might have been closed before this callback
                    if (!isFinished) {
                        ParcelableIntentExtra  onLoadRunnableExtra;
                        RunnableWith<?>        runnable;

                        if (wasCreated) {
                            ((ViewController)activity).viewDidLoad();

                            // for a single child view we call invalidate() to trigger repaint
                            if (view.getChildCount() == 1) {
                                view.getChildAt(0).invalidate();
                            }

                            onLoadRunnableExtra = getIntentExtra(activity.getIntent(), "onLoadRunnable");

                            if (onLoadRunnableExtra != null) {
                                runnable = (RunnableWith<?>)onLoadRunnableExtra.object();

                                if (runnable != null) {
                                    ((RunnableWith<Activity>)runnable).run(viewController);
                                }
                            }
                        }

                        ((ViewController)activity).viewWillAppear();
                        ((ViewController)activity).viewDidAppear();
                    }

                    // Cleared even when finished, so touches are no longer reported as presenting
                    // and a later restart skips viewDidLoad.
                    isPresenting = wasCreated = false;
                }
            });

        // Forces a layout pass so the listener fires even when nothing else has requested layout.
        if (! view().isLayoutRequested()) {
            view().requestLayout();
        }
    }

    void onPreStop() {
        // When the last started activity stops, resign-active is checked at once instead of
        // waiting for the delayed check from onPause.
        if (--activityCount == 0) {
            checkForegroundActivityState();
        }

        ((ViewController)activity).viewWillDisappear();
    }

    void onRestart() {
    }

    void onResume() {
        // Only claims the foreground when the slot is empty; onPause normally empties it first.
        if (foregroundActivity == null) {
            Application.topViewController = (ViewController)(foregroundActivity = activity);
        }

        // isActive makes did-become-active fire once per activation, not once for each resumed
        // activity.
        if (!isActive) {
            NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);

            Application.delegate.didBecomeActive();

            isActive = true;
        }
    }


    void presentViewController(ViewLauncher launcher) {
        presentViewController(activity, getIntent(launcher, activity));
    }

    ViewGroup view() {
        return (view);
    }
}
