/*
 * An item decoration that, on each draw pass, maps the first visible item to its section header
 * and asks the listener for a view holder for it. It measures that view to the list's width by
 * hand and paints it over the list. The view holder and its position are cached between passes and
 * rebuilt only when the section changes or redraw clears them. headerTop, set while drawing, is
 * what the touch listener tests, so touch handling follows the most recent draw.
 */
package com.altero.pugpigaudio.ui.adapter

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the header of the section at the top of the list pinned over it while the list scrolls; the next
 * section's header pushes it up. Touches on the pinned header are handed to [StickyHeaderInterface.onHeaderTouched].
 */
class StickyHeaderDecoration(private val recyclerView: RecyclerView,
                             private val listener: StickyHeaderInterface) : RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {
        fun getHeaderPositionForItem(itemPosition: Int): Int
        fun getHeaderViewHolder(parent: ViewGroup, headerPosition: Int): RecyclerView.ViewHolder
        fun isHeader(itemPosition: Int): Boolean
        fun onHeaderTouched(viewHolder: RecyclerView.ViewHolder?, motionEvent: MotionEvent)
    }

    /**
     * Cached holder for the pinned header, requested from the listener and not attached to the
     * list.
     */
    private var headerViewHolder: RecyclerView.ViewHolder? = null
    private var headerPosition = RecyclerView.NO_POSITION
    /**
     * Vertical offset of the drawn header. It is 0 while pinned and between minus the header's
     * height and 0 while being pushed out.
     */
    private var headerTop = 0

    init {
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Intercepting ACTION_DOWN over the header sends the rest of the gesture to
                // onTouchEvent, so the list underneath does not scroll or take the tap.
                return e.actionMasked == MotionEvent.ACTION_DOWN && isOverHeader(e)
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                // Only the release counts, and only if it is still within the header's band. A
                // finger dragged off the header gives no callback.
                if (e.actionMasked == MotionEvent.ACTION_UP && isOverHeader(e)) {
                    listener.onHeaderTouched(headerViewHolder, e)
                }
            }
        })
    }

    /** Rebuilds the pinned header from the adapter's current state. */
    fun redraw() {
        // Clearing the cache makes the next draw request and measure a fresh view holder even for
        // the same section, e.g. after the header's content changes.
        headerViewHolder = null
        headerPosition = RecyclerView.NO_POSITION
        recyclerView.invalidate()
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val topChild = parent.getChildAt(0)
        // Child 0 is the first laid-out view. An empty list, or a child without an adapter
        // position (as while it is being removed), clears the header.
        val topChildPosition = if (topChild != null) parent.getChildAdapterPosition(topChild) else RecyclerView.NO_POSITION
        if (topChildPosition == RecyclerView.NO_POSITION) {
            headerViewHolder = null
            headerPosition = RecyclerView.NO_POSITION
            return
        }

        val position = listener.getHeaderPositionForItem(topChildPosition)
        // If the position the listener maps to is not a header, such as for items before the first
        // section, nothing is pinned.
        if (!listener.isHeader(position)) {
            headerViewHolder = null
            headerPosition = RecyclerView.NO_POSITION
            return
        }

        // A new view holder is requested only when the section changes, so scrolling within a
        // section reuses the one already measured.
        if (headerViewHolder == null || position != headerPosition) {
            val viewHolder = listener.getHeaderViewHolder(parent, position)
            fixLayoutSize(parent, viewHolder.itemView)
            headerViewHolder = viewHolder
            headerPosition = position
        }
        val header = headerViewHolder?.itemView ?: return

        // The next section's header pushes the pinned one up as it reaches it
        val childInContact = getChildInContact(parent, header.height)
        val contactPosition = if (childInContact != null) parent.getChildAdapterPosition(childInContact) else RecyclerView.NO_POSITION
        headerTop = if (childInContact != null && contactPosition != RecyclerView.NO_POSITION &&
                contactPosition != position && listener.isHeader(contactPosition)) {
            // Example: with a header 48 tall and the next header's top at 30, headerTop is -18, so
            // the pinned header's bottom meets the next header's top.
            childInContact.top - header.height
        } else {
            0
        }

        // The translation is wrapped in save and restore so it does not shift anything drawn on
        // the canvas afterwards.
        c.save()
        c.translate(0f, headerTop.toFloat())
        header.draw(c)
        c.restore()
    }

    private fun isOverHeader(e: MotionEvent): Boolean {
        val header = headerViewHolder?.itemView ?: return false
        // Tests against the band where the header was drawn, not its layout bounds at the top:
        // with headerTop -18 and height 48, y from -18 to 30 is a hit.
        return e.y >= headerTop && e.y <= headerTop + header.height
    }

    private fun getChildInContact(parent: RecyclerView, contactPoint: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The half-open test picks the child whose span contains contactPoint; a child whose
            // bottom equals it is not in contact.
            if (child.bottom > contactPoint && child.top <= contactPoint) {
                return child
            }
        }
        return null
    }

    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        // Width is forced to the list's width while height is unconstrained, so the header takes
        // its natural height.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val layoutParams = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The list's padding is subtracted as it would be for a real child, and the header's own
        // layout params decide MATCH_PARENT or fixed sizes.
        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, layoutParams.width)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, layoutParams.height)

        view.measure(childWidthSpec, childHeightSpec)
        // The header never joins the list's hierarchy, so it must be measured and laid out by hand
        // before it can draw. It sits at 0,0, and only the canvas translation moves it.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
