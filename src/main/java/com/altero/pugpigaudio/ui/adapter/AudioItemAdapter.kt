/*
 * Turns a played-history list and a play queue of audio items into one flat row list, with a
 * header per section, an empty-queue row and a header pinned to the top by a sticky decoration.
 * setItems rebuilds the row list from both lists, and onBindViewHolder hands each row its data by
 * holder type. Drags and swipes from the nested TouchCallback call back into onMove and onSwiped,
 * which change the rows in place and report to the EventListener. The row list and the two lists
 * handed to setItems are shared by binding, touch handling, header drawing and the download
 * callbacks, all of which find rows by position in that list.
 */
package com.altero.pugpigaudio.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.LruCache
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.altero.pugpigaudio.android.DownloadChangedReceiver
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.domain.PugpigAudioPlayer
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioEmptyQueueBinding
import com.altero.pugpigbolt.databinding.ViewAudioHeaderHistoryBinding
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding
import com.altero.pugpigbolt.databinding.ViewAudioItemBinding

import java.util.Collections

class AudioItemAdapter(
        private val recyclerView: RecyclerView,
        private val eventListener : EventListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        StickyHeaderDecoration.StickyHeaderInterface, QueueHeaderViewHolder.EventListener, DownloadChangedReceiver.DownloadStateListener {

    /**
     * A row that carries only a view type, used for headers and the empty-queue row; its id is its
     * view type, so the queue header always gets id 2.
     */
    open class AdapterItem(val viewType : Int) {
        open fun getId() : Long {
            return viewType.toLong()
        }
    }

    /**
     * Audio rows take their id from the hash of the item id, so the same item keeps its id across
     * rebuilds, as the stable ids turned on in init need.
     */
    class AdapterAudioItem(var audioItem : AudioItem, viewType : Int) : AdapterItem(viewType) {
        override fun getId(): Long {
            return audioItem.id.hashCode().toLong()
        }
    }

    /**
     * Types 0 and 1 share one layout; created uses the type to pick which UIEventListener callback
     * a new audio row gets.
     */
    companion object {
        const val VIEW_TYPE_ITEM_HISTORY = 0
        const val VIEW_TYPE_ITEM_QUEUED = 1
        const val VIEW_TYPE_HEADER_QUEUED = 2
        const val VIEW_TYPE_HEADER_HISTORY = 3
        const val VIEW_TYPE_EMPTY_QUEUE = 4
    }

    /** The empty queue row, as the Java UIEventListener sees it. */
    interface EmptyQueueHolder {
        val message: TextView
    }

    interface EventListener {
        fun onItemClicked(audioItem: AudioItem)
        fun onItemMoved(from: AudioItem, to: AudioItem)
        fun onClearQueueRequested(audioItems : ArrayList<AudioItem>, onClear : Runnable)
        fun onItemRemoved(audioItem: AudioItem)
    }

    /**
     * Flat row list that every adapter position indexes into; setItems replaces it whole, and
     * onMove and onSwiped edit it in place.
     */
    private var items : ArrayList<AdapterItem> = ArrayList()
    /**
     * Holds the caller's list itself, not a copy, so removals made here also change the caller's
     * list.
     */
    private var prevItems : ArrayList<AudioItem> = ArrayList()
    private var queuedItems : ArrayList<AudioItem> = ArrayList()
    /**
     * Default LruCache sizing counts entries, so at most 10 bitmaps are kept, shared by every
     * audio row through onBind.
     */
    private val bitmapCache = LruCache<String, Bitmap>(10)
    private val layoutManager : LinearLayoutManager = LinearLayoutManager(recyclerView.context)
    private val stickyHeaderDecoration : StickyHeaderDecoration

    /**
     * setHasStableIds throws once the adapter has observers, so it is set here, before the adapter
     * can be attached.
     */
    init {
        recyclerView.layoutManager = layoutManager
        ItemTouchHelper(TouchCallback(this, recyclerView.context)).attachToRecyclerView(recyclerView)

        stickyHeaderDecoration = StickyHeaderDecoration(recyclerView,this)
        recyclerView.addItemDecoration(stickyHeaderDecoration)
        setHasStableIds(true)
    }

    /**
     * The else branch serves both history and queued audio rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        return created(when(viewType) {
            VIEW_TYPE_HEADER_QUEUED -> QueueHeaderViewHolder(this, ViewAudioHeaderQueueBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            VIEW_TYPE_HEADER_HISTORY -> HistoryHeaderViewHolder(ViewAudioHeaderHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            VIEW_TYPE_EMPTY_QUEUE -> EmptyQueueViewHolder(ViewAudioEmptyQueueBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            else -> AudioViewHolder(ViewAudioItemBinding.inflate(LayoutInflater.from(parent.context), parent, false), eventListener)
        }, viewType)
    }

    /** Hands a new row, its bindings run, to the UIEventListener (Products themes its rows there). */
    private fun <T : RecyclerView.ViewHolder> created(holder: T, viewType: Int): T {
        DataBindingUtil.getBinding<ViewDataBinding>(holder.itemView)?.executePendingBindings()
        val listener = PugpigAudioPlayer.getUIEventListener()
        // Holder types not listed here are returned without a callback.
        when (holder) {
            is QueueHeaderViewHolder -> listener.onQueueHeaderCreated(holder)
            is HistoryHeaderViewHolder -> listener.onHistoryHeaderCreated(holder)
            is EmptyQueueViewHolder -> listener.onEmptyQueueCreated(holder)
            is AudioViewHolder -> if (viewType == VIEW_TYPE_ITEM_QUEUED) listener.onQueuedAudioCreated(holder) else listener.onHistoryAudioCreated(holder)
        }
        return holder
    }

    /**
     * Only audio rows read their AdapterItem; the queue header is bound to the whole queue.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when(viewHolder) {
            is AudioViewHolder -> viewHolder.onBind((item as AdapterAudioItem).audioItem, bitmapCache)
            is QueueHeaderViewHolder -> viewHolder.onBind(queuedItems)
            is HistoryHeaderViewHolder -> viewHolder.onBind()
            is EmptyQueueViewHolder -> viewHolder.onBind()
        }
    }

    override fun getItemId(position: Int): Long {
        return items[position].getId()
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Linear scan for the queued row with this id; returns null if the id is not queued or its row
     * is not laid out, because findViewHolderForAdapterPosition gives null for rows off screen.
     */
    private fun queuedViewHolderForId(id: String) : AudioViewHolder? {
        for (item in items) {
            if (item is AdapterAudioItem && item.viewType == VIEW_TYPE_ITEM_QUEUED && id == item.audioItem.id) {
                return recyclerView.findViewHolderForAdapterPosition(items.indexOf(item)) as AudioViewHolder?
            }
        }
        return null
    }

    /**
     * Handles drag-to-reorder and swipe-to-delete; a drag runs as several onMove steps, and the
     * first source and last target are kept so that one move is reported when the gesture ends.
     */
    class TouchCallback(private val adapter : AudioItemAdapter, context: Context) : ItemTouchHelper.Callback() {
        private val background = ColorDrawable(Color.RED)
        private val deleteIcon : Drawable?
        private var draggedFrom : AudioItem? = null
        private var draggedTo : AudioItem? = null

        init {
            deleteIcon = ResourcesCompat.getDrawable(context.resources, R.drawable.trash_can, context.theme)
        }

        /**
         * Only queued rows can be dragged; queued and history rows can be swiped toward the start;
         * headers and the empty row accept neither.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val dragFlags = if (viewHolder.itemViewType == VIEW_TYPE_ITEM_QUEUED) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
            val swipeFlags = if (viewHolder.itemViewType == VIEW_TYPE_ITEM_QUEUED || viewHolder.itemViewType == VIEW_TYPE_ITEM_HISTORY) ItemTouchHelper.START else 0
            return makeMovementFlags(dragFlags, swipeFlags)
        }

        /**
         * Dragging a queued row from position 5 to 3 runs onMove(5,4) then onMove(4,3):
         * draggedFrom stays the item first at 5 and draggedTo ends as the item first at 3. A
         * target that is not a queued row returns false, so queued rows cannot pass the queue
         * header.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return if (viewHolder.itemViewType == VIEW_TYPE_ITEM_QUEUED && target.itemViewType == VIEW_TYPE_ITEM_QUEUED) {
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = target.bindingAdapterPosition

                // Set only on the first step of a drag, so later swaps do not replace the item
                // that was picked up.
                if (draggedFrom == null) {
                    draggedFrom = (adapter.items[fromPosition] as AdapterAudioItem).audioItem
                }

                draggedTo = (adapter.items[toPosition] as AdapterAudioItem).audioItem

                adapter.onMove(fromPosition, toPosition)
            } else {
                false
            }
        }

        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            adapter.onSwiped(viewHolder.bindingAdapterPosition)
        }

        /**
         * Runs when a drag or swipe ends; the move is reported only if both ends are set and are
         * different objects, and both are then cleared so the next gesture starts fresh.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)

            if (draggedFrom != null && draggedTo != null && draggedFrom !== draggedTo) {
                adapter.eventListener.onItemMoved(draggedFrom!!, draggedTo!!)
            }

            draggedFrom = null
            draggedTo = null
        }

        /**
         * Paints a red strip from the row's start padding to its right edge, with the trash icon
         * over it, behind a row being swiped; dX of zero means the row has not moved, so nothing
         * is drawn.
         */
        override fun onChildDraw(c : Canvas, recyclerView : RecyclerView, viewHolder : RecyclerView.ViewHolder, dX : Float, dY : Float, actionState : Int, isCurrentlyActive : Boolean) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

            if (dX == 0f) {
                return
            }

            val itemView = viewHolder.itemView
            val iconMarginLeft = itemView.left + itemView.paddingStart
            val iconMarginRight = itemView.right

            background.setBounds(iconMarginLeft, itemView.top, itemView.right, itemView.bottom)
            background.draw(c)

            if (deleteIcon == null) {
                return
            }

            // Centres the icon vertically; a 120-pixel row with a 48-pixel icon gives a margin of
            // 36, so the icon spans top+36 to top+84.
            val iconMargin = (itemView.height - deleteIcon.intrinsicHeight) / 2
            val iconTop = itemView.top + iconMargin
            val iconBottom = iconTop + deleteIcon.intrinsicHeight

            val iconLeft: Int
            val iconRight: Int

            // The side is chosen from the player's locale, not from the view's layout direction:
            // right edge, inset by the same margin, for left-to-right, otherwise left edge.
            val layoutDir = TextUtils.getLayoutDirectionFromLocale(PugpigAudioPlayer.getLocale())

            if (layoutDir == View.LAYOUT_DIRECTION_LTR) {
                iconLeft = iconMarginRight - iconMargin - deleteIcon.intrinsicWidth
                iconRight = iconMarginRight - iconMargin
            } else {
                iconLeft = iconMarginLeft + iconMargin
                iconRight = iconLeft + deleteIcon.intrinsicWidth
            }

            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
            deleteIcon.draw(c)
        }
    }

    /**
     * Swaps the two adjacent rows in items only; true tells ItemTouchHelper the move was applied,
     * and the host hears of it once, from clearView.
     */
    private fun onMove(from : Int, to : Int) : Boolean {
        Collections.swap(items, from, to)
        notifyItemMoved(from, to)
        return true
    }

    /**
     * Removes the row at once, then updates the list it came from; a queued removal also rebinds
     * everything so the queue header shows the new queue.
     */
    private fun onSwiped(position : Int) {
        val item = items.removeAt(position)
        notifyItemRemoved(position)

        if (item is AdapterAudioItem) {
            if (queuedItems.contains(item.audioItem)) {
                queuedItems.remove(item.audioItem)
                redrawStickyHeader()
                notifyDataSetChanged()
            }
            if (item.viewType == VIEW_TYPE_ITEM_HISTORY) {
                prevItems.remove(item.audioItem)
            }
            eventListener.onItemRemoved(item.audioItem)
        }

        // If our last item is a queued items header, then append an empty state header.
        if (items[items.size -1].viewType == VIEW_TYPE_HEADER_QUEUED) {
            // Keeps an empty-state row under the queue header once its last queued row is swiped
            // away.
            items.add(AdapterItem(VIEW_TYPE_EMPTY_QUEUE))
            notifyItemInserted(items.size - 1)
        }
    }

    /**
     * Rebuilds rows from the current lists, used after the queue is cleared.
     */
    private fun revalidateItems() {
        setItems(prevItems, queuedItems)
    }

    /**
     * Row order is the history header and history rows when there is history, then the queue
     * header, then queued rows or one empty row; two history and three queued items give
     * H,h,h,Q,q,q,q.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(prevItems : ArrayList<AudioItem>, queuedItems : ArrayList<AudioItem>) {
        this.prevItems = prevItems
        this.queuedItems = queuedItems

        val newItems = ArrayList<AdapterItem>()

        if (prevItems.isNotEmpty()) {
            newItems.add(AdapterItem(VIEW_TYPE_HEADER_HISTORY))
            for (item in prevItems) {
                newItems.add(AdapterAudioItem(item, VIEW_TYPE_ITEM_HISTORY))
            }
        }

        newItems.add(AdapterItem(VIEW_TYPE_HEADER_QUEUED))
        // Position of the queue header, which the scroll below targets: 3 in the example above, 0
        // with no history.
        val scrollToPosition = newItems.size - 1

        if (queuedItems.isNotEmpty()) {
            newItems.addAll(queuedItems.map { AdapterAudioItem(it, VIEW_TYPE_ITEM_QUEUED) })
        } else {
            newItems.add(AdapterItem(VIEW_TYPE_EMPTY_QUEUE))
        }

        items = newItems

        // The list is replaced wholesale, so a full rebind is used rather than item-level
        // notifications.
        notifyDataSetChanged()

        // Posted so the recycler view lays out the items before scrolling; the queue header
        // is snapped to the top of the recycler view.
        Handler(Looper.getMainLooper()).post {
            // SNAP_TO_START lines the queue header's top up with the list's top.
            val scroller = object : LinearSmoothScroller(recyclerView.context) {
                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_START
                }
            }
            scroller.targetPosition = scrollToPosition
            layoutManager.startSmoothScroll(scroller)

            // Posted again so the header is redrawn on a later main-loop pass, after the scroll
            // has begun.
            Handler(Looper.getMainLooper()).post {
                redrawStickyHeader()
            }
        }
    }

    private fun redrawStickyHeader() {
        stickyHeaderDecoration.redraw()
    }

    /**
     * Walks back to the nearest header row, returning 0 if none is found; in H,h,h,Q,q,q position
     * 5 gives 3. After setItems position 0 always holds a header.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var pos = itemPosition
        while (!isHeader(pos)) {
            pos -= 1
            if (pos < 0) {
                pos = 0
                break
            }
        }
        return pos
    }

    /**
     * Builds a fresh, unrecycled holder for the pinned header on each call; any header that is not
     * the history header is built as the queue header.
     */
    override fun getHeaderViewHolder(parent: ViewGroup, headerPosition: Int): RecyclerView.ViewHolder {
        val header = items[headerPosition]

        return if (header.viewType == VIEW_TYPE_HEADER_HISTORY) {
            val headerViewHolder = created(HistoryHeaderViewHolder(ViewAudioHeaderHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)), header.viewType)
            headerViewHolder.onBind()
            headerViewHolder
        } else {
            val headerViewHolder = created(QueueHeaderViewHolder(this, ViewAudioHeaderQueueBinding.inflate(LayoutInflater.from(parent.context), parent, false)), header.viewType)
            headerViewHolder.onBind(queuedItems)
            headerViewHolder
        }
    }

    override fun isHeader(itemPosition: Int): Boolean {
        return (items[itemPosition].viewType == VIEW_TYPE_HEADER_QUEUED) || (items[itemPosition].viewType == VIEW_TYPE_HEADER_HISTORY)
    }

    /**
     * The pinned header is drawn rather than laid out, so touches reach here and are matched by x
     * alone against each button's x and measured width; the download toggle is tested first.
     */
    override fun onHeaderTouched(viewHolder: RecyclerView.ViewHolder?, motionEvent: MotionEvent) {
        when (viewHolder) {
            is QueueHeaderViewHolder -> {
                val downloadToggle = viewHolder.downloadToggle
                val clearButton = viewHolder.clearButton

                if (motionEvent.x <= (downloadToggle.x + downloadToggle.measuredWidth) && motionEvent.x >= downloadToggle.x) {
                    downloadToggle.callOnClick()
                } else if (motionEvent.x <= (clearButton.x + clearButton.measuredWidth) && motionEvent.x >= clearButton.x) {
                    clearButton.callOnClick()
                }
            }
        }
    }

    /**
     * Download callbacks change only the icon of a queued row that is on screen; history rows and
     * rows off screen are left as they are.
     */
    override fun onAddToDownloadQueue(requestId: String) {
        queuedViewHolderForId(requestId)?.showDownloadingIcon()
    }

    override fun onDownloading(requestId: String) {
        queuedViewHolderForId(requestId)?.showDownloadingIcon()
    }

    override fun onDownloadComplete(requestId: String) {
        queuedViewHolderForId(requestId)?.hideDownloadIcons()
    }

    override fun onDownloadRemoved(requestId: String) {
        queuedViewHolderForId(requestId)?.showDownloadIcon()
    }

    /**
     * Rebinds every row and the pinned header so that all of them show the new toggle state.
     */
    override fun onDownloadToggled(checked: Boolean) {
        notifyDataSetChanged()
        redrawStickyHeader()
    }

    /**
     * Passes the host a copy, so later changes to the queue do not reach it. The clear runs only
     * if the host calls back; it empties the shared queue list and rebuilds, leaving the queue
     * header and the empty row.
     */
    override fun onClearQueueSelected(audioItems: ArrayList<AudioItem>) {
        eventListener.onClearQueueRequested(ArrayList(audioItems)) {
            queuedItems.clear()
            revalidateItems()
        }
    }
}
