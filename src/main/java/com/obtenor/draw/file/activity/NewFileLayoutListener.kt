/*
 * Waits for the floating menu's layout so its size is known, then offsets it by half its width and
 * height, plays the in-animation and enables the float button once that animation ends.
 */
package com.obtenor.draw.file.activity

import android.animation.Animator
import android.view.ViewTreeObserver

class NewFileLayoutListener(val activity: BookshelfActivity) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first so the offset and animation run once, not on every later layout pass.
        activity.floatMenuLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.floatMenuLayout!!.translationX = (activity.floatMenuLayout!!.width / 2).toFloat()
        activity.floatMenuLayout!!.translationY = (activity.floatMenuLayout!!.height / 2).toFloat()
        activity.animationSetIn!!.start()
        activity.animationSetIn!!.addListener(object : Animator.AnimatorListener {

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                activity.floatButton!!.isEnabled = true
            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
    }
}
