/*
 * Places views inside Android layouts by frame rectangles, each an origin plus a size, and also
 * reads background colours and screen density. The option bits act as autoresizing masks. In a
 * RelativeLayout each axis either stretches to the parent, centres, or pins to one edge, and the
 * frame is turned into margins; a FrameLayout child is centred at full size instead. Each
 * placement also calls layout() with the frame at once, so bounds exist before the next layout
 * pass. setViewFrame replaces layout params only when the frame changed, and getViewFrame reads
 * back only AbsoluteLayout params.
 */
package com.altero.pugpig.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;

public class ViewUtils
{
    /**
     * Options mask bits: left margin 1, width 2, right margin 4, top margin 8, height 16, bottom
     * margin 32; a width or height bit overrides the margin bits on its axis.
     */
    static final int FlexibleWidth = 0b00000010;
    static final int FlexibleLeftMargin = 0b00000001;
    static final int FlexibleRightMargin = 0b00000100;

    static final int FlexibleHeight = 0b00010000;
    static final int FlexibleTopMargin = 0b00001000;
    static final int FlexibleBottomMargin = 0b00100000;

    /**
     * Zero means not yet read; the first screenDensity() call fills it in.
     */
    private static float screenDensity;

    /**
     * Places the view at the exact frame with AbsoluteLayout params; fractional coordinates are
     * truncated.
     */
    static void addSubview(ViewGroup superview, View subview, Rect frame)
    {
        AbsoluteLayout.LayoutParams lp;

        lp = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height,
                                             (int)frame.origin.x, (int)frame.origin.y);

        subview.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
        superview.addView(subview, lp);
    }

    /**
     * Uses the options mask to choose which size and margins follow the parent; the frame still
     * sets the immediate bounds below.
     */
    static void addSubview(ViewGroup superview, View subview, Rect frame, int options)
    {
        ViewGroup.MarginLayoutParams lp = null;

        if (superview instanceof RelativeLayout)
        {
            // Right and bottom margins are whatever space the frame leaves in the parent's current
            // size; e.g. a parent 320 wide with frame x 20 and width 100 gives a right margin of
            // 200.
            int superviewWidth = superview.getWidth();
            int superviewHeight = superview.getHeight();
            float width = frame.size.width;
            float height = frame.size.height;
            float leftMargin = frame.origin.x;
            float rightMargin = superviewWidth - width - leftMargin;
            float topMargin = frame.origin.y;
            float bottomMargin = superviewHeight - height - topMargin;

            // A flexible width or height stretches that axis, and the margin bits for that axis
            // are then ignored.
            if ((options & ViewUtils.FlexibleWidth) != 0)
                width = RelativeLayout.LayoutParams.MATCH_PARENT;
            if ((options & ViewUtils.FlexibleHeight) != 0)
                height = RelativeLayout.LayoutParams.MATCH_PARENT;

            RelativeLayout.LayoutParams relativeLp = new RelativeLayout.LayoutParams((int)width, (int)height);
            lp = relativeLp;
            relativeLp.alignWithParent = true;

            if ((options & ViewUtils.FlexibleWidth) == 0)
            {
                if ((options & ViewUtils.FlexibleLeftMargin) != 0)
                {
                    if ((options & ViewUtils.FlexibleRightMargin) != 0)
                    {
                        // centred: keep only the difference between the two margins
                        float adjustment = Math.min(leftMargin, rightMargin);
                        // E.g. a left margin of 20 and a right margin of 200 become 0 and 180.
                        leftMargin -= adjustment;
                        rightMargin -= adjustment;
                        relativeLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    }
                    else
                    {
                        // With only the left margin flexible, the view is pinned to the right
                        // edge, so only the right margin is kept.
                        relativeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        leftMargin = 0;
                    }
                }
                else
                {
                    // Without a flexible left margin, the view is pinned left and the frame's x
                    // stays as the left margin.
                    relativeLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rightMargin = 0;
                }
            }

            // The same three cases apply vertically, using the top and bottom bits.
            if ((options & ViewUtils.FlexibleHeight) == 0)
            {
                if ((options & ViewUtils.FlexibleTopMargin) != 0)
                {
                    if ((options & ViewUtils.FlexibleBottomMargin) != 0)
                    {
                        float adjustment = Math.min(topMargin, bottomMargin);
                        topMargin -= adjustment;
                        bottomMargin -= adjustment;
                        relativeLp.addRule(RelativeLayout.CENTER_VERTICAL);
                    }
                    else
                    {
                        relativeLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        topMargin = 0;
                    }
                }
                else
                {
                    relativeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    bottomMargin = 0;
                }
            }

            // Margins are truncated to whole pixels.
            relativeLp.setMargins((int)leftMargin, (int)topMargin, (int)rightMargin, (int)bottomMargin);
        }
        else if (superview instanceof FrameLayout)
        {
            // The frame plays no part in these params; the child fills the parent and is centred.
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        }

        int x = (int)frame.origin.x;
        int y = (int)frame.origin.y;
        // Bounds come from the frame right away, whatever params were chosen above.
        subview.layout(x, y, (int)frame.size.width + x, (int)frame.size.height + y);
        superview.addView(subview, lp);
    }

    /**
     * Reads a solid colour from a PaintDrawable or ColorDrawable background, subclasses included;
     * any other drawable, or no background, gives 0, which is fully transparent.
     */
    static int getBackgroundColor(View view)
    {
        Drawable background = view.getBackground();

        if (background != null)
        {
            if (PaintDrawable.class.isAssignableFrom(background.getClass()))
                return ((PaintDrawable) background).getPaint().getColor();
            else if (ColorDrawable.class.isAssignableFrom(background.getClass()))
                return ((ColorDrawable) background).getColor();
        }

        return 0;
    }

    /**
     * Works only when the view's params are AbsoluteLayout params, because the cast fails for any
     * other kind.
     */
    static Rect getViewFrame(View view)
    {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        return new Rect(lp.x, lp.y, lp.width, lp.height);
    }

    static float screenDensity()
    {
        // Display metrics are read once from the application context and then cached.
        if (screenDensity == 0.0f)
        {
            DisplayMetrics displayMetrics = Application.context().getResources().getDisplayMetrics();
            screenDensity = displayMetrics.density;
        }

        return screenDensity;
    }

    /**
     * Replaces the background with a rounded PaintDrawable in the current solid colour; any other
     * kind of drawable yields colour 0, so it becomes transparent.
     */
    static void setCornerRadius(View view, float cornerRadius)
    {
        PaintDrawable drawable = new PaintDrawable(getBackgroundColor(view));
        drawable.setCornerRadius(cornerRadius);
        view.setBackground(drawable);
    }

    /**
     * Handles AbsoluteLayout params, RelativeLayout params or none; any other kind throws.
     */
    static void setViewFrame(View view, Rect frame)
    {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (lp instanceof AbsoluteLayout.LayoutParams)
        {
            AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams
                    ((int)frame.size.width, (int)frame.size.height, (int)frame.origin.x, (int)frame.origin.y);
            AbsoluteLayout.LayoutParams lp2 = (AbsoluteLayout.LayoutParams) lp;

            // An unchanged frame returns early, so no new params are set and no layout is done.
            if (lp2.x == lp1.x && lp2.y == lp1.y && lp2.width == lp1.width && lp2.height == lp1.height)
                return;
            else
                view.setLayoutParams(lp1);

            // Absolute params are laid out here and the method returns, skipping the general
            // layout call at the end.
            view.layout(lp1.x, lp1.y, lp1.x + lp1.width, lp1.y + lp1.height);
            return;
        }
        else if (lp instanceof RelativeLayout.LayoutParams)
        {
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams((int)frame.size.width, (int)frame.size.height);
            // The frame origin becomes the top and left margins with right and bottom set to zero;
            // alignment rules from the old params are not carried over.
            lp1.setMargins((int)frame.origin.x, (int)frame.origin.y, 0, 0);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) lp;

            if (lp2.topMargin == lp1.topMargin && lp2.leftMargin == lp1.leftMargin && lp2.width == lp1.width && lp2.height == lp1.height)
                return;
            else
                view.setLayoutParams(lp1);
        }
        else if (lp != null)
            throw new UnsupportedOperationException();
        else
            view.setLayoutParams(new ViewGroup.LayoutParams((int)frame.size.width, (int)frame.size.height));

        // Sets bounds at once for RelativeLayout params or for newly created plain params.
        view.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x + frame.size.width), (int)(frame.origin.y + frame.size.height));
    }
}
