/*
 * Combines a full-size paged document view with a strip of page thumbnails, and switches between a
 * reading mode and a synopsis mode. In synopsis mode the document view is shrunk and kept centred
 * over the current thumbnail. setupControl builds both child views and wires them up: thumbnail
 * scrolling and document page changes come back through observeValueForKeyPath, and taps on a
 * thumbnail call tapHandler. setFullPageMode and layoutSubviews then set the document view's
 * scale, centre and interactivity from the shared fields. destroy must be called to undo the
 * observers and delayed calls registered during setup.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.StringUtils;

public class PPPagedDocControlWithSynopsis extends RelativeLayout implements PPPagedDocControl
{
	/**
	 * Built in each constructor after setupControl, because it wraps the page control that
	 * setupControl creates.
	 */
	private final PPPagedDocControlHelper helper;
	
	public PPPagedDocControlWithSynopsis(Context context)
	{
		super(context);
		// Field initializers run before this call, so the values setupControl assigns (such as
		// _yOffset) are not overwritten afterwards.
		setupControl();
		helper = new PPPagedDocControlHelper(_pageControl);
	}

	public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupControl();
		helper = new PPPagedDocControlHelper(_pageControl);
	}

	public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupControl();
		helper = new PPPagedDocControlHelper(_pageControl);
	}

	public int activeOrientation()
	{
		return _pageControl.currentOrientation;
	}

	public void addBodyClass(String className)
	{
		helper.addBodyClass(className);
	}

	public void addObserver(Object observer, String keyPath, int options, Object context)
	{
		om.addObserver(observer, keyPath, options, context);
	}

	private int contentBackgroundColor()
	{
		return _contentBackgroundColor;
	}

	public ImageView coverView()
	{
		return _coverView;
	}

	public Dictionary customDataDictionary()
	{
		return helper.customDataDictionary;
	}

	public DocumentDataSource dataSource()
	{
		return innerPagedDocControlEx().dataSource;
	}

	/**
	 * Undoes the registrations made in setupControl and cancels any pending delayed calls to
	 * scrollViewDidScroll or setPageNumberFromThumbnailPage, so none of them run against a
	 * destroyed control.
	 */
	public void destroy()
	{
		if (_thumbnailControl != null)
			_thumbnailControl.removeObserver(this, "fractionalThumbNumber");
		
		helper.destroy();
		
		if (_pageControl != null)
		{
			// Observers and the layout action are removed before the page control is destroyed, so
			// its teardown cannot call back into this control.
			_pageControl.setMonitorPageUpdates(false);
			_pageControl.removeObserver(this, "paneNumber");
			_pageControl.removeObserver(this, "pageNumber");
			_pageControl.removeObserver(this, "fractionalPageNumber");
			_pageControl.removeActionForControlEvents(this, "layoutSubviews", 2);
			_pageControl.destroy();
			PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(_pageControl, "scrollViewDidScroll", null);
		}
		
		PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(this, "setPageNumberFromThumbnailPage", null);
	}
	
	public void didChangeValueForKey(String key)
	{
		om.didChangeValueForKey(key);
	}

	public float fontSize()
	{
		return innerPagedDocControlEx().fontSize();
	}

	public float fractionalPageNumber()
	{
		return innerPagedDocControlEx().fractionalPageNumber;
	}

	public float fractionalPaneNumber()
	{
		return innerPagedDocControlEx().fractionalPaneNumber;
	}

	public boolean fullPageMode()
	{
		return isFullPageMode();
	}

	/**
	 * pageNumberForUniquePageToken returns -1 when the token is not found. In that case the page
	 * is left unchanged and false is returned.
	 */
	public boolean goToPageForUniqueToken(PPUniquePageToken pageID, String sectionID, boolean animated)
	{
		int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(pageID, sectionID, (DocumentExtendedDataSource) dataSource());
		if (pageNumber > -1)
			setPageNumber(pageNumber, animated);
		return pageNumber > -1;
	}
	
	public boolean goToPageForUniqueToken(PPUniquePageToken pageID, boolean animated)
	{
		int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(pageID, dataSource());
		if (pageNumber > -1)
			setPageNumber(pageNumber, animated);
		return pageNumber > -1;
	}
	
	public DocumentImageStore imageStore()
	{
		return _pageControl.imageStore();
	}

	public void initFontSizeFromUserDefaults()
	{
		innerPagedDocControlEx().initFontSizeFromUserDefaults();
	}

	public PagedDocControlEx innerPagedDocControlEx()
	{
		return _pageControl;
	}

	/**
	 * Full page mode is not stored in a flag; it is derived. No zoom animation may be in progress,
	 * the page control must be unscaled (identity matrix or scaleX of 1), and a data source must
	 * be set.
	 */
	public boolean isFullPageMode()
	{
		return pinchedView() == null && (innerPagedDocControlEx().getMatrix().isIdentity() || innerPagedDocControlEx().getScaleX() == 1.0f) && innerPagedDocControlEx().dataSource() != null;
	}

	public boolean isZoomable()
	{
		return helper.zoomable;
	}
	
	/**
	 * Lays out the thumbnail strip, the page control, the reflection and the cover. The thumbnail
	 * geometry and the synopsis scale are recomputed only when the size differs from
	 * _lastLayoutSize.
	 */
	public void layoutSubviews()
	{
		boolean hasPages = dataSource() != null && dataSource().numberOfPages() != 0;
		_thumbnailControl.setHidden(!_showSynopsis || !hasPages);
		// thumbScale stays 0 until setThumbnailPositionWithTop is called, and until then nothing
		// below can be positioned.
		if (thumbScale() == 0.0f)
			return;
		
		Size size = new Size(getWidth(), getHeight());
		boolean isSameSize = size.equals(_lastLayoutSize);
		if (!isSameSize)
		{
			// Example: a 1000x800 control with thumbScale 0.3 gives 300x240 thumbnails. The strip
			// is then round(240 * 1.2) = 288 high, and with thumbCenter 0.5 its top is at 400 -
			// 144 + _yOffset.
			_thumbnailControl.setPageSize(new Size(Math.round(size.width * thumbScale()), Math.round(size.height * thumbScale())));
			_thumbnailControl.setPageOrientation(innerPagedDocControlEx().orientationForSize(size));
			
			float height = Math.round(_thumbnailControl.pageSize().height * 1.2f);
			float y = (size.height * thumbCenter()) - (0.5f * height) + _yOffset;
			Rect frame = new Rect(0, y, size.width, height);
			ViewUtils.setViewFrame(_thumbnailControl, frame);
		}		
		
		if (dataSource() != null)
		{
			ViewUtils.setViewFrame(innerPagedDocControlEx(), new Rect(0, 0, getWidth(), getHeight()));
			innerPagedDocControlEx().setVisibility(hasPages ? VISIBLE : View.GONE);

			// In synopsis mode the page control stays full size in layout but is scaled down to
			// thumbnail height and centred over the thumbnail for its current pane.
			if (pinchedView() == null && !isFullPageMode())
			{
				if (!isSameSize)
				{
					float scale = _thumbnailControl.pageSize().height / innerPagedDocControlEx().getHeight();
					innerPagedDocControlEx().setScaleX(scale);
					innerPagedDocControlEx().setScaleY(scale);
				}
				Point center = _thumbnailControl.centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
				center.y += _yOffset;
				PPViewUtils.setCenter(innerPagedDocControlEx(), center);
				
				// Moves the centre down by half of the thumbnail height plus the reflection
				// height, so the reflection sits directly beneath the shrunken page.
				center.y += 0.5f * (_thumbnailControl.pageSize().height + (reflectionView() != null ? reflectionView().getHeight() : 0));
				PPViewUtils.setCenter(reflectionView(), center);				
			}
			
			// Recorded only when a data source is set. Without one, every layout pass recomputes
			// the strip and only refreshes the orientation.
			_lastLayoutSize = new Size(getWidth(), getHeight());
		}
		else
			updateActiveOrientation();
		
		// The cover is hidden at once when pages exist, but shown only after 200 ms when there are
		// none.
		if (hasPages)
			coverView().setVisibility(View.GONE);
		else
			new Handler(Looper.getMainLooper()).postDelayed(() -> coverView().setVisibility(View.VISIBLE), 200);

		if (pinchedView() != coverView())
			resetCoverView();
	}

	public int numberOfPages()
	{
		return _pageControl.numberOfPages;
	}

	public int numberOfPanes()
	{
		return innerPagedDocControlEx().numberOfPanes();
	}
	
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary changeDict, Object context)
	{
		// Thumbnail scrolling moves the shrunken page control along with the strip. It also
		// schedules a page change, and page-control changes are relayed to this control's own
		// observers.
		if (object == _thumbnailControl)
		{
			if (keyPath.equals("fractionalThumbNumber"))
			{
				if (!isFullPageMode())
				{
					// The page control is moved to the scrolled-to page only after a 0.2 delay, so
					// it is not repositioned on every scroll step.
					PPDispatchUtils.performNewSelectorAfterDelay(this, "setPageNumberFromThumbnailPage", null, 0.2f);
					
					Point center = _thumbnailControl.centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
					center.y += _yOffset;
					PPViewUtils.setCenter(innerPagedDocControlEx(), center);
					
					if (reflectionView() != null)
					{
						center.y += 0.5f * (_thumbnailControl.pageSize().height + reflectionView().getHeight());
						PPViewUtils.setCenter(reflectionView(), center);					
					}
				}
				
				setCurrentThumb(Math.round(_thumbnailControl.fractionalThumbNumber()));
				setThumbPageNumber(Math.round(_thumbnailControl.fractionalPageNumber()));								
				// Stops and restarts snapshotting after the thumbnail position changes; see
				// suspendSnapshotting.
				suspendSnapshotting();
			}
		}
		else if (object == innerPagedDocControlEx())
		{
			// Each setter either pushes the value back to the page control when it differs, or
			// re-announces the key to this control's observers when it already matches.
			switch (keyPath)
			{
			case "paneNumber":
				setPaneNumber(innerPagedDocControlEx().paneNumber());
				break;

			case "pageNumber":
				setPageNumber(innerPagedDocControlEx().pageNumber());
				break;

			case "fractionalPaneNumber":
				setFractionalPaneNumber(innerPagedDocControlEx().fractionalPaneNumber());
				break;
				
			case "fractionalPageNumber":
				setFractionalPageNumber(innerPagedDocControlEx().fractionalPageNumber());
				break;
				
			}			
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Without a data source the children keep their previous frames; layoutSubviews still runs
		// to update orientation and the cover.
		if (dataSource() != null)
			super.onLayout(changed, left, top, right, bottom);
		
		layoutSubviews();
	}

	public int pageNumber()
	{
		return innerPagedDocControlEx().pageNumber();
	}

	public int paneNumber()
	{
		return innerPagedDocControlEx().paneNumber();
	}

	public void releaseMemory()
	{
		if (innerPagedDocControlEx() != null && innerPagedDocControlEx().imageStore() != null)
			innerPagedDocControlEx().imageStore().releaseMemory();
		if (_thumbnailControl != null)
			_thumbnailControl.releaseMemory();
	}

	public void removeBodyClass(String className)
	{
		helper.removeBodyClass(className);
	}
	
	public void removeObserver(Object observer, String keyPath)
	{
		om.removeObserver(observer, keyPath);
	}
	
	public void restorePosition(Object position)
	{
		innerPagedDocControlEx().restorePosition(position);
	}

	public Object savePosition()
	{
		return innerPagedDocControlEx().savePosition();
	}
	
	// The control itself stays transparent; the colour is applied to the page content
	public void setBackgroundColor(int color)
	{
		super.setBackgroundColor(Color.TRANSPARENT);
		setContentBackgroundColor(color);
		innerPagedDocControlEx().setBackgroundColor(contentBackgroundColor());
		if (innerPagedDocControlEx().scrollView != null)
			innerPagedDocControlEx().scrollView.setBackgroundColor(contentBackgroundColor());
		if (innerPagedDocControlEx().mainWebView != null)
			innerPagedDocControlEx().mainWebView.setBackgroundColor(contentBackgroundColor());
	}
	
	public void setCustomDataDictionary(Dictionary dict)
	{
		helper.setCustomDataDictionary(dict);
	}
	
	public void setDataSource(DocumentDataSource dataSource)
	{
		// Page updates are monitored only while a document is attached.
		setMonitorPageUpdates(dataSource != null);
		
		innerPagedDocControlEx().setDataSource(dataSource);
		// Resetting to 0x0 makes the next layoutSubviews recompute the thumbnail geometry and the
		// synopsis scale.
		_lastLayoutSize = new Size(0, 0);
		
		if (dataSource == null || dataSource.numberOfPages() == 0)
		{
			_thumbnailControl.setDataSource(null);
			_thumbnailControl.setNumberOfPages(0);
			innerPagedDocControlEx().setVisibility(View.GONE);
		}
		
		_thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());		
		layoutSubviews();
	}

	public void setDelegate(PagedDocControlDelegate delegate)
	{
		innerPagedDocControlEx().setDelegate(delegate);
	}

	public void setFontSize(float fontSize)
	{
		innerPagedDocControlEx().setFontSize(fontSize);
	}
	
	/**
	 * Switches modes immediately and is bracketed by will/didChangeValueForKey("fullPageMode").
	 * The requested mode may be overridden by fullPageModeRules.
	 */
	public void setFullPageMode(boolean fullPageMode)
	{	
		fullPageMode = fullPageModeRules(fullPageMode);
		willChangeValueForKey("fullPageMode");
		
		// Accessibility exposes only the view for the active mode: the page control in full page
		// mode, the thumbnails otherwise.
		if (_thumbnailControl != null) {
			int importantForAccessibility = fullPageMode ?
					View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
					: IMPORTANT_FOR_ACCESSIBILITY_YES;
			_thumbnailControl.setImportantForAccessibility(importantForAccessibility);
		}

		if (_pageControl != null) {
			int importantForAccessibility = fullPageMode ?
					IMPORTANT_FOR_ACCESSIBILITY_YES
					: View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
			_pageControl.setImportantForAccessibility(importantForAccessibility);
		}

		if (fullPageMode)
		{
			resetPageControl();
			_thumbnailControl.repositionContent();
		}
		else
		{
			float scale = 1.0f;
			// A zero height leaves the scale at 1 rather than dividing by zero before the first
			// layout.
			int height = innerPagedDocControlEx().getHeight();
			if (height != 0)
				scale = _thumbnailControl.pageSize().height / height;
			innerPagedDocControlEx().setScaleX(scale);
			innerPagedDocControlEx().setScaleY(scale);
			Point center = _thumbnailControl.centerForThumbNumber(_thumbnailControl.thumbNumber(), this);
			PPViewUtils.setCenter(innerPagedDocControlEx(), center);
			_thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());
		}

		// When a thumbnail snapshot image was being zoomed instead of the live page, it is removed
		// and the page control jumps to the thumbnail's pane.
		if (pinchedView() != innerPagedDocControlEx())
		{
			if (pinchedView() != null)
				PPViewUtils.removeFromSuperView(pinchedView());
				
			if (dataSource() != null)
				setPaneNumber(_thumbnailControl.paneNumber());
		}

		setPinchedView(null);
		innerPagedDocControlEx().setUserInteractionEnabled(fullPageMode);			
		didChangeValueForKey("fullPageMode");
	}
	
	public void setFullPageMode(boolean fullPageMode, boolean animated)
	{
		if (!animated)
			setFullPageMode(fullPageMode);
		else if (fullPageMode != isFullPageMode() || pinchedView() != null)
		{
			fullPageMode = fullPageModeRules(fullPageMode);
			willChangeValueForKey("fullPageMode");
			
			// With no pinched view the live page control itself is zoomed. tapHandler may already
			// have set it to a snapshot image.
			if (pinchedView() == null)
				setPinchedView(innerPagedDocControlEx());
			
			innerPagedDocControlEx().setUserInteractionEnabled(false);
			setIsChangingMode(true);
			
			float scale = 1.0f;
			Point center;
			
			// Zooms to scale 1 at the control's centre for full page mode, or to thumbnail height
			// at the centre shifted by _yOffset for synopsis mode.
			if (fullPageMode)
				center = new Point(0.5f * getWidth(), 0.5f * getHeight());
			else
			{
				int height = innerPagedDocControlEx().getHeight();
				if (height != 0)
					scale = _thumbnailControl.pageSize().height / height;
				center = new Point(0.5f * getWidth(), 0.5f * getHeight() + _yOffset);
			}
			
			if (_thumbnailControl != null) {
				int importantForAccessibility = fullPageMode ?
						View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
						: IMPORTANT_FOR_ACCESSIBILITY_YES;
				_thumbnailControl.setImportantForAccessibility(importantForAccessibility);
			}

			if (_pageControl != null) {
				int importantForAccessibility = fullPageMode ?
						IMPORTANT_FOR_ACCESSIBILITY_YES
						: View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
				_pageControl.setImportantForAccessibility(importantForAccessibility);
			}

			// A final copy is needed because the lambda below cannot capture the reassigned
			// parameter.
			final boolean targetFullPageMode = fullPageMode;
			Animation animation = new PPAnimation.ZoomAnimation(pinchedView(), scale, center);
			animation.setDuration(500);
			// Finish the mode change once the zoom animation has run
			new Handler(Looper.getMainLooper()).postDelayed(() ->
			{
				if (isPageControlValid())
				{
					if (pinchedView() != innerPagedDocControlEx())
					{
						if (pinchedView() != null)
							PPViewUtils.removeFromSuperView(pinchedView());					
						setPaneNumber(_thumbnailControl.paneNumber());
					}

					if (targetFullPageMode)
					{
						resetPageControl();
						_thumbnailControl.repositionContent();
					}
					else
						_thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());
				}
				
				setPinchedView(null);
				innerPagedDocControlEx().setUserInteractionEnabled(targetFullPageMode);
				setIsChangingMode(false);
				didChangeValueForKey("fullPageMode");
			}, animation.getDuration());
			// The pinched view must still be non-null here, because both branches above left it
			// set.
			pinchedView().startAnimation(animation);
		}
	}
	
	public void setImageStore(DocumentImageStore imageStore)
	{
		_pageControl.setImageStore(imageStore);
	}

	public void setImageViewingEnabled(boolean enabled)
	{
		innerPagedDocControlEx().setImageViewingEnabled(enabled);
	}
	
	public void setMonitorPageUpdates(boolean monitorPageUpdates)
	{
		innerPagedDocControlEx().setMonitorPageUpdates(monitorPageUpdates);
	}
	
	/**
	 * Ignores pages past the end and calls with no data source. Example:
	 * setPageNumberFromThumbnailPage passes -1 when there is no data source, and the null check
	 * drops it.
	 */
	public void setPageNumber(int pageNumber)
	{
		if (dataSource() != null && dataSource().numberOfPages() > pageNumber)
			setPageNumber(pageNumber, false);
	}
	
	public void setPageNumber(int pageNumber, boolean animated)
	{
		// When the page control is elsewhere, its old page is stored in _pageNumber and the
		// control is asked to move. When it reports the new pageNumber through its observer, the
		// call returns here with equal values, and the else branch notifies observers.
		if (innerPagedDocControlEx().pageNumber != pageNumber)
		{
			_pageNumber = _pageControl.pageNumber;
			_pageControl.setPageNumber(pageNumber, animated);
		}
		else if (_pageNumber != pageNumber)
		{
			willChangeValueForKey("pageNumber");
			_pageNumber = pageNumber;
			if (isFullPageMode())
			{
				_thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());
				_thumbnailControl.repositionContent();
			}
			
			didChangeValueForKey("pageNumber");
		}		
	}
	
	public void setPageSeparation(EdgeInsets insets)
	{
		_thumbnailControl.setPageSeparation(insets);
	}
	
	public void setPaywall(PaywallView paywall)
	{
	}
	
	public void setProgressiveUpdates(Document document)
	{
		helper.setProgressiveUpdates(document);		
	}

	public void setScrollEnabled(boolean scrollEnabled)
	{
		innerPagedDocControlEx().setScrollEnabled(scrollEnabled);
	}
	
	/**
	 * Turning the synopsis off restores full size and forces full page mode. Turning it on only
	 * sets the flag for the next layout and mode change.
	 */
	public void setShowSynopsis(boolean showSynopsis)
	{
		_showSynopsis = showSynopsis;
		if (!_showSynopsis)
		{
			innerPagedDocControlEx().setScaleX(1.0f);
			innerPagedDocControlEx().setScaleY(1.0f);
			setFullPageMode(true);
		}
	}

	public void setThumbnailPositionWithTop(float top, float bottom)
	{
		// Both values are fractions of the control's height. Example: top 0.6 and bottom 0.9 give
		// scale 0.3 and centre 0.75.
		setThumbScale(Math.abs(top - bottom));
		setThumbCenter(0.5f * (top + bottom));
	}
	
	public void setUserInteractionEnabled(boolean userInteractionEnabled)
	{
		innerPagedDocControlEx().setUserInteractionEnabled(userInteractionEnabled);
	}
	
	public void setZoomable(boolean zoomable)
	{
		helper.zoomable = zoomable;
	}

	public void startSnapshotting()
	{
		innerPagedDocControlEx().startSnapshotting();
	}

	public void stopSnapshotting()
	{
		innerPagedDocControlEx().stopSnapshotting();
	}

	public float thumbPageNumber()
	{
		return _thumbPageNumber;
	}

	public PPUniquePageToken uniqueTokenForCurrentPage()
	{
		return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
	}

	public void updateActiveOrientation()
	{
		_pageControl.currentOrientation = _pageControl.orientationForSize(new Size(getWidth(), getHeight()));
	}
	
	public void willChangeValueForKey(String key)
	{
		om.willChangeValueForKey(key);
	}
	
	/**
	 * No pages always forces synopsis mode off. With the synopsis disabled and pages present, full
	 * page mode is forced on.
	 */
	private boolean fullPageModeRules(boolean fullPageMode)
	{
		if (dataSource() == null || dataSource().numberOfPages() == 0)
			fullPageMode = false;
		else if (!_showSynopsis && dataSource() != null)
			fullPageMode = true;
		
		return fullPageMode;
	}
	
	private boolean isChangingMode()
	{
		return _isChangingMode;
	}
	
	private boolean isPageControlValid()
	{
		return _pageControl != null && _pageControl.scrollView != null;
	}
	
	private View pinchedView()
	{
		return _pinchedView;
	}
	
	private ImageView reflectionView()
	{
		return _reflectionView;
	}
	
	/**
	 * With h = getHeight() * thumbScale, the cover is 0.75h wide and h tall, and is centred
	 * horizontally. Example: 800 high at 0.3 gives 180x240. It is centred vertically on the strip,
	 * and raised by the document buttons space on tablets.
	 */
	private void resetCoverView()
	{
		coverView().setScaleX(1.0f);
		coverView().setScaleY(1.0f);

		float width = getHeight() * thumbScale();
	    float height = 0.75f * width;
	    float x = 0.5f * (getWidth() - height);
	    float y = _thumbnailControl.getTop() + (_thumbnailControl.getHeight() / 2.0f) - 0.5f * width - (PPTheme.isTablet() ? PPTheme.currentTheme().documentButtonsSpace() : 0.0f);

	    ViewUtils.setViewFrame(coverView(), new Rect(x, y, height, width));
	}
	
	/**
	 * Restores the page control to full size, centred and interactive, clearing any zoom
	 * transform.
	 */
	private void resetPageControl()
	{
		Point center = new Point(getWidth() / 2, getHeight() / 2);
		PPViewUtils.setCenter(innerPagedDocControlEx(), center);
		innerPagedDocControlEx().getMatrix().reset();
		innerPagedDocControlEx().setScaleX(1.0f);
		innerPagedDocControlEx().setScaleY(1.0f);
		innerPagedDocControlEx().setUserInteractionEnabled(true);
	}
	
	private void setContentBackgroundColor(int contentBackgroundColor)
	{
		_contentBackgroundColor = contentBackgroundColor;
	}
	
	private void setCoverView(ImageView coverView)
	{
		_coverView = coverView;
	}
	
	/**
	 * Out-of-range thumbnail indexes are ignored, so _currentThumb keeps its last valid value.
	 */
	private void setCurrentThumb(int currentThumb)
	{
		if (currentThumb != _currentThumb)
		{
			if (currentThumb >= 0 && currentThumb < _thumbnailControl.numberOfThumbs())
				_currentThumb = currentThumb;
		}
	}
	
	/**
	 * Mirrors setPageNumber: a differing value is forwarded to the page control, and a matching
	 * one is only re-announced to observers.
	 */
	private void setFractionalPageNumber(float fractionalPageNumber)
	{
		if (innerPagedDocControlEx().fractionalPageNumber() != fractionalPageNumber)
			innerPagedDocControlEx().setFractionalPageNumber(fractionalPageNumber);
		else
		{
			willChangeValueForKey("fractionalPageNumber");
			didChangeValueForKey("fractionalPageNumber");
		}
	}
	
	private void setFractionalPaneNumber(float fractionalPaneNumber)
	{
		if (innerPagedDocControlEx().fractionalPaneNumber() != fractionalPaneNumber)
			innerPagedDocControlEx().setFractionalPaneNumber(fractionalPaneNumber);
		else
		{
			willChangeValueForKey("fractionalPaneNumber");
			didChangeValueForKey("fractionalPaneNumber");
		}
	}
	
	private void setIsChangingMode(boolean isChangingMode)
	{
		// The reflection is hidden while a mode change animates and shown again once it ends.
		if (isChangingMode != _isChangingMode)
		{
			willChangeValueForKey("isChangingMode");

			_isChangingMode = isChangingMode;
			
			ImageView ri = reflectionView();
			if (ri != null)
				ri.setVisibility(_isChangingMode ? View.GONE : View.VISIBLE);
			
			didChangeValueForKey("isChangingMode");
		}
	}
	
	private void setPageControl(PagedDocControlEx pageControl)
	{
		_pageControl = pageControl;
	}	
	
	private void setPageNumberFromThumbnailPage()
	{
		if (_thumbnailControl != null && _pageControl != null)
			setPageNumber(dataSource() == null ? -1 : Math.round(_thumbnailControl.fractionalPageNumber()));
	}
	
	private void setPaneNumber(int paneNumber)
	{
		setPaneNumber(paneNumber, false);
	}
	
	/**
	 * Negative panes are clamped to 0. A pane is forwarded only while it is below the data
	 * source's numberOfPages; otherwise the call is dropped silently.
	 */
	private void setPaneNumber(int paneNumber, boolean animated)
	{
		if (innerPagedDocControlEx().dataSource() != null)
		{
			if (paneNumber < 0)
				paneNumber = 0;

			if (innerPagedDocControlEx().paneNumber != paneNumber)
			{
				if (dataSource() != null && dataSource().numberOfPages() > paneNumber)
					innerPagedDocControlEx().setPaneNumber(paneNumber, animated);
			}
			else
			{
				// When the page control is already on this pane, the thumbnail strip is
				// resynchronised to its pane count and position.
				willChangeValueForKey("paneNumber");
				_thumbnailControl.setNumberOfPages(innerPagedDocControlEx().numberOfPanes());
				_thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());
				_thumbnailControl.repositionContent();
				didChangeValueForKey("paneNumber");
			}
		}
	}
	
	private void setPinchedView(View pinchedView)
	{
		_pinchedView = pinchedView;
	}
	
	private void setReflectionView(ImageView reflectionView)
	{
		_reflectionView = reflectionView;
	}	
	
	private void setThumbCenter(float thumbCenter)
	{
		_thumbCenter = thumbCenter;
	}
	
	private void setThumbPageNumber(float thumbPageNumber)
	{
		if (_thumbPageNumber != thumbPageNumber)
		{
			willChangeValueForKey("thumbPageNumber");
			_thumbPageNumber = thumbPageNumber;
			didChangeValueForKey("thumbPageNumber");
		}
	}
	
	private void setThumbScale(float thumbScale)
	{
		_thumbScale = thumbScale;
	}

	private void setupControl()
	{
		// In a layout editor no children are built, so _pageControl stays null.
		if (isInEditMode())
		{
			Application.initialiseInEditModeForView(this);
			return;
		}

		// Vertical shift applied to the shrunken page and its thumbnails: 30 density-scaled units
		// minus the theme's document button space.
		_yOffset = PPTheme.currentTheme().scaleToDisplayDensity(30.0f) - PPTheme.currentTheme().documentButtonsSpace();
		setPageControl(new PagedDocControlEx(getContext()));
		innerPagedDocControlEx().enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
		setCoverView(new ImageView(getContext()));
		_thumbnailControl = new PPPagedDocThumbnailControl(getContext());
		innerPagedDocControlEx().setNavigator(_thumbnailControl);
		innerPagedDocControlEx().setBackgroundColor(Color.WHITE);
		innerPagedDocControlEx().setUserInteractionEnabled(false);
		// Starts almost invisible and non-interactive until a layout pass or a mode change sets
		// its real scale.
		innerPagedDocControlEx().setScaleX(0.01f);
		innerPagedDocControlEx().setScaleY(0.01f);
		_thumbnailControl.addGestureListener(new GestureDetector.SimpleOnGestureListener()
		{
			
			public boolean onSingleTapConfirmed(MotionEvent event)
			{
				return tapHandler(event);
			}
		});
		_thumbnailControl.addObserver(this, "fractionalThumbNumber", 0, null);
		innerPagedDocControlEx().addObserver(this, "paneNumber", 0, null);
		innerPagedDocControlEx().addObserver(this, "pageNumber", 0, null);
		innerPagedDocControlEx().addObserver(this, "fractionalPageNumber", 0, null);
		innerPagedDocControlEx().addActionForControlEvents(this, "layoutSubviews", 2);
		// Children added later draw on top, so the cover lies above the page control, which lies
		// above the thumbnails.
		addView(_thumbnailControl);
		addView(innerPagedDocControlEx());
		addView(coverView());
		setBackgroundColor(Color.WHITE);
		
		_lastLayoutSize = new Size(0, 0);		
	}

	private void suspendSnapshotting()
	{
		// Only a page control that is already snapshotting is restarted, and only when it has a
		// data source and pages.
		if (_pageControl.shouldSnapshot)
		{
			_pageControl.stopSnapshotting();
			if (_pageControl.dataSource() != null && _pageControl.numberOfPages() > 0)
				_pageControl.startSnapshotting();
		}		
	}
	
	private boolean tapHandler(MotionEvent tapLocation)
	{
		// The tap's y is offset by the strip's y so it can be compared with positions in this
		// control.
		Point tapPoint = new Point(tapLocation.getX(), tapLocation.getY() + _thumbnailControl.getY());
		int thumbNumber = _thumbnailControl.thumbNumberForPoint(tapPoint, this);
		
		// -1 means no thumbnail is under the tap. Taps during an active zoom are not consumed.
		if (thumbNumber != -1 && pinchedView() == null)
		{
			// A tap on the shrunken live page zooms the page itself. Any other thumbnail is
			// selected and a snapshot image of it is zoomed instead.
			if (PPViewUtils.rectContainsPoint(PPViewUtils.bounds(innerPagedDocControlEx()), tapPoint))
			{
				setPinchedView(innerPagedDocControlEx());
			}
			else
			{
				_thumbnailControl.setThumbNumber(thumbNumber);	
				setPinchedView(thumbnailForCurrentPage());
				addView(pinchedView());
			}

			setFullPageMode(true, true);
			return true;
		}
		
		return false;
	}
	
	private float thumbCenter()
	{				
		return _thumbCenter;
	}
	
	private float thumbScale()
	{
		return _thumbScale;
	}
	
	/**
	 * Builds a full-size image view, scaled down to thumbScale and centred over the current
	 * thumbnail, so that the zoom animation can grow it to full size. It is plain white when no
	 * thumbnail image exists.
	 */
	private ImageView thumbnailForCurrentPage()
	{
		Bitmap image = _thumbnailControl.imageForCurrentThumb();		
		ImageView returnView = new ImageView(getContext());
		ViewUtils.setViewFrame(returnView, new Rect(0, 0, getWidth(), getHeight()));
		
		if (image != null)
			returnView.setImageBitmap(image);
		else
			returnView.setBackgroundColor(Color.WHITE);

		Point center = _thumbnailControl.centerForThumbNumber(_thumbnailControl.thumbNumber(), this);
		center.y += _yOffset;
		PPViewUtils.setCenter(returnView, center);
		returnView.setScaleX(thumbScale());
		returnView.setScaleY(thumbScale());
		
		return returnView;			
	}
	
	private PagedDocControlEx _pageControl;
	private PPPagedDocThumbnailControl _thumbnailControl;
	private float _thumbCenter;
	private float _thumbScale;
	private float _yOffset = 0.0f;
	private int _contentBackgroundColor;
	private boolean _showSynopsis = true;
	/**
	 * -1 until a page change has been recorded by setPageNumber.
	 */
	private int _pageNumber = -1;
	private ImageView _coverView;
	private ImageView _reflectionView;
	private int _currentThumb;
	private float _thumbPageNumber;
	private boolean _isChangingMode;
	/**
	 * Non-null only while a tap or zoom animation is switching modes. It is either the page
	 * control or a snapshot image added as a child.
	 */
	private View _pinchedView;
	/**
	 * The size used at the last layout that had a data source; 0x0 forces a full recompute.
	 */
	private Size _lastLayoutSize;
	
	/**
	 * Every observer registration and change notification for this control goes through this
	 * manager.
	 */
	private final Observable.ObservationManager om = new Observable.ObservationManager(this);
}
