/*
 * One-shot global layout callback. Once the float menu has been laid out, it shifts the menu by
 * half its size, starts animationSetIn and re-enables floatButton when that animation ends.
 */
package com.obtenor.board.file.activity

import android.animation.Animator
import android.view.ViewTreeObserver

internal class FloatMenuLayoutListener(private val activity: BookshelfActivity)
    : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener removes itself first, so the shift and the animation run on the first
        // layout pass only and not on every relayout.
        activity.floatMenuLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Width and height are known only after layout. For example, a 300px-wide menu is shifted
        // 150px along X.
        activity.floatMenuLayout!!.translationX = (activity.floatMenuLayout!!.width / 2).toFloat()
        activity.floatMenuLayout!!.translationY = (activity.floatMenuLayout!!.height / 2).toFloat()

        activity.animationSetIn!!.start()
        activity.animationSetIn!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                activity.floatButton!!.isEnabled = true
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }
}
