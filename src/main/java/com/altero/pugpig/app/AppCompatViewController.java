/*
 * Adapts an AppCompat activity to the ViewController interface. Android lifecycle callbacks are
 * forwarded to a ViewControllerHelper created in the constructor, while the view-controller
 * callbacks are empty hooks for subclasses to override. Creation and startActivity both check the
 * intent first, and show the splash screen through the app delegate instead of proceeding when the
 * intent is judged invalid. Resume and pause also report view appearance to the analytics manager.
 * Back presses can be intercepted by a registered handler.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;

/**
 * Superclass for View Controllers. 
 *
 * <p>
 * This class is an extension to an AppCompatActivity superclass that wraps the activity within the
 * view controller interface, with lifecycle work delegated to a ViewControllerHelper.
 * 
 */
public class AppCompatViewController extends androidx.appcompat.app.AppCompatActivity implements ViewController {

	/**
	 * Built by each constructor, so every lifecycle override can call it without a null check; the
	 * optional layout id is passed through to it.
	 */
	private ViewControllerHelper helper = null;

    /**
     * OnBackPressedHandler for child classes to register, if they want.
     */
    public interface OnBackPressedHandler {
        /**
         * Return true if we handled the back-press
         */
        boolean hasHandledBackPress();
    }

    /**
     * Optional; while it is null, back presses go straight to the default activity behaviour.
     */
    private OnBackPressedHandler onBackPressedHandler = null;

    /* Construction/Destruction */
	
	/**
	 * Standard Activity constructor
	 */
	protected AppCompatViewController() {
		helper = new ViewControllerHelper(this);
	}
	
	/**
	 * Constructor for the activity, using a specified content layout
	 */
	protected AppCompatViewController(int layoutId) {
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
        Intent intent = getIntent();
        // An invalid intent skips helper.onCreate entirely and sends the user to the splash screen
        // instead.
        if (PPAppUtils.hasInvalidIntent(this, intent)) {
            ((AppDelegate)Application.delegate()).showSplashScreen();
        } else {
            ParcelableIntentExtra extra = ViewControllerHelper.getIntentExtra(intent, "initMethod");
            // A present "initMethod" extra whose wrapped object is null causes the "initBundle"
            // extra to be dropped before the helper's onCreate runs; an absent extra leaves the
            // intent unchanged.
            if (extra != null && extra.object() == null) {
                intent.removeExtra("initBundle");
            }
            helper.onCreate(savedInstanceState);
        }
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
		// The helper gets hooks on both sides of the superclass call; onStop mirrors this with
		// onPreStop and onPostStop.
		helper.onPreStart();
		super.onStart();
		helper.onPostStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		helper.onResume();
		// Analytics is told only after the helper has handled resume; onPause reports
		// disappearance in the same order.
		KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		helper.onPause();
		KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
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
	public void finish() {
		super.finish();
		helper.finish();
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

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The helper sees each touch first; if it returns true the event counts as consumed and
		// the superclass dispatch is skipped.
		return helper.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
	}

	public void dismissViewController() {
		helper.dismissViewController();
	}

    @Override
    public void startActivity(Intent intent) {
        if (PPAppUtils.hasInvalidIntent(this, intent)) {
			// The presenting flag is cleared because no activity will start for this intent; the
			// splash screen is shown in its place.
			ViewControllerHelper.isPresenting = false;
            ((AppDelegate)Application.delegate()).showSplashScreen();
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The handler is asked only when one is registered, and the default back behaviour runs
        // unless it returns true.
        if (onBackPressedHandler == null || !onBackPressedHandler.hasHandledBackPress()) {
            super.onBackPressed();
        }
    }

    public OnBackPressedHandler getOnBackPressedHandler() {
        return onBackPressedHandler;
    }

    public void setOnBackPressedHandler(OnBackPressedHandler onBackPressedHandler) {
        this.onBackPressedHandler = onBackPressedHandler;
    }
}
