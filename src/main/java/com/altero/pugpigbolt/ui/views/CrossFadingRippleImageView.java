/*
 * Draws a ripple foreground over an image and cross-fades between images. The foreground is a
 * drawable held by this view, so its callback, state, bounds, hotspot and drawing are all handled
 * by the overrides below. crossFadeTo either blends the current image into a new one with a
 * TransitionDrawable, or fades the whole view in or out by animating its alpha over 200 ms.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.util.AnimatorListener;

public class CrossFadingRippleImageView extends AppCompatImageView
{
    /**
     * Kept apart from the image drawable and drawn after it in draw, so it appears on top.
     */
    private Drawable foreground;

    public CrossFadingRippleImageView(Context context)
    {
        // Delegates to the two-argument constructor, which already sets the ripple; this call sets
        // it a second time.
        this(context, null);
        setForeground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ripple_image, getContext().getTheme()));
    }

    public CrossFadingRippleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setForeground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ripple_image, getContext().getTheme()));
    }

    @Override
    public void setForeground(Drawable drawable)
    {
        // Passing the same drawable does nothing. An old drawable is detached and unscheduled so
        // it stops invalidating this view.
        if (foreground == drawable)
        {
            return;
        }
        if (foreground != null)
        {
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }

        foreground = drawable;

        if (drawable != null)
        {
            // With this view as the callback, ripple animations invalidate it. verifyDrawable must
            // accept the drawable, or those invalidations are ignored.
            drawable.setCallback(this);
            if (drawable.isStateful())
            {
                drawable.setState(getDrawableState());
            }
        }
        requestLayout();
        invalidate();
    }

    public void crossFadeTo(Drawable drawable)
    {
        if (drawable == null)
        {
            if (getVisibility() == VISIBLE)
            {
                // After the fade, the view is hidden, cleared and set back to alpha 1, so the next
                // fade-in starts from a known state.
                animate().alpha(0).setDuration(200).setListener(new AnimatorListener()
                {
                    @Override
                    public void onAnimationFinish()
                    {
                        setVisibility(INVISIBLE);
                        setImageDrawable(null);
                        setAlpha(1);
                    }
                });
            }
            else
            {
                setAlpha(1);
                setImageDrawable(null);
            }
        }
        else
        {
            Drawable currentDrawable = getDrawable();
            // If an earlier transition is still set, its last layer is the image on screen, so
            // transitions never nest.
            if (currentDrawable instanceof TransitionDrawable)
            {
                TransitionDrawable previous = (TransitionDrawable) currentDrawable;
                currentDrawable = previous.getDrawable(previous.getNumberOfLayers() - 1);
            }
            // A visible view with an image gets a two-layer 200 ms transition. Otherwise the new
            // image fades in from alpha 0.
            if (getVisibility() == VISIBLE && currentDrawable != null)
            {
                Drawable[] layers = {currentDrawable, drawable};
                TransitionDrawable td = new TransitionDrawable(layers);
                setImageDrawable(td);
                td.startTransition(200);
            }
            else
            {
                setImageDrawable(drawable);
                setAlpha(0);
                setVisibility(VISIBLE);
                // Setting a null listener removes any hide-on-finish listener left on the shared
                // animator by an earlier fade-out, which would otherwise hide the new image.
                animate().alpha(1).setDuration(200).setListener(null);
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        // Lets the framework accept invalidate and schedule calls from the foreground.
        return super.verifyDrawable(who) || who == foreground;
    }

    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) foreground.jumpToCurrentState();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Keeps the ripple's pressed and focused state in step with the view.
        if (foreground != null && foreground.isStateful())
        {
            foreground.setState(getDrawableState());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (foreground != null)
        {
            // The foreground bounds follow both the measured size and later size changes.
            foreground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foreground != null)
        {
            foreground.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (foreground != null) foreground.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The hotspot needs to move with the tap ripple
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            // Only ACTION_DOWN moves the hotspot.
            drawableHotspotChanged(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);
        if (foreground != null) foreground.setHotspot(x, y);
    }
}
