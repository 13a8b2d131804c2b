/*
 * Makes a view draggable within its parent and snaps it toward an edge when released. ACTION_DOWN
 * records the raw touch point and the offset from it to the view's position. ACTION_MOVE places
 * the view at the finger plus that offset, clamped by the parent's size, the view's margins and
 * the system bar heights. ACTION_UP treats a short movement as a click, and otherwise calls
 * moveToRestingPosition to animate the view to the nearer side and to a top or bottom band. Top
 * and bottom padding, set through the setters, shift only the resting positions.
 */
package com.altero.pugpigaudio.ui.control;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpigaudio.util.ResourceUtil;

public class FloatingTouchHandler implements View.OnTouchListener
{
    /**
     * Offset from the raw touch point to the view's position, captured on ACTION_DOWN so the view
     * keeps the spot where it was grabbed while dragged.
     */
    private float dX;
    private float dY;
    /**
     * Raw screen coordinates of ACTION_DOWN, compared with the ACTION_UP point to tell a click
     * from a drag.
     */
    private float downRawX;
    private float downRawY;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    /**
     * Nonzero only between ACTION_DOWN and ACTION_UP, where it raises the top limit used by
     * ACTION_MOVE.
     */
    private int statusBarHeight = 0;
    /**
     * Read once at construction and subtracted from both the drag limit and the bottom resting
     * position.
     */
    private int navigationBarHeight = 0;
    private Activity activity;
    /**
     * Pixels each axis may move between down and up while still counting as a click.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10f;

    public FloatingTouchHandler(Activity activity)
    {
        super();
        this.activity = activity;
        navigationBarHeight =  ResourceUtil.getNavigationBarHeight();
    }

    /**
     * Uses the support action bar of an AppCompatActivity when it has one, otherwise the platform
     * action bar, and returns 0 with no activity or no bar.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        if (activity != null) {
            if (activity instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    return ((AppCompatActivity) activity).getSupportActionBar() != null
                            ? actionBar.getHeight()
                            : 0;
                }
            }
            if (activity.getActionBar() != null) {
                actionBarHeight = activity.getActionBar().getHeight();
            }
        }
        return actionBarHeight;
    }

    public int getPaddingBottom()
    {
        return paddingBottom;
    }

    /**
     * Snaps by comparing the view's centre with the container's centre on each axis. With
     * container width 1080 and a 160 wide view at x 600, the centre 680 exceeds 540, so left
     * becomes 920, flush with the right edge.
     */
    public void moveToRestingPosition(final View view)
    {
        int left = (int) view.getX();
        int top = (int) view.getY();

        int width = (int) view.getWidth();
        int height = (int) view.getMeasuredHeight();

        View container = (View) view.getParent();
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();

        if((left + (width/2)) > (containerWidth/2))
        {
            left = containerWidth - width;
        }
        else
        {
            left = 0;
        }

        if((top + (height/2)) > (containerHeight/2))
        {
            // The bottom band sits above the navigation bar height and the bottom padding.
            top = (int)containerHeight - height - navigationBarHeight - paddingBottom;
        }
        else
        {
            // The top band sits below the status bar, the action bar and the top padding.
            top = ResourceUtil.getStatusBarHeight() + getActionBarHeight() + paddingTop;
        }

        // Animated over 250 ms, unlike the drag moves, which jump at once.
        view.animate().x(left).y(top).setDuration(250).start();
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event)
    {
        // The cast requires layout params that carry margins, since the margins bound ACTION_MOVE.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dX = view.getX() - downRawX;
                dY = view.getY() - downRawY;

                statusBarHeight = ResourceUtil.getStatusBarHeight();
                return true;
            case MotionEvent.ACTION_MOVE:

                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();

                View viewParent = (View) view.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();

                float newX = event.getRawX() + dX;
                newX = Math.max(params.leftMargin, newX); // Don't allow the FAB past the left hand side of the parent
                // Taken after the left bound, so when the parent is too narrow the right limit
                // decides.
                newX = Math.min(parentWidth - viewWidth - params.rightMargin, newX); // Don't allow the FAB past the right hand side of the parent

                float newY = event.getRawY() + dY;
                newY = Math.max(params.topMargin + statusBarHeight, newY); // Don't allow the FAB past the top of the parent including the status bar
                newY = Math.min(parentHeight - viewHeight - params.bottomMargin - navigationBarHeight, newY); // Don't allow the FAB past the bottom of the parent

                // Zero duration makes the view follow the finger without lag.
                view.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start();
                return true;
            case MotionEvent.ACTION_UP:

                float upRawX = event.getRawX();
                float upRawY = event.getRawY();

                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;

                // Movements of 6 and 8 pixels are both under 10, so the gesture is a click and
                // goes to performClick; if either axis reaches 10 it is a drag and the view snaps.
                if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) // A click
                {
                    statusBarHeight = 0;
                    return view.performClick();
                }
                else // A drag
                {
                    moveToRestingPosition(view);
                    statusBarHeight = 0;
                    return true;
                }
            // Other actions, such as ACTION_CANCEL, are not consumed and leave the view where it
            // is.
            default:
                return false;
        }
    }

    /**
     * Used only by moveToRestingPosition, not by the drag limits.
     */
    public void setPaddingBottom(int paddingBottom)
    {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingTop(int paddingTop)
    {
        this.paddingTop = paddingTop;
    }
}
