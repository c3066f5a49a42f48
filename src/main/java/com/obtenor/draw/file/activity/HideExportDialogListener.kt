/*
 * Sets the given view group to GONE once an animation ends, so a hide animation plays out before
 * the view leaves the layout.
 */
package com.obtenor.draw.file.activity

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation

class HideExportDialogListener(private val view: ViewGroup) : Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {

    }

    override fun onAnimationStart(animation: Animation) {

    }
}
