/*
 * Base Activity for view controllers; it forwards lifecycle, configuration, activity-result and
 * touch callbacks to a ViewControllerHelper built in its constructor. The iOS-style hooks such as
 * viewDidLoad and viewWillAppear are left empty for subclasses to fill in. Most callbacks run
 * super first and then the helper, while onStart and onStop place a helper call before and after
 * the super call.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class StandardViewController extends Activity implements ViewController {

    private ViewControllerHelper helper = null;

    protected StandardViewController()
    {
        this.helper = new ViewControllerHelper(this);
    }

    protected StandardViewController(int resourceId)
    {
        // Passes resourceId to the helper instead of using the helper's one-argument constructor.
        this.helper = new ViewControllerHelper(this, resourceId);
    }

    @Override
    public void didReceiveMemoryWarning() {

    }

    @Override
    public void didRotateFromInterfaceOrientation(int orientation) {

    }

    @Override
    public void dismissViewController() {

        helper.dismissViewController();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper sees each touch first; when it returns true, the activity's normal dispatch
        // is skipped.
        return helper.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void init() {

    }

    @Override
    public boolean launchIntent(IntentSender intentSender, ViewController.IntentCompletionHandler handler)
    {
        return helper.launchIntent(intentSender, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first, then the helper receives the same request code, result code and data.
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        helper.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        helper.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        helper.onLowMemory();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        helper.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        helper.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        helper.onResume();
    }

    @Override
    protected void onStart()
    {
        // Helper calls run both before and after super.onStart, so the helper can act on each side
        // of the platform start step; onStop follows the same pattern.
        helper.onPreStart();
        super.onStart();
        helper.onPostStart();
    }

    @Override
    protected void onStop()
    {
        helper.onPreStop();
        super.onStop();
        helper.onPostStop();
    }

    @Override
    public void presentViewController(ViewLauncher launcher) {

        helper.presentViewController(launcher);
    }

    @Override
    public ViewGroup view() {
        return helper.view();
    }

    @Override
    public void viewDidAppear() {

    }

    @Override
    public void viewDidDisappear() {

    }

    @Override
    public void viewDidLoad() {

    }

    @Override
    public void viewDidUnload() {

    }

    @Override
    public void viewWillAppear() {

    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public void willRotateToInterfaceOrientation(int orientation) {

    }

}
