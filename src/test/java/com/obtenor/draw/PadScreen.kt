/*
 * Opens the app's drawing screen as a user would reach it and gives tests simple ways to act on
 * it. The init block runs in a fixed order: the state is reset, the app is launched, the dialog is
 * accepted and the top activity is taken as the pad. The other helpers find views by id name
 * through the host, or build MotionEvents at view centres or at board fractions and dispatch them.
 * Tests share host and pad, while pm is looked up again on every read.
 */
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

    /**
     * freshInstall must run before launch so the start screen sees a new install. If the activity
     * on top after "ok" is not a PadActivity, the cast throws.
     */
    init {
        AppState.freshInstall()
        host.launch()
        host.click("ok")
        pad = host.top as PadActivity
        host.settle()
    }

    /** The board's manager (the activated one). */
    val pm: PanelManager get() = BaseActivity.getActivatedPanelManager()!!

    /**
     * A missing view fails the test with an AssertionError that names the id.
     */
    fun view(idName: String): View = host.findView(idName) ?: throw AssertionError("no view '$idName' shown")

    fun click(idName: String) = host.click(idName)

    /** A finger put on the view and lifted (the pen buttons act on the touch, not the click). */
    fun press(idName: String) {
        val v = view(idName)
        // Down and up share one down time and both land at the view's centre, so the view sees a
        // single tap.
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

    /** A pen stroke through points given as fractions of the board's width and height. */
    fun boardStroke(vararg f: Float) = host.touch(*FloatArray(f.size) { boardXY(f, it) })

    /** Two fingers on the board, moved apart from the centre (spread > 1) or together. */
    fun pinch(spread: Float) {
        val root = pad.window.decorView
        val c = floatArrayOf(0.5f, 0.5f)
        val cx = boardXY(c, 0)
        val cy = boardXY(c, 1)
        val down = SystemClock.uptimeMillis()
        // Pointer 0 sits at cx − d and pointer 1 at cx + d, so the fingers are 2d apart. The 20 ms
        // sleep gives every event a later event time.
        fun send(action: Int, count: Int, d: Float) {
            SystemClock.sleep(20)
            val props = Array(count) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = cx + (if (i == 0) -d else d); y = cy; pressure = 1f; size = 0.1f } }
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0)
            root.dispatchTouchEvent(e)
            e.recycle()
        }
        // Builds the action for a second finger (pointer index 1) coming down.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        send(MotionEvent.ACTION_DOWN, 1, 100f)
        send(second, 2, 100f)
        // The half gap grows linearly from 100 to 100 × spread; with spread 2, step 10 gives 150.
        for (i in 1..20) {
            send(MotionEvent.ACTION_MOVE, 2, 100f * (1 + (spread - 1) * i / 20))
        }
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100f * spread)
        send(MotionEvent.ACTION_UP, 1, 100f * spread)
    }

    /** Window pixels of the fraction at f[i] (x at even i, y at odd i) of the first board. */
    private fun boardXY(f: FloatArray, i: Int): Float {
        val board = pad.findViewById<View>(R.id.drawboard)
        val at = IntArray(2)
        board.getLocationInWindow(at)
        // Even indices use the board's left edge and width, and odd indices use its top edge and
        // height.
        return at[i % 2] + f[i] * (if (i % 2 == 0) board.width else board.height)
    }
}
