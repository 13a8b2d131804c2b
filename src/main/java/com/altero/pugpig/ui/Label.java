/*
 * Label is a text view that draws its own text: onDraw builds a new Layout on every call through
 * getLayoutForWidth, which uses a single-line BoringLayout when maxLines is 1 and the text
 * qualifies, and otherwise a StaticLayout that reports no more than maxLines lines. Max lines,
 * rotation and shadow settings are kept in this class's own fields, and the overridden getters
 * return those fields. Rotation takes effect only inside onDraw. Padding and typeface can also be
 * read and written as EdgeInsets and Font values.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class Label extends AppCompatTextView {
    /**
     * Layout.draw chooses which lines to draw through getLineCount and getLineForVertical, so
     * clamping both of them stops any line past maxLines from being drawn.
     */
    private static class MultipleLineLayout extends StaticLayout {
        private MultipleLineLayout(Label label, int width) {
            super(label.rawGetText(), label.getPaint(), width, label.getAlignment(), 1.0f, 0.0f, true);
            maxLines = label.getMaxLines();
            // A maxLines of 0 is the field's value until setMaxLines is called, and it is read
            // here as no limit.
            if (maxLines == 0) maxLines = Integer.MAX_VALUE;
        }
        @Override
        public int getLineCount() {
            int n = super.getLineCount();
            if (n > maxLines) n = maxLines;
            return n;
        }
        @Override
        public int getLineForVertical(int vertical) {
            int line = super.getLineForVertical(vertical);
            if (line >= maxLines) line = maxLines - 1;
            return line;
        }
        private int maxLines;
    }
    private static class SingleLineLayout extends BoringLayout {
        private SingleLineLayout(Label label, int width, Metrics metrics) {
            // The label's ellipsize mode is applied at the full layout width, so text wider than
            // the view is truncated on its single line.
            super(label.rawGetText(), label.getPaint(), width, label.getAlignment(), 1.0f, 0.0f, metrics, true, label.getEllipsize(), width);
        }
        private static Metrics metrics(Label label) {
            // This is null unless maxLines is exactly 1 and isBoring accepts the text, and a null
            // result makes getLayoutForWidth use MultipleLineLayout.
            return label.maxLines == 1 ? isBoring(label.rawGetText(), label.getPaint()) : null;
        }
    }
    public Label(Context context) {
        super(context);
    }
    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public Label(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private Layout.Alignment getAlignment() {
        // Only the horizontal bits count: an exact CENTER_HORIZONTAL centres the text, an exact
        // RIGHT aligns it opposite, and every other value aligns it normally.
        int gravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (gravity) {
            case Gravity.CENTER_HORIZONTAL: return Layout.Alignment.ALIGN_CENTER;
            case Gravity.RIGHT:             return Layout.Alignment.ALIGN_OPPOSITE;
            default:                        return Layout.Alignment.ALIGN_NORMAL;
        }
    }
    public EdgeInsets getEdgeInsets() {
        // EdgeInsets takes its arguments in the order top, left, bottom, right, which is not the
        // order setPadding uses.
        return new EdgeInsets(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
    }
    public float getExpectedHeight(int lines) {
        // Zero lines means unlimited, so there is no height bound.
        if (lines == 0) return Float.MAX_VALUE;
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        // This adds the room above the ascent and below the descent. For example, top -20, ascent
        // -16, descent 4 and bottom 6 give 4 + 2 = 6, so 2 lines at a line height of 20 give
        // ceil(46) = 46.
        float f = metrics.ascent - metrics.top + metrics.bottom - metrics.descent;
        return (float)Math.ceil(lines * getLineHeight() + f);
    }
    public Font getFont() {
        return new Font(getTypeface(), getTextSize());
    }
    public Layout getLayoutForWidth(int width) {
        BoringLayout.Metrics metrics = SingleLineLayout.metrics(this);
        return metrics != null ? new SingleLineLayout(this, width, metrics) : new MultipleLineLayout(this, width);
    }
    @Override
    public int getMaxLines() {
        return maxLines;
    }
    @Override
    public float getRotation() {
        return rotation;
    }
    @Override
    public int getShadowColor() {
        return shadowColor;
    }
    @Override
    public float getShadowDx() {
        return shadowDx;
    }
    @Override
    public float getShadowDy() {
        return shadowDy;
    }
    @Override
    public float getShadowRadius() {
        return shadowRadius;
    }
    @Override
    public String getText() {
        // This returns a plain String without spans, while layouts use rawGetText so that styling
        // is kept.
        return super.getText().toString();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // The layout draws with the shared paint, so the current text colour has to be copied onto
        // it before every draw.
        getPaint().setColor(getCurrentTextColor());
        canvas.save();
        int left = getPaddingLeft(), top = getPaddingTop(), right = getPaddingRight();
        int w;
        if (rotation == 0) {
            w = getWidth() - left - right;
        } else {
            // rotated text lays out along the view's height
            w = getHeight() - left - right;
            // When rotated, the origin moves to (view width - paddingTop, paddingLeft). For
            // example, a width of 100, paddingTop 10 and paddingLeft 5 translate to (90, 5) before
            // the rotation.
            int ol = getWidth() - top;
            top = left;
            left = ol;
        }
        // A negative width, which happens when the padding is larger than the view, is clamped to
        // 0.
        Layout layout = getLayoutForWidth(w < 0 ? 0 : w);
        canvas.translate(left, top);
        canvas.rotate(rotation);
        layout.draw(canvas);
        // Restoring undoes the translate and rotate so that later drawing on this canvas is not
        // affected.
        canvas.restore();
    }
    protected CharSequence rawGetText() {
        return super.getText();
    }
    public void setEdgeInsets(EdgeInsets edgeInsets) {
        setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right, edgeInsets.bottom);
    }
    public void setFont(Font font) {
        setTypeface(font.typeface);
        // The size is set in pixels because getTextSize, which feeds getFont, also returns pixels,
        // so a Font can be passed back and forth without change.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }
    @Override
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }
    @Override
    public void setRotation(float rotation) {
        // The value is only stored and is not passed to View.setRotation, so only the text drawn
        // in onDraw is rotated and the view's bounds are not.
        this.rotation = rotation;
    }
    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        // The fields are stored before the superclass call so that the overridden getters return
        // these values.
        super.setShadowLayer(radius, dx, dy, color);
    }
    private int maxLines;
    private float rotation;
    private int shadowColor;
    private float shadowDx;
    private float shadowDy;
    private float shadowRadius;
}
