/*
 * Animation listener that sets the given ViewGroup to GONE when the animation ends, so it stops
 * taking layout space. Start and repeat are ignored.
 */
package com.obtenor.board.file.activity

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation

internal class HideExportAnimationListener(private val v: ViewGroup)
    : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        v.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {

    }

    override fun onAnimationStart(animation: Animation) {

    }

}
