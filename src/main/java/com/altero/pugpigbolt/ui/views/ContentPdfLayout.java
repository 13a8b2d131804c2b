/*
 * Shows a PDF page, or a left/right spread of two pages, as a zoomable base bitmap with a sharper
 * overlay redrawn for the current zoom and pan. Each finished download goes through renderBitmap,
 * which creates that side's page renderer and draws into one shared white bitmap; postReady counts
 * down expectedPages on the UI thread and hands the bitmap to the image view when the last page
 * arrives. Gestures hide the overlay and bump renderGeneration, and renderOverlay runs a
 * background thread whose result is shown only if its generation is still current. Taps are
 * matched against the story's hotspot rectangles, flashing a highlight before the link opens.
 * onDestroy sets isZombie so late callbacks are dropped.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import static androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPdfLayout extends ConstraintLayout implements ContentView
{
	public ContentPdfLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Redraw after a configuration change
		imageView.invalidate();
		overlayView.invalidate();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		imageView = findViewById(R.id.imageview);
		overlayView = findViewById(R.id.overlayview);
		highlightView = findViewById(R.id.highlightview);
		highlightView.setBackgroundColor(App.getTheme().getContent_pdf_selection_colour());
		imageView.maxScale = 6f;
		// Any zoom change makes pending overlay work stale by bumping the generation; zooming back
		// out (zoom false) also brings the app bar back.
		imageView.setOnZoomChanged(zoom -> { overlayView.setVisibility(INVISIBLE); resetRenderOverlay(); if (!zoom) { showAppbar(true); } } );
		imageView.setOnTapped(this::openStoryAtPoint);
		// A positive scroll delta beyond touch slop shows the app bar only when it is fully hidden
		// (offset equal to minus its height), and a negative one hides it only when fully shown
		// (offset 0). After either toggle, further toggles are ignored for 1000 ms.
		imageView.setOnScrollChanged((tx, ty) ->
		{
			overlayView.setVisibility(INVISIBLE);
			if (System.currentTimeMillis() < debounceScrollUntil)
			{
				return;
			}
			int thresh = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			ContentActivity contentActivity = delegate.contentActivity();
			if (ty > thresh && appBarVerticalOffset == -contentActivity.getAppbar().getHeight())
			{
				showAppbar(true);
				debounceScrollUntil = System.currentTimeMillis() + 1000;
			}
			else if (ty < -thresh && appBarVerticalOffset == 0)
			{
				showAppbar(false);
				debounceScrollUntil = System.currentTimeMillis() + 1000;
			}
		});
		// Gesture start marks overlay work stale; gesture end requests a new overlay at the new
		// scale and translation.
		imageView.setOnChangeStart(this::resetRenderOverlay);
		imageView.setOnChangeEnd(this::renderOverlay);
	}

	@Override
	public void setDelegate(ContentViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public void setContentUrl(String relativeUrl, boolean offline)
	{
		expectedPages = 1;
		// postReady runs even when the download fails (response null), so the countdown still
		// reaches zero and onContentReady still fires; the isZombie check drops callbacks that
		// arrive after onDestroy.
		App.getDownloader().download(relativeUrl, (response, exs) ->
		{
			if (!isZombie)
			{
				if (response != null)
				{
					renderBitmap(response, Story.SpreadAffinity.none);
				}
				postReady();
			}
		});
	}

	@Override
	public void setSpreadContentUrls(String leftUrl, String rightUrl)
	{
		// Only non-null URLs are counted, so a spread with one missing side waits for just one
		// page.
		expectedPages = 0;
		if (leftUrl != null)
		{
			++expectedPages;
			App.getDownloader().download(leftUrl, (response, exs) ->
			{
				if (!isZombie)
				{
					if (response != null)
					{
						renderBitmap(response, Story.SpreadAffinity.left);
					}
					postReady();
				}
			});
		}
		if (rightUrl != null)
		{
			++expectedPages;
			App.getDownloader().download(rightUrl, (response, exs) ->
			{
				if (!isZombie)
				{
					if (response != null)
					{
						renderBitmap(response, Story.SpreadAffinity.right);
					}
					postReady();
				}
			});
		}
	}

	@Override
	public void setStory(Story story)
	{
		this.story = story;
	}

	@Override
	public void setSpreadStories(Story leftStory, Story rightStory)
	{
		this.leftStory = leftStory;
		this.rightStory = rightStory;
	}

	@Override
	public void setPaywallType(BoltConfig.Paywall.PaywallType paywallType)
	{

	}

	@Override
	public void onAppBarOffsetChanged(int offset)
	{
		appBarVerticalOffset = offset;
	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onAuthChanged()
	{
	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onDestroy()
	{
		// Setting isZombie under pdfBitmapLock pairs with the checks in renderBitmap and
		// postReady, which take the same lock, so no bitmap is installed after this one is
		// recycled.
		synchronized (pdfBitmapLock)
		{
			isZombie = true;
			imageView.setImageBitmap(null);
			if (pdfBitmap != null)
			{
				pdfBitmap.recycle();
				pdfBitmap = null;
			}
		}
		if (leftPdfPageRenderer != null)
		{
			leftPdfPageRenderer.onDestroy();
			leftPdfPageRenderer = null;
		}
		if (rightPdfPageRenderer != null)
		{
			rightPdfPageRenderer.onDestroy();
			rightPdfPageRenderer = null;
		}
		// Later callbacks such as openUrl test isZombie before touching the delegate cleared
		// below.
		overlayView.setImageBitmap(null);
		imageView.setOnZoomChanged(null);
		imageView.setOnTapped(null);
		imageView.setOnScrollChanged(null);
		imageView.setOnChangeStart(null);
		imageView.setOnChangeEnd(null);
		delegate = null;
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While touch is disabled during the hotspot highlight, events are swallowed but still
		// reported as handled.
		if (touchEnabled)
		{
			super.dispatchTouchEvent(ev);
		}
		return true;
	}

	/**
	 * Posting to the UI thread serializes the decrement of expectedPages across download
	 * callbacks; for a spread it goes 2, 1, 0 and publishes on the second page. pdfBitmap is
	 * cleared after the handoff so the image view owns it and onDestroy does not recycle it.
	 */
	private void postReady()
	{
		post(() ->
		{
			synchronized (pdfBitmapLock)
			{
				if (!isZombie && --expectedPages == 0)
				{
					imageView.setImageBitmap(pdfBitmap);
					pdfBitmap = null;
					postDelayed(this::renderOverlay, 500);
					delegate.onContentReady();
				}
			}
		});
	}

	/**
	 * A finished overlay whose snapshot carries an older generation is discarded in its posted
	 * callback.
	 */
	private void resetRenderOverlay()
	{
		synchronized (pendingRenderLock)
		{
			++renderGeneration;
		}
	}

	/**
	 * Requests are coalesced: each call bumps the generation and writes the current size, scale
	 * and translation into the single pendingRender, but only the call that creates it starts a
	 * thread.
	 */
	private void renderOverlay()
	{
		if (isZombie || (leftPdfPageRenderer == null && rightPdfPageRenderer == null))
		{
			return;
		}

		boolean needToStart;
		synchronized (pendingRenderLock)
		{
			++renderGeneration;
			needToStart = pendingRender == null;
			if (needToStart)
			{
				pendingRender = new RenderContext();
			}
			pendingRender.generation = renderGeneration;
			pendingRender.targetWidth = overlayView.getWidth();
			pendingRender.targetHeight = overlayView.getHeight();
			pendingRender.scale = imageView.currentScale();
			pendingRender.translate = imageView.currentTranslation();
		}
		if (!needToStart)
		{
			return;
		}

		// The loop snapshots pendingRender, draws, and redraws if the generation moved on
		// meanwhile; otherwise it clears pendingRender so the next request starts a new thread.
		// The bitmap is reused while the target size is unchanged.
		new Thread("PDF renderer")
		{
			public void run()
			{
				Bitmap bitmap = null;
				RenderContext ctx = null;
				try
				{
					long timeStarted = System.currentTimeMillis();
					boolean reRender = false;
					do
					{
						synchronized (pendingRenderLock)
						{
							ctx = pendingRender.duplicate();
						}
						if (bitmap == null || bitmap.getWidth() != ctx.targetWidth || bitmap.getHeight() != ctx.targetHeight)
						{
							bitmap = Bitmap.createBitmap(ctx.targetWidth, ctx.targetHeight, Bitmap.Config.ARGB_8888);
						}
						bitmap.eraseColor(Color.TRANSPARENT);
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint();
						paint.setColor(Color.WHITE);
						// Page units to overlay pixels are the baseline width times the current
						// zoom over the first page's width; baseline 540 at zoom 2 with page width
						// 612 gives about 1.76.
						final float scale = pdfBaselineWidth * ctx.scale / (leftPdfPageRenderer != null ? leftPdfPageRenderer : rightPdfPageRenderer).pageWidth;
						if (leftPdfPageRenderer != null)
						{
							// The page's mapped bounds are painted white before rendering, so the
							// overlay is opaque inside the page and transparent outside it.
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							matrix.postTranslate(ctx.translate.x, ctx.translate.y);
							RectF rect = new RectF(0, 0, leftPdfPageRenderer.pageWidth, leftPdfPageRenderer.pageHeight);
							matrix.mapRect(rect);
							canvas.drawRect(rect, paint);
							leftPdfPageRenderer.renderInto(bitmap, matrix);
						}
						if (rightPdfPageRenderer != null)
						{
							Matrix matrix = new Matrix();
							// The right page is shifted by one page width in page units before
							// scaling; with no left renderer its own width is used, so it still
							// lands in the right half.
							matrix.postTranslate((leftPdfPageRenderer != null ? leftPdfPageRenderer : rightPdfPageRenderer).pageWidth, 0);
							matrix.postScale(scale, scale);
							matrix.postTranslate(ctx.translate.x, ctx.translate.y);
							RectF rect = new RectF(0, 0, rightPdfPageRenderer.pageWidth, rightPdfPageRenderer.pageHeight);
							matrix.mapRect(rect);
							canvas.drawRect(rect, paint);
							rightPdfPageRenderer.renderInto(bitmap, matrix);
						}
						synchronized (pendingRenderLock)
						{
							if (ctx.generation != renderGeneration)
							{
								reRender = true;
							}
							else
							{
								reRender = false;
								pendingRender = null;
							}
						}
					}
					while (reRender);
					App.getLog().d("PDF hi-res overlay rendered at %d x %d (x%f) in %dms", ctx.targetWidth, ctx.targetHeight, ctx.scale, System.currentTimeMillis() - timeStarted);
				}
				catch (Throwable ignored)
				{
				}
				// The generation check on the UI thread decides whether this result is shown.
				if (bitmap != null)
				{
					final Bitmap finalBitmap = bitmap;
					final RenderContext finalCtx = ctx;
					post(() ->
					{
						synchronized (pendingRenderLock)
						{
							if (finalCtx.generation != renderGeneration)
							{
								return; // Stale result
							}
						}
						overlayView.setImageBitmap(finalBitmap);
						overlayView.setVisibility(VISIBLE);
					});
				}
			}
		}.start();
	}

	/**
	 * The single-page case uses the left renderer slot. The first page to arrive sets
	 * pdfBaselineWidth and allocates the shared bitmap, and the other page of a spread draws into
	 * that same bitmap. isZombie is checked under pdfBitmapLock both before reading and before
	 * storing pdfBitmap.
	 */
	private void renderBitmap(Response response, Story.SpreadAffinity affinity)
	{
		boolean inSpread = affinity != Story.SpreadAffinity.none;
		PdfPageRenderer pdfPageRenderer;
		if (affinity == Story.SpreadAffinity.left || affinity == Story.SpreadAffinity.none)
		{
			pdfPageRenderer = leftPdfPageRenderer = new PdfPageRenderer(response);
		}
		else
		{
			pdfPageRenderer = rightPdfPageRenderer = new PdfPageRenderer(response);
		}

		Bitmap bitmap;
		synchronized (pdfBitmapLock)
		{
			if (isZombie)
			{
				return;
			}
			bitmap = pdfBitmap;
		}

		if (bitmap == null)
		{
			// A page takes half the screen width in a spread and three quarters alone; a 1080 px
			// screen gives 540 or 810.
			final float screenRatio = inSpread ? 0.5f : 0.75f;
			pdfBaselineWidth = (int)(screenRatio * App.getDevice().getScreenWidth());
			float aspectRatio = (float)pdfPageRenderer.pageWidth / pdfPageRenderer.pageHeight;
			bitmap = constructPdfBitmap(aspectRatio, inSpread);
		}

		synchronized (pdfBitmapLock)
		{
			if (isZombie)
			{
				return;
			}
			pdfBitmap = bitmap;
		}

		// A null bitmap means allocation failed, and drawing is skipped.
		if (bitmap != null)
		{
			try
			{
				if (affinity == Story.SpreadAffinity.left)
				{
					// The left page is scaled so its width equals pdfBaselineWidth, filling the
					// left half.
					float scale = (float)pdfBaselineWidth / leftPdfPageRenderer.pageWidth;
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					pdfPageRenderer.renderInto(bitmap, matrix);
				}
				else if (affinity == Story.SpreadAffinity.right)
				{
					float scale = (float)pdfBaselineWidth / (leftPdfPageRenderer != null ? leftPdfPageRenderer : rightPdfPageRenderer).pageWidth;
					Matrix matrix = new Matrix();
					matrix.postTranslate((leftPdfPageRenderer != null ? leftPdfPageRenderer : rightPdfPageRenderer).pageWidth, 0);
					matrix.postScale(scale, scale);
					pdfPageRenderer.renderInto(bitmap, matrix);
				}
				else if (affinity == Story.SpreadAffinity.none)
				{
					pdfPageRenderer.renderInto(bitmap, (Rect)null);
				}
			}
            catch (Throwable ex)
            {
                if (!isZombie)
                    App.getLog().w("PDF can't render: %s", ex.getLocalizedMessage());
            }
		}
	}

	/**
	 * Width is the baseline, doubled for a spread, and height comes from the page's aspect ratio:
	 * baseline 540 at ratio 0.75 gives 540 by 720, or 1080 by 720 for a spread. On
	 * OutOfMemoryError it retries once with each dimension divided by 4 (270 by 180 for that
	 * spread) and returns null if that fails too.
	 */
	private Bitmap constructPdfBitmap(float aspectRatio, boolean spread)
	{
		int targetWidth = pdfBaselineWidth * (spread ? 2 : 1);
		int targetHeight = (int)(pdfBaselineWidth / aspectRatio);
		Bitmap bitmap = null;
		try
		{
			bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError ex)
		{
			// Retry at a quarter of the size
			final int ratio = 4;
			try
			{
				bitmap = Bitmap.createBitmap((pdfBaselineWidth / ratio) * (spread ? 2 : 1), targetHeight / ratio, Bitmap.Config.ARGB_8888);
			}
			catch (OutOfMemoryError ex2)
			{
				App.getLog().i("PDF can't render (OOM)");
				bitmap = null;
			}
		}
		if (bitmap != null)
		{
			// White fill keeps areas no page draws into white.
			bitmap.eraseColor(Color.WHITE);
		}
		return bitmap;
	}

	private void showAppbar(boolean show)
	{
		if (delegate != null)
		{
			delegate.showAppbar(show);
		}
	}

	/**
	 * For a spread, x below 0.5 picks the left story; otherwise 0.5 is subtracted, and x is then
	 * doubled so it is in one page's space. A tap at 0.7 selects the right story with x 0.4.
	 * fxScale and fxOffset undo this when placing the highlight.
	 */
	private void openStoryAtPoint(PointF point)
	{
		Story story = this.story;
		float fxOffset = 0;
		float fxScale = 1;
		if (leftStory != null || rightStory != null)
		{
			if (point.x < 0.5)
			{
				story = leftStory;
			}
			else
			{
				story = rightStory;
				point.x -= 0.5f;
				fxOffset = 0.5f;
			}
			point.x *= 2;
			fxScale = 2;
		}
		if (story != null)
		{
			JSONArray pdfHotspots = story.pdfHotspots();
			for (int pdfHotspotIndex = 0; pdfHotspotIndex < pdfHotspots.length(); ++pdfHotspotIndex)
			{
				try
				{
					JSONObject pdfHotspot = pdfHotspots.getJSONObject(pdfHotspotIndex);
					JSONArray hotspots = pdfHotspot.optJSONArray("hotspots");
					if (hotspots != null)
					{
						for (int hotspotIndex = 0; hotspotIndex < hotspots.length(); ++hotspotIndex)
						{
							JSONObject hotspot = hotspots.getJSONObject(hotspotIndex);
							float x = (float)hotspot.optDouble("x");
							float y = (float)hotspot.optDouble("y");
							float w = (float)hotspot.optDouble("w");
							float h = (float)hotspot.optDouble("h");
							RectF rect = new RectF(x, y, x + w, y + h);
							if (rect.contains(point.x, point.y))
							{
								// The URL belongs to the outer entry and is shared by all of its
								// rectangles.
								String url = pdfHotspot.optString("url");
								if (!TextUtils.isEmpty(url))
								{
									final String absoluteUrl = story.resolveRelativeUrl(url);
									if (!TextUtils.isEmpty(absoluteUrl))
									{
										// Touch stays off for the 200 ms highlight fade and is
										// restored after the URL opens.
										touchEnabled = false;
										highlightView.setAlpha(0);
										highlightView.setVisibility(VISIBLE);
										// Hotspot corners are mapped back to spread-wide
										// coordinates and then to pixels to size and place the
										// highlight.
										Point topLeftPdfPixels = imageView.normalizedToPixels(x / fxScale + fxOffset, y);
										Point botRightPdfPixels = imageView.normalizedToPixels((x + w) / fxScale + fxOffset, y + h);
										ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(botRightPdfPixels.x - topLeftPdfPixels.x, botRightPdfPixels.y - topLeftPdfPixels.y);
										lp.leftMargin = topLeftPdfPixels.x;
										lp.topMargin = topLeftPdfPixels.y;
										lp.topToTop = PARENT_ID;
										lp.startToStart = PARENT_ID;
										highlightView.setLayoutParams(lp);
										requestLayout();
										highlightView.animate().setDuration(200).alpha(1).setListener(new AnimatorListener()
										{
											@Override
											public void onAnimationFinish()
											{
												openUrl(absoluteUrl);
												touchEnabled = true;
												highlightView.setVisibility(GONE);
											}
										}).start();
										// This ends only the rectangle loop; later entries in
										// pdfHotspots are still checked.
										break;
									}
								}
							}
						}
					}
				}
				catch (JSONException ex)
				{
					// A malformed entry is logged and skipped, and the remaining entries are still
					// checked.
					App.getLog().w("Malformed PDF hotspot array");
				}
			}
		}
	}

	private void openUrl(String url)
	{
		// The content activity gets the URL first; WebViewHelperClient opens it only if
		// navigateToUrl returns false.
		if (!isZombie && !delegate.contentActivity().navigateToUrl(url))
			WebViewHelperClient.launchUrl(delegate.contentActivity(), null, url, new App.DeepLinkSource("ArticleView", story));
	}

	private ContentViewDelegate delegate;
	private ZoomableImageView imageView;
	private View highlightView;
	private AppCompatImageView overlayView;
	private Story story;
	/**
	 * Downloads still outstanding; decremented only on the UI thread in postReady.
	 */
	private int expectedPages;
	/**
	 * Base bitmap under construction, held here until postReady hands it to the image view.
	 */
	private Bitmap pdfBitmap;
	private final Object pdfBitmapLock = new Object();
	private Story leftStory;
	private Story rightStory;
	/**
	 * Pixel width of one page at zoom 1, used by both base and overlay rendering.
	 */
	private int pdfBaselineWidth;
	private int appBarVerticalOffset;
	private long debounceScrollUntil = 0;
	/**
	 * Volatile because download callbacks, the render thread and the UI thread all read it.
	 */
	private volatile boolean isZombie = false;
	private boolean touchEnabled = true;
	private PdfPageRenderer leftPdfPageRenderer;
	private PdfPageRenderer rightPdfPageRenderer;
	/**
	 * Guarded by pendingRenderLock; each bump invalidates earlier overlay snapshots.
	 */
	private int renderGeneration = 0;

	/**
	 * Snapshot of an overlay request; duplicate shares the translate PointF rather than copying
	 * it.
	 */
	private static class RenderContext
	{
		int generation;
		int targetWidth;
		int targetHeight;
		float scale;
		PointF translate;

		RenderContext duplicate()
		{
			RenderContext result = new RenderContext();
			result.generation = generation;
			result.targetWidth = targetWidth;
			result.targetHeight = targetHeight;
			result.scale = scale;
			result.translate = translate;
			return result;
		}
	}
	/**
	 * Non-null while a render thread is running; later requests update it in place.
	 */
	private RenderContext pendingRender = null;
	private final Boolean pendingRenderLock = false;
}
