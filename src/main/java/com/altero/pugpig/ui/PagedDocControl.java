package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;

/** Shows a data source's pages side by side, one ui.WebView a page, paged horizontally, and tells its delegate the links and pugpig:// commands tapped in them. */
public class PagedDocControl extends FrameLayout implements Observable, Control, ScrollViewDelegate, WebViewDelegate {

    protected DocumentDataSource dataSource;
    protected int numberOfPages;
    /**
     * -1 means no page is shown (no data source or no pages). paneNumber is set together with it
     * in showPage.
     */
    protected int pageNumber = -1;
    protected int paneNumber = -1;
    /**
     * Scroll position in page widths, e.g. scrollX 1620 on a 1080-wide control gives 1.5.
     */
    protected float fractionalPageNumber;
    protected float fractionalPaneNumber;
    protected int currentOrientation = Orientation.Portrait;
    protected ScrollView scrollView;
    protected WebView mainWebView;
    protected View currentPageView;

    private DocumentImageStore imageStore;
    private PagedDocControlDelegate delegate;
    private int backgroundColor = Color.WHITE;
    /**
     * Script held until the main page finishes loading. showPage clears it when the page changes,
     * so it does not run on a different page.
     */
    private String pendingScript;
    /**
     * Loaded web views keyed by page number, never more than one view a page.
     */
    private final SparseArray<WebView> pageViews = new SparseArray<>();
    /**
     * Hidden views taken out of pageViews. loadPageView reuses them before creating new ones.
     */
    private final ArrayList<WebView> spareViews = new ArrayList<>();
    /**
     * Size the pages were last laid out for. onLayout compares against it so a layout pass without
     * a size change does not reframe every page.
     */
    private final Size layoutSize = new Size(0, 0);
    private final EventManager em = new EventManager(this);
    private final ObservationManager om = new ObservationManager(this);

    public PagedDocControl(Context context) {
        super(context);
        setupControl();
    }

    public PagedDocControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupControl();
    }

    public PagedDocControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupControl();
    }

    private void setupControl() {
        scrollView = new ScrollView(getContext());
        scrollView.setPagingEnabled(true);
        scrollView.setDelegate(this);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // Content stays empty until layoutPages knows the control's size and page count.
        scrollView.setContentSize(new Size(0, 0));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Data source, image store, delegate ---------------------------------------------------------------------------------

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    /**
     * Every page view is released because its content came from the old source. The old page
     * number is then clamped into the new range, e.g. page 7 with a 5-page source becomes 4 and -1
     * becomes 0. reloaded=true makes showPage reload views and fire pageNumberChanged and
     * ValueChanged even when the number is unchanged, without will/did notifications.
     */
    public void setDataSource(DocumentDataSource value) {
        dataSource = value;
        numberOfPages = value == null ? 0 : value.numberOfPages();

        // Runs backwards because releasePageView removes by index.
        for (int i = pageViews.size() - 1; i >= 0; i--)
            releasePageView(i);

        layoutPages();
        showPage(numberOfPages == 0 ? -1 : Math.max(0, Math.min(pageNumber, numberOfPages - 1)), false, true);
    }

    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public void setImageStore(DocumentImageStore value) {
        imageStore = value;
    }

    public void setDelegate(PagedDocControlDelegate value) {
        delegate = value;
    }

    // Paging ---------------------------------------------------------------------------------------------------------

    public int numberOfPages() {
        return numberOfPages;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int value) {
        setPageNumber(value, false);
    }

    public void setPageNumber(int value, boolean animated) {
        // Out-of-range values are ignored without any event.
        if (value >= 0 && value < numberOfPages)
            showPage(value, animated, false);
    }

    public float fractionalPageNumber() {
        return fractionalPageNumber;
    }

    /** Goes to a page and, once it is shown, to the element of its fragment (an id or an anchor name). */
    public boolean moveToPageNumber(int page, String fragment, boolean animated) {
        // Returns false, and does nothing, for a page outside the document.
        if (page < 0 || page >= numberOfPages)
            return false;

        // The page is set first because a page change clears pendingScript. If the new page is
        // still loading, runScriptOnMainPage keeps the script until it finishes.
        setPageNumber(page, animated);
        if (fragment != null && fragment.length() > 0) {
            // quote makes the fragment a JavaScript string literal with its quotes, so quotes or
            // backslashes in it cannot end the string early.
            String name = JSONObject.quote(fragment);
            runScriptOnMainPage(StringUtils.machineFormat("var e = document.getElementById(%s) || document.getElementsByName(%s)[0]; if (e) e.scrollIntoView();", name, name));
        }
        return true;
    }

    public int orientationForSize(Size size) {
        return PPViewUtils.orientationForSize(size);
    }

    private void showPage(int page, boolean animated, boolean reloaded) {
        // A reload is not a change, so it skips the will/did notifications and keeps any pending
        // script.
        boolean changed = !reloaded && page != pageNumber;

        if (changed) {
            willChangeValueForKey("pageNumber");
            willChangeValueForKey("paneNumber");
            pendingScript = null;
        }
        pageNumber = paneNumber = page;

        // Offset x is page × width, e.g. page 3 at width 1080 scrolls to 3240. Page -1 leaves the
        // offset as it is.
        if (scrollView != null && page >= 0)
            scrollView.setContentOffset(new Point(page * getWidth(), 0), animated);
        // Animated scrolls update the fractional number through scrollViewDidScroll as they move
        // instead.
        if (!animated && page >= 0)
            setFractionalNumber(page);
        updatePageViews();

        if (changed) {
            didChangeValueForKey("paneNumber");
            didChangeValueForKey("pageNumber");
        }
        if (changed || reloaded) {
            pageNumberChanged();
            sendActionsForControlEvents(ControlEvents.ValueChanged);
        }
    }

    /**
     * Notifies only on a real change, so repeated scroll callbacks at the same position stay
     * quiet.
     */
    private void setFractionalNumber(float value) {
        if (value != fractionalPageNumber) {
            willChangeValueForKey("fractionalPageNumber");
            willChangeValueForKey("fractionalPaneNumber");
            fractionalPageNumber = fractionalPaneNumber = value;
            didChangeValueForKey("fractionalPaneNumber");
            didChangeValueForKey("fractionalPageNumber");
            fractionalPageNumberChanged();
        }
    }

    protected void pageNumberChanged() {
    }

    protected void fractionalPageNumberChanged() {
    }

    // Page views -----------------------------------------------------------------------------------------------------

    private Rect pageFrame(int page) {
        // Page n starts n widths from the left, e.g. page 2 at width 1080 starts at x 2160.
        return new Rect(page * getWidth(), 0, getWidth(), getHeight());
    }

    /**
     * Releases views more than one page away (all of them when pageNumber is -1), then loads the
     * current page before its neighbours so only the neighbours count as background loads.
     */
    private void updatePageViews() {
        WebView previous = mainWebView;

        for (int i = pageViews.size() - 1; i >= 0; i--) {
            if (pageNumber < 0 || Math.abs(pageViews.keyAt(i) - pageNumber) > 1)
                releasePageView(i);
        }

        mainWebView = pageNumber < 0 ? null : pageViews.get(pageNumber);
        currentPageView = mainWebView;
        loadPageView(pageNumber);
        loadPageView(pageNumber - 1);
        loadPageView(pageNumber + 1);

        // a neighbour that was loaded in the background is now the page shown
        if (mainWebView != previous && mainWebView != null && !mainWebView.isLoading())
            em.sendActionsForControlEvents(ControlEvents.ContentSnapshotFinished, mainWebView);
    }

    private void loadPageView(int page) {
        if (scrollView == null || page < 0 || page >= numberOfPages || pageViews.get(page) != null)
            return;

        WebView view;
        if (spareViews.isEmpty()) {
            view = new WebView(getContext());
            view.setDelegate(this);
            view.setBackgroundColor(backgroundColor);
            configurePageView(view);
            // A new view is added to the scroll view once. Recycled views are only moved and shown
            // again.
            ViewUtils.addSubview(scrollView, view, pageFrame(page));
        } else {
            view = spareViews.remove(spareViews.size() - 1);
            ViewUtils.setViewFrame(view, pageFrame(page));
            view.setVisibility(VISIBLE);
        }

        pageViews.put(page, view);
        if (page == pageNumber) {
            mainWebView = view;
            currentPageView = view;
        }
        // Neighbours load as background, so event targets can tell the shown page from a preload.
        loadPage(view, page, page != pageNumber);
    }

    /**
     * Takes an index into pageViews, not a page number. The view stays a child of the scroll view,
     * only stopped and hidden.
     */
    private void releasePageView(int index) {
        WebView view = pageViews.valueAt(index);
        pageViews.removeAt(index);
        view.stopLoading();
        view.setVisibility(INVISIBLE);
        spareViews.add(view);
    }

    /** Reads the page's HTML, lets the load event targets change it, and loads it into the view. */
    protected void loadPage(WebView view, int page, boolean background) {
        // dataSource is non-null here because loadPageView only loads pages below numberOfPages,
        // which is 0 without a source. An unreadable or missing URL gives an empty page.
        URL url = dataSource.urlForPageNumber(page);
        StringBuilder html = url == null ? null : StringUtils.mutableStringWithContentsOfURL(url);

        if (html == null) {
            PPLog.Log("PagedDocControl: page %d (%s) could not be read", page, url);
            html = new StringBuilder();
        }

        em.sendActionsForControlEvents(background ? ControlEvents.DataSourceDidLoadBackground : ControlEvents.DataSourceDidLoadForeground, html);
        view.loadHTMLString(html.toString(), url);
    }

    protected WebView pageView(int page) {
        return pageViews.get(page);
    }

    protected void configurePageView(WebView view) {
    }

    /**
     * Spare views are configured too, so a recycled view matches ones created afterwards.
     */
    protected void configurePageViews() {
        for (int i = 0; i < pageViews.size(); i++)
            configurePageView(pageViews.valueAt(i));
        for (WebView view : spareViews)
            configurePageView(view);
    }

    /**
     * Only one script waits at a time. A later call replaces an earlier one that has not run yet.
     */
    protected void runScriptOnMainPage(String script) {
        if (mainWebView != null && !mainWebView.isLoading())
            mainWebView.evaluateJavaScriptFromString(script, null);
        else
            pendingScript = script;
    }

    protected void pageDidLoad(WebView view, int page) {
    }

    // Layout ---------------------------------------------------------------------------------------------------------

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (getWidth() != layoutSize.width || getHeight() != layoutSize.height)
            layoutPages();
    }

    public void layoutSubviews() {
        layoutPages();
    }

    /**
     * Content width is pages × width, e.g. 10 pages at 1080 gives 10800. Each loaded view is
     * reframed and the offset snapped back to the current page, so a rotation keeps the same page
     * in view.
     */
    private void layoutPages() {
        layoutSize.width = getWidth();
        layoutSize.height = getHeight();
        currentOrientation = orientationForSize(layoutSize);

        // After destroy the size and orientation are still recorded, but nothing is laid out.
        if (scrollView == null)
            return;

        scrollView.setContentSize(new Size(getWidth() * numberOfPages, getHeight()));
        for (int i = 0; i < pageViews.size(); i++)
            ViewUtils.setViewFrame(pageViews.valueAt(i), pageFrame(pageViews.keyAt(i)));
        if (pageNumber >= 0)
            scrollView.setContentOffset(new Point(pageNumber * getWidth(), 0));

        sendActionsForControlEvents(ControlEvents.ContentSizeChanged);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stored so that views created later get the same colour.
        backgroundColor = color;
        super.setBackgroundColor(color);

        for (int i = 0; i < pageViews.size(); i++)
            pageViews.valueAt(i).setBackgroundColor(color);
    }

    /**
     * Loaded views are released into the spare list first, so the loop below destroys them as
     * well. With scrollView null afterwards, loadPageView and layoutPages return early.
     */
    public void destroy() {
        for (int i = pageViews.size() - 1; i >= 0; i--)
            releasePageView(i);
        for (WebView view : spareViews)
            view.destroy();
        spareViews.clear();

        if (scrollView != null) {
            scrollView.setDelegate(null);
            scrollView.destroy();
            removeView(scrollView);
            scrollView = null;
        }
        mainWebView = null;
        currentPageView = null;
        delegate = null;
    }

    // ScrollViewDelegate ---------------------------------------------------------------------------------------------

    public void scrollViewDidScroll(ScrollView view) {
        // Width 0 before the first layout would otherwise divide by zero.
        if (getWidth() > 0)
            setFractionalNumber(view.getScrollX() / (float) getWidth());
    }

    public void scrollViewDidEndDecelerating(ScrollView view) {
        if (getWidth() > 0 && numberOfPages > 0) {
            // Rounds to the nearest page and clamps it, e.g. scrollX 1700 at width 1080 is 1.57,
            // giving page 2.
            int page = Math.max(0, Math.min(numberOfPages - 1, Math.round(view.getScrollX() / (float) getWidth())));
            if (page != pageNumber)
                showPage(page, false, false);
        }
    }

    public void scrollViewDidEndDragging(ScrollView view, boolean decelerating) {
    }

    public void scrollViewWillBeginDecelerating(ScrollView view) {
    }

    public void scrollViewWillBeginDragging(ScrollView view) {
    }

    // WebViewDelegate ------------------------------------------------------------------------------------------------

    public void webViewDidFinishLoad(WebView view) {
        int index = pageViews.indexOfValue(view);
        // -1 when the view is no longer in pageViews, e.g. it was released while still loading.
        int page = index < 0 ? -1 : pageViews.keyAt(index);

        if (view == mainWebView) {
            em.sendActionsForControlEvents(ControlEvents.ContentLoadFinished, view);
            // The pending script runs before pageDidLoad, and ContentSnapshotFinished is sent
            // after it, so subclasses see the page after the script has run.
            if (pendingScript != null) {
                view.evaluateJavaScriptFromString(pendingScript, null);
                pendingScript = null;
            }
        }

        pageDidLoad(view, page);

        if (view == mainWebView)
            em.sendActionsForControlEvents(ControlEvents.ContentSnapshotFinished, view);
    }

    public void webViewDidFailLoadWithError(WebView view, Exception e) {
        PPLog.Log("PagedDocControl: page failed to load (%s)", e.getMessage());
    }

    public boolean webViewShouldStartLoadWithRequest(WebView view, URLRequest request, int navigationType) {
        // Every request is refused, so the web view never navigates itself. The control acts on
        // the request instead.
        URL url = request.URL();

        // Commands go only to the delegate. With no delegate they are dropped.
        if ("pugpig".equals(url.getProtocol())) {
            if (delegate != null)
                delegate.documentDidExecuteCommand(this, url);
        } else if (delegate == null || !delegate.documentDidClickLink(this, url)) {
            int page = dataSource == null ? -1 : dataSource.pageNumberForURL(url);

            if (page != -1)
                moveToPageNumber(page, url.getRef(), true);
        }

        return false;
    }

    // Control and Observable -----------------------------------------------------------------------------------------

    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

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
}
