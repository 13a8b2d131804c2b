/*
 * Shows one thumbnail a page in a horizontal RecyclerView, sized by the portrait or landscape size
 * for the current orientation, with the current page opaque and the others dimmed. The owner
 * pushes state in through the navigator setters (page count, current page, fractional position,
 * orientation, new snapshots), and each one rebinds all items or only the items it affects. A tap
 * makes that page current and sends ValueChanged to registered targets. Images come from the image
 * store, off the UI thread when the store can load them that way.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.imagestore.DocumentImageStore;

/** A strip of the pages' thumbnails (the image store's page snapshots) that follows its paged doc control and pages it to a tapped thumbnail. */
public class PagedDocThumbnailControl extends RecyclerView implements PagedDocControlNavigator {

    private DocumentImageStore dataSource;
    private int numberOfPages;
    private int pageNumber = -1;
    private int pageOrientation = com.altero.pugpig.ui.Orientation.Portrait;
    private Size portraitSize = new Size(0, 0);
    private Size landscapeSize = new Size(0, 0);
    private int pageSeparation;
    private final EventManager em = new EventManager(this);

    public PagedDocThumbnailControl(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new ThumbnailAdapter());
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(android.graphics.Rect outRect, View view, RecyclerView parent, State state) {
                // Splits the gap so an odd value is not lost, e.g. 5 gives 2 on the left and 3 on
                // the right.
                outRect.set(pageSeparation / 2, 0, pageSeparation - pageSeparation / 2, 0);
            }
        });
    }

    public void setPageSeparation(float separation) {
        pageSeparation = Math.round(separation);
        invalidateItemDecorations();
    }

    public void setPortraitSize(Size size) {
        portraitSize = size;
        reload();
    }

    public void setLandscapeSize(Size size) {
        landscapeSize = size;
        reload();
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? GONE : VISIBLE);
        if (!hidden) {
            reload();
            // Jumps back to the current page, since the strip may have been scrolled elsewhere
            // before it was hidden.
            if (pageNumber >= 0)
                scrollToPosition(pageNumber);
        }
    }

    private Size thumbSize() {
        return pageOrientation == com.altero.pugpig.ui.Orientation.Landscape ? landscapeSize : portraitSize;
    }

    private void reload() {
        if (getAdapter() != null)
            getAdapter().notifyDataSetChanged();
    }

    // PagedDocControlNavigator ---------------------------------------------------------------------------------------

    public void setDataSource(DocumentImageStore value) {
        dataSource = value;
        reload();
    }

    public void setNumberOfPages(int value) {
        numberOfPages = value;
        reload();
    }

    public int pageNumber() {
        return pageNumber;
    }

    /**
     * Rebinds both the old and new thumbnails so their alpha swaps. -1 and out-of-range pages are
     * skipped in thumbnailChanged.
     */
    public void setPageNumber(int value) {
        int old = pageNumber;
        pageNumber = value;
        if (old != value) {
            thumbnailChanged(old);
            thumbnailChanged(value);
        }
    }

    private void thumbnailChanged(int page) {
        if (getAdapter() != null && page >= 0 && page < numberOfPages)
            getAdapter().notifyItemChanged(page);
    }

    /** Keeps the thumbnail of the (fractional) page being shown in the middle of the strip, unless the strip is being scrolled. */
    public void setFractionalPageNumber(float value) {
        // Stride of one thumbnail. The offset puts the fractional position at the strip's centre,
        // e.g. width 1000, stride 200, value 3.25: page 3 starts at (1000−200)/2 − 0.25×200 = 350,
        // so the point a quarter past its middle sits at 500.
        float width = thumbSize().width + pageSeparation;

        // Skipped while the user drags or flings the strip, so the control does not fight the
        // touch.
        if (value >= 0 && value < numberOfPages && width > 0 && getScrollState() == SCROLL_STATE_IDLE) {
            int page = (int) value;
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(page, Math.round((getWidth() - width) / 2 - (value - page) * width));
        }
    }

    public void setPageOrientation(int orientation) {
        if (orientation != pageOrientation) {
            pageOrientation = orientation;
            reload();
        }
    }

    public void newImageForPageNumber(int page, int orientation) {
        // Images for the other orientation are not shown, so no rebind is needed.
        if (orientation == pageOrientation)
            thumbnailChanged(page);
    }

    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    // Thumbnails -----------------------------------------------------------------------------------------------------

    private class ThumbnailAdapter extends Adapter<ViewHolder> {
        @Override
        public int getItemCount() {
            return numberOfPages;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setBackgroundColor(Color.WHITE);
            frame.addView(image);

            // Empty subclass because RecyclerView.ViewHolder is abstract.
            ViewHolder holder = new ViewHolder(frame) { };
            frame.setOnClickListener(view -> {
                // The position is read at tap time because the holder may have been rebound to
                // another page since it was created.
                int page = holder.getBindingAdapterPosition();
                if (page != NO_POSITION) {
                    setPageNumber(page);
                    sendActionsForControlEvents(ControlEvents.ValueChanged);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Size size = thumbSize();
            FrameLayout frame = (FrameLayout) holder.itemView;
            ImageView image = (ImageView) frame.getChildAt(0);

            frame.setLayoutParams(new LayoutParams((int) size.width, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setLayoutParams(new FrameLayout.LayoutParams((int) size.width, (int) size.height, Gravity.CENTER));
            // Cleared first so a recycled holder does not show another page's image while this one
            // loads.
            image.setImageBitmap(null);
            image.setAlpha(position == pageNumber ? 1.0f : 0.6f);

            if (dataSource != null && size.width > 0) {
                // the snapshots are of the whole page: load them nearer the thumbnail's size, away from this thread if the store can
                String variant = Integer.toString(pageOrientation);
                // Screen width over twice the thumbnail width, at least 1, e.g. 1080 / (2 × 90)
                // gives 6.
                int loadSize = Math.max(1, (int) (getResources().getDisplayMetrics().widthPixels / (2 * size.width)));

                // The callback is posted to the UI thread and applied only if the holder still
                // shows this position. When the store cannot load on a thread, the image is loaded
                // here instead.
                if (!dataSource.threadedImageForPageNumber(position, variant, loadSize, bitmap -> post(() -> {
                    if (holder.getBindingAdapterPosition() == position)
                        image.setImageBitmap(bitmap);
                })))
                    image.setImageBitmap(dataSource.imageForPageNumber(position, variant, loadSize));
            }
            // One-based page number, e.g. position 0 reads as "1".
            frame.setContentDescription(Integer.toString(position + 1));
        }
    }
}
