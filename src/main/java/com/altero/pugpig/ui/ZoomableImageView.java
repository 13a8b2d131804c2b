/*
 * Shows a bitmap through an image matrix so the user can drag and pinch-zoom it when zoomed, and
 * swipe it vertically or single-tap it to dismiss when it sits at its fit scale. Each touch goes
 * first to a GestureDetector for double and single taps, and then to handleImageTouch. That method
 * builds a candidate transform in tempMatrix from savedMatrix and passes it to
 * modifyMatrixWithinBounds, which clamps scale and translation, records imageRect, reports the
 * zoom state, and applies or animates the result. reset computes the fit scale from the parent's
 * size, so the view needs a ViewGroup parent before a bitmap is set. changeStarted and changeEnded
 * bracket each gesture or animation and fire the start and end callbacks.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpig.util.RunnableWith;

public class ZoomableImageView extends AppCompatImageView {
    /**
     * Touch modes. DISMISS is chosen when the image is at its fit scale, so a vertical swipe
     * shrinks and fades the image instead of panning it.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int DISMISS = 3;
    
    private Runnable onChangeStart = null;
    private Runnable onChangeEnd = null;
    private RunnableWith<Boolean> onZoomChanged = null;
    private Runnable onDismiss = null;

    /**
     * matrix is the transform shown on screen. savedMatrix copies it when a gesture starts, so
     * each move is computed from the gesture's origin and is not accumulated.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    
    /**
     * Scratch transform and its nine unpacked values for each candidate change; zoomed() reads the
     * scale from tempMatrixValues, so these values also hold the last computed state.
     */
    private Matrix tempMatrix = new Matrix();
    private float[] tempMatrixValues = new float[9];

    private int mode = NONE;

    /**
     * start is the first pointer's down position, mid is the centre between two pointers at pinch
     * start, and oldDist is their spacing then; a pinch scales by the current spacing divided by
     * oldDist.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;

    /**
     * smallestScale is the fit-to-frame scale set by reset; it is the lower bound for zooming, and
     * eight times it is the upper bound.
     */
    private float smallestScale = 0.0f;
    private float frameWidth = 0, frameHeight = 0;

    /**
     * True from changeStarted until changeEnded, so onChangeStart fires once for each burst of
     * changes.
     */
    private boolean changing = false;

    /**
     * Position and scaled size of the image in the frame after the last applied transform; null
     * until the first one.
     */
    private Rect imageRect = null;
    private Bitmap image;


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

    /**
     * Reports every event as consumed so the view keeps receiving the rest of each gesture, even
     * when the touch listener returned false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    public Rect imageRect() {
        return imageRect;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // Setting the same bitmap again keeps the current zoom and pan; only a different bitmap
        // resets to the fit scale.
        if (bm != image) {
            image = bm;
            reset(false);
        }
    }

    public void setOnChangeEnd(Runnable onChangeEnd) {
        this.onChangeEnd = onChangeEnd;
    }

    public void setOnChangeStart(Runnable onChangeStart) {
        this.onChangeStart = onChangeStart;
    }

    public void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public void setOnZoomChanged(RunnableWith<Boolean> onZoomChanged) {
        this.onZoomChanged = onZoomChanged;
    }

    /**
     * Ignored so that the MATRIX scale type set in init stays; init calls super directly to get
     * past this override.
     */
    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Should not change
    }

    /**
     * Does nothing unless a change is in progress, so an ACTION_UP followed by an animation end
     * cannot queue a second callback.
     */
    private void changeEnded() {
        if (changing) {
            changing = false;
            postDelayed(() -> {
                // Wait one second since we don't want lots of short scale changes
                // coming one after another - we want just one. So wait for a second,
                // to see if another has come, and then post onChangeEnd, which can
                // be ignored if another has come
                if (!changing) {
                    if (onChangeEnd != null) { post(onChangeEnd); }
                }
            }, 1000);
        }
    }

    /**
     * Fires only on the switch into the changing state; the callback is posted, so it runs after
     * the current event handling.
     */
    private void changeStarted() {
        if (!changing) {
            changing = true;
            if (onChangeStart != null) { post(onChangeStart); }
        }
    }

    private boolean handleImageTouch(MotionEvent event) {
        // Masking removes the pointer index, so second-finger down and up events match their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                // At fit scale a drag is treated as a dismiss attempt; when zoomed it pans.
                if (!zoomed()) {
                    mode = DISMISS;
                } else {
                    mode = DRAG;
                    changeStarted();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // A pinch starts only if the pointers are more than 5 px apart, which keeps the
                // later division by oldDist away from tiny values.
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    changeStarted();
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture. In DISMISS mode, vertical travel over 20% of
            // the frame height dismisses: in a 1000 px frame, release at 250 px dismisses and 150
            // px animates back through reset(true).
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == DISMISS) {
                    if (onDismiss != null && Math.abs(event.getY() - start.y) > frameHeight * 0.2f) {
                        onDismiss.run();
                    } else {
                        reset(true);
                    }
                }
                mode = NONE;
                changeEnded();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move restarts from savedMatrix, so the translation is the total offset
                // since the down event.
                tempMatrix.set(savedMatrix);
                if (mode == DRAG) {
                    tempMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    modifyMatrixWithinBounds(false, false);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 5f) {
                        float scale = newDist / oldDist;
                        tempMatrix.postScale(scale, scale, mid.x, mid.y);
                        modifyMatrixWithinBounds(false, false);
                    }
                } else if (mode == DISMISS) {
                    // Mostly horizontal movement, or vertical movement under 10 px, leaves the
                    // event unhandled and the image unchanged.
                    if (Math.abs(event.getX() - start.x) > Math.abs(event.getY() - start.y)) return false;
                    else if (Math.abs(event.getY() - start.y) < 10) return false;
                    else {
                        changeStarted();
                        // Shrinks with vertical distance as 1 - 2|dy|/frameHeight, floored at 0;
                        // dy 100 in a 1000 px frame gives 0.8 and alpha 204, and at half the
                        // height the image reaches zero size.
                        float scale = Math.max(1 - ((Math.abs(event.getY() - start.y) * 2) / frameHeight), 0);
                        getBackground().setAlpha((int)Math.min(scale * 255, 255));
                        tempMatrix.postTranslate(0, event.getY() - start.y);
                        // Scaling about the horizontal centre and the finger's y keeps the image
                        // under the finger.
                        tempMatrix.postScale(scale, scale, frameWidth / 2, event.getY());
                        // object=true skips the lower scale bound and the translation clamp, so
                        // the image can shrink below fit and move off-centre.
                        modifyMatrixWithinBounds(false, true);
                    }
                }

                break;
        }

        return true;
    }

    private void init() {
        super.setScaleType(ImageView.ScaleType.MATRIX);
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // handleImageTouch runs only when the detector reports the event unhandled.
        setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event) || handleImageTouch(event));
    }

    /**
     Gets a point halfway between the two pointers
     @param point The point halfway between (out param)
     @param event The MotionEvent to get the points from
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Turns tempMatrix into the next displayed transform. animated chooses tweening over an
     * immediate set, and object selects the unclamped dismiss behaviour.
     */
    private void modifyMatrixWithinBounds(boolean animated, boolean object) {
        tempMatrix.getValues(tempMatrixValues);

        // A candidate above eight times the fit scale is dropped and the current matrix stays;
        // with fit 0.5, any scale over 4.0 is rejected.
        if (tempMatrixValues[Matrix.MSCALE_X] > smallestScale * 8) return; // too big
        float scale = object ? tempMatrixValues[Matrix.MSCALE_X] : Math.max(tempMatrixValues[Matrix.MSCALE_X], smallestScale);
        float scaledWidth = image.getWidth() * scale;
        float scaledHeight = image.getHeight() * scale;

        if (!object) {
            // Narrower than the frame means centred: with frame 1000 and image 600, tx is clamped
            // to max(tx,400) and then to min(…,200), so it is 200. Wider means no gap at the
            // edges: with image 1500, tx stays in [-500, 0].
            float maxTx = Math.max((frameWidth - scaledWidth) / 2, 0);
            float maxTy = Math.max((frameHeight - scaledHeight) / 2, 0);

            tempMatrixValues[Matrix.MTRANS_X] = Math.min(Math.max(tempMatrixValues[Matrix.MTRANS_X], frameWidth - scaledWidth), maxTx);
            tempMatrixValues[Matrix.MTRANS_Y] = Math.min(Math.max(tempMatrixValues[Matrix.MTRANS_Y], frameHeight - scaledHeight), maxTy);
        }

        // The clamped scale is written to both axes, which keeps the aspect ratio.
        tempMatrixValues[Matrix.MSCALE_X] = scale;
        tempMatrixValues[Matrix.MSCALE_Y] = scale;

        tempMatrix.setValues(tempMatrixValues);

        // An unchanged transform triggers no callback, rect update or animation.
        if (tempMatrix.equals(matrix)) return;

        imageRect = new Rect(tempMatrixValues[Matrix.MTRANS_X], tempMatrixValues[Matrix.MTRANS_Y], (float)Math.ceil(scaledWidth), (float)Math.ceil(scaledHeight));

        // zoomed() now reads the new scale from tempMatrixValues, so the listener gets the
        // post-change state.
        if (onZoomChanged != null) {
            onZoomChanged.run(zoomed());
        }

        if (animated) {
            tempMatrix.setValues(tempMatrixValues);
            // The animation writes into matrix itself, so matrix ends equal to the target when it
            // finishes.
            Animation animation = new ImageViewMatrixAnimation(this, matrix, tempMatrix);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation a) { changeStarted(); }
                public void onAnimationRepeat(Animation a) { }
                public void onAnimationEnd(Animation a) { changeEnded(); }
            });
            startAnimation(animation);
        } else {
            matrix.setValues(tempMatrixValues);
            setImageMatrix(matrix);
        }
    }

    /**
     * Fits the whole image: a relatively wider image fits the width. An image of 2000×1000 in a
     * frame of 1000×1500 gets scale 0.5, which is 1000×500, and the clamp centres it at ty 500.
     */
    private void reset(boolean animated) {
        // Get the viewport size
        ViewGroup parent = (ViewGroup)getParent();
        Rect viewport = new Rect(0, 0, parent.getWidth(), parent.getHeight());
        frameWidth = viewport.size.width;
        frameHeight = viewport.size.height;

        // Work out the scale required to fit
        float imageAspect = (float)image.getHeight() / image.getWidth();
        float viewAspect = frameHeight / frameWidth;

        // Set the zoom so that the whole image fits the screen
        float scale = imageAspect < viewAspect ? frameWidth / image.getWidth() : frameHeight / image.getHeight();

        tempMatrix.reset();
        tempMatrix.postScale(scale, scale);

        smallestScale = scale;
        // Restores full background opacity after any fading from a dismiss swipe.
        getBackground().setAlpha(255);

        // Translation starts at zero; the clamp in modifyMatrixWithinBounds centres the image.
        modifyMatrixWithinBounds(animated, false);
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    private boolean zoomed() {
        // Exact comparison with the fit scale; any other scale, including one below fit, counts as
        // zoomed.
        return tempMatrixValues[Matrix.MSCALE_X] != smallestScale;
    }


    /**
     * Interpolates all nine matrix values linearly from the start matrix to the end matrix over
     * 500 ms, writing each step into the from matrix object; v[2] is the per-frame scratch row.
     */
    private class ImageViewMatrixAnimation extends Animation {
        private ImageView target;
        private Matrix from;
        private float[][] v = new float[3][9];

        public ImageViewMatrixAnimation(ImageView target, Matrix from, Matrix to) {
            this.target = target;
            this.from = from;
            from.getValues(v[0]);
            to.getValues(v[1]);
            setDuration(500);
        }

        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            for (int i = 0; i < 9; i++)
                v[2][i] = v[0][i] + (v[1][i] - v[0][i]) * interpolatedTime;

            from.setValues(v[2]);
            target.setImageMatrix(from);
            target.invalidate();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (zoomed()) {
                reset(true);
            } else {
                tempMatrix.set(savedMatrix);
                tempMatrix.postScale(2.0f, 2.0f, e.getX(), e.getY());
                modifyMatrixWithinBounds(true, false);
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!zoomed()) {
                if (onDismiss != null) {
                    onDismiss.run();
                }
                return true;
            }

            return false;
        }
    }
}
