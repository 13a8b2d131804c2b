/*
 * A progress bar with a centred one-line text label on top, whose track and background can be
 * drawn with rounded corners. The corner radius, track colour and background colour are
 * remembered, so changing the radius redraws both drawables with the new shape. Progress, text,
 * font and text colour are passed straight to the inner progress view or label.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PPProgressView extends RelativeLayout {

    /**
     * 0xffffffff is -1 as an int, so setCornerRadius treats these defaults the same as no colour
     * set and skips re-applying them.
     */
    private int trackColor = 0xffffffff;
    private int backgroundColor = 0xffffffff;
    private int cornerRadius;

    private ProgressView _progressView;
    private TextView _label;

    public PPProgressView(Context context) {
        super(context);
        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All constructors share this setup; attributes passed to them are not read here.
     */
    private void init(Context context) {

        _progressView = new ProgressView(context);
        _progressView.setTag(5);
        _progressView.setLayoutParams(new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(_progressView);

        _label = new TextView(context);
        _label.setBackgroundColor(Color.TRANSPARENT);
        // A single line ending in an ellipsis keeps long text from wrapping inside the bar.
        _label.setMaxLines(1);
        _label.setEllipsize(TextUtils.TruncateAt.END);
        _label.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams labelLP = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLP.addRule(CENTER_IN_PARENT);

        _label.setLayoutParams(labelLP);

        addView(_label);
    }

    public void setAllCaps(boolean allCaps) {
        _label.setAllCaps(allCaps);
    }

    /**
     * Stores the colour so setCornerRadius can redraw it, and draws a rounded shape when a radius
     * is set, else a plain colour.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (cornerRadius > 0) {
            // Custom shape with every corner rounded
            float r = cornerRadius;
            // RoundRectShape takes an x and y radius for each of the four corners, hence eight
            // equal values.
            float[] radii = { r, r, r, r, r, r, r, r };
            ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
            drawable.getPaint().setColor(backgroundColor);
            setBackground(drawable);
        }
        else {
            super.setBackgroundColor(backgroundColor);
        }
    }

    public void setCornerRadius(int cornerRadius) {
        // Setting the same radius again does nothing.
        if (cornerRadius != this.cornerRadius) {
            this.cornerRadius = cornerRadius;

            if (trackColor != -1) { setTrackImage(trackColor); }
            if (backgroundColor != -1) { setBackgroundColor(backgroundColor); }
        }
    }

    public void setFont(Font font) {
        // The font size is applied in raw pixels, not scaled units.
        _label.setTypeface(font.typeface);
        _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public void setProgress(float progress) {
        _progressView.setProgress(progress);
    }

    public void setText(String text) {
        _label.setText(text);
    }

    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    /**
     * Builds the fill drawn for progress, rounded to match the background when a radius is set.
     */
    public void setTrackImage(int trackColor) {
        this.trackColor = trackColor;
        ShapeDrawable drawable;
        if (cornerRadius > 0) {
            // Custom shape with every corner rounded
            float r = cornerRadius;
            final float[] radii = { r, r, r, r, r, r, r, r };
            drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        }
        else {
            drawable = new ShapeDrawable(new RectShape());
        }
        drawable.getPaint().setColor(trackColor);

        // The clip drawable shows only a horizontal part of the fill starting at the left edge,
        // sized by its level.
        ClipDrawable clipDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        _progressView.setProgressDrawable(clipDrawable);
    }

}
