/*
 * Material button that dims the whole view to quarter opacity when disabled and restores it when
 * enabled.
 */
package com.altero.pugpigaudio.ui.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

public class AudioControlMaterialButton extends MaterialButton {
    public AudioControlMaterialButton(@NonNull Context context) {
        super(context);
    }

    public AudioControlMaterialButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioControlMaterialButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // View alpha runs 0 to 1 and covers background, text and icon together; 0.25 matches the
        // 63/255 used by the image button.
        setAlpha(enabled ? 1.0f : 0.25f);
    }
}
