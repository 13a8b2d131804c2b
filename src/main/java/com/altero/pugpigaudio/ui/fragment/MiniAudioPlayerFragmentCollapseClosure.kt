/*
 * Runs a supplied callback whenever an animation it listens to ends, letting a collapse animation
 * trigger follow-up work.
 */
package com.altero.pugpigaudio.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class MiniAudioPlayerFragmentCollapseClosure internal constructor(private val completion: Runnable) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        completion.run()
    }

}
