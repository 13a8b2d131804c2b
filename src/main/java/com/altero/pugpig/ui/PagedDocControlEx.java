/*
 * Extends the paged doc control so that its pages also feed a thumbnail navigator and an image
 * store. The page number is kept in step both ways: this control pushes its page and fractional
 * page to the navigator, and the navigator's ValueChanged moves the pages. A hidden web view
 * behind the pages loads, one at a time, each page that has no stored image for the current
 * orientation, and pageDidLoad saves the rendered bitmap under that orientation as the variant.
 * Any change of data source, image store or size first cancels the snapshot under way, then
 * updates the navigator, then starts snapshotting again.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;

/** The reader's paged doc control: adds a thumbnail navigator, snapshots of the pages into the image store, font size,
 * web storage, tappable images (pugpig://onImageClick/n), saved positions and the reloading of updated pages. */
public class PagedDocControlEx extends PagedDocControl {

    private static final String IMAGE_VIEWING_SCRIPT = "document.addEventListener('DOMContentLoaded', function() {"
            + " Array.prototype.forEach.call(document.images, function(img, i) {"
            + " if (!img.closest('a')) img.addEventListener('click', function() { location.href = 'pugpig://onImageClick/' + i; }); }); });";

    /**
     * Snapshots are taken only while this is true, both by the hidden view and from the normal
     * page views in pageDidLoad.
     */
    protected boolean shouldSnapshot;

    private PagedDocControlNavigator navigator;
    private WebView snapshotView;
    /**
     * The page being loaded into snapshotView, or -1 when no snapshot load is under way; it is
     * only set after snapshotView exists.
     */
    private int snapshotPage = -1;
    /**
     * A multiplier applied as the page views' text zoom, where 1.0 means 100%.
     */
    private float fontSize = 1.0f;
    /**
     * Null until enableStorage is called, and page views get local and database storage only once
     * it is set.
     */
    private String storagePath;
    private boolean imageViewingEnabled;
    private boolean userInteractionEnabled = true;
    private boolean monitorPageUpdates;

    public PagedDocControlEx(Context context) {
        super(context);
        setupControlEx();
    }

    public PagedDocControlEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupControlEx();
    }

    public PagedDocControlEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupControlEx();
    }

    private void setupControlEx() {
        // The actions are named by string, so these strings must keep matching the private methods
        // below.
        addActionForControlEvents(this, "addImageViewingScript", ControlEvents.DataSourceDidLoadForeground | ControlEvents.DataSourceDidLoadBackground);
        addActionForControlEvents(this, "sizeChanged", ControlEvents.ContentSizeChanged);
    }

    // the orientation, and so the navigator's and the snapshots' variant, may have changed
    private void sizeChanged() {
        // Cancelling first keeps a page rendered at the old size from being saved under the new
        // orientation's variant.
        cancelSnapshot();
        updateNavigator();
        post(this::snapshotNextPage);
    }

    // Panes: one a page -----------------------------------------------------------------------------------------------

    public int numberOfPanes() {
        return numberOfPages;
    }

    public int paneNumber() {
        return paneNumber;
    }

    public void setPaneNumber(int value, boolean animated) {
        setPageNumber(value, animated);
    }

    public float fractionalPaneNumber() {
        return fractionalPaneNumber;
    }

    public void setFractionalPageNumber(float value) {
        // Converts pages to a horizontal offset of one control width per page, so 2.5 at a width
        // of 400 gives x = 1000.
        if (scrollView != null)
            scrollView.setContentOffset(new Point(value * getWidth(), 0));
    }

    public void setFractionalPaneNumber(float value) {
        setFractionalPageNumber(value);
    }

    @Override
    public void setDataSource(DocumentDataSource value) {
        // Cancelling before the swap keeps a snapshot of the old data source's page from being
        // saved.
        cancelSnapshot();
        super.setDataSource(value);
        updateNavigator();
        snapshotNextPage();
    }

    @Override
    public void setImageStore(DocumentImageStore value) {
        cancelSnapshot();
        super.setImageStore(value);
        updateNavigator();
        snapshotNextPage();
    }

    // Navigator ------------------------------------------------------------------------------------------------------

    public void setNavigator(PagedDocControlNavigator value) {
        // Detaching the old navigator's action stops it from still moving this control's pages.
        if (navigator != null)
            navigator.removeActionForControlEvents(this, "navigatorPageChanged", ControlEvents.ValueChanged);

        navigator = value;

        if (navigator != null) {
            navigator.addActionForControlEvents(this, "navigatorPageChanged", ControlEvents.ValueChanged);
            updateNavigator();
        }
    }

    private void updateNavigator() {
        if (navigator != null) {
            navigator.setPageOrientation(orientationForSize(new Size(getWidth(), getHeight())));
            // The navigator reads its thumbnails from the image store, but only while a data
            // source is set.
            navigator.setDataSource(dataSource == null ? null : imageStore());
            navigator.setNumberOfPages(numberOfPanes());
            navigator.setPageNumber(pageNumber);
        }
    }

    private void navigatorPageChanged() {
        // Skipping an equal page keeps the navigator's echo of this control's own page change from
        // setting the page again.
        if (navigator.pageNumber() != pageNumber)
            setPageNumber(navigator.pageNumber(), true);
    }

    @Override
    protected void pageNumberChanged() {
        if (navigator != null)
            navigator.setPageNumber(pageNumber);
    }

    @Override
    protected void fractionalPageNumberChanged() {
        if (navigator != null)
            navigator.setFractionalPageNumber(fractionalPageNumber);
    }

    // Snapshots ------------------------------------------------------------------------------------------------------

    public void startSnapshotting() {
        shouldSnapshot = true;
        snapshotNextPage();
    }

    public void stopSnapshotting() {
        shouldSnapshot = false;
        cancelSnapshot();
    }

    private void cancelSnapshot() {
        // When snapshotPage is not -1, snapshotView is non-null.
        if (snapshotPage != -1) {
            snapshotPage = -1;
            snapshotView.stopLoading();
        }
    }

    /** Loads, one at a time and nearest the current page first, the pages that have no snapshot yet for this orientation. */
    private void snapshotNextPage() {
        DocumentImageStore store = imageStore();
        // Only one snapshot load runs at a time, and the size must be known because it picks the
        // orientation variant and the view's size.
        if (!shouldSnapshot || snapshotPage != -1 || store == null || dataSource == null || getWidth() == 0 || getHeight() == 0)
            return;

        String variant = Integer.toString(orientationForSize(new Size(getWidth(), getHeight())));
        // A negative page number is treated as page 0.
        int start = Math.max(pageNumber, 0);

        for (int i = 0; i < 2 * numberOfPages; i++) {
            // Alternates outward from the start page: with start 5, i = 0, 1, 2, 3, 4 gives pages
            // 5, 4, 6, 3, 7. The 2 * numberOfPages steps reach every page from any start, and
            // out-of-range pages are skipped.
            int page = start + (i % 2 == 0 ? i / 2 : -(i + 1) / 2);

            if (page >= 0 && page < numberOfPages && !store.hasImageForPageNumber(page, variant)) {
                // drawn behind the pages, at the size of the control
                if (snapshotView == null) {
                    snapshotView = new WebView(getContext());
                    snapshotView.setDelegate(this);
                    configurePageView(snapshotView);
                    // Index 0 puts it beneath the page views.
                    addView(snapshotView, 0);
                }
                // Resized on every load so the snapshot matches the control's current size.
                snapshotView.setLayoutParams(new LayoutParams(getWidth(), getHeight()));
                snapshotPage = page;
                loadPage(snapshotView, page, true);
                // One load is started at a time, and pageDidLoad starts the next.
                return;
            }
        }
    }

    @Override
    protected void pageDidLoad(WebView view, int page) {
        if (view == snapshotView) {
            // A load in the snapshot view takes its page from snapshotPage, and clearing it marks
            // that load as over.
            page = snapshotPage;
            snapshotPage = -1;
        }

        DocumentImageStore store = imageStore();
        int orientation = orientationForSize(new Size(getWidth(), getHeight()));

        // Pages shown in the normal views are saved too when the store has no image for them in
        // this orientation.
        if (shouldSnapshot && page >= 0 && store != null && !store.hasImageForPageNumber(page, Integer.toString(orientation))) {
            Bitmap image = view.getImageFromView();
            if (image != null) {
                store.saveImage(image, page, Integer.toString(orientation));
                if (navigator != null)
                    navigator.newImageForPageNumber(page, orientation);
            }
        }

        // Posted so that the next snapshot load starts after this callback returns, continuing the
        // chain page by page.
        if (view == snapshotView)
            post(this::snapshotNextPage);
    }

    // Page settings --------------------------------------------------------------------------------------------------

    public float fontSize() {
        return fontSize;
    }

    public void setFontSize(float value) {
        fontSize = value;
        configurePageViews();
    }

    public void initFontSizeFromUserDefaults() {
        float value = new UserDefaults().floatForKey("fontSize");
        // A missing or non-positive stored value falls back to 1.0.
        setFontSize(value > 0 ? value : 1.0f);
    }

    public void enableStorage(String path) {
        storagePath = path;
        configurePageViews();
    }

    public void setImageViewingEnabled(boolean value) {
        imageViewingEnabled = value;
    }

    private void addImageViewingScript(StringBuilder html) {
        if (imageViewingEnabled)
            PPWebViewUtils.insertOnLoadScriptIntoHTML(html, IMAGE_VIEWING_SCRIPT);
    }

    public void setUserInteractionEnabled(boolean value) {
        userInteractionEnabled = value;
        configurePageViews();
    }

    public void setScrollEnabled(boolean value) {
        if (scrollView != null)
            scrollView.interceptTouches = value;
    }

    @Override
    protected void configurePageView(WebView view) {
        // Text zoom is a percentage, so a font size of 1.25 gives 125.
        view.getSettings().setTextZoom(Math.round(fontSize * 100));
        view.setUserInteractionEnabled(userInteractionEnabled);
        if (storagePath != null) {
            view.setLocalStorageEnabled(true);
            view.setDatabaseStorageEnabled(true, storagePath);
        }
    }

    /** Lets the listener see the touches on the pages before they are handled (it should return false to pass them on). */
    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        if (scrollView != null)
            scrollView.addGestureListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While interaction is disabled, touches are not passed on and are reported as unhandled.
        return userInteractionEnabled && super.dispatchTouchEvent(event);
    }

    // Positions and page updates -------------------------------------------------------------------------------------

    public Object savePosition() {
        // The Point holds the page number in x and the main page view's vertical scroll in pixels
        // in y.
        return new Point(pageNumber, mainWebView == null ? 0 : mainWebView.getScrollY());
    }

    public void restorePosition(Object position) {
        if (position instanceof Point) {
            Point point = (Point) position;
            setPageNumber((int) point.x, false);
            // Dividing by devicePixelRatio turns the saved pixels into CSS pixels, so 1500 at a
            // ratio of 3 scrolls to 500.
            runScriptOnMainPage(StringUtils.machineFormat("window.scrollTo(0, %d / window.devicePixelRatio);", (int) point.y));
        }
    }

    public void setMonitorPageUpdates(boolean value) {
        // Acting only on a change means the observer is added once and removed once.
        if (value != monitorPageUpdates) {
            monitorPageUpdates = value;
            if (value)
                NotificationCenter.addObserver(this, "pageUpdated", Document.PageUpdateNotification, null);
            else
                NotificationCenter.removeObserver(this, Document.PageUpdateNotification, null);
        }
    }

    private void pageUpdated(Notification notification) {
        Object url = notification.userInfo() == null ? null : notification.userInfo().objectForKey("url");
        // The page is -1 when there is no data source, the url is missing or not a URL, or the
        // data source returns -1.
        int page = dataSource == null || !(url instanceof URL) ? -1 : dataSource.pageNumberForURL((URL) url);

        if (page != -1)
            refreshPageNumber(page, 0);
    }

    /** Reloads a shown page after the given delay (ms). */
    public void refreshPageNumber(int page, int delay) {
        // The page view, data source and page count are checked when the delay has passed, since
        // any of them may have changed by then. The last argument to loadPage is true for every
        // page but the current one.
        postDelayed(() -> {
            WebView view = pageView(page);
            if (view != null && dataSource != null && page < numberOfPages)
                loadPage(view, page, page != pageNumber);
        }, delay);
    }

    @Override
    public void destroy() {
        // Snapshotting, observing and the navigator are all ended before the snapshot view and the
        // control itself are destroyed.
        stopSnapshotting();
        setMonitorPageUpdates(false);
        setNavigator(null);

        if (snapshotView != null) {
            snapshotView.destroy();
            snapshotView = null;
        }
        super.destroy();
    }
}
