/*
 * Toggles the page-preview panel. Each click flips the page button's activated state and slides
 * the panel in from the left or back out over 150 ms. PreviewToolbarAnimationListener completes
 * the step when the slide ends, reading isOut to know the direction.
 */
package com.obtenor.draw

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation

internal class PreviewToolbarClickListener (val activity: PadActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.mPageButton!!.isActivated = !activity.mPageButton!!.isActivated

        // A width of 0 means the layout has not been measured yet. In that case the preview image
        // height dimension is used in portrait and the width dimension in landscape.
        var width = activity.notePageLayout.width
        if (width == 0) {
            width = if (activity.isVerticalScreen) activity.resources.getDimension(R.dimen.preview_image_height).toInt() else activity.resources.getDimension(R.dimen.preview_image_width).toInt()
        }

        val translate: TranslateAnimation
        if (activity.mPageButton!!.isActivated) {
            // The panel is made visible before sliding in. Hiding after a slide out is left to the
            // animation listener, so the panel stays visible while it moves.
            activity.notePageLayout.visibility = View.VISIBLE
            translate = TranslateAnimation(-width.toFloat(), 0f, 0f, 0f)
            // isOut must be set here, before the animation starts, because the end listener
            // branches on it.
            activity.isOut = false
            translate.interpolator = DecelerateInterpolator()
        } else {
            translate = TranslateAnimation(0f, -width.toFloat(), 0f, 0f)
            activity.isOut = true
            translate.interpolator = AccelerateInterpolator()
        }
        translate.duration = 150
        translate.setAnimationListener(PreviewToolbarAnimationListener(this))
        activity.notePageLayout.startAnimation(translate)
    }
}
