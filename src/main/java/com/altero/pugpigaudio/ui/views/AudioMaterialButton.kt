/*
 * Material button that fades the whole view to 25% opacity when disabled and back to full opacity
 * when enabled.
 */
package com.altero.pugpigaudio.ui.views

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.button.MaterialButton

class AudioMaterialButton : MaterialButton {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // View alpha is used, so text, icon and background fade together.
        alpha = when (enabled) {
            true -> 1f
            false -> 0.25f
        }
    }
}
