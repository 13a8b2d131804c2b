/*
 * An image view that keeps its bitmap under one transform matrix and lets the user pinch-zoom,
 * drag, fling, double-tap and swipe vertically to dismiss. Each touch goes first to a
 * GestureDetector for taps, double taps and flings, then, if the detector doesn't report it
 * handled, to handleImageTouch, which moves between the NONE, DRAG, ZOOM and DISMISS modes.
 * Gestures build a candidate transform in tempMatrix, and modifyMatrixWithinBounds clamps it and
 * copies it into matrix, either at once or through a 500 ms animation. change and changeEnded
 * bracket each interaction so the start and end listeners fire once per burst of activity.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;

/**
 * ImageView which can be zoomed by pinching and dragged by dragging
 */
public class ZoomableImageView extends AppCompatImageView
{
    /**
     * Values for the mode field; onSizeChanged only refits the image while mode is NONE.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int DISMISS = 3;

    /**
     * Ignores every caller so the MATRIX type stays in force; init sets it through the super
     * method instead.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // Don't allow the users to change scale type, as we want it to be MATRIX. We will set it only in constructor
    }

    /**
     * Each constructor runs the platform constructor and then init.
     */
    public ZoomableImageView(Context context) {
        super(context);
        init();
    }
    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setScaleType(ScaleType.MATRIX);
        
        // Fills the cached value array from the identity matrix, so atHorizontalScrollEdge and
        // Flinger read valid numbers even before any bounds pass has run.
        tempMatrix.getValues(tempMatrixValues);
        
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // The detector sees every event first; handleImageTouch runs only for events it does not
        // report as handled.
        setOnTouchListener((view, event) -> gestureDetector.onTouchEvent(event) || handleImageTouch(event));
    }

    @Override
    public void setImageBitmap(Bitmap image) {
        super.setImageBitmap(image);

        // Setting the same bitmap again keeps the current zoom and pan; a different one stops any
        // fling and refits.
        if (image != this.image) {
            cancelFling();

            this.image = image;
            // If the view has no size yet, reset returns early and onSizeChanged fits the image
            // later.
            reset(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true regardless keeps this view as the target for the rest of the gesture,
        // even when the touch listener returned false, as a short or sideways DISMISS move does.
        super.dispatchTouchEvent(event);
        return true;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mode == NONE && (w != knownWidth || h != knownHeight))
        {
            // frameWidth still zero means no fit has completed, and an unzoomed image is simply
            // refitted; a zoomed one keeps its scale and is shifted by recenter.
            if (frameWidth == 0 || !zoomed())
                reset(false);
            else
                recenter();
            
            // Recorded even when reset returned early for lack of a bitmap, so a later
            // setImageBitmap does the fit.
            knownWidth = w;
            knownHeight = h;
        }
    }

    public void setOnChangeStart(Runnable onChangeStart) {
        // Posted rather than run inline, once when an interaction begins.
        this.onChangeStart = onChangeStart;
    }

    public void setOnChangeEnd(Runnable onChangeEnd) {
        // Posted 100 ms after an interaction ends, and only if no new one has begun in that time.
        this.onChangeEnd = onChangeEnd;
    }

    public void setOnZoomChanged(IRunnableWith<Boolean> onZoomChanged) {
        // Receives true when a newly applied scale differs from the fitted scale.
        this.onZoomChanged = onZoomChanged;
    }

    public void setOnDismiss(Runnable onDismiss) {
        // Besides dismissal, a non-null listener turns an unzoomed touch-down into DISMISS mode
        // and makes a single tap on an unzoomed image dismiss.
        this.onDismiss = onDismiss;
    }

    public void setOnTapped(IRunnableWith<PointF> onTapped) {
        // Receives tap points normalized to the bitmap, only those inside the 0 to 1 range on both
        // axes.
        this.onTapped = onTapped;
    }

    public void setOnScrollChanged(IRunnableWith2<Integer,Integer> onScrollChanged) {
        // Receives whole-pixel deltas from drags and from each fling frame.
        this.onScrollChanged = onScrollChanged;
    }
    
    /**
     * Converts normalized coords (relative to the image) to screen coords relative to the imageview
     * 
     * @param normalizedX 0-1
     * @param normalizedY 0-1
     */
    public Point normalizedToPixels(float normalizedX, float normalizedY) {
        // Needs a bitmap set. Example: normalized x 0.5 on a 1000 px wide bitmap, scale 0.5 and
        // offset 20 gives 0.5 × 1000 × 0.5 + 20 = 270.
        float imageX = normalizedX * image.getWidth();
        float imageY = normalizedY * image.getHeight();
        
        float[] values = new float[9];
        matrix.getValues(values);
        
        float scaleX = values[0];
        float scaleY = values[4];
        
        float offsetX = values[2];
        float offsetY = values[5];
        
        float viewX = imageX * scaleX + offsetX;
        float viewY = imageY * scaleY + offsetY;
        
        // The int casts truncate toward zero.
        return new Point((int)viewX, (int)viewY);
    }

    /**
     * Converts coords relative to the imageview to normalized coords (relative to the image)
     */
    public PointF pixelsToNormalized(float x, float y) {
        float[] values = new float[9];
        matrix.getValues(values);

        float offsetX = values[2];
        float offsetY = values[5];

        // Reverses normalizedToPixels: with offset 20, scale 0.5 and width 1000, x 270 becomes
        // (270 − 20) / 0.5 / 1000 = 0.5. Results below 0 or at or above 1 lie outside the image.
        float unOffsetX = x - offsetX;
        float unOffsetY = y - offsetY;

        float scaleX = values[0];
        float scaleY = values[4];

        float unScaledX = unOffsetX / scaleX;
        float unScaledY = unOffsetY / scaleY;

        float normalizedX = unScaledX / image.getWidth();
        float normalizedY = unScaledY / image.getHeight();

        return new PointF(normalizedX, normalizedY);
    }
    
    private void reset(boolean animated) {
        // Until the view is laid out and has a bitmap nothing is fitted and frameWidth stays zero,
        // which onSizeChanged and recenter read as not fitted.
        if (getWidth() <= 0 || image == null)
            return;
        
        frameWidth = getWidth();
        frameHeight = getHeight();
        
        float imageHeightWidthRatio = (float)image.getHeight() / image.getWidth();
        float frameHeightWidthRatio = (float)frameHeight / frameWidth;
        
        float widthToScale = image.getWidth();
        // Picks the scale that fits the whole image inside the frame. Example: a 1000×500 image
        // (ratio 0.5) in a 400×800 frame (ratio 2) takes 400 / 1000 = 0.4, giving 400×200; a
        // relatively taller image is limited by height instead.
        float scale        = imageHeightWidthRatio < frameHeightWidthRatio ? frameWidth / widthToScale: (float)frameHeight / image.getHeight();
        
        tempMatrix.reset();
        tempMatrix.postScale(scale, scale);
        // The fitted scale is the zoom floor, and maxScale times it is the ceiling.
        smallestScale = scale;
        
        // Restores full background opacity after a dismiss drag faded it.
        if (getBackground() != null)
            getBackground().setAlpha(255);
        
        // The bounds pass centers the top-left-aligned image: 400×200 in 400×800 gets translateY =
        // min(max(0, 600), 300) = 300.
        modifyMatrixWithinBounds(animated, false);
    }

    private void recenter() {
        if (getWidth() <= 0 || image == null)
            return;
        
        if (frameWidth == 0)
            // frame height and width values not set
            return;

        // Shifts the content by half the size change so the point at the old center stays
        // centered; a view widened from 400 to 600 moves it 100 px right.
        int widthChange = getWidth() - frameWidth;
        int heightChange = getHeight() - frameHeight;
        
        tempMatrix.postTranslate(widthChange / 2.0f, heightChange / 2.0f);

        frameWidth = getWidth();
        frameHeight = getHeight();

        float imageHeightWidthRatio = (float) image.getHeight() / image.getWidth();
        float frameHeightWidthRatio = (float) frameHeight / frameWidth;

        float widthToScale = image.getWidth();
        // Recomputes only the zoom floor for the new frame; the current scale in tempMatrix is
        // kept.
        float scale = imageHeightWidthRatio < frameHeightWidthRatio ? frameWidth / widthToScale : (float) frameHeight / image.getHeight();

        smallestScale = scale;

        // Skipping the bounds check leaves both the shifted translation and the scale unclamped.
        modifyMatrixWithinBounds(false, true);
    }

    private void modifyMatrixWithinBounds(boolean animated, boolean skipBoundsCheck) {
        // Works on the candidate in tempMatrix, which callers have already set up, and leaves the
        // clamped values both there and in the cached array.
        tempMatrix.getValues(tempMatrixValues);

        final float scale = tempMatrixValues[Matrix.MSCALE_X];

        // A candidate above the ceiling is dropped entirely and the shown matrix stays as it was,
        // so a pinch stops at the limit; with a floor of 0.4 and maxScale 8, anything above 3.2 is
        // ignored.
        if (scale > smallestScale * maxScale)
            return;

        // Scales below the floor are raised to it unless the check is skipped, which lets a
        // dismiss drag shrink the image freely.
        final float boundedScale = skipBoundsCheck ? scale : Math.max(scale, smallestScale);
        final float imageWidth = image.getWidth() * boundedScale;
        final float imageHeight = image.getHeight() * boundedScale;

        if (!skipBoundsCheck)
        {
            // Each axis keeps translation between frame − image and 0, so no gap shows at an edge;
            // when the image is smaller than the frame the centering offset wins. Frame 400, image
            // 1200 gives a range of −800 to 0; image 200 always ends at min(max(t, 200), 100) =
            // 100.
            final float maxTranslateX = Math.max((frameWidth - imageWidth) / 2f, 0);
            final float maxTranslateY = Math.max((frameHeight - imageHeight) / 2f, 0);

            final float translateX = Math.max(tempMatrixValues[Matrix.MTRANS_X], frameWidth - imageWidth);
            final float translateY = Math.max(tempMatrixValues[Matrix.MTRANS_Y], frameHeight - imageHeight);

            tempMatrixValues[Matrix.MTRANS_X] = Math.min(translateX, maxTranslateX);
            tempMatrixValues[Matrix.MTRANS_Y] = Math.min(translateY, maxTranslateY);
        }

        // Only the diagonal scale entries are replaced, and both get the same value.
        tempMatrixValues[Matrix.MSCALE_X] = boundedScale;
        tempMatrixValues[Matrix.MSCALE_Y] = boundedScale;
        tempMatrix.setValues(tempMatrixValues);

        // When the clamped result equals the shown matrix, nothing is applied or reported.
        if (!tempMatrix.equals(matrix)) {
            // Compared against the shown matrix before it is updated, so the listener fires only
            // on real scale changes.
            if (onZoomChanged != null && boundedScale != currentScale())
                onZoomChanged.run(boundedScale != smallestScale);
            
            if (animated) {
                tempMatrix.setValues(tempMatrixValues);
                // The animation writes interpolated values straight into matrix, from its current
                // values to the clamped target.
                ImageViewMatrixAnimation matrixAnimation = new ImageViewMatrixAnimation(this, matrix, tempMatrix);
                matrixAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        change();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        changeEnded();
                        // Clears the finished animation from the view.
                        setAnimation(null);
                    }
                });

                startAnimation(matrixAnimation);
            } else {
                matrix.setValues(tempMatrixValues);
                setImageMatrix(matrix);
            }
        }
    }
    
    /**
     * @return Whether the ImageView is currently zoomed in
     */
    protected boolean zoomed() {
        // Exact float comparison with the fitted scale, so any other scale, including a smaller
        // one during a dismiss drag, counts as zoomed.
        return currentScale() != smallestScale;
    }
    
    protected float currentScale() {
        float[] values = new float[9];
        // Reads the shown matrix, which holds interpolated values while an animation runs.
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }
    
    protected PointF currentTranslation() {
        float[] values = new float[9];
        matrix.getValues(values);
        PointF translation = new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        return translation;
    }

    private boolean handleImageTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Stops a fling and snapshots the shown matrix as the base that every later move
                // in this gesture rebuilds from.
                cancelFling();
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());

                // Zoomed images pan; unzoomed ones become dismiss candidates only if a dismiss
                // listener exists, otherwise mode stays as it was and moves do nothing.
                if (zoomed()) {
                    mode = DRAG;
                    change();

                    lastXTouch = (int)event.getX();
                    lastYTouch = (int)event.getY();
                    
                    // Lets the first move give the touch back to the parent if the image already
                    // sits at the horizontal edge being dragged toward.
                    checkingEdges = true;
                    blockParentTouches(true);
                } else if (onDismiss != null) {
                    mode = DISMISS;
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger, even one of a pinch, ends the gesture.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == DISMISS) {
                    // Dismisses only after more than 20% of the frame height of vertical travel,
                    // e.g. over 160 px in an 800 px frame; otherwise the image animates back to
                    // its fit.
                    if (onDismiss != null && Math.abs(event.getY() - start.y) > frameHeight * 0.20f)
                        onDismiss.run();
                    else
                        reset(true);
                }
                mode = NONE;
                changeEnded();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    oldDist = spacing(event);
                    // Fingers 5 px apart or closer start no zoom, which keeps oldDist, the divisor
                    // of the zoom ratio, above 5.
                    if (oldDist > 5f) {
                        // Re-snapshots so the pinch builds on the current matrix, including any
                        // drag already made.
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                        
                        blockParentTouches(true);

                        change();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move rebuilds from the gesture-start snapshot, so offsets and ratios
                // measured from the start are applied once rather than accumulated.
                if (mode != NONE)
                    tempMatrix.set(savedMatrix);
                if (mode == DRAG) {
                    // pan
                    float xDistance = event.getX() - start.x;
                    float yDistance = event.getY() - start.y;
                    
                    // The edge test reads the cached values of the last applied position, and the
                    // check runs only until the first move with any nonzero distance.
                    if (checkingEdges && atHorizontalScrollEdge(xDistance))
                        blockParentTouches(false);
                    if (checkingEdges && (Math.abs(xDistance) > 0 || Math.abs(yDistance) > 0))
                        checkingEdges = false;
                    
                    tempMatrix.postTranslate(xDistance, yDistance);
                    modifyMatrixWithinBounds(false, false);

                    change();
                    
                    if (onScrollChanged != null) {
                        // Deltas are from the previous move event, truncated to whole pixels.
                        int deltaX = (int) (event.getX() - lastXTouch);
                        int deltaY = (int) (event.getY() - lastYTouch);
                        
                        if (deltaX != 0 || deltaY != 0)
                            onScrollChanged.run(deltaX, deltaY);
                    }
                    
                    lastXTouch = (int)event.getX();
                    lastYTouch = (int)event.getY();
                } else if (mode == DISMISS) {
                    float xChange = Math.abs(event.getX() - start.x);
                    float yChange = Math.abs(event.getY() - start.y);
                    
                    // Returning false for sideways or sub-10 px moves leaves the image untouched
                    // for this event.
                    if (xChange > yChange || yChange < 10)
                        // don't interrupt other gestures
                        return false;
                    
                    change();
                    
                    // Shrinks as the finger travels: in an 800 px frame, 100 px gives 1 − 200/800
                    // = 0.75 and alpha 191, and 400 px or more gives 0.
                    float scale = Math.max(1 - (yChange * 2 / frameHeight), 0);
                    if (getBackground() != null)
                        getBackground().setAlpha((int)Math.min(scale * 255, 255));
                    
                    tempMatrix.postTranslate(0f, event.getY() - start.y);
                    // Moves the image with the finger and shrinks it around the frame's horizontal
                    // center at the finger's height, with bounds skipped so it can go below the
                    // fit.
                    tempMatrix.postScale(scale, scale, frameWidth / 2.0f, event.getY());
                    modifyMatrixWithinBounds(false, true);
                } else if (mode == ZOOM) {
                    // zoom
                    float newDist = spacing(event);
                    if (newDist > 5f) {
                        // Ratio to the starting spacing, applied around the starting midpoint:
                        // fingers moving from 100 to 150 px apart scale the snapshot by 1.5.
                        float scale = newDist / oldDist;
                        tempMatrix.postScale(scale, scale, mid.x, mid.y); // zoom
                        modifyMatrixWithinBounds(false, false);
                    }    
                }
                break;
        }
        return true;
    }

    private boolean atHorizontalScrollEdge(float xDistance) {
        if (image == null)
            return true;
        
        // Reads the cached values, which still describe the last applied position when called on
        // the first move.
        float scale = tempMatrixValues[Matrix.MSCALE_X];
        float width = image.getWidth();
        
        float scaledWidth = width * scale;
        
        float xTrans = tempMatrixValues[Matrix.MTRANS_X];
        
        // At an edge when dragging right with the left edge already at or right of the view's
        // left, or dragging left with the right edge at or left of the view's right; frame 400,
        // width 1200, xTrans 0 and a rightward drag is an edge.
        boolean atEdge = xDistance > 0 && xTrans >= 0
                || xDistance < 0 && xTrans <= frameWidth - scaledWidth;
        return atEdge;
    }

    private void blockParentTouches(boolean shouldBlock)
    {
        ViewParent parent = getParent();
        // Blocking keeps the parent from stealing the gesture; unblocking lets it take over.
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(shouldBlock);
    }

    private void changeEnded() {
        // Called from up events and animation ends, so the guard delivers at most one end per
        // interaction.
        if (changing) {
            changing = false;

            if (onChangeEnd != null)
            {
                // Replaces any pending end so only the latest one can fire.
                if (changeEndRunnable != null) {
                    removeCallbacks(changeEndRunnable);
                    changeEndRunnable = null;
                }
                
                changeEndRunnable = () -> {
                    // Rechecks at run time; change also removes this runnable, so starting again
                    // within the 100 ms cancels that end and posts another start.
                    if (!changing && onChangeEnd != null) {
                        post(onChangeEnd);
                    }
                    changeEndRunnable = null;
                };

                postDelayed(changeEndRunnable, 100);
            }
        }
    }

    private void change() {
        // Called on every move and animation frame, so only the first call of an interaction posts
        // the start listener.
        if (!changing) {
            changing = true;
            
            if (changeEndRunnable != null) {
                removeCallbacks(changeEndRunnable);
                changeEndRunnable = null;
            }
            
            if (onChangeStart != null)
                post(onChangeStart);
        }
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, so the event must hold at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private Runnable onChangeStart = null;
    private Runnable onChangeEnd = null;
    private IRunnableWith<Boolean> onZoomChanged = null;
    private Runnable onDismiss = null;
    private IRunnableWith<PointF> onTapped = null;
    private IRunnableWith2<Integer,Integer> onScrollChanged = null;

    private Bitmap image;
    private int knownWidth, knownHeight;
    /**
     * matrix is the displayed transform, savedMatrix the snapshot a gesture rebuilds from,
     * tempMatrix the candidate, and the value array the candidate's values after the last bounds
     * pass.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private final Matrix tempMatrix = new Matrix();
    private final float[] tempMatrixValues = new float[9];

    private int mode = NONE;

    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private float oldDist = 1f;
    
    /**
     * Zero until the first successful reset.
     */
    private float smallestScale = 0;
    /**
     * Multiplier on the fitted scale, not an absolute scale.
     */
    public float maxScale = 8f;

    /**
     * Size used for the last fit; zero means no fit yet.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    
    /**
     * True from the first change until changeEnded; guards both start and end notifications.
     */
    private boolean changing = false;
    private Runnable changeEndRunnable = null;
    
    private Flinger flinger;
    private int lastXTouch, lastYTouch;
    private boolean checkingEdges = false;
    
    private void cancelFling() {
        if (flinger != null) {
            flinger.cancel();
            flinger = null;
        }
    }

    /**
     * Drives a fling frame by frame with an OverScroller that starts at offset 0, translating the
     * snapshot by the scroller's current offset.
     */
    private class Flinger implements Runnable
    {
        private final OverScroller scroller;
        private int lastX, lastY;

        public Flinger(Context context) {
            scroller = new OverScroller(context);
        }

        public void cancel() {
            scroller.forceFinished(true);
        }

        public void fling(float velocityX, float velocityY) {
            change();
            
            lastX = lastY = 0;
            savedMatrix.set(matrix);
            // The ±100000 limits leave the scroller free; the bounds pass decides where the image
            // stops.
            scroller.fling(0, 0, (int) velocityX, (int) velocityY, -100000, 100000, -100000, 100000, 0, 0);
        }

        @Override
        public void run() {
            change();

            if (scroller.isFinished()) {
                changeEnded();
                return;
            }
            
            // The offset is absolute from the fling start, so it is applied to the snapshot, not
            // the previous frame.
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();

                tempMatrix.set(savedMatrix);
                tempMatrix.postTranslate(newX, newY);

                // These are the values left by the previous frame's bounds pass.
                float oldTransX = tempMatrixValues[Matrix.MTRANS_X];
                float oldTransY = tempMatrixValues[Matrix.MTRANS_Y];

                modifyMatrixWithinBounds(false, false);

                // If clamping yields the same translation as last frame, the image has hit its
                // limits or stopped, so the fling ends early.
                if (oldTransX == tempMatrixValues[Matrix.MTRANS_X] && oldTransY == tempMatrixValues[Matrix.MTRANS_Y])
                {
                    scroller.forceFinished(true);

                    changeEnded();
                } else {
                    if (onScrollChanged != null)
                        onScrollChanged.run(newX - lastX, newY - lastY);

                    lastX = newX;
                    lastY = newY;

                    // Schedules the next step on the next animation frame.
                    postOnAnimation(this);
                }
            }
        }
    }

    // Detects double taps and fling motions to pan the image
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean handled = false;

            if (onTapped != null)
            {
                if (image != null) {
                    final PointF normalizedTapPoint = pixelsToNormalized(e.getX(), e.getY());

                    // Taps outside the bitmap are not forwarded but still count as handled.
                    if (normalizedTapPoint.x >= 0 &&
                            normalizedTapPoint.x < 1 &&
                            normalizedTapPoint.y >= 0 &&
                            normalizedTapPoint.y < 1) {
                        onTapped.run(normalizedTapPoint);
                    }
                }
                handled = true;
            }

            // An unzoomed tap dismisses when a listener exists, even after onTapped has run.
            if (!zoomed() && onDismiss != null) {
                onDismiss.run();
                handled = true;
            }

            return handled;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A zoomed image animates back to its fit; otherwise it doubles around the tap,
            // keeping that point under the finger, e.g. scale 0.4 becomes 0.8.
            if (zoomed()) {
                reset(true);
            } else {
                // savedMatrix holds the snapshot taken on the last touch-down.
                tempMatrix.set(savedMatrix);
                tempMatrix.postScale(2, 2, e.getX(), e.getY());
                
                modifyMatrixWithinBounds(true, false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Replaces any running fling; returning false lets handleImageTouch still process the
            // up event.
            cancelFling();

            flinger = new Flinger(getContext());
            flinger.fling(velocityX, velocityY);
            
            // Posting runs the first frame on the next message-loop pass.
            post(flinger);

            return false;
        }
    }
    
    /**
     * Interpolates all nine entries from start to target values copied at construction, writing
     * each frame into the start matrix, which is the view's own matrix, so scale and translation
     * reads follow the animation.
     */
    private class ImageViewMatrixAnimation extends Animation {
        private final ImageView target;
        private final Matrix from;
        private final float[][] v;

        ImageViewMatrixAnimation(ImageView target, Matrix fromMatrix, Matrix toMatrix) {
            this.target = target;
            this.from = fromMatrix;
            v = new float[3][9];

            fromMatrix.getValues(v[0]);
            toMatrix.getValues(v[1]);

            setDuration(500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            for (int i = 0; i < 9; i++)
                v[2][i] = v[0][i] + interpolatedTime * (v[1][i] - v[0][i]);

            from.setValues(v[2]);

            target.setImageMatrix(from);
            target.invalidate();

            // Keeps the interaction marked as changing on every frame.
            change();
        }
    }
}
