/*
 * Shows a horizontally scrolling strip of page thumbnails, one thumb per page, using a scroll view
 * whose child content view is re-framed and redrawn whenever scrolling exposes its edges. The
 * scroll offset is turned into a fractional thumb number, which observers see under the key
 * "fractionalThumbNumber" and which picks the centre thumb for preloading. Preloading asks the
 * data source for page images, scales them to the page size, and saves them into an in-memory
 * store on the main queue. A queue of "page-variant" ids stops duplicate requests, and a version
 * counter drops results that belong to an earlier data source. After deceleration, a delayed
 * "parkTheScrollView" call snaps to the nearest thumb when snapping is on.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * Control-event and key-value observation calls are forwarded to the EventManager and
 * ObservationManager fields, which are both built with this control as owner.
 */
public class PPPagedDocThumbnailControl extends RelativeLayout implements ScrollViewDelegate, PagedDocControlNavigator, Control, Observable {
    // View fields -----------------------------------------------------------------------------------------------------------------------

    private ScrollView _scrollView;
    /**
     * Child of the scroll view; redrawContent moves its frame so it covers the visible area plus a
     * margin of thumbs.
     */
    private PPPagedDocThumbnailContentView _contentView;
    /**
     * Left and right insets are taken off the page width to get the pitch between thumbs (see
     * fullWidth).
     */
    private EdgeInsets _pageSeparation;
    private Size _pageSize;
    private boolean _snapEnabled;
    /**
     * Size at the last reworked layout, so layoutSubviews only repositions when the size really
     * changes; tempLayoutSize is reused for the comparison.
     */
    private final Size lastLayoutSize = new Size(0, 0);
    private final Size tempLayoutSize = new Size(0, 0);

    // Pane thumbs fields ----------------------------------------------------------------------------------------------------------------

    private DocumentImageStore _dataSource;
    /**
     * Holds the scaled thumbnails; created when a data source is set and null while there is none.
     */
    private DocumentImageStore _imageStore;
    /**
     * Derived from the scroll offset, so 2.5 means halfway between thumbs 2 and 3.
     */
    private float _fractionalThumbNumber;
    /**
     * Ids from queueIdForPageNumber for requests still in flight; null while there is no data
     * source.
     */
    private ArrayList<String> _imagePreloadQueue;
    /**
     * Bumped on each new data source; callbacks compare against the value captured at request time
     * and are ignored on a mismatch.
     */
    private int _preloadQueueVersion;
    private int _numberOfPages;
    private int _pageNumber;
    private int _pageOrientation;
    /**
     * Starts at -1, so a first setThumbNumber(0) counts as a change and runs its preload and
     * redraw.
     */
    private int _thumbNumber;

    // EventManager
    private final EventManager em = new EventManager(this);

    // ObservationManager
    private final ObservationManager om = new ObservationManager(this);


    // Init ===============================================================================================================================

    public PPPagedDocThumbnailControl(Context context) {
        super(context);
        initControl();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControl();
    }


    /**
     * All three constructors run this, so every instance gets its scroll view, content view and
     * default insets.
     */
    private void initControl() {
        setSnapEnabled(true);
        // The queue and image store are still null here, so only the size is stored.
        setPageSize(new Size(0, 0));
        // Set directly because setPageSeparation calls repositionContent, which needs the scroll
        // view created below.
        _pageSeparation = new EdgeInsets(0, 0, 0, 0);
        _thumbNumber = -1;

        setScrollView(new ScrollView(getContext()));
        _scrollView.setDelegate(this);
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);
        // The view is not laid out yet, so this frame is 0x0; onLayout rebuilds the layout once a
        // real size arrives.
        ViewUtils.addSubview(this, _scrollView, new Rect(0, 0, getWidth(), getHeight()), 18);

        setContentView(new PPPagedDocThumbnailContentView(getContext()));
        _contentView.setControl(this);
        _contentView.setBackgroundColor(Color.TRANSPARENT);
        _scrollView.addView(_contentView);

        setPageSeparation(new EdgeInsets(0, 0, 0, 0));

        // Records the pre-layout size, normally 0x0, so the first onLayout with a real size counts
        // as a change.
        lastLayoutSize.width = getWidth();
        lastLayoutSize.height = getHeight();
    }


    // API ================================================================================================================================

    public void releaseMemory() {
        // Without a store there are no thumbnails to release.
        if (_imageStore == null) {
            return;
        }

        final int nThumbsToKeep  = 7;                               // i.e. centre +/- 3
        // Window of thumbs kept around the centre, clamped to the valid range; with centre 1 and
        // 10 thumbs it covers 0..4.
        final int thumbOffset = Math.max(centerThumb() - nThumbsToKeep / 2, 0);

        int lastThumb = Math.min(centerThumb() + nThumbsToKeep / 2, numberOfThumbs() - 1);

        // Slot index is thumbNumber - thumbOffset, at most 6 because the window spans at most
        // seven thumbs.
        Bitmap[] bitmapsToKeep = new Bitmap[nThumbsToKeep];

        for (int thumbNumber = thumbOffset; thumbNumber <= lastThumb; thumbNumber++) {
            int pageNumberForThumbNumber = pageNumberForThumbNumber(thumbNumber);
            String variant = variantFromOrientation(_pageOrientation);
            Bitmap bitmap = _imageStore.imageForPageNumber(pageNumberForThumbNumber, variant);
            bitmapsToKeep[thumbNumber - thumbOffset] = bitmap;
        }

        // Empties the whole store; the loop below saves back only the bitmaps gathered for the
        // window.
        _imageStore.releaseMemory();

        for (int thumbNumber = thumbOffset; thumbNumber <= lastThumb; thumbNumber++) {
            Bitmap bitmapToKeep = bitmapsToKeep[thumbNumber - thumbOffset];
            if (bitmapToKeep != null) {
                int pageNumberForThumbNumber = pageNumberForThumbNumber(thumbNumber);
                String variant = variantFromOrientation(_pageOrientation);
                _imageStore.saveImage(bitmapToKeep, pageNumberForThumbNumber, variant);
            }
        }
    }

    /**
     * x is the thumb's left edge plus half a page; with fullWidth 100, left padding 50,
     * separation.left 10 and page width 120, thumb 2 gives 200 + 50 - 10 + 60 = 300. y is half the
     * height of the given view.
     */
    public Point centerForThumbNumber(int thumb, View view) {
        float horizontalOffset = (thumb * fullWidth()) + leftHorizontalPadding() - _pageSeparation.left + (_pageSize.width * 0.5f);
        float verticalOffset = view.getHeight() * 0.5f;
        Point pointInOurCoordinates = new Point(horizontalOffset, verticalOffset);
        return PPViewUtils.convertPoint(view, pointInOurCoordinates, _scrollView);
    }

    /**
     * Panes are pages, so an out-of-range pane becomes thumb -1 before the centre is computed.
     */
    public Point centerForPaneNumber(int pane, View view) {
        int thumb = thumbNumberForPageNumber(pane);
        return centerForThumbNumber(thumb, view);
    }

    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        _scrollView.addGestureListener(listener);
    }

    /**
     * Converts the point, checks it against the scrolled content, then divides by the thumb pitch;
     * x 260 with padding 50 and fullWidth 100 gives floor(2.1) = 2. Returns -1 when outside or out
     * of range.
     */
    public int thumbNumberForPoint(Point point, View view) {
        Point pointInOurCoordinates = PPViewUtils.convertPoint(_scrollView, point, view);
        Rect rect = new Rect(getLeft(), getTop(), _scrollView.contentSize().width, _scrollView.contentSize().height);
        if (PPViewUtils.rectContainsPoint(rect, pointInOurCoordinates)) {
            int number = (int) Math.floor((pointInOurCoordinates.x - leftHorizontalPadding()) / fullWidth());
            if (number >= 0 && number < numberOfThumbs()) return number;
        }
        return -1;
    }


    // PagedDocControlNavigator, Control & Observable implementation ---------------------------------------------------------------------

    public DocumentImageStore dataSource() {
        return _dataSource;
    }

    /**
     * A new non-null source gets a fresh store and queue and bumps the version so old callbacks
     * are dropped; null removes both.
     */
    public void setDataSource(DocumentImageStore dataSource) {
        if (dataSource != _dataSource) {
            _dataSource = dataSource;

            if (_dataSource != null) {
                setImageStore(new InMemoryImageStore());
                _imagePreloadQueue = new ArrayList<>();
                _preloadQueueVersion++;
            } else {
                setImageStore(null);
                _imagePreloadQueue = null;
            }

            redrawContent();
        }
    }

    public int numberOfPages() {
        return _numberOfPages;
    }

    /**
     * With zero pages the thumb is reset to 0, which maps to page -1; content size and offset are
     * then rebuilt for the new count.
     */
    public void setNumberOfPages(int number) {
        if (number != _numberOfPages) {
            _numberOfPages = number;
            if (_numberOfPages == 0) {
                setThumbNumber(0);
            }
            repositionContent();
            redrawContent();
        }
    }

    public int pageNumber() {
        return _pageNumber;
    }

    /**
     * Stores the value only; no observers are notified and nothing is redrawn.
     */
    public void setPageNumber(int pageNumber) {
        _pageNumber = pageNumber;
    }

    public int pageOrientation() {
        return _pageOrientation;
    }

    /**
     * Thumbnails are stored under the orientation's variant string, so a change clears pending ids
     * and every stored image for rebuilding.
     */
    public void setPageOrientation(int orientation) {
        if (orientation != _pageOrientation) {
            _pageOrientation = orientation;

            if (_imagePreloadQueue != null) {
                _imagePreloadQueue.clear();
            }

            if (_imageStore != null) {
                _imageStore.removeAllImages();
            }
        }
    }

    public float fractionalPageNumber() {
        // Rounds to the nearest thumb, e.g. 2.6 becomes 3, page 3 if there are at least four
        // pages; 0 is returned when there is no store or the thumb is out of range.
        int desiredPageNumber = pageNumberForThumbNumber(Math.round(fractionalThumbNumber()));
        return (_imageStore != null && desiredPageNumber >= 0) ? desiredPageNumber : 0;
    }

    public void setFractionalPageNumber(float pageNumber) {
        // Do nothing here
    }

    /**
     * Both send methods forward to the EventManager; the single-argument form uses this control as
     * the sender.
     */
    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    /**
     * Observer calls go to the ObservationManager; setFractionalThumbNumber brackets its change
     * with will/did calls on the same key.
     */
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        om.addObserver(observer, keyPath, options, context);
    }

    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }


    // Thumbnail images -------------------------------------------------------------------------------------------------------------------

    public Bitmap imageForCurrentThumb() {
        // Reads from the data source, not the thumbnail store, using the current orientation's
        // variant.
        int pageNumberForThumbNumber = pageNumberForThumbNumber(thumbNumber());
        String orientationVariant = variantFromOrientation(_pageOrientation);
        return _dataSource.imageForPageNumber(pageNumberForThumbNumber, orientationVariant);
    }

    /**
     * Returns the scaled thumbnail held in the in-memory store, or whatever the store gives for a
     * page number of -1.
     */
    public Bitmap thumbImageForThumbNumber(int thumbNumber) {
        int pageNumber = pageNumberForThumbNumber(thumbNumber);
        String orientationVariant = variantFromOrientation(_pageOrientation);
        return _imageStore.imageForPageNumber(pageNumber, orientationVariant);
    }


    /**
     * Drops the stale thumbnail; refetching happens only for the current orientation and within
     * two thumbs of the centre, so with centre 5 page 7 is refreshed and page 8 is not.
     */
    public void newImageForPageNumber(int pageNumber, int orientation) {
        String orientationVariant = variantFromOrientation(orientation);
        _imageStore.removeImageForPageNumber(pageNumber, orientationVariant);

        if (orientation == _pageOrientation) {
            int thumbNumberForPageNumber = thumbNumberForPageNumber(pageNumber);

            if (Math.abs(centerThumb() - thumbNumberForPageNumber) <= 2) {
                preloadImagesForThumbNumber(centerThumb());
                redrawContent();
            }
        }
    }


    /* Pane Thumbs specific methods and properties --------------------------------------------------------------------------------------*/

    public int thumbNumber() {
        return _thumbNumber;
    }

    /**
     * Order matters: the page number follows the thumb, the fractional value is set (notifying
     * observers), images around it are preloaded, then the view is redrawn.
     */
    public void setThumbNumber(int thumbNumber) {
        if (thumbNumber != _thumbNumber) {
            _thumbNumber = thumbNumber;
            setPageNumber(Math.max(paneNumber(), 0));
            setFractionalThumbNumber(thumbNumber);
            preloadImagesForThumbNumber(thumbNumber);
            redrawContent();
        }
    }

    /**
     * One thumb per page.
     */
    public int numberOfThumbs() {
        return _numberOfPages;
    }

    public int paneNumber() {
        return pageNumberForThumbNumber(_thumbNumber);
    }

    public void setPaneNumber(int pageNumber) {
        setThumbNumber(thumbNumberForPageNumber(pageNumber));
    }

    /**
     * Preloading runs before showing, and the redraw after becoming visible, because redrawContent
     * does nothing unless the view is VISIBLE.
     */
    public void setHidden(boolean hidden) {
        if (!hidden) preloadImagesForThumbNumber(centerThumb());
        super.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (!hidden) redrawContent();
    }

    public void setSnapEnabled(boolean snap) {
        _snapEnabled = snap;
    }

    public EdgeInsets pageSeparation() {
        return _pageSeparation;
    }

    /**
     * Change detection relies on EdgeInsets.equals; a change resizes the content and resets the
     * offset.
     */
    public void setPageSeparation(EdgeInsets insets) {
        if (!insets.equals(_pageSeparation)) {
            _pageSeparation = insets;
            repositionContent();
        }
    }

    public Size pageSize() {
        return _pageSize;
    }

    /**
     * Thumbnails are scaled to this size, so a new size empties the store and the pending ids; the
     * content is not repositioned here.
     */
    public void setPageSize(Size size) {
        if (!size.equals(_pageSize)) {
            _pageSize = size;

            if (_imagePreloadQueue != null) {
                _imagePreloadQueue.clear();
            }

            if (_imageStore != null) {
                _imageStore.removeAllImages();
            }
        }
    }

    /**
     * Centres one thumb in the view; with width 500 and fullWidth 100 this gives 200, never less
     * than leftInsertWidth (0).
     */
    public float leftHorizontalPadding() {
        return Math.max((getWidth() - fullWidth()) * 0.5f, leftInsertWidth());
    }


    /**
     * Layout is reworked only from here, and only when the size differs from the last one.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutSubviews();
    }


    // ScrollViewDelegate methods
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
        // A new drag cancels any pending park so the view does not snap under the user's finger.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "parkTheScrollView", null);
        redrawContentIfNeeded();
    }

    /**
     * Each scroll step updates the fractional thumb, then re-frames the content view if its edges
     * come into sight.
     */
    public void scrollViewDidScroll(ScrollView scrollView) {
        syncFractionalThumbNumber();
        redrawContentIfNeeded();
    }

    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {}

    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {}

    /**
     * Parking is delayed by 1.0 so that a drag starting in between can cancel it.
     */
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
        Dispatch.performSelectorAfterDelay(this, "parkTheScrollView", null, 1.0);
    }


    /* Exposed as methods for the sake of Dispatch API - because there's no selectors ---------------------------------------------------- */

    private void parkTheScrollView() {
        // Invoked by name through Dispatch; it syncs the position, loads images around the centre
        // and, with snapping on, animates to the nearest thumb.
        syncFractionalThumbNumber();
        preloadImagesForThumbNumber(centerThumb());
        redrawContentIfNeeded();

        if (_snapEnabled) {
            snapToClosestThumb();
        } else {
            preloadImagesForThumbNumber(centerThumb());
            redrawContentIfNeeded();
        }
    }

    /**
     * Index runs 0..count-1; up to nine thumbs each side plus the centre are preloaded and farther
     * ones removed. With 30 thumbs centred on 12, thumbs 3..21 load and 22..41 and 2 down to -17
     * are removed, with out-of-range numbers skipped.
     */
    private void preloadImagesForThumbNumber(int thumbNumber) {
        int count = numberOfThumbs();

        for (int index = 0; index < count; index++) {
            if (index <= 9) {
                preloadImageForThumbNumber(thumbNumber + index);

                if (index != 0) {
                    preloadImageForThumbNumber(thumbNumber - index);
                }
            } else {
                removeImageForThumbNumber(thumbNumber + index);
                removeImageForThumbNumber(thumbNumber - index);
            }
        }
    }

    // Internal utility methods ----------------------------------------------------------------------------------------------------------

    private void setImageStore(DocumentImageStore imageStore) {
        _imageStore = imageStore;
    }

    /**
     * Thumbs and pages match one-to-one; anything outside 0..numberOfPages-1 becomes -1.
     */
    private int thumbNumberForPageNumber(int pageNumber) {
        return (pageNumber < 0 || pageNumber >= _numberOfPages) ? -1 : pageNumber;
    }

    private int pageNumberForThumbNumber(int thumbNumber) {
        return (thumbNumber < 0 || thumbNumber >= _numberOfPages) ? -1 : thumbNumber;
    }

    public float fractionalThumbNumber() {
        return _fractionalThumbNumber;
    }

    /**
     * Observers hear only real changes; the will/did pair wraps the assignment.
     */
    private void setFractionalThumbNumber(float number) {
        if (number != _fractionalThumbNumber) {
            String keyPath = "fractionalThumbNumber";
            willChangeValueForKey(keyPath);
            _fractionalThumbNumber = number;
            didChangeValueForKey(keyPath);
        }
    }

    private void setScrollView(ScrollView scrollView) {
        _scrollView = scrollView;
    }

    private void setContentView(PPPagedDocThumbnailContentView view) {
        _contentView = view;
    }

    /**
     * Fixed at 0, so leftAdjustment is always 0 and the left padding is just the centring amount.
     */
    private float leftInsertWidth() {
        return 0.0f;
    }

    /**
     * Same centring amount as the left side, so the last thumb can also scroll to the middle.
     */
    private float rightHorizontalPadding() {
        return (getWidth() - fullWidth()) * 0.50f;
    }

    /**
     * Thumb pitch; page width 120 with 10 taken off each side gives 100.
     */
    public float fullWidth() {
        return _pageSize.width - _pageSeparation.left - _pageSeparation.right;
    }

    private float mainWidth() {
        return fullWidth() * numberOfThumbs();
    }

    /**
     * Only a non-zero insert is shifted by the centring amount; with the insert at 0 this returns
     * 0.
     */
    private float leftAdjustment() {
        float leftInsert = leftInsertWidth();

        if (leftInsert != 0) {
            leftInsert -= ((getWidth() - fullWidth()) * 0.500f);
        }

        return leftInsert;
    }

    /**
     * Skips work on layouts that keep the same size, since preloading, repositioning and redrawing
     * are costly.
     */
    private void layoutSubviews() {
        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
            preloadImagesForThumbNumber(centerThumb());
            repositionContent();
            redrawContent();
        }
    }

    /**
     * Content width is thumbs times pitch plus both paddings; offset is fractional/count times
     * that width, so 10 thumbs of 100 at fractional 3 gives 300. Below 0.5, or with no thumbs, the
     * offset is 0; the jump is not animated.
     */
    public void repositionContent() {
        int nThumbs = numberOfThumbs();

        float contentWidth;
        float newOffset;

        if (nThumbs == 0) {
            contentWidth = newOffset = 0;
        } else {
            contentWidth = mainWidth();
            newOffset = fractionalThumbNumber() < 0.5f ? 0.0f : ((fractionalThumbNumber() / nThumbs) * contentWidth) + leftAdjustment();
        }

        float horizontalPadding = leftHorizontalPadding() + rightHorizontalPadding();
        Size contentSize = new Size(contentWidth + horizontalPadding, getHeight());

        _scrollView.setContentSize(contentSize);
        _scrollView.setContentOffset(new Point(newOffset, 0.0f), false);
    }

    /**
     * Inverse of repositionContent: offset 250 over a main width of 1000 with 10 pages gives 2.5.
     * An empty content or zero pages gives 0.
     */
    private void syncFractionalThumbNumber() {
        int pageCount = numberOfPages();

        if (_scrollView.contentSize().width != 0 && pageCount != 0) {
            setFractionalThumbNumber(((_scrollView.contentOffset().x - leftAdjustment()) / mainWidth()) * pageCount);
        } else {
            setFractionalThumbNumber(0.0f);
        }
    }

    /**
     * Rounds to the nearest thumb and animates there; fractional 2.6 with 10 thumbs over width
     * 1000 gives 300.
     */
    private void snapToClosestThumb() {
        int itemCount = numberOfThumbs();
        float newOffset;

        if (fractionalThumbNumber() < 0.5f) {
            newOffset = 0.0f;
        } else {
            newOffset = (((float) Math.round(fractionalThumbNumber()) / itemCount) * mainWidth()) + leftAdjustment();
        }

        _scrollView.setContentOffset(new Point(newOffset, 0f), true);
    }

    /**
     * Rounded fractional thumb clamped into 0..numberOfThumbs().
     */
    private int centerThumb() {
        int thumb = Math.round(fractionalThumbNumber());
        thumb = thumb < 0 ? 0 : thumb;
        thumb = thumb > numberOfThumbs() ? numberOfThumbs() : thumb;
        return thumb;
    }

    /**
     * Skipped while hidden or gone. With offset 300, pitch 100 and width 500, the frame starts at
     * -600 and is 2300 wide.
     */
    private void redrawContent() {
        if (getVisibility() == View.VISIBLE) {
            final Size viewSize = new Size(getWidth(), getHeight());
            float actualPaneWidth = fullWidth();
            // Content frame spans nine thumbs either side of the visible area
            Rect contentFrame = new Rect(_scrollView.contentOffset().x - (actualPaneWidth * 9),
                    0,
                    viewSize.width + (actualPaneWidth * 18),
                    viewSize.height);
            ViewUtils.setViewFrame(_contentView, contentFrame);

            _contentView.invalidate();
        }
    }

    /**
     * Redraws only when the visible range leaves the content view: content at -600 with width 2300
     * ends at 1700, so an offset of 1300 in a 500-wide view (right edge 1800) triggers it.
     */
    private void redrawContentIfNeeded() {
        float leftEdge = _contentView.getLeft();
        float rightEdge = leftEdge + _contentView.getWidth();
        float scrollOffset = _scrollView.contentOffset().x;
        float rightMostPixelInScrollView = getWidth() + scrollOffset;

        if (leftEdge > scrollOffset || rightEdge < rightMostPixelInScrollView) {
            redrawContent();
        }
    }

    /**
     * Id joins page and variant with a dash, so page 4 in orientation 1 gives "4-1".
     */
    private String queueIdForPageNumber(int pageNumber, String variant) {
        return StringUtils.machineFormat("%d-%s", pageNumber, variant);
    }

    /**
     * Skips out-of-range thumbs, ids already queued and pages already stored; otherwise it queues
     * the id and asks the data source for a threaded load.
     */
    private void preloadImageForThumbNumber(final Integer thumbNumber) {
        final int pageNumber = pageNumberForThumbNumber(thumbNumber);

        if (pageNumber >= 0) {
            // Captured so the callbacks use the version and orientation from request time, not
            // later values.
            final int activePreloadQueueVersion = _preloadQueueVersion;
            final int finalOrientation = _pageOrientation;
            final String orientationVariant = variantFromOrientation(finalOrientation);
            final String queueId = queueIdForPageNumber(pageNumber, orientationVariant);

            if (_imagePreloadQueue != null && !_imagePreloadQueue.contains(queueId)) {
                if (_imageStore != null && !_imageStore.hasImageForPageNumber(pageNumber, orientationVariant)) {
                    _imagePreloadQueue.add(queueId);

                    // A false return means no threaded load was started, so the image is fetched
                    // directly and handed to a global queue for scaling.
                    if (!_dataSource.threadedImageForPageNumber(pageNumber, orientationVariant, 0, new RunnableWith<Bitmap>() {
                        @Override
                        public void run(Bitmap result) {
                            if (activePreloadQueueVersion == _preloadQueueVersion) {
                                buildThumbnailFromImage(result, pageNumber, finalOrientation, activePreloadQueueVersion);
                            }
                        }
                    })) {
                        final Bitmap finalImage = _dataSource.imageForPageNumber(pageNumber, orientationVariant, 2);

                        if (finalImage != null) {
                            Dispatch.globalQueue(0).post(new Runnable() {
                                @Override
                                public void run() {
                                    buildThumbnailFromImage(finalImage, pageNumber, finalOrientation, activePreloadQueueVersion);
                                }
                            });
                        } else {
                            // With no image the id is removed, so a later preload can try this
                            // page again.
                            _imagePreloadQueue.remove(queueId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Out-of-range thumbs map to -1 and are ignored; removal uses the current orientation's
     * variant.
     */
    private void removeImageForThumbNumber(int thumbNumber) {
        int pageNumber = pageNumberForThumbNumber(thumbNumber);

        if (pageNumber >= 0 && _imageStore != null) {
            String orientationVariant = variantFromOrientation(_pageOrientation);
            if (_imageStore != null) {
                _imageStore.removeImageForPageNumber(pageNumber, orientationVariant);
            }
        }
    }

    /**
     * Scales only when there is an image, a store without this page and a positive page size;
     * otherwise the result is null and only the queue id is cleared.
     */
    private void buildThumbnailFromImage(Bitmap image, final int pageNumber, final int orientation, final int queueVersion) {
        final String orientationVariant = variantFromOrientation(orientation);
        final Bitmap finalThumbimage;

        if (image != null && _imageStore != null && !_imageStore.hasImageForPageNumber(pageNumber, orientationVariant) &&
                _pageSize != null && _pageSize.width > 0 && _pageSize.height > 0) {
            finalThumbimage = BitmapUtils.createScaledBitmap(image, _pageSize);
        } else {
            finalThumbimage = null;
        }

        // Store, queue and version are checked again on the main queue because the source may have
        // changed since the request.
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {
                if (queueVersion == _preloadQueueVersion && _imageStore != null && _imagePreloadQueue != null) {
                    if (finalThumbimage != null && !_imageStore.hasImageForPageNumber(pageNumber, orientationVariant)) {
                        _imageStore.saveImage(finalThumbimage, pageNumber, orientationVariant);
                        redrawContent();
                    }
                    // Runs whether or not an image was saved, so a failed build does not leave the
                    // page blocked.
                    _imagePreloadQueue.remove(queueIdForPageNumber(pageNumber, orientationVariant));
                }
            }
        });
    }

    /**
     * Variant is the orientation in decimal, so orientation 1 gives "1".
     */
    private String variantFromOrientation(int orientation) {
        return StringUtils.machineFormat("%d", orientation);
    }


}
