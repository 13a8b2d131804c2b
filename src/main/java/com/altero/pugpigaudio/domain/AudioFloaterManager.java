/*
 * Adds one draggable floating view to each activity's window while audio is available, following
 * the application's activity lifecycle callbacks. Floaters and their touch handlers are keyed by
 * the activity's hashCode. A floater is created after the activity's first global layout, shown or
 * hidden on resume, and its position is saved on pause. One saved location and one "initial layout
 * done" flag are shared across all activities. The first floater goes to the bottom-right corner,
 * and later ones start where the last paused floater sat before snapping to their resting
 * position.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.ui.control.FloatingTouchHandler;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioFloaterManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities that never get a floater; entries are dropped when the activity is destroyed.
     */
    private ArrayList<Activity> blacklistedActivities = new ArrayList<>();
    private HashMap<Integer, View> floaters = new HashMap<>();
    private HashMap<Integer, FloatingTouchHandler> touchHandlers = new HashMap<>();
    /**
     * Activities whose floater is kept hidden even when audio exists, driven by
     * setFloaterVisibilityForActivity.
     */
    private ArrayList<Activity> invisibleFloaters = new ArrayList<>();
    /**
     * Activities whose first global layout has run, which lets onActivityResumed create a floater
     * later if audio appears.
     */
    private ArrayList<Activity> onCreateCalled = new ArrayList<>();
    /**
     * Set once the first floater anywhere has had its bottom-right placement, after which floaters
     * start at the saved location instead.
     */
    private AtomicBoolean initialLayoutSet = new AtomicBoolean(false);
    /**
     * Screen x,y of the last floater saved on pause, shared by every activity.
     */
    private int[] location = new int[2];

    public AudioFloaterManager() {
        location[0] = 0;
        location[1] = 0;
    }

    /**
     * Visible only when some audio is cached and the activity has not asked to hide its floater.
     */
    private boolean isVisible(Activity activity) {
        return AudioPlayerCache.hasAudio() && !invisibleFloaters.contains(activity);
    }

    private void saveFloaterState(Activity activity) {
        View floater = floaters.get(activity.hashCode());
        if (floater != null) {
            floater.getLocationOnScreen(location);
        }
    }

    public void addBlacklistActivity(Activity activity) {
        blacklistedActivities.add(activity);
    }

    /**
     * A floater is built only when none exists and audio is present, unless ignoreAudioCheck
     * forces it. An existing touch handler is reused so padding set earlier through the padding
     * methods is kept. The view is added to the decor view's root and then positioned. If a
     * floater already exists, only its visibility is refreshed.
     */
    protected void createFloaterForActivity(final Activity activity, boolean ignoreAudioCheck) {
        if (!blacklistedActivities.contains(activity)) {
            View floater = floaters.get(activity.hashCode());
            if (floater == null && (ignoreAudioCheck || AudioPlayerCache.hasAudio())) {
                floater = PugpigAudioPlayer.getUIEventListener().getAudioFloater(activity);
                floater.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                FloatingTouchHandler touchHandler;
                if (touchHandlers.containsKey(activity.hashCode())) {
                    touchHandler = touchHandlers.get(activity.hashCode());
                } else {
                    touchHandler = new FloatingTouchHandler(activity);
                    touchHandlers.put(activity.hashCode(), touchHandler);
                }

                floater.setOnTouchListener(touchHandler);
                floater.setOnClickListener(FloaterClickListeners.OPEN_PLAYER);

                View topLayout = activity.getWindow().getDecorView().getRootView();
                ViewGroup rootLayout = (ViewGroup) topLayout;

                rootLayout.addView(floater);
                floaters.put(activity.hashCode(), floater);
                updateFloaterStateForActivity(activity, ignoreAudioCheck);
            } else if (floater != null) {
                floater.setVisibility(ignoreAudioCheck || isVisible(activity) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Waits for the first global layout so the decor view exists and is sized before the floater
     * is added; the listener removes itself so this runs once per activity.
     */
    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        final View activityView = activity.getWindow().getDecorView();
        activityView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                createFloaterForActivity(activity, false);
                activityView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onCreateCalled.add(activity);
            }
        });
    }

    /**
     * Drops every per-activity record so a new activity with the same hashCode starts fresh;
     * invisibleFloaters is not cleared here.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        floaters.remove(activity.hashCode());
        touchHandlers.remove(activity.hashCode());
        onCreateCalled.remove(activity);
        blacklistedActivities.remove(activity);
    }

    /**
     * Stores the floater's current screen position so the next resumed activity can place its
     * floater at the same spot.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        saveFloaterState(activity);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {

    }

    /**
     * Resuming with no floater creates one only if the first layout already ran and audio now
     * exists; otherwise creation waits for onActivityCreated's listener.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (floaters.get(activity.hashCode()) != null) {
            updateFloaterStateForActivity(activity, false);
        } else {
            if (onCreateCalled.contains(activity) && AudioPlayerCache.hasAudio()) {
                createFloaterForActivity(activity, false);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Does nothing until both the floater and its touch handler exist.
     */
    public void revalidateFloaterPositionForActivity(Activity activity) {
        View floater = floaters.get(activity.hashCode());
        FloatingTouchHandler touchHandler = touchHandlers.get(activity.hashCode());

        if (floater != null && touchHandler != null) {
            touchHandler.moveToRestingPosition(floater);
        }
    }

    /**
     * Adding the same activity twice puts two entries in the list, and each true call removes only
     * one of them.
     */
    public void setFloaterVisibilityForActivity(Activity activity, boolean visible) {
        if (visible) {
            invisibleFloaters.remove(activity);
        } else {
            invisibleFloaters.add(activity);
        }
    }

    /**
     * Creates and stores a touch handler if none exists yet, so the padding is kept for a floater
     * created later. Only an existing floater is moved right away.
     */
    public void updateFloaterPaddingBottomForActivity(Activity activity, int paddingBottom) {
        if (activity != null) {
            FloatingTouchHandler touchHandler = touchHandlers.get(activity.hashCode());
            if (touchHandler == null) {
                touchHandler = new FloatingTouchHandler(activity);
                touchHandlers.put(activity.hashCode(), touchHandler);
            }

            touchHandler.setPaddingBottom(paddingBottom);

            View floater = floaters.get(activity.hashCode());
            if (floater != null) {
                touchHandler.moveToRestingPosition(floater);
            }
        }
    }

    /**
     * Same as the bottom-padding update but for the top padding.
     */
    public void updateFloaterPaddingTopForActivity(Activity activity, int paddingTop) {
        if (activity != null) {
            FloatingTouchHandler touchHandler = touchHandlers.get(activity.hashCode());
            if (touchHandler == null) {
                touchHandler = new FloatingTouchHandler(activity);
                touchHandlers.put(activity.hashCode(), touchHandler);
            }

            touchHandler.setPaddingTop(paddingTop);

            View floater = floaters.get(activity.hashCode());
            if (floater != null) {
                touchHandler.moveToRestingPosition(floater);
            }
        }
    }

    /**
     * Has no effect without a floater for the activity.
     */
    public void updateFloaterStateForActivity(final Activity activity, boolean ignoreAudioCheck) {
        final View floater = floaters.get(activity.hashCode());
        if (floater != null) {
            final FloatingTouchHandler touchHandler = touchHandlers.get(activity.hashCode());
            final boolean isVisible = ignoreAudioCheck || isVisible(activity);
            // After the first placement, the floater jumps to the shared saved location. The snap
            // to a resting position is posted so it runs after layout, and only for a visible
            // floater.
            if (initialLayoutSet.get()) {
                floater.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                floater.setX(location[0]);
                floater.setY(location[1]);

                if (floater.getVisibility() == View.VISIBLE) {
                    floater.post(new RestingPositionRunnable(touchHandler, floater));
                }
            } else {
                // First placement needs the floater's measured size, so it waits for layout. With
                // a 1080x1920 decor, a 200x200 floater, a 144 navigation bar and 0 padding, x =
                // 1080-200 = 880 and y = 1920-200-144-0 = 1576.
                floater.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        floater.setX(activity.getWindow().getDecorView().getWidth() - floater.getWidth());
                        floater.setY(activity.getWindow().getDecorView().getHeight() - floater.getHeight() - ResourceUtil.getNavigationBarHeight() - (touchHandler != null ? touchHandler.getPaddingBottom() : 0));
                        floater.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        floater.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                        initialLayoutSet.set(true);
                    }
                });
            }
        }
    }
}
