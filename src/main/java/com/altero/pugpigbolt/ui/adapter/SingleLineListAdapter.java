/*
 * Shows a list of icon-and-text rows that share one text colour, typeface and background colour,
 * and passes the tapped Item to a callback. The adapter copies each Item's icon and text into a
 * holder built by the static create method. Each Item also carries an extras Bundle, so the
 * callback can recover caller data for the row.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.ArrayList;

public class SingleLineListAdapter extends RecyclerView.Adapter<SingleLineListAdapter.SingleLineItemViewHolder> {

    /**
     * The list is kept as passed in, not copied.
     */
    final ArrayList<Item> items;
    final Context context;
    final IRunnableWith<Item> onItemClick;

    private int textColour;
    private Typeface typeface;
    private int backgroundColour;

    public SingleLineListAdapter(Context context, ArrayList<Item> items, IRunnableWith<Item> onItemClick, Typeface typeface, @ColorInt int textColour, @ColorInt int backgroundColour) {
        this.context = context;
        this.items = items;
        this.onItemClick = onItemClick;
        this.textColour = textColour;
        this.typeface = typeface;
        this.backgroundColour = backgroundColour;
    }

    @NonNull
    @Override
    public SingleLineItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return SingleLineItemViewHolder.create(parent, context);
    }

    @Override
    public void onBindViewHolder(@NonNull SingleLineItemViewHolder holder, int position) {
        final Item item = items.get(position);
        holder.text.setText(item.text);
        holder.text.setTextColor(textColour);
        holder.text.setTypeface(typeface);
        holder.icon.setImageDrawable(item.icon);
        // This runs on every bind, so the colour set here is what shows, replacing the background
        // set when the holder was built.
        holder.itemView.setBackgroundColor(backgroundColour);

        // A new listener is set on each bind so that a recycled row reports the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick.run(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SingleLineItemViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView text;

        public SingleLineItemViewHolder(@NonNull View itemView, Context context) {
            super(itemView);

            this.icon = itemView.findViewById(R.id.list_item_icon);
            this.text = itemView.findViewById(R.id.list_item_text);

            // Resolves the theme's selectable-background attribute to a resource id for touch
            // feedback.
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            itemView.setBackgroundResource(outValue.resourceId);
            itemView.setClickable(true);
            itemView.setFocusable(true);
        }

        /**
         * The view is inflated against the parent for its layout params but not attached;
         * RecyclerView attaches it itself.
         */
        public static SingleLineItemViewHolder create(ViewGroup parent, Context context) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_list_item_single_line, parent, false);
            return new SingleLineItemViewHolder(view, context);
        }
    }

    /**
     * The icon and text are read directly by the adapter through its private fields; callers get
     * the text and extras back through the getters.
     */
    public static class Item {
        private Drawable icon;
        private String text;
        private Bundle extras;

        public Item(Drawable icon, String text, Bundle extras) {
            this.icon = icon;
            this.text = text;
            this.extras = extras;
        }

        public String getText() {
            return text;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
