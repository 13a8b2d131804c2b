/*
 * Shows a list of checkable text rows that the user can tick and reorder by long-press dragging.
 * items, values and itemsChecked are parallel lists owned by the caller and changed in place.
 * Every move swaps all three, so they stay aligned and the caller reads the final order and
 * selection back from the public fields. SimpleItemTouchHelperCallback, attached in the
 * constructor, forwards drags to onItemMove and tells view holders when a drag starts and ends so
 * they can change their background. Clicks toggle a row, but a checked row can be unchecked only
 * while another row is also checked.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

import java.util.Collections;
import java.util.List;

public class RecyclerSelectableOrderableListAdapter extends RecyclerView.Adapter<RecyclerSelectableOrderableListAdapter.ItemViewHolder> {

    private final Context context;
    private final ItemTouchHelper reorderTouchCallback;
    private final int textColour;
    private final int textBackgroundColour;
    private final Typeface typeFace;

    public final String tag;
    public final List<String> items;
    public final List<String> values;
    public final List<Boolean> itemsChecked;

    public RecyclerSelectableOrderableListAdapter(Context context, RecyclerView recyclerView, String tag, List<String> items, List<String> values, List<Boolean> itemsChecked, Typeface typeFace, int textColour, int textBackgroundColour) {
        this.context = context;
        this.tag = tag;
        this.items = items;
        this.values = values;
        this.itemsChecked = itemsChecked;
        this.textColour = textColour;
        this.typeFace = typeFace;
        this.textBackgroundColour = textBackgroundColour;

        // Building the adapter attaches drag support to the given RecyclerView, so the same
        // RecyclerView should be the one this adapter is set on.
        reorderTouchCallback = new ItemTouchHelper(new SimpleItemTouchHelperCallback(this));
        reorderTouchCallback.attachToRecyclerView(recyclerView);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_multi_line, parent, false);
        return new ItemViewHolder(view, context, textBackgroundColour);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.textView.setText(items.get(position));
        holder.textView.setTextColor(textColour);
        holder.textView.setTypeface(typeFace);
        // Tint and row background come from the app theme on each bind; textBackgroundColour is
        // used by the holder only around drags.
        holder.textView.setCheckMarkTintList(ColorStateList.valueOf(App.getTheme().getSettings_list_row_tint_colour()));
        holder.textView.setBackgroundColor(App.getTheme().getSettings_list_row_backgroundColour());
        holder.textView.setChecked(itemsChecked.get(position));
        holder.textView.setOnClickListener(v -> {
            // The current adapter position is read at click time, because drags move rows with
            // notifyItemMoved without rebinding, which leaves the bound position stale.
            int index = holder.getAdapterPosition();
            boolean isChecked = itemsChecked.get(index);
            // Unchecking is only allowed while at least one other item stays checked
            if (!isChecked || hasEnoughCheckedItems()) {
                itemsChecked.set(index, !isChecked);
                holder.textView.setChecked(itemsChecked.get(index));
            }
        });
    }

    /**
     * Called once per drag step; swapping the same two indexes in all three lists keeps label,
     * value and check state together. Example: dragging row 2 onto row 1 exchanges entries 1 and 2
     * in each list.
     */
    boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(items, fromPosition, toPosition);
        Collections.swap(values, fromPosition, toPosition);
        Collections.swap(itemsChecked, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Stops at the second checked entry: [true, false, true] gives true, while [true, false,
     * false] gives false, so the lone checked row cannot be unchecked.
     */
    private boolean hasEnoughCheckedItems() {
        int count = 0;
        for (Boolean isChecked : itemsChecked) {
            if (isChecked && ++count > 1) {
                return true;
            }
        }
        return false;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final CheckedTextView textView;
        final int backgroundResourceId;
        final int textBackgroundColour;

        ItemViewHolder(View itemView, Context context, int textBackgroundColour) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
            TypedValue outValue = new TypedValue();
            // The theme's selectable background is resolved once per holder, so onItemClear can
            // restore it after a drag.
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            backgroundResourceId = outValue.resourceId;
            textView.setBackgroundResource(backgroundResourceId);
            textView.setClickable(true);
            textView.setFocusable(true);
            this.textBackgroundColour = textBackgroundColour;
        }

        @Override
        public void onItemSelected() {
            // A drag shows the row in textBackgroundColour at alpha 200 of 255.
            itemView.setBackgroundColor(Color.argb(200, Color.red(textBackgroundColour), Color.green(textBackgroundColour), Color.blue(textBackgroundColour)));
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundResource(backgroundResourceId);
            itemView.setBackgroundColor(textBackgroundColour);
        }
    }

    public interface ItemTouchHelperViewHolder {
        void onItemSelected();
        void onItemClear();
    }

    public static class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final RecyclerSelectableOrderableListAdapter mAdapter;

        SimpleItemTouchHelperCallback(RecyclerSelectableOrderableListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // Rows can be dragged only up or down; zero swipe flags match isItemViewSwipeEnabled
            // returning false.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Returning false leaves both rows where they are.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int action) {
            // Only the start of a drag highlights the row; the idle state, which arrives with a
            // null holder, is left to clearView.
            if (action != ItemTouchHelper.ACTION_STATE_IDLE && holder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder holderItem = (ItemTouchHelperViewHolder) holder;
                holderItem.onItemSelected();
            }
            super.onSelectedChanged(holder, action);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Runs when the drag or its settle animation ends, undoing the highlight set in
            // onSelectedChanged.
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder holderItem = (ItemTouchHelperViewHolder) viewHolder;
                holderItem.onItemClear();
            }
        }
    }

}
