/*
 * Extends the platform web view with controlled loading, scrolling, zoom, touch and full-screen
 * custom-view handling. loadHTMLString marks a load pending and records its base URL. The inner
 * WebViewClient matches that URL in onPageFinished and notifies the delegate after a visual-state
 * callback, a new picture or a 500 ms timeout, whichever comes first. bringToFront is deferred
 * until invalidate calls settle, with a one-second fallback, and touches are consumed while a load
 * or deferral is pending. onScrollChanged reverts scroll changes not made inside scrollTo, while
 * zoomed, or by over-scroll that keeps x, and hidden platform members are reached through
 * reflection with failures ignored.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public class WebView extends android.webkit.WebView {

    /**
     * Animates the zoom from the current zoomScale to a target scale over a fixed duration,
     * keeping a chosen content point centred in the view.
     */
    class WebZoomAnimation extends Animation {
        /**
         * Field initialisers run before the constructor body, so startScale is already set when
         * the centre point is divided by it below.
         */
        private final float startScale = zoomScale();
        private final float targetScale;
        private final float centerPointX;
        private final float centerPointY;
        private final float w;
        private final float h;

        WebZoomAnimation(float targetScale, float centerPointX, float centerPointY, long duration) {
            this.targetScale = targetScale;
            // Converts the view-relative centre point into unzoomed content coordinates: with
            // scrollX 300, centerPointX 100 and startScale 2, the stored point is (300 + 100) / 2
            // = 200.
            this.centerPointX = (getScrollX() + centerPointX) / startScale;
            this.centerPointY = (getScrollY() + centerPointY) / startScale;
            // Width and height are fixed at construction and serve as the unzoomed viewport size
            // in every frame.
            this.w = getWidth();
            this.h = getHeight();
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        private boolean isZoomingIn() {
            return (targetScale > startScale);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // set up variables
            final float curZoom = zoomScale();
            // Linear blend between start and target scale by the eased time; halfway through, a
            // zoom from 1 to 3 asks for 2.
            final float curScale = startScale + ((targetScale - startScale) * interpolatedTime);
            float newScrollX, newScrollY, newScreenCenterX, newScreenCenterY;


            // Scroll that centres the content point at the current zoom, clamped to 0 .. w *
            // curZoom - w; for w 400, curZoom 2 and point 200, it is 400 - 200 = 200, inside the 0
            // .. 400 range.
            newScreenCenterX = (centerPointX * curZoom) - (w / 2f);
            if (newScreenCenterX < 0) {
                newScrollX = 0;
            } else if (newScreenCenterX + w > w * curZoom) {
                newScrollX = (w * curZoom) - w;
            } else {
                newScrollX = newScreenCenterX;
            }
            // Same clamping vertically, with the view height as the unzoomed content height.
            newScreenCenterY = (centerPointY * curZoom) - (h / 2f);
            if (newScreenCenterY < 0) {
                newScrollY = 0;
            } else if (newScreenCenterY + h > h * curZoom) {
                newScrollY = (h * curZoom) - h;
            } else {
                newScrollY = newScreenCenterY;
            }

            // when the animation completes at scale 1, scroll is reset to 0
            if (interpolatedTime == 1.0 && targetScale == 1) {
                newScrollX = 0;
                newScrollY = 0;
            }

            // adjust scroll and do zoom
            scrollTo((int)newScrollX, (int)newScrollY);
            // zoomBy takes a factor relative to the current zoom, so dividing this frame's target
            // by the current zoom lands on curScale: curScale 1.5 over curZoom 1.2 gives 1.25. The
            // scroll goes through the overridden scrollTo first, so onScrollChanged accepts it.
            zoomBy(curScale / curZoom);
        }
    }


    /**
     * Receives finished, failed and navigation notifications from the inner WebViewClient;
     * replacing it cancels a pending finished notification.
     */
    private WebViewDelegate delegate;
    /**
     * Pending finished-load notification; non-null from onPageFinished until it runs or is
     * cancelled, and isLoading reports true meanwhile.
     */
    private Runnable delegateRunnable;
    private boolean isLoading;
    /**
     * True from bringToFront until rendered performs the real call or the view detaches.
     */
    private boolean pendingBringToFront = false;
    /**
     * One-second runnable that forces rendered if invalidations never settle.
     */
    private Runnable pendingBringToFrontFallback = null;
    /**
     * Settle timer, reposted on every invalidate while a bringToFront is pending.
     */
    private Runnable pendingBringToFrontAction = null;
    /**
     * Tracks whether a PictureListener is installed, which only happens below API 23.
     */
    private boolean pictureListenerActive = false;
    /**
     * Set only while delegateRunnable runs from a picture or visual-state callback, so it can tell
     * a real render from the 500 ms timeout.
     */
    private boolean snapshotSettled = false;
    protected boolean pagingEnabled;
    protected boolean scrollEnabled;
    protected boolean userInteractionEnabled = true;
    /**
     * Base URL of the current loadHTMLString, or about:blank when none was given; onPageFinished
     * ignores pages whose URL differs.
     */
    protected String activeBaseURLString = null;
    private WebViewCustomViewDelegate webViewCallback = null;
    /**
     * Largest counted gap between invalidate calls during the current deferral, used to size the
     * settle delay.
     */
    private long pendingBringToFrontInvalidateGap = 0;
    /**
     * Time of the bringToFront call that started the deferral; gaps only count after its first 100
     * ms.
     */
    private long pendingBringToFrontFirstInvalidate = 0;
    private long pendingBringToFrontLastInvalidate = 0;
    /**
     * Last colour passed to setBackgroundColor, restored after avoidBlankScreen's change.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Both flags are set only around the super calls in scrollTo and onOverScrolled, so
     * onScrollChanged can tell which scroll changes to accept.
     */
    private boolean inScrollTo = false;
    private boolean inOverScroll = false;
    /**
     * Platform scale at the first zoom query; zero means not yet captured. zoomScale and
     * isZoomActive measure zoom against it.
     */
    private float initialZoomScale = 0f;
    /**
     * Grandparent scroller whose interceptTouches flag is cleared while zoomed.
     */
    private ScrollView2D scrollViewParent = null;
    /**
     * Horizontal scroll saved when zoom begins and written back to lastScrollX when zoom ends.
     */
    private int startZoomX = 0;
    private boolean activeZoomState = false;
    /**
     * Last accepted scroll offset; onScrollChanged snaps back to it when a change is not accepted.
     */
    private int lastScrollX = 0;
    private int lastScrollY = 0;
    /**
     * True once a drag passes the touch slop vertically or starts while zoomed; the parent is then
     * barred from intercepting.
     */
    private boolean trackingTouches = false;
    private Point startTouch = new Point();
    private int touchSlop;
    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * System UI flags and requested orientation saved by showCustomView and restored by
     * hideCustomView.
     */
    private int defaultSystemVisibility = 0;
    private int defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Static, so shared by every instance; incremented on each loadHTMLString and used as the
     * visual-state request id that onComplete compares against.
     */
    protected static int loadKey = 0;

    /**
     * Internal provider found by reflection in initControl; null when the hidden method is
     * unavailable, and the reflective helpers then fall back to this view or do nothing.
     */
    private Object rWebViewProvider;
    /**
     * Hidden selection flags read by isSelectionInProgress; null when not found.
     */
    private Field rSelectingText;
    private Field rSelectionStarted;

    /**
     * Each constructor ends with initControl, which sets up settings, clients and the reflective
     * hooks.
     */
    WebView(Context context) {
        super(context);
        initControl();
    }

    WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Invokes the provider's hidden abortAnimation so an in-flight scroll animation stops; does
     * nothing without a provider, and any reflection failure is ignored.
     */
    private void abortPendingScrollAnimation() {
        if (rWebViewProvider != null) {
            try {
                Method abortAnimation = rWebViewProvider.getClass().getDeclaredMethod("abortAnimation");
                abortAnimation.setAccessible(true);

                abortAnimation.invoke(rWebViewProvider);
            }
            catch (NoSuchMethodException e) { }
            catch (IllegalAccessException e) { }
            catch (InvocationTargetException e) { }
        }
    }

    /**
     * Used by bringToFront. The posted restore reads backgroundColor when it runs, so a
     * setBackgroundColor call made in between is what ends up applied.
     */
    private void avoidBlankScreen() {
        super.setBackgroundColor(1); // temporary colour, restored on the next loop

        post(new Runnable() {
            @Override
            public void run() {
                WebView.super.setBackgroundColor(backgroundColor);
            }
        });
    }

    /**
     * Content height in view pixels: getContentHeight is scaled by getScale and floored, so 1000
     * at scale 1.5 gives 1500.
     */
    private int contentHeight() {
        return (int)Math.floor(getContentHeight() * getScale());
    }

    /**
     * Looks up a public getContentWidth by reflection; if the lookup or the call fails for any
     * reason, the view width is returned instead.
     */
    private int contentWidth() {
        try {
            Method method = android.webkit.WebView.class.getMethod("getContentWidth");
            return (Integer)method.invoke(this);
        }
        catch (Exception ex) { }

        return getWidth();
    }

    /**
     * Reverses showCustomView: shows this view, removes the container from the decor view,
     * restores saved system UI flags and orientation, then tells the platform callback the view is
     * hidden and clears the three fields. Does nothing when no custom view is shown; the casts
     * require the context to be an Activity.
     */
    private void hideCustomView() {
        if (customView != null) {
            Activity activity = (Activity)getContext();
            Window window = activity.getWindow();

            this.setVisibility(android.webkit.WebView.VISIBLE);
            customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            ViewGroup decor = (ViewGroup)window.getDecorView();
            decor.removeView(customViewContainer);
            decor.setSystemUiVisibility(defaultSystemVisibility);

            ((Activity)getContext()).setRequestedOrientation(defaultOrientation);

            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            customViewContainer = null;
            customView = null;
        }
    }

    /**
     * Enables web-contents debugging only for debuggable app builds, then fetches the hidden
     * provider, wraps its handler and applies the fixed settings, clients and scroll bar styling.
     */
    private void initControl() {
        Context context = getContext();
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                if ((applicationContext.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    android.webkit.WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        }

        setLayerType(LAYER_TYPE_NONE, null);

        try {
            // No setAccessible here, so if access is refused the exception is ignored and
            // rWebViewProvider stays null.
            Method method = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider");
            rWebViewProvider = method.invoke(this);
        }
        // Fail silently if the hidden method isn't available
        catch (NoSuchMethodException e) { }
        catch (IllegalAccessException e) { }
        catch (InvocationTargetException e) { }

        // Wraps the WebView's private handler so that message 0x71 is dropped.
        try {
            // The handler field is looked up on the provider when one was found, and on the
            // platform WebView class otherwise.
            Class clazz = rWebViewProvider != null ? rWebViewProvider.getClass() : android.webkit.WebView.class;
            Object source = rWebViewProvider != null ? rWebViewProvider : this;

            Field f = clazz.getDeclaredField("mPrivateHandler");
            f.setAccessible(true);
            final Handler originalHandler = (Handler)f.get(source);

            // The wrapper is installed only when a handler exists; every other message goes
            // straight to the original handleMessage, and any failure leaves the original in
            // place.
            if (originalHandler != null) {
                f.set(source, new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.what != 0x71)
                            originalHandler.handleMessage(msg);
                    }
                });
            }
        }
        catch (Exception e) { }

        // Scrolling starts enabled and paging disabled; while scrolling is disabled
        // onScrollChanged pins the vertical offset to 0.
        scrollEnabled = true;
        pagingEnabled = false;

        initSelectionTracking();

        // Minimum vertical drag in pixels before onTouchEvent starts tracking.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        setOverScrollMode(android.webkit.WebView.OVER_SCROLL_NEVER);

        getSettings().setJavaScriptEnabled(true);

        setWebViewClient(new WebViewClient());
        // Zoom starts off; setZoomEnabled turns it on, and only then does isZoomActive report
        // anything.
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        getSettings().setAllowFileAccessFromFileURLs(true);
        getSettings().setAllowUniversalAccessFromFileURLs(true);
        getSettings().setAllowFileAccess(true);

        // Offscreen pre-rastering exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getSettings().setOffscreenPreRaster(true);
        }

        getSettings().setPluginState(WebSettings.PluginState.ON);

        // Console messages are logged and left to default handling by returning false. Show events
        // go to webViewCallback before showCustomView; hide events go to it after hideCustomView.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                Helper.Log("Web console %s - %s (line %d) - %s",
                        consoleMessage.messageLevel().name(),
                        consoleMessage.sourceId(),
                        consoleMessage.lineNumber(),
                        consoleMessage.message());
                return false;
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();

                if (webViewCallback != null)
                    webViewCallback.onHideCustomView();
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                if (webViewCallback != null)
                    webViewCallback.onShowCustomView(view, callback);

                showCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (webViewCallback != null)
                    webViewCallback.onShowCustomView(view, callback);

                showCustomView(view, callback);
            }

        });

        // Only the vertical scroll bar is shown, drawn over the content and faded when idle.
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setScrollBarStyle(android.webkit.WebView.SCROLLBARS_INSIDE_OVERLAY);

        setScrollbarFadingEnabled(true);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(true);

        // Goes through the overridden setBackgroundColor so backgroundColor also records white.
        setBackgroundColor(Color.WHITE);
        setDrawingCacheBackgroundColor(Color.WHITE);
    }

    /**
     * Runs only with a provider and before the fields are found. If the second lookup fails,
     * rSelectingText stays set and rSelectionStarted null, and isSelectionInProgress then returns
     * false.
     */
    private void initSelectionTracking() {
        if (rSelectingText == null && rWebViewProvider != null) {
            try {
                rSelectingText = rWebViewProvider.getClass().getDeclaredField("mSelectingText");
                rSelectingText.setAccessible(true);

                rSelectionStarted = rWebViewProvider.getClass().getDeclaredField("mSelectionStarted");
                rSelectionStarted.setAccessible(true);
            }
            catch (NoSuchFieldException e) { }
        }
    }

    /**
     * True only while both hidden flags read true; missing fields or a failed read count as no
     * selection. onTouchEvent skips its drag tracking while this is true.
     */
    private boolean isSelectionInProgress() {
        try {
            if (rSelectingText != null && rSelectionStarted != null) {
                // The fields exist only when a provider was found, so the provider is the object
                // read here.
                Object source = rWebViewProvider != null ? rWebViewProvider : this;
                return rSelectingText.getBoolean(source) && rSelectionStarted.getBoolean(source);
            }
        }
        catch (IllegalAccessException e) { }

        return false;
    }

    /**
     * Reports whether the page is zoomed away from its initial scale, only when zoom support is
     * on; otherwise false. First use captures the initial scale and looks two levels up for a
     * ScrollView2D, whose interception it disables while zoomed. On a state change it saves scroll
     * x when zoom begins and restores lastScrollX when zoom ends, so onScrollChanged snaps back to
     * the pre-zoom position.
     */
    private boolean isZoomActive() {
        boolean zoomActive = false;

        if (getSettings().supportZoom()) {
            if (initialZoomScale == 0) {
                initialZoomScale = getScale();

                ViewParent grandParent = getParent() != null ? getParent().getParent() : null;

                if (grandParent instanceof ScrollView2D)
                    scrollViewParent = (ScrollView2D)grandParent;
            }

            // Exact float comparison: any scale different from the captured one counts as zoomed.
            zoomActive = initialZoomScale != getScale();

            if (scrollViewParent != null)
                scrollViewParent.interceptTouches = !zoomActive;

            if (activeZoomState != zoomActive) {
                activeZoomState = zoomActive;

                if (zoomActive) {
                    startZoomX = lastScrollX;
                }
                else {
                    lastScrollX = startZoomX;
                }
            }
        }

        return zoomActive;
    }


    /**
     * Performs the deferred bringToFront once, clears the flag and cancels the settle timer. A
     * still-posted fallback later finds the flag false and does nothing.
     */
    private void rendered() {
        if (pendingBringToFront) {

            super.bringToFront();
            pendingBringToFront = false;

            if (pendingBringToFrontAction != null)
                removeCallbacks(pendingBringToFrontAction);

            pendingBringToFrontAction = null;
        }
    }

    /**
     * Shows a platform-supplied full-screen view in a black container added to the window's decor
     * view. A second request while one is showing is refused at once through its callback.
     * Otherwise it saves system UI flags and orientation, switches to immersive full screen with
     * full-sensor rotation and hides this view, all undone by hideCustomView.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
        }
        else {
            Activity activity = (Activity)getContext();
            Window window = activity.getWindow();
            FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            customViewContainer = new CustomViewContainer(getContext());
            customViewContainer.addView(view, layoutParameters);
            customViewCallback = callback;
            customView = view;

            ViewGroup decor = (ViewGroup)window.getDecorView();
            decor.addView(customViewContainer, layoutParameters);

            // Read after the container is added and before the flags change, so hideCustomView
            // restores the earlier state.
            defaultSystemVisibility = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

            Activity actv = (Activity) getContext();
            defaultOrientation = actv.getRequestedOrientation();
            actv.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            this.setVisibility(android.webkit.WebView.INVISIBLE);
        }
    }

    /**
     * Installs a PictureListener below API 23, where no visual-state callback is requested; a new
     * picture runs the pending finished notification at once instead of after the 500 ms timer,
     * with snapshotSettled set during the call.
     */
    private void startPictureListener() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M &&
                !pictureListenerActive) {

            setPictureListener(new PictureListener() {
                @Override
                public void onNewPicture(android.webkit.WebView view, Picture picture) {
                    if (delegateRunnable != null) {
                        // The timed post is removed first so the notification runs only once.
                        if (getHandler() != null)
                            getHandler().removeCallbacks(delegateRunnable);
                        snapshotSettled = true;
                        delegateRunnable.run();
                        snapshotSettled = false;
                    }
                }
            });

            pictureListenerActive = true;
        }
    }

    /**
     * Removes the listener on the same API levels where startPictureListener installs it.
     */
    private void stopPictureListener() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M &&
                pictureListenerActive) {
            setPictureListener(null);
            pictureListenerActive = false;
        }
    }


    @Override
    public void bringToFront() {
        // The actual bringToFront is deferred until invalidations settle down,
        // with a fallback that forces it after one second.

        pendingBringToFrontLastInvalidate = pendingBringToFrontFirstInvalidate = System.currentTimeMillis();
        // Resetting both timestamps and the gap starts a fresh settle measurement; earlier timers
        // are cancelled so only this request's timers run.
        pendingBringToFrontInvalidateGap = 0;

        if (pendingBringToFrontFallback != null)
            removeCallbacks(pendingBringToFrontFallback);

        if (pendingBringToFrontAction != null)
            removeCallbacks(pendingBringToFrontAction);

        pendingBringToFrontAction = null;
        pendingBringToFront = true;

        // The fallback calls rendered after 1000 ms only if the settle timer has not already done
        // so.
        postDelayed(pendingBringToFrontFallback = new Runnable() {
            @Override
            public void run() {
                pendingBringToFrontFallback = null;

                if (pendingBringToFront) {
                    Helper.Log("BringToFront: FALLBACK");
                    rendered();
                }
            }
        }, 1000);

        avoidBlankScreen();
    }

    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    /**
     * Content size in view pixels; width falls back to the view width when it cannot be read.
     */
    Size contentSize() {
        return new Size(contentWidth(), contentHeight());
    }

    /**
     * Hides any custom view and detaches from the parent with removeViewInLayout, which removes
     * the view without requesting a new layout, before the platform teardown.
     */
    @Override
    public void destroy() {
        hideCustomView();

        ViewParent parent = getParent();

        if (parent != null && ViewGroup.class.isAssignableFrom(parent.getClass())) {
            ViewGroup group = (ViewGroup)parent;
            group.removeViewInLayout(this);
        }

        super.destroy();
    }

    /**
     * resultCallback receives the script result as a JSON-encoded string.
     */
    public void evaluateJavaScriptFromString(String script, ValueCallback<String> resultCallback) {
        evaluateJavascript(script, resultCallback);
    }

    /**
     * Draws the view onto a white bitmap of its size; returns null when the view has no size yet
     * or BitmapUtils could not create the bitmap.
     */
    public Bitmap getImageFromView() {
        Bitmap bitmap = null;
        if (getWidth() > 0 && getHeight() > 0) {
            bitmap = BitmapUtils.createBitmap(getWidth(), getHeight(), BitmapUtils.preferredConfig);

            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.clipRect(0, 0, getWidth(), getHeight());

                canvas.drawColor(Color.WHITE);
                draw(canvas);
            }
        }
        return bitmap;
    }

    /**
     * While a bringToFront is pending, each invalidation restarts a settle timer, so the real
     * bringToFront happens once invalidations pause for the computed wait.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        if (pendingBringToFront) {
            long invalidateTime = System.currentTimeMillis();
            long lastInvalidateGap = invalidateTime - pendingBringToFrontLastInvalidate;
            long firstInvalidateGap = invalidateTime - pendingBringToFrontFirstInvalidate;
            long waitGap;

            pendingBringToFrontLastInvalidate = invalidateTime;

            // A gap counts only after the first 100 ms, when under 200 ms and larger than any
            // earlier one: gaps of 30 then 50 ms record 50, giving a wait of 75 ms.
            if (firstInvalidateGap > 100 &&
                    lastInvalidateGap > pendingBringToFrontInvalidateGap &&
                    lastInvalidateGap < 200) {
                pendingBringToFrontInvalidateGap = lastInvalidateGap;
            }

            // With no gap recorded, 0 * 1.5 is 0 and the wait falls back to 200 ms, the same cap
            // that applies to gaps above about 133 ms.
            if ((waitGap = (long)(pendingBringToFrontInvalidateGap * 1.5f)) <= 0 || waitGap > 200)
                waitGap = 200;

            if (pendingBringToFrontAction != null)
                removeCallbacks(pendingBringToFrontAction);

            postDelayed(pendingBringToFrontAction = new Runnable() {
                @Override
                public void run() {
                    pendingBringToFrontAction = null;
                    if (pendingBringToFront) {
                        rendered();
                    }
                }
            }, waitGap);
        }
    }

    public boolean isBringingToFront() {
        return pendingBringToFront;
    }

    /**
     * Stays true after the page finishes until the delegate notification has run or been
     * cancelled.
     */
    public boolean isLoading() {
        return isLoading || delegateRunnable != null;
    }

    /**
     * Reports the view as opaque whatever its background colour.
     */
    @Override
    public boolean isOpaque() {
        return true;
    }

    boolean isPagingEnabled() {
        return pagingEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    void loadHTMLString(String html, URL baseURL) {
        String content = html != null ? html : "";
        String baseURLString = baseURL == null ? null :
                (URLUtils.isFileURL(baseURL) ? "file://" + baseURL.getFile() : baseURL.toString());

        isLoading = true;
        activeBaseURLString = baseURLString != null ? baseURLString : "about:blank";

        loadKey++;

        loadDataWithBaseURL(baseURLString, content, null, null, null);
    }

    /**
     * Drops any pending bringToFront and cancels both of its timers, so neither fires for a
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        pendingBringToFront = false;

        if (pendingBringToFrontFallback != null) {
            removeCallbacks(pendingBringToFrontFallback);
            pendingBringToFrontFallback = null;
        }

        if (pendingBringToFrontAction != null) {
            removeCallbacks(pendingBringToFrontAction);
            pendingBringToFrontAction = null;
        }
    }

    /**
     * Marks scroll changes made during the platform's over-scroll handling; onScrollChanged
     * accepts them only when x is unchanged.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        inOverScroll = true;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        inOverScroll = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * While scrolling is disabled, a vertical move aborts the scroll animation and scrolls to y 0
     * at the new x. Changes made inside scrollTo, while zoomed, or by over-scroll keeping x are
     * recorded and passed on. Any other change is undone by scrolling back to the last recorded
     * offset; that scrollTo re-enters here and is accepted.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (!scrollEnabled && t != 0) {
            abortPendingScrollAnimation();

            t = 0;
        }
        else if (isZoomActive() || inScrollTo || (inOverScroll && l == oldl)) {
            lastScrollX = l;
            lastScrollY = t;

            super.onScrollChanged(l, t, oldl, oldt);
            return;
        }
        else {
            l = lastScrollX;
            t = lastScrollY;
        }

        scrollTo(l, t);
    }

    /**
     * Consumes every event without handling while a load or bringToFront is pending, and all but
     * cancel while interaction is disabled. Once a drag passes the slop vertically, or moves while
     * zoomed, the parent may not intercept, and later moves keep the starting x unless zoomed.
     * Text selection bypasses this tracking.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isLoading || pendingBringToFront) {
            return true;
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (!userInteractionEnabled && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startTouch.x = event.getX();
                startTouch.y = event.getY();
                trackingTouches = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackingTouches = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isSelectionInProgress()) {
                    if (!trackingTouches) {
                        // Only vertical distance counts toward the slop.
                        int dist = (int)Math.abs(event.getY() - startTouch.y);

                        if (isZoomActive() || dist > touchSlop) {
                            ViewGroup parent = (ViewGroup)getParent();

                            if (parent != null)
                                parent.requestDisallowInterceptTouchEvent(true);

                            trackingTouches = true;
                        }
                    }
                    else { // keep the horizontal position fixed while tracking
                        if (!isZoomActive()) {
                            event.setLocation(startTouch.x, event.getY());
                        }
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Flags the call so onScrollChanged accepts the change; the zoom animation, setContentOffset,
     * stopLoading and the snap-back in onScrollChanged all go through here.
     */
    @Override
    public void scrollTo(int x, int y) {
        inScrollTo = true;
        super.scrollTo(x, y);
        inScrollTo = false;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public void setContentOffset(Point offset) {
        scrollTo((int)offset.x, (int)offset.y);
    }

    /**
     * Moves immediately whatever the value of animated.
     */
    void setContentOffset(Point offset, Boolean animated) {
        scrollTo((int)offset.x, (int)offset.y);
    }

    void setDatabaseStorageEnabled(boolean databaseStorageEnabled, String databaseStoragePath) {
        getSettings().setDatabaseEnabled(databaseStorageEnabled);
        getSettings().setDatabasePath(databaseStoragePath);
    }

    /**
     * Replacing the delegate cancels a pending finished notification, but only while attached,
     * since the handler is needed to remove it.
     */
    void setDelegate(WebViewDelegate delegate) {
        this.delegate = delegate;

        if (delegateRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }
    }

    void setLocalStorageEnabled(boolean localStorageEnabled) {
        getSettings().setDomStorageEnabled(localStorageEnabled);
    }

    void setMediaPlaybackRequiresUserAction(boolean mediaPlaybackRequiresUserAction) {
        getSettings().setMediaPlaybackRequiresUserGesture(mediaPlaybackRequiresUserAction);
    }

    void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
    }

    public void setWebViewCallback(WebViewCustomViewDelegate webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    /**
     * Enabling zoom also turns on the built-in pinch controls and lets isZoomActive report zoom.
     */
    public void setZoomEnabled(boolean pinchable) {
        getSettings().setSupportZoom(pinchable);
        getSettings().setBuiltInZoomControls(pinchable);
    }

    /**
     * Also drops the custom-view callback and any pending finished notification. If a page came
     * from loadHTMLString, about:blank is loaded once and the base URL cleared, so onPageFinished
     * ignores the blank page and a second call does not reload it. Scroll returns to the origin.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void stopLoading() {
        super.stopLoading();

        webViewCallback = null;

        if (delegateRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }

        if (activeBaseURLString != null) {
            activeBaseURLString = null;
            loadUrl("about:blank");
        }

        scrollTo(0, 0);
        invalidate();

        // Cancel most webview activity.
        clearAnimation();
        destroyDrawingCache();
        clearDisappearingChildren();
    }

    /**
     * Zoom relative to the initial platform scale, captured on first call: 1 means not zoomed, 2
     * twice the initial scale.
     */
    public float zoomScale() {
        if (initialZoomScale == 0)
            initialZoomScale = getScale();

        return (getScale() / initialZoomScale);
    }

    /**
     * Ensures the initial scale is captured, then animates to scale over 250 ms around view point
     * x, y.
     */
    public void zoomToScale(float scale, float x, float y) {
        zoomScale();
        startAnimation(new WebZoomAnimation(scale, x, y, 250));
    }


    /**
     * Black full-window container for the custom view; it consumes every touch reaching it, so
     * none pass to views beneath.
     */
    private final class CustomViewContainer extends FrameLayout {

        private CustomViewContainer(Context context) {
            super(context);
            setBackgroundColor(0xFF000000);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * Bridges page events to the delegate: a matching finish schedules the finished notification,
     * errors become exceptions, and navigation is handed to the delegate asynchronously.
     */
    private class WebViewClient extends android.webkit.WebViewClient {

        public WebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, final String url) {
            // Only the finish of the pending loadHTMLString load counts; other URLs, or a finish
            // with no load pending, are ignored.
            if (!isLoading || !url.equals(activeBaseURLString)) {
                return;
            }

            isLoading = false;

            if (delegate != null) {
                startPictureListener();

                final WebView webView = (WebView) view;

                // Runs at most once: whichever of the visual-state callback, picture callback or
                // 500 ms timer comes first cancels the timer and runs it, and clearing
                // delegateRunnable makes the others skip. snapshotSettled is false only on the
                // timer path, which logs a timeout.
                delegateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!snapshotSettled)
                            Helper.Log("Webview snapshot timed out on %s", url);

                        delegateRunnable = null;

                        if (delegate != null) {
                            delegate.webViewDidFinishLoad(webView);
                        }
                    }
                };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request id is the static loadKey; a later load changes it, so a callback
                    // for an older load fails the comparison.
                    postVisualStateCallback(loadKey, new VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            if (requestId == loadKey && delegateRunnable != null) {
                                if (getHandler() != null)
                                    getHandler().removeCallbacks(delegateRunnable);
                                snapshotSettled = true;
                                delegateRunnable.run();
                                snapshotSettled = false;
                            }
                        }
                    });
                }

                // Posted even when a visual-state callback was requested, as the timeout path.
                postDelayed(delegateRunnable, 500);
            }
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            if (delegate != null) {
                // For description timeout and code -8 the message is timeout (ErrorCode=-8).
                String errorStr = StringUtils.machineFormat("%s (ErrorCode=%d)", description, errorCode);
                delegate.webViewDidFailLoadWithError((WebView)view, new Exception(errorStr));
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, final String urlString) {
            final URL url = URLUtils.URLWithString(urlString);
            boolean handled = (url != null && url.getProtocol().equals("pugpig"));

            if (isLoading && !handled) {
                return false;
            }

            if (delegate != null && url != null) {
                final WebView webView = (WebView)view;

                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at run time, since the delegate may be cleared between
                        // posting and running.
                        if (delegate != null) {
                            URLRequest request = new URLRequest(url);
                            delegate.webViewShouldStartLoadWithRequest(webView, request, 0);
                        }
                    }
                });

                return true;
            }

            return false;
        }


    }
}
