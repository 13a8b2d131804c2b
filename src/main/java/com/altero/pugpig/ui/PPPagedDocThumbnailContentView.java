/*
 * Draws a horizontal row of page thumbnails for the pages that fall within this view's bounds,
 * skipping the currently selected thumb. Page size, spacing, padding, thumb count and bitmaps all
 * come from the PPPagedDocThumbnailControl passed to setControl, which must be set before the
 * first draw. A page without a bitmap is drawn as a white rectangle.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

public class PPPagedDocThumbnailContentView extends View {
    private PPPagedDocThumbnailControl _control;
    /**
     * The Paint and Rect are reused across draws so that onDraw does not allocate them. reuseRect
     * always returns the same tempRect, so only one rectangle is live at a time.
     */
    private final Paint tempContext = new Paint();
    private final Rect tempRect = new Rect();

    public PPPagedDocThumbnailContentView(Context context) {
        super(context);
    }
    public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void drawImage(Bitmap diskImage, Rect frame, Canvas context, Paint paint) {
        if (diskImage != null) {
            // A bitmap is drawn at its own pixel size, replacing the width and height the caller
            // put in the frame; only the origin is kept.
            frame.size = new Size(diskImage.getWidth(), diskImage.getHeight());
            BitmapUtils.drawInRect(diskImage, frame, context);
        } else {
            paint.setARGB(255, 255, 255, 255);
            RectF area = new RectF(frame.origin.x, frame.origin.y, frame.origin.x + frame.size.width, frame.origin.y + frame.size.height);
            context.drawRect(area, paint);
        }
    }

    private Rect reuseRect(float x, float y, float width, float height) {
        Rect result = tempRect;
        result.origin.x = x;
        result.origin.y = y;
        result.size.width = width;
        result.size.height = height;
        return result;
    }

    private static Paint cachedFade;
    /**
     * Shared by every instance. The starting value of -1 makes the first draw build the gradient
     * paint.
     */
    private static float cachedHeight = -1;

    @Override
    protected void onDraw(Canvas context) {
        Rect bounds = reuseRect(getLeft(), getTop(), getWidth(), getHeight());

        Size imageSize = _control.pageSize();

        // offsetX is the position along the strip that this view's left edge maps to, and offsetY
        // centres the page height vertically.
        float offsetX = bounds.origin.x - _control.leftHorizontalPadding() + _control.pageSeparation().left;
        float offsetY = (bounds.size.height - imageSize.height) * 0.5f;

        // The bottom 10% of the page height is reserved for a shadow, so thumbs are drawn at 90%
        // of the page height.
        float shadowHeight = imageSize.height * 0.1f;

        float scaledWidth = _control.fullWidth();
        // Example: fullWidth 100, offsetX 250 and a 300-wide view give minIndex 2 and maxIndex
        // ceil(5.5) = 6. Thumbs 2 to 5 are visited, and thumb 2 starts at x = -50.
        int minIndex = (int)Math.floor(offsetX / scaledWidth);
        int maxIndex = (int)Math.ceil((offsetX + bounds.size.width) / scaledWidth);

        float imageHeight = imageSize.height - shadowHeight;

        float width = imageSize.width;

        final Paint paint = tempContext;
        paint.reset();

        if (cachedFade == null) {
            cachedFade = new Paint();
        }

        if (cachedHeight != (float)shadowHeight) {
            // Rebuild the linear gradient fade mask only when the shadow height changes

            cachedFade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            LinearGradient gradient = new LinearGradient(0.0f, 0.0f,
                    0.0f, (float)shadowHeight,
                    0x40ffffff, 0x00ffffff,
                    Shader.TileMode.CLAMP);
            cachedFade.setShader(gradient);

            cachedHeight = shadowHeight;
        }

        for (int imageIndex = minIndex; imageIndex < maxIndex; ++imageIndex) {
            // Skip thumbs out of range and the current thumb
            if (imageIndex < 0 ||
                    imageIndex >= _control.numberOfThumbs() ||
                    imageIndex == _control.thumbNumber()) {
                continue;
            }

            Bitmap diskImage = _control.thumbImageForThumbNumber(imageIndex);

            // This overwrites bounds, which shares tempRect, so bounds must not be read once the
            // loop has started.
            Rect frame = reuseRect(imageIndex * scaledWidth - offsetX, offsetY, width, imageHeight);

            drawImage(diskImage, frame, context, paint);
        }
    }

    public void setControl(PPPagedDocThumbnailControl control) {
        _control = control;
    }
}
