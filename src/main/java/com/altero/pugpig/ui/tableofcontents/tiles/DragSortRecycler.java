/*
 * Lets the user reorder a RecyclerView by dragging. The object is added to the list both as an
 * item decoration and as an item touch listener, and the listener from getScrollListener redraws
 * the floating image while the list scrolls. A down on the handle snapshots the item into a
 * bitmap, and from then on selectedPosition marks the drag: getItemOffsets hides the real item,
 * onDrawOver paints the bitmap at floatingBounds, and moves shift it with the finger and scroll
 * the list near its edges. On release, dropPosition picks the target that goes to the move
 * listener, and endDrag then restores everything.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-sorting for a vertical RecyclerView: a touch on an item's (visible) handle view picks the item up, its image
 * follows the finger, the list scrolls when the finger nears its top or bottom, and the drop reports the move.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int fromPosition, int toPosition);
    }

    public interface OnDragStateChangedListener {
        void onDragStart();
        void onDragStop();
    }

    /**
     * -1 makes the whole item act as the handle.
     */
    private int viewHandleId = -1;
    /**
     * Opacity of the floating image, from 0 to 1; the default 0.5 becomes paint alpha round(127.5)
     * = 128 in onDrawOver.
     */
    private float floatingAlpha = 0.5f;
    private float autoScrollSpeed = 0.5f;
    private float autoScrollWindow = 0.1f;
    private OnItemMovedListener onItemMovedListener;
    private OnDragStateChangedListener onDragStateChangedListener;

    /**
     * Adapter position being dragged, or -1 when no drag is under way; the other drag fields only
     * mean something while it is set.
     */
    private int selectedPosition = -1;
    private Bitmap floatingItem;
    /**
     * Where the snapshot is drawn, in the list's coordinates; only its top moves during a drag.
     */
    private final Rect floatingBounds = new Rect();
    /**
     * Distance from the item's top to the finger at pick-up, which keeps the grab point under the
     * finger. An item at top 200 picked up with the finger at 230 keeps the image's top 30px above
     * the finger.
     */
    private int fingerOffset;
    private int fingerY;
    /**
     * The real child made INVISIBLE during the drag, kept so it can be shown again.
     */
    private View hiddenView;
    /**
     * True while an autoScroll call is already posted for the next frame, so repeated moves don't
     * stack several callbacks.
     */
    private boolean autoScrollScheduled;
    private final Paint paint = new Paint();

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Scrolling moves the children under the floating image, so decorations are redrawn to
            // keep the hidden item and the image in step.
            if (selectedPosition != -1)
                recyclerView.invalidateItemDecorations();
        }
    };

    public void setViewHandleId(int id) {
        viewHandleId = id;
    }

    public void setFloatingAlpha(float alpha) {
        floatingAlpha = alpha;
    }

    /** The scroll step, as a fraction of the scroll window, when the finger is at the very edge. */
    public void setAutoScrollSpeed(float speed) {
        autoScrollSpeed = speed;
    }

    /** The part of the list's height, at its top and bottom, where a drag scrolls the list. */
    public void setAutoScrollWindow(float window) {
        autoScrollWindow = window;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        onItemMovedListener = listener;
    }

    public void setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        onDragStateChangedListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    // Touches --------------------------------------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // A pick-up can only start on a fresh down, never during a drag.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && selectedPosition == -1) {
            View item = recyclerView.findChildViewUnder(event.getX(), event.getY());
            int position = item == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(item);

            // A zero width or height would make Bitmap.createBitmap throw, so items that haven't
            // been measured are not picked up.
            if (position != RecyclerView.NO_POSITION && touchesHandle(item, event) && item.getWidth() > 0 && item.getHeight() > 0) {
                floatingItem = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
                // A snapshot of the item as it looks now; the floating image doesn't update while
                // it is dragged.
                item.draw(new Canvas(floatingItem));
                floatingBounds.set(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());
                fingerY = (int) event.getY();
                fingerOffset = fingerY - item.getTop();
                selectedPosition = position;

                if (onDragStateChangedListener != null)
                    onDragStateChangedListener.onDragStart();
                recyclerView.invalidateItemDecorations();
            }
        }
        // Returning true sends the rest of the gesture to onTouchEvent instead of the list, so the
        // list doesn't scroll with the finger while dragging.
        return selectedPosition != -1;
    }

    private boolean touchesHandle(View item, MotionEvent event) {
        // If findViewById finds nothing in this item, or isShown is false because the handle or an
        // ancestor is not visible, the touch is not a pick-up.
        View handle = viewHandleId == -1 ? item : item.findViewById(viewHandleId);
        if (handle == null || !handle.isShown())
            return false;

        int left = item.getLeft(), top = item.getTop();
        // Adds each view's offset within its parent, from the handle up to the item, to get the
        // handle's box in the list's coordinates. An item at top 200 holding a row at top 10,
        // which holds the handle at top 5, puts the handle's top at 215.
        for (View view = handle; view != item; view = (View) view.getParent()) {
            left += view.getLeft();
            top += view.getTop();
        }
        return event.getX() >= left && event.getX() < left + handle.getWidth() && event.getY() >= top && event.getY() < top + handle.getHeight();
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = (int) event.getY();
                // Only the vertical position follows the finger; the image keeps the item's left
                // edge.
                floatingBounds.offsetTo(floatingBounds.left, fingerY - fingerOffset);
                recyclerView.invalidateItemDecorations();
                autoScroll(recyclerView);
                break;

            case MotionEvent.ACTION_UP:
                int target = dropPosition(recyclerView);
                // Nothing is reported when the drop finds no child or lands on the item's own
                // position.
                if (target != -1 && target != selectedPosition && onItemMovedListener != null)
                    onItemMovedListener.onItemMoved(selectedPosition, target);
                endDrag(recyclerView);
                break;

            // A cancelled gesture ends the drag without reporting a move.
            case MotionEvent.ACTION_CANCEL:
                endDrag(recyclerView);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void endDrag(RecyclerView recyclerView) {
        selectedPosition = -1;
        // With the bitmap gone, onDrawOver paints nothing, and the invalidate below redraws the
        // list without the image.
        floatingItem = null;
        if (hiddenView != null) {
            hiddenView.setVisibility(View.VISIBLE);
            hiddenView = null;
        }
        if (onDragStateChangedListener != null)
            onDragStateChangedListener.onDragStop();
        recyclerView.invalidateItemDecorations();
    }

    // scrolls (a frame at a time while the finger stays) when the finger is within the window at the top or bottom
    private void autoScroll(RecyclerView recyclerView) {
        // Example with a 1000px list and the defaults: the window is 100px. A finger at 30 gives
        // depth -70 and a step of -35 (upward), a finger at 950 gives depth 50 and a step of 25
        // (downward), and anywhere from 100 to 900 gives a step of 0.
        float window = recyclerView.getHeight() * autoScrollWindow;
        float depth = fingerY < window ? fingerY - window : fingerY > recyclerView.getHeight() - window ? fingerY - (recyclerView.getHeight() - window) : 0;
        int step = Math.round(depth * autoScrollSpeed);

        // canScrollVertically takes the step's sign as the direction, so scrolling stops at either
        // end of the list.
        if (step != 0 && selectedPosition != -1 && recyclerView.canScrollVertically(step)) {
            recyclerView.scrollBy(0, step);
            // Rescheduling every frame keeps the list scrolling while the finger rests in the
            // window and sends no moves. It stops once the step is 0, the drag has ended or the
            // list can't scroll further.
            if (!autoScrollScheduled) {
                autoScrollScheduled = true;
                recyclerView.postOnAnimation(() -> {
                    autoScrollScheduled = false;
                    autoScroll(recyclerView);
                });
            }
        }
    }

    // the position of the item under the middle of the floating item
    private int dropPosition(RecyclerView recyclerView) {
        int middle = floatingBounds.centerY();
        int result = -1;

        // Walks the children in child order, taking the last one whose top is at or above the
        // middle and stopping at the one that contains it; if the middle is above every child, the
        // first child is used. With children spanning 0-100, 100-200 and 200-300, a middle of 150
        // gives the second, -20 the first and 350 the third.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(child);

            if (position != RecyclerView.NO_POSITION && (child.getTop() <= middle || result == -1)) {
                result = position;
                if (middle < child.getBottom())
                    break;
            }
        }
        return result;
    }

    // Drawing --------------------------------------------------------------------------------------------------------

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // No extra space is added around any item. This callback runs for each child when
        // decorations are invalidated and is used here only to hide and show the dragged item.
        outRect.setEmpty();

        // the picked-up item is hidden while its image floats
        if (selectedPosition != -1 && parent.getChildAdapterPosition(view) == selectedPosition) {
            view.setVisibility(View.INVISIBLE);
            hiddenView = view;
        } else if (view == hiddenView) {
            view.setVisibility(View.VISIBLE);
            hiddenView = null;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Drawn after the children, so the image floats above them.
        if (floatingItem != null) {
            paint.setAlpha(Math.round(floatingAlpha * 255));
            canvas.drawBitmap(floatingItem, floatingBounds.left, floatingBounds.top, paint);
        }
    }
}
