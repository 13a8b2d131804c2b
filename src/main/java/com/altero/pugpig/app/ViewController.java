/*
 * Contract for screens: lifecycle, memory and rotation callbacks named after iOS view controllers,
 * plus Android additions for presenting, dismissing and launching IntentSenders with a completion
 * callback. StandardViewController implements it on top of an Activity.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.view.ViewGroup;

public interface ViewController {

    void init();

    ViewGroup view();
    Context getContext();

    void viewDidLoad();
    void viewDidUnload();

    void viewWillAppear();
    void viewDidAppear();
    void viewWillDisappear();
    void viewDidDisappear();

    void didReceiveMemoryWarning();
    void didRotateFromInterfaceOrientation(int interfaceOrientation);
    void willRotateToInterfaceOrientation(int toInterfaceOrientation);

    // extra methods for Android
    void presentViewController(ViewLauncher launcher);
    void dismissViewController();
    boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler);

    /**
     * Receives the result code and data intent produced by a launchIntent call.
     */
    interface IntentCompletionHandler {
        void run(int result, Intent data);
    }
}
