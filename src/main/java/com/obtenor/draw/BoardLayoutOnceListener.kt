/*
 * One-shot layout callback that schedules LoadViewTask on the root view and then unregisters
 * itself from the drawboard view. Opening a note through the app's own action waits 10 ms, and any
 * other intent waits 500 ms.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewTreeObserver

class BoardLayoutOnceListener internal constructor(internal val task: BoardInitTask) :ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val delay: Long = if(NoteConstants.INTENT_ACTION_OPEN_NOTE == task.listener.activity.intent.action) 10 else 500

        task.listener.activity.mRoot!!.postDelayed(LoadViewTask(this@BoardLayoutOnceListener), delay);

        val v: View = task.listener.activity.findViewById<View>(R.id.drawboard)
        v.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
