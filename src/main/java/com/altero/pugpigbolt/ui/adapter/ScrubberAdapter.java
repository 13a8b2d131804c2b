/*
 * Shows a strip of story thumbnails with page numbers and highlights one selected position.
 * setItems replaces the list and rebuilds a page-number map, and can also scroll to the selection.
 * selectStory finds a story by absolute URL and selects it. Each bound holder shows a cached
 * thumbnail or requests one sized to its view, tagging the image with the URL so a result arriving
 * for a recycled view is dropped. A tap moves the highlight at once and calls the selection
 * callback after a 250 ms delay posted on the RecyclerView.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.util.ArrayList;
import java.util.List;

public class ScrubberAdapter extends RecyclerView.Adapter<ScrubberAdapter.ViewHolder> {
    List<Story> items = new ArrayList<>();
    /**
     * Page label for each position: a 1-based count of the numbered stories, or -1 for stories
     * whose navigator style skips numbering. It is rebuilt on each setItems and must stay as long
     * as items, because onBind indexes it by position.
     */
    int[] pageNumberMap;
    /**
     * Holds up to 10 thumbnails keyed by thumbnail URL, evicting the least recently used. All
     * reads and writes go through the synchronized helpers below.
     */
    final LruCache<String, Drawable> cachedDrawables = new LruCache<>(10);
    int selectedPosition = 0;

    final IRunnableWith2<Story, Integer> onItemSelected;
    private final RecyclerView recyclerView;
    private final Drawable placeholderDrawable;

    public ScrubberAdapter(RecyclerView recyclerView, IRunnableWith2<Story, Integer> onItemSelected) {
        this.recyclerView = recyclerView;
        this.onItemSelected = onItemSelected;
        this.placeholderDrawable = App.getTheme().getNavigator_placeholder_image();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.onBind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Skipped stories do not advance the counter. For example, skip flags [false, true, false]
     * give [1, -1, 2].
     */
    private static int[] computePageNumberMap(List<Story> items) {
        int[] map = new int[items.size()];
        int num = 1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getNavigatorStyle().skipPageNumber) {
                map[i] = -1;            // Invisible
            }
            else {
                map[i] = num++;         // Count number of pages displayed
            }
        }

        return map;
    }

    public void setItems(List<Story> items, int selectedPosition, boolean animate) {
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.pageNumberMap = computePageNumberMap(items);
        // A full refresh is needed because both the list and the highlighted position may have
        // changed.
        notifyDataSetChanged();

        if (animate) {
            // Scroll to selected position
            scrollToSelectedItem();
        }
    }

    public void selectStory(Story story) {
        if (story != null) {
            String storyUrl = story.getAbsoluteUrl();
            for (int i = 0; i < items.size(); i++) {
                // The first story whose absolute URL matches is selected; if none matches, the
                // selection stays as it was.
                if (storyUrl.equals(items.get(i).getAbsoluteUrl())) {
                    selectItem(i);
                    break;
                }
            }
        }
    }

    private void selectItem(int position) {
        setSelectedPosition(position);
        scrollToSelectedItem();
    }

    private void scrollToSelectedItem() {
        // Scroll to selected position
        if (recyclerView == null) {
            return;
        }
        // The scroll is posted so it runs after the layout work queued by the preceding notify
        // call. It is skipped if no layout manager is set yet.
        recyclerView.post(() -> {
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().scrollToPosition(selectedPosition);
            }
        });
    }

    private void onItemSelected(Story story, int position) {
        setSelectedPosition(position);

        if (recyclerView == null) {
            return;
        }
        // Delaying the callback by 250 ms lets the redrawn highlight appear before the handler
        // runs.
        recyclerView.postDelayed(() -> {
            onItemSelected.run(story, position);
        }, 250);
    }

    private void setSelectedPosition(int position) {
        // Both the old and the new positions are redrawn so the highlight moves. Selecting the
        // current position again does nothing.
        if (selectedPosition != position) {
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
        }
    }

    private synchronized void putCachedDrawable(String url, Drawable drawable) {
        cachedDrawables.put(url, drawable);
    }

    private synchronized Drawable getCachedDrawable(String url) {
        return cachedDrawables.get(url);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final BoltTheme.FontStyle titleFontStyle = App.getTheme().getNavigator_title_fontstyle();
        final ImageView image;
        final ImageView placeHolderImage;
        final FrameLayout selectedHighlight;
        final TextView title;

        public ViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_scrubber_item, parent, false));

            title = itemView.findViewById(R.id.title_label);
            title.setTypeface(App.getTheme().getNavigator_title_font());
            title.setTextColor(App.getTheme().getNavigator_title_text_colour());
            titleFontStyle.apply(title, 12);

            image = itemView.findViewById(R.id.image);
            placeHolderImage = itemView.findViewById(R.id.placeholder_image);
            selectedHighlight = itemView.findViewById(R.id.selected_highlight);
        }

        public void onBind(final Story story, final int position) {
            boolean isSelected = (position == selectedPosition);
            final int padding = Display.dpToPixels(10);

            // Only the first item gets start padding, so the strip has 10 dp before its first item
            // and 10 dp after every item.
            itemView.setPaddingRelative(((position == 0)? padding: 0), 0, padding, 0);

            int pageNumber = pageNumberMap[position];
            title.setText(titleFontStyle.transform(Integer.toString(pageNumber)));
            // INVISIBLE rather than GONE keeps the label's space, so unnumbered items line up with
            // numbered ones.
            title.setVisibility(pageNumber >= 0? View.VISIBLE: View.INVISIBLE);

            selectedHighlight.setBackground(isSelected? new ColorDrawable(App.getTheme().getNavigator_selected_tint_colour()): null);
            placeHolderImage.setImageDrawable(placeholderDrawable);
            itemView.setSelected(isSelected);

            final String imageUrl = story.getThumbnailUrl();
            Drawable cachedDrawable = getCachedDrawable(imageUrl);

            if (cachedDrawable == null) {
                // Set the Image Url
                image.setImageDrawable(null);
                // The tag records which URL this recycled view currently wants; the fetch callback
                // checks it before setting the image.
                image.setTag(imageUrl);
                image.setContentDescription(null);

                if (!TextUtils.isEmpty(imageUrl)) {
                    image.setContentDescription(story.getTitle());
                    // The work is posted so the view has been measured first. If the height is 0
                    // or below, or at least the screen's minor size, the request falls back to the
                    // placeholder's intrinsic size.
                    image.post(() -> {
                        // Try to fetch image bounded to the image view dimensions
                        Size efficientSize = (image.getHeight() <= 0 || image.getHeight() >= App.getDevice().getScreenMinorSize())?
                                new Size(placeholderDrawable.getIntrinsicWidth(), placeholderDrawable.getIntrinsicHeight()): new Size(image.getWidth(), image.getHeight());
                        BoltBundle.activeBundle.getBitmapDrawable(imageUrl, efficientSize, drawable -> {
                            // A result for a view that has since been rebound to another URL is
                            // discarded and not cached.
                            if (imageUrl.equals(image.getTag()) && drawable != null) {
                                image.setImageDrawable(drawable);
                                putCachedDrawable(imageUrl, drawable);
                            }
                        });
                    });
                }
            }
            else {
                // The tag is also set on a cache hit, so a fetch still pending from an earlier
                // bind of this view cannot overwrite the image.
                image.setTag(imageUrl);
                image.setImageDrawable(cachedDrawable);
            }

            if (onItemSelected != null) {
                // The listener captures the story and position as they were at bind time.
                itemView.setOnClickListener(v -> {
                    ScrubberAdapter.this.onItemSelected(story, position);
                });
            }
        }
    }
}
