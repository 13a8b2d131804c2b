/*
 * Image button that fades its image when disabled and restores it when enabled.
 */
package com.altero.pugpigaudio.ui.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class AudioControlImageButton extends AppCompatImageButton {
    public AudioControlImageButton(Context context) {
        super(context);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Image alpha runs 0 to 255, so 63 is about 25% opaque; only the image fades, and the
        // background keeps its look.
        setImageAlpha(enabled ? 255 : 63);
    }
}
