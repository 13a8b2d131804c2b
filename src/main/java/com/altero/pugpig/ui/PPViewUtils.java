/*
 * Static helpers for placing views by frame rectangles and for rectangle and point math on the
 * package's Rect, Point and Size types. addSubview turns a bit mask of flexible edges and sizes
 * into FrameLayout parameters. Other parents, and frames outside LinearLayout params, are handed
 * to ViewUtils. The remaining helpers either compute new values from their inputs or remove, swap
 * and reposition views in their parents.
 */
package com.altero.pugpig.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PPViewUtils {
    /**
     * Bit flags combined with | into the flexibility mask of addSubview. The literal masks there
     * test these same bits: 0x02 width, 0x08 top margin, 0x10 height, 0x20 bottom margin.
     */
    public static final int FlexibleWidth = 2;
    public static final int FlexibleHeight = 16;
    public static final int FlexibleLeftMargin = 1;
    public static final int FlexibleRightMargin = 4;
    public static final int FlexibleTopMargin = 8;
    public static final int FlexibleBottomMargin = 32;

    public static void addSubview(ViewGroup parent, View child, Rect frame, int flexibility) {
        // An index of -1 appends the child after the existing children.
        addSubview(parent, child, frame, flexibility, -1);
    }

    /**
     * Only FrameLayout parents with a non-zero mask are handled here; everything else goes to
     * ViewUtils.addSubview.
     */
    public static void addSubview(ViewGroup parent, View child, Rect frame, int flexibility, int index) {
        if (parent instanceof FrameLayout && flexibility != 0) {
            int gravity = 0;
            // A flexible top margin pins the child to the bottom, and a flexible bottom margin
            // pins it to the top. Both together center it, and neither leaves gravity at 0.
            if ((flexibility & 0x08) != 0 && (flexibility & 0x20) != 0) {
                gravity = Gravity.CENTER;
            } else if ((flexibility & 0x08) != 0) {
                gravity = Gravity.BOTTOM;
            } else if ((flexibility & 0x20) != 0) {
                gravity = Gravity.TOP;
            }

            // A flexible width or height fills the parent; otherwise the frame's size is used,
            // truncated to int.
            int widthSpec = (flexibility & 0x02) != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int)frame.size.width;
            int heightSpec = (flexibility & 0x10) != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int)frame.size.height;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthSpec, heightSpec, gravity);
            int l = (int)frame.origin.x;
            int t = (int)frame.origin.y;
            // The child is also laid out at the frame right away, before the parent runs its own
            // layout.
            child.layout(l, t, (int)frame.size.width + l, (int)frame.size.height + t);
            if (index >= 0) {
                parent.addView(child, index, params);
            } else {
                parent.addView(child, params);
            }
        } else {
            ViewUtils.addSubview(parent, child, frame, flexibility);
        }
    }

    public static Rect bounds(View view) {
        float[] values = new float[9];
        view.getMatrix().getValues(values);
        // Uses only the translation and scale entries of the view's transform matrix, so a view
        // 100 wide scaled by 2 reports width 200. Rotation and skew are not reflected.
        return new Rect(values[2], values[5], values[0] * view.getWidth(), values[4] * view.getHeight());
    }

    public static Point convertPoint(View fromView, Point point, View toView) {
        // Only the two views' scroll offsets are applied, not their positions. A point at y 10 in
        // a view scrolled to 50, mapped into one scrolled to 20, ends at y 40.
        return new Point(fromView.getScrollX() + point.x - toView.getScrollX(), fromView.getScrollY() + point.y - toView.getScrollY());
    }

    public static Rect convertRect(View fromView, Rect rect, View toView) {
        return new Rect(fromView.getScrollX() + rect.origin.x - toView.getScrollX(), fromView.getScrollY() + rect.origin.y - toView.getScrollY(), rect.size.width, rect.size.height);
    }

    public static Rect getViewFrame(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    public static int orientationForSize(Size size) {
        // Returns 1 when wider than tall; square or taller gives 2.
        return (int)(size.width > size.height ? 1 : 2);
    }

    public static boolean rectContainsPoint(Rect rect, Point point) {
        // Points on the edges count as inside.
        return rect.origin.x <= point.x && point.x <= rect.origin.x + rect.size.width && rect.origin.y <= point.y && point.y <= rect.origin.y + rect.size.height;
    }

    /**
     * Shrinks by dx on the left and right and by dy on the top and bottom: x 0, width 100 and dx
     * 10 give x 10, width 80. Negative values grow the rect.
     */
    public static Rect rectInset(Rect rect, float dx, float dy) {
        Rect newRect = new Rect();
        newRect.origin.x = rect.origin.x + dx;
        newRect.origin.y = rect.origin.y + dy;
        newRect.size.width = rect.size.width - 2 * dx;
        newRect.size.height = rect.size.height - 2 * dy;
        return newRect;
    }

    public static boolean rectIntersectsRect(Rect rectOne, Rect rectTwo) {
        // The comparisons are inclusive, so rectangles that only touch edges count as
        // intersecting.
        return rectOne.origin.x <= rectTwo.origin.x + rectTwo.size.width && rectTwo.origin.x <= rectOne.origin.x + rectOne.size.width && rectOne.origin.y <= rectTwo.origin.y + rectTwo.size.height && rectTwo.origin.y <= rectOne.origin.y + rectOne.size.height;
    }

    /**
     * Gives the smallest rect covering both: (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
     */
    public static Rect rectUnion(Rect rectOne, Rect rectTwo) {
        Rect rect = new Rect();
        rect.origin.x = rectOne.origin.x < rectTwo.origin.x ? rectOne.origin.x : rectTwo.origin.x;
        rect.origin.y = rectOne.origin.y < rectTwo.origin.y ? rectOne.origin.y : rectTwo.origin.y;
        float rightEdge = rectOne.origin.x + rectOne.size.width > rectTwo.origin.x + rectTwo.size.width ? rectOne.origin.x + rectOne.size.width : rectTwo.origin.x + rectTwo.size.width;
        float bottomEdge = rectOne.origin.y + rectOne.size.height > rectTwo.origin.y + rectTwo.size.height ? rectOne.origin.y + rectOne.size.height : rectTwo.origin.y + rectTwo.size.height;
        rect.size.width = rightEdge - rect.origin.x;
        rect.size.height = bottomEdge - rect.origin.y;
        return rect;
    }

    public static void removeFromSuperView(View view) {
        ViewGroup parent = view != null ? (ViewGroup)view.getParent() : null;
        if (parent != null) {
            parent.removeView(view);
        }
    }

    private static void replaceView(View oldSubView, View newSubView) {
        ViewGroup parent = (ViewGroup)oldSubView.getParent();
        int index = parent.indexOfChild(oldSubView);
        parent.removeView(oldSubView);
        parent.addView(newSubView, index);
    }

    /**
     * Does nothing if either view is null. The old view's layout params, id and tag are read
     * before removal and copied onto the new view, which takes the old view's child index.
     */
    public static void replaceViewWithParams(View oldSubView, View newSubView) {
        if (oldSubView != null && newSubView != null) {
            ViewGroup.LayoutParams viewParams = oldSubView.getLayoutParams();
            int viewId = oldSubView.getId();
            Object viewTag = oldSubView.getTag();
            replaceView(oldSubView, newSubView);
            newSubView.setId(viewId);
            newSubView.setTag(viewTag);
            newSubView.setLayoutParams(viewParams);
        }
    }

    /**
     * Positions through translation, so the point is measured from the view's laid-out left and
     * top edges.
     */
    public static void setCenter(View view, Point point) {
        if (view != null) {
            view.setTranslationX(point.x - view.getWidth() * 0.5F);
            view.setTranslationY(point.y - view.getHeight() * 0.5F);
        }
    }

    /**
     * The margin is taken off both sides of each dimension. 100 by 50 with margin 5 gives a 90 by
     * 40 view with 5-pixel margins, laid out at 0,0 at once.
     */
    public static void setViewFrame(View view, float width, float height, float margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(width - 2 * margin), (int)(height - 2 * margin));
        params.setMargins((int)margin, (int)margin, (int)margin, (int)margin);
        view.setLayoutParams(params);
        view.layout(0, 0, params.width, params.height);
    }

    public static void setViewFrame(View view, Rect frame) {
        // Under LinearLayout params, only the frame's size is applied, with no margin, and its
        // origin is ignored.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            setViewFrame(view, (float)frame.size.width, (float)frame.size.height, 0);
        } else {
            ViewUtils.setViewFrame(view, frame);
        }
    }
}
