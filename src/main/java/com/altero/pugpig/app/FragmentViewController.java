/*
 * Adapts a FragmentActivity to the ViewController interface in the same way as the AppCompat
 * variant. Lifecycle callbacks go to a ViewControllerHelper built in the constructor, and the
 * view-controller callbacks are empty hooks for subclasses. Unlike that variant, onCreate does no
 * intent check, resume and pause send no analytics events, and back presses go straight to the
 * superclass with no handler hook.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

/**
 * This is the fragment activity version of the Pugpig View Controller.
 * 
 * <p>
 * This class is an extension to a fragment activity that wraps the activity within the view
 * controller interface, with lifecycle work delegated to a ViewControllerHelper.
 * 
 * @see AppCompatViewController
 * 
 */
public class FragmentViewController extends FragmentActivity implements ViewController {

	/**
	 * Built by each constructor before any lifecycle callback runs, so the overrides below call it
	 * unconditionally.
	 */
	private ViewControllerHelper helper = null;

	/* Construction/Destruction */
	
	/**
	 * Standard Activity constructor
	 */
	protected FragmentViewController() {
		helper = new ViewControllerHelper(this);
	}
	
	/**
	 * Constructor for the activity, using a specified content layout
	 */
	protected FragmentViewController(int layoutId) {
		helper = new ViewControllerHelper(this, layoutId);
	}
	
	/* ViewController lifecycle */
	
	@Override
	public void init() {
	}
	
	@Override
	public void didReceiveMemoryWarning() {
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
	public void viewDidAppear() {
	}
	
	@Override
	public void viewWillDisappear() {
	}
	
	@Override
	public void viewDidDisappear() {
	}
	
	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
	}
	
	@Override
	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
	}
	
	@Override
	public Context getContext() {
		return this;
	}
	
	/* Activity overrides */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called unconditionally after super.onCreate, with no intent validation or extra clean-up
		// before it.
		helper.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		helper.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		helper.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStart() {
		// Start and stop wrap the superclass call with helper hooks on both sides, so the helper
		// acts both before and after the activity and its fragments change state.
		helper.onPreStart();
		super.onStart();
		helper.onPostStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// No analytics event is sent here or in onPause, unlike the AppCompat variant.
		helper.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		helper.onPause();
	}
	
	@Override
	protected void onStop() {
		helper.onPreStop();
		super.onStop();
		helper.onPostStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		helper.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		helper.onLowMemory();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		helper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// A plain superclass call; this variant offers no back-press handler to intercept it.
		super.onBackPressed();
	}
	
	/* Public methods */

	@Override
	public boolean launchIntent(IntentSender intent, IntentCompletionHandler handler) {
		return helper.launchIntent(intent, handler);
	}
	
	public ViewGroup view() {
		return helper.view();
	}
	
	public void presentViewController(ViewLauncher viewLauncher) {
		helper.presentViewController(viewLauncher);
	}

	public void dismissViewController() {
		helper.dismissViewController();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The helper can consume a touch by returning true, in which case the superclass never
		// dispatches it to the view hierarchy.
		return helper.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
	}
	
	/* Overrides */
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A plain superclass call with no intent check, so results flow back through
		// onActivityResult to the helper.
		super.startActivityForResult(intent, requestCode);		
	}
}
