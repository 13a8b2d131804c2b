/*
 * Image button that shrinks to 90% scale while pressed and dims its image when disabled; the
 * overridden setPressed and setEnabled hook the framework's state changes, and changeScale runs
 * the scale animation.
 */
package com.altero.pugpigaudio.ui.views

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageButton

class AudioImageButton : AppCompatImageButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        changeScale(if (pressed) 0.9f else 1.0f)
    }

    private fun changeScale(size: Float) {
        // Each animator is given only a target value, so it runs from the current scale; a quick
        // release animates back from wherever the shrink had reached.
        val scaleDownX = ObjectAnimator.ofFloat(this, "scaleX", size)
        val scaleDownY = ObjectAnimator.ofFloat(this, "scaleY", size)
        scaleDownX.duration = 10
        scaleDownY.duration = 10
        val scaleDown = AnimatorSet()
        scaleDown.play(scaleDownX).with(scaleDownY)

        scaleDown.start()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // 0x3F out of 0xFF leaves the image at about a quarter opacity; imageAlpha dims only the
        // drawable, not the button background.
        imageAlpha = if (enabled) 0xFF else 0x3F
    }

}
