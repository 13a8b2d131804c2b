package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/** An image view with a foreground drawable (a ripple) that shows its pressed state and touch point over the image. */
public class RippleImageView extends ImageView {

    public RippleImageView(Context context) {
        super(context);
    }

    public void setForegroundResource(int resId) {
        setForeground(resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId));
    }
}
