/*
 * Pads views for the status and navigation bars, sets system UI flags on the top activity, and
 * hides the soft keyboard. Bar heights come from the library's own dimension resources, not from
 * measuring the system bars. They are read through Application.topActivity() and are 0 when there
 * is no activity. Padding and flag changes happen only while toggleSystemBars is set. The keyboard
 * code falls back from the given activity to the top view controller.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;

public class PPWindowUtils {

    /**
     * Both resizeContainerForSystemBars and showSystemBars return at once while this holds its
     * default of false.
     */
    private static boolean toggleSystemBars;

    /**
     * Reads the navigation_bar_height dimension in pixels from the top activity's resources.
     */
    public static int getNavigationBarHeight() {
        Activity currentActivity = Application.topActivity();
        if (currentActivity == null)
            return 0;

        int indentHeight = 0;
        int indent = R.dimen.navigation_bar_height;

        if (indent > 0) {
            indentHeight = currentActivity.getResources().getDimensionPixelSize(indent);
        }
        return indentHeight;
    }

    private static int getStatusBarHeight() {
        Activity currentActivity = Application.topActivity();
        if (currentActivity == null)
            return 0;

        int indentHeight = 0;
        int indent = R.dimen.status_bar_height;

        if (indent > 0) {
            indentHeight = currentActivity.getResources().getDimensionPixelSize(indent);
        }
        return indentHeight;
    }

    public static void hideKeyboard(Activity aActivity) {
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(
                Application.context().INPUT_METHOD_SERVICE);

        boolean hidden = false;
        if (aActivity != null && aActivity.getCurrentFocus() != null) {
            // A false result leads to a second try with the top view controller's focused view.
            hidden = imm.hideSoftInputFromWindow(aActivity.getCurrentFocus().getWindowToken(), 0);
        }
        if (!hidden && Application.topViewController() != null &&
            ((Activity)Application.topViewController()).getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(((Activity) Application.topViewController())
                                        .getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void resizeContainerForSystemBars(final View _container, int orientation) {
        if (!toggleSystemBars) {
            return;
        }
        final View cont = _container;
        // 2 is Configuration.ORIENTATION_LANDSCAPE. Landscape pads only the top, and other
        // orientations also pad the bottom for the navigation bar. Any existing padding on all
        // sides is replaced.
        if (orientation == 2) {
            cont.setPadding(0, getStatusBarHeight(), 0, 0);
        } else {
            cont.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
        }
    }

    private static void setSystemUiFlagsPerApi(boolean hideStatusBarBackground, Activity activity) {
        // True keeps the bars visible but lays content out behind the status bar. False also hides
        // the status bar in immersive mode.
        if (hideStatusBarBackground) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        else {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    public static void showSystemBars(boolean hideStatusBarBackground) {
        if (!toggleSystemBars) {
            return;
        }
        Activity activity = Application.topActivity();
        if (activity == null) {
            return;
        }

        setSystemUiFlagsPerApi(hideStatusBarBackground, activity);
    }

}
