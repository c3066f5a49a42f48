/*
 * On the next layout pass, schedules loading of the intent's file on the root view and then
 * unregisters itself.
 */
package com.obtenor.board

import android.view.View
import android.view.ViewTreeObserver

class ReadyLayoutListener(val outer : BoardPermissionTask) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The open-note action waits 10 ms, and every other action waits 500 ms.
        val delay = if (NoteConstants.INTENT_ACTION_OPEN_NOTE == outer.outer.activity.intent.action) {
            10L
        } else {
            500L
        }
        outer.outer.activity.mRoot!!.postDelayed(LoadViewFileRunnable(this),delay)//wait layout done
        // Unregisters itself after scheduling the load.
        val drawboard = outer.outer.activity.findViewById<View>(R.id.drawboard)
        //remove OnGlobalLayoutListener
        drawboard.getViewTreeObserver().removeOnGlobalLayoutListener(this)
    }

}
