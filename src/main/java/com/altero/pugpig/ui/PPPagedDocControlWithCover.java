/*
 * Presents a paged document control with no thumbnail strip or page-mode switching, paired with a
 * cover image that is shown in its place whenever the document has no pages. The control is its
 * own inner paged control, and body classes, custom data, progressive updates, the zoom flag and
 * teardown are forwarded to a PPPagedDocControlHelper built around it. setThumbnailPositionWithTop
 * records a scale and a centre, and each layoutSubviews pass turns them into the cover's frame
 * inside the parent. setDataSource decides which of the two views is visible and then lays them
 * out again.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

/*
 A PPPagedDocControl that places a cover image alongside the document control
 and delegates the shared behaviour to PPPagedDocControlHelper.
*/

public class PPPagedDocControlWithCover extends PagedDocControlEx implements PPPagedDocControl {

    /**
     * Always refers to this object, so the helper and the orientation code reach the inner control
     * through this one field.
     */
    private PagedDocControlEx _pageControl;
    private ImageView _coverView;

    /**
     * Set only by setThumbnailPositionWithTop. resetCoverView multiplies both by the parent's
     * height, so they act as fractions of it.
     */
    private float _thumbScale, _thumbCenter;

    private final PPPagedDocControlHelper helper;

    public PPPagedDocControlWithCover(Context context) {
        super(context);
        // setup must run before the helper is built, because it assigns _pageControl, which would
        // otherwise still be null when it is passed to the helper.
        setup();
        helper = new PPPagedDocControlHelper(_pageControl);
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
        helper = new PPPagedDocControlHelper(_pageControl);
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
        helper = new PPPagedDocControlHelper(_pageControl);
    }

    private void setup() {
        _pageControl = this;
        setBackgroundColor(Color.WHITE);
        // Enables storage in a WebViewLocalStorage folder inside the caches directory.
        enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
    }

    @Override
    public void setPaywall(PaywallView paywall) { }

    @Override
    public void setZoomable(boolean isZoomable) {
        helper.zoomable = isZoomable;
    }
    @Override
    public boolean isZoomable() {
        return helper.zoomable;
    }

    /**
     * Full page mode is fixed on (see isFullPageMode), so both setters ignore their arguments.
     */
    @Override
    public void setFullPageMode(boolean isFullPageMode) {
        // NEVER SET
    }

    @Override
    public void setFullPageMode(boolean isFullPageMode, boolean animated) {
        // NEVER SET
    }

    private float thumbCenter() {
        return _thumbCenter;
    }
    private void setThumbCenter(float v) {
        _thumbCenter = v;
    }

    private float thumbScale() {
        return _thumbScale;
    }
    private void setThumbScale(float v) {
        _thumbScale = v;
    }

    private void setCoverView(ImageView imageView) {
        _coverView = imageView;
    }

    @Override
    public ImageView coverView() {
        // The cover is created lazily on the first call once the view has a parent: a new
        // RelativeLayout is appended to that parent and holds the ImageView. Before the view is
        // attached this returns null and creates nothing.
        if (_coverView == null && getParent() != null) {
            ViewGroup parent = (ViewGroup)getParent();
            RelativeLayout rlayout = new RelativeLayout(getContext());
            parent.addView(rlayout);

            setCoverView(new ImageView(getContext()));
            // _coverView is already set at this point, so this call returns it without recursing.
            rlayout.addView(coverView());
        }

        return _coverView;
    }

    @Override
    public void setDataSource(DocumentDataSource newDataSource) {
        // Page updates are monitored only while a data source is attached, so passing null turns
        // monitoring off.
        setMonitorPageUpdates(newDataSource != null);

        super.setDataSource(newDataSource);

        // Determine whether or not to show the control initially
        int numPages = newDataSource == null ? 0 : newDataSource.numberOfPages();
        // A null source counts as zero pages, so the control is hidden and the cover is shown.
        setVisibility(numPages == 0 ? View.GONE : View.VISIBLE);


        // The cover image is always shown the opposite to the Document control
        coverView().setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        layoutSubviews();
    }

    @Override
    public void setDelegate(PagedDocControlDelegate delegate) {
        super.setDelegate(delegate);
    }

    private void resetCoverView() {
        if (coverView() == null) {
            return;
        }

        // Worked example: a parent 1000 high and 600 wide with thumbScale 0.2 gives v = 200 (the
        // cover height), a = 150 (a 3:4 width) and x = 225, which centres the cover horizontally.
        float w = ((ViewGroup)getParent()).getHeight();
        float f = ((ViewGroup)getParent()).getWidth();
        float v = thumbScale() * w;
        float a = v * 0.75f;
        float x = (f - a) * 0.5f;

        PPTheme theme = PPTheme.currentTheme();

        float tv = theme.scaleToDisplayDensity(30.0f) - PPTheme.currentTheme().documentButtonsSpace();
        float yp = Math.round(1.2f * v);
        // The -yp*0.5 and +yp/2 terms cancel. The top is therefore the thumbnail centre in parent
        // pixels, plus tv, minus half the cover height, minus the button space on tablets. With
        // the numbers above and thumbCenter 0.5, this gives 500 + tv - 100 on a phone.
        float yh = (w * thumbCenter() - yp * 0.5f + tv + yp / 2.0f) - v * 0.5f - (PPTheme.isTablet() ? theme.documentButtonsSpace() : 0.0f);

        ViewUtils.setViewFrame(coverView(), new Rect(x, yh, a, v));
    }

    @Override
    public void layoutSubviews() {
        // The cover frame is recomputed after the superclass layout on every pass, so changes to
        // the thumbnail position or the parent size take effect at the next layout.
        super.layoutSubviews();

        resetCoverView();
    }

    @Override
    public void releaseMemory() {
    }

    @Override
    public void destroy() {
        // Monitoring stops first, so no page update arrives while the helper and the superclass
        // are being torn down.
        setMonitorPageUpdates(false);

        helper.destroy();
        super.destroy();
    }

    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return this;
    }

    @Override
    public boolean isFullPageMode() {
        // always in full page mode
        return true;
    }

    @Override
    public void setPageSeparation(EdgeInsets pageSeparation) {
    }

    @Override
    public void updateActiveOrientation() {
        // The orientation is derived from this view's own current width and height and cached in
        // currentOrientation, which activeOrientation reads.
        PagedDocControl control = _pageControl;
        Size size = new Size(getWidth(), getHeight());
        control.currentOrientation = control.orientationForSize(size);
    }

    @Override
    public int activeOrientation() {
        return _pageControl.currentOrientation;
    }

    @Override
    public void addObserver(Object object, String keyPath, int options, Object context) {
        if (isObserverKeyNotSupported(keyPath)) {
            return;
        }

        super.addObserver(object, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object object, String keyPath) {
        if (isObserverKeyNotSupported(keyPath)) {
            return;
        }

        super.removeObserver(object, keyPath);
    }

    /**
     * Null and the fullPageMode, isChangingMode and thumbPageNumber keys are silently dropped by
     * both addObserver and removeObserver. Observers for them are therefore never registered with,
     * or removed from, the superclass.
     */
    private boolean isObserverKeyNotSupported(String keyPath) {
        return keyPath == null || keyPath.equals("fullPageMode") || keyPath.equals("isChangingMode") || keyPath.equals("thumbPageNumber");
    }

    @Override
    public void addBodyClass(String className) {
        helper.addBodyClass(className);
    }

    @Override
    public void removeBodyClass(String className) {
        helper.removeBodyClass(className);
    }

    @Override
    public void setCustomDataDictionary(Dictionary dictionary) {
        helper.setCustomDataDictionary(dictionary);
    }
    @Override
    public Dictionary customDataDictionary() {
        return helper.customDataDictionary;
    }

    @Override
    public void setProgressiveUpdates(Document document)
    {
        helper.setProgressiveUpdates(document);
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken token, String tag, boolean animated) {
        // The tagged lookup requires the data source to be a DocumentExtendedDataSource, because
        // it is cast unconditionally. Any negative result means no page matched, so no navigation
        // happens and false is returned.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, tag, (DocumentExtendedDataSource)dataSource());
        if (pageNumber > -1) {
            setPageNumber(pageNumber, animated);
        }

        return pageNumber > -1;
    }
    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        if (pageNumber > -1) {
            setPageNumber(pageNumber, animated);
        }

        return pageNumber > -1;
    }
    @Override
    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
    }

    @Override
    public void setThumbnailPositionWithTop(float top, float height) {
        // Example: top 0.4 and height 0.6 give scale 0.2 and centre 0.5. Because of the absolute
        // value, the order of the two arguments does not affect the scale.
        setThumbScale(Math.abs(top - height));
        setThumbCenter(0.5f * (top + height));
    }

    @Override
    public float thumbPageNumber() {
        // With no thumbnail strip, the thumb page is simply the current page.
        return pageNumber();
    }

}
