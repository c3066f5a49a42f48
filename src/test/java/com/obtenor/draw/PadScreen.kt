package com.obtenor.draw

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.obtenor.paint.PanelManager

/**
 * The drawing screen as a user reaches it: a fresh install started from the launcher, the policy
 * agreed, and the start screen's drawing screen open on its note.
 */
class PadScreen {
    val host = AppHost()
    val pad: PadActivity

    init {
        AppState.freshInstall()
        host.launch()
        host.click("ok")
        pad = host.top as PadActivity
        host.settle()
    }

    /** The board's manager (the activated one). */
    val pm: PanelManager get() = BaseActivity.getActivatedPanelManager()!!

    fun view(idName: String): View = host.findView(idName) ?: throw AssertionError("no view '$idName' shown")

    fun click(idName: String) = host.click(idName)

    /** A finger put on the view and lifted (the pen buttons act on the touch, not the click). */
    fun press(idName: String) {
        val v = view(idName)
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, v.width / 2f, v.height / 2f, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
        host.settle()
    }

    /** A pen stroke on the board (screen pixels). */
    fun stroke(vararg xy: Float) = host.touch(*xy)
}
