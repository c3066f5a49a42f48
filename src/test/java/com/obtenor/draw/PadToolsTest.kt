/*
 * Tests the drawing screen's tools through their buttons and through gestures on the board. Each
 * test starts on a new PadScreen and checks pm's pen, mode, matrix and materials, the latest
 * toast, or the user's custom colour list. trialOver creates the file that marks the trial as
 * over, and until keeps settling the host until a condition holds or 15 s pass.
 */
package com.obtenor.draw

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.TransformMatrix
import com.obtenor.paint.drawable.Polygon
import com.obtenor.paint.drawable.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The drawing screen's tools, used through its buttons and the board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class PadToolsTest {

    private lateinit var s: PadScreen

    @Before
    fun openTheDrawingScreen() {
        s = PadScreen()
    }

    @Test
    fun penTypeWidthAndColourAreChosenWithTheirButtons() {
        s.press("pencil")
        assertEquals(PanelManager.PenType.TYPE_BRUSH, s.pm.penType)
        s.press("mark_pen")
        assertEquals(PanelManager.PenType.TYPE_NITE_WRITER, s.pm.penType)

        val width = s.pm.penWidth
        s.click("pen_large")
        // Only the order is checked: the large width must exceed the width read before.
        assertTrue("the large width is wider", s.pm.penWidth > width)

        s.click("pen_color2")
        val second = s.pm.penColor
        s.click("pen_color3")
        assertNotEquals(second, s.pm.penColor)
    }

    @Test
    fun theGreyStripDraggedPastItsLeftEdgeGivesBlack() {
        s.click("pen_color2")
        val panel = s.view("pen_color_panel_view")
        val t = SystemClock.uptimeMillis()
        // The drag runs along the bottom row of the panel from x 10 to x −10, so it ends past the
        // left edge, and black must be chosen there.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to -10f, MotionEvent.ACTION_UP to -10f)) {
            val e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, panel.height - 1f, 0)
            panel.dispatchTouchEvent(e)
            e.recycle()
        }
        assertEquals(Color.BLACK, s.pm.penColor)
    }

    @Test
    fun moreColoursAreProAndShowTheProPromptOnceTheTrialIsOver() {
        trialOver()
        // The list size is taken beforehand; it must stay the same when the Pro prompt refuses the
        // colour.
        val colours = NoteBaseActivity.mUserData!!.customPenColors.size
        s.click("custom_color_add")
        assertEquals(s.pad.getString(R.string.more_pen_color) + " " + s.pad.getString(R.string.is_pro_function),
            ShadowToast.getTextOfLatestToast())
        assertEquals(colours, NoteBaseActivity.mUserData!!.customPenColors.size)
    }

    @Test
    fun aProUserAddsACustomColourAfterTheTrial() {
        trialOver()
        // The lambda is passed to until, which polls until it returns true.
        StandIns.payForPro(s.pad) { until(it) }

        val colours = NoteBaseActivity.mUserData!!.customPenColors.size
        s.click("custom_color_add")
        assertEquals(colours + 1, NoteBaseActivity.mUserData!!.customPenColors.size)
    }

    /** The Pro trial is over: the mark the app leaves then (NoteHelper.isTrialExpired) is there. */
    private fun trialOver() {
        // createNewFile only creates the file if it is absent, and it throws IOException if
        // NOTE_DIR does not exist.
        File(PanelManager.NOTE_DIR, PanelManager.OUT_TRIAL_FILE).createNewFile()
    }

    private fun until(done: () -> Boolean) {
        // The wall clock limit is 15 s, and the host settles between polls.
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            s.host.settle(2)
        }
    }

    @Test
    fun aShapeIsDrawnOnTheBoard() {
        s.click("shape")
        // Points are given as fractions of the board, so the shape lands on the board whatever the
        // screen size.
        s.boardStroke(0.6f, 0.3f, 0.7f, 0.4f, 0.8f, 0.5f)
        assertEquals(1, s.pm.materials.size)
        assertTrue(s.pm.materials[0] is Polygon)
    }

    @Test
    fun aPinchZoomsAndTheResetButtonPutsTheBoardBack() {
        // in stylus mode fingers move and zoom the board instead of drawing
        s.click("more_function")
        s.click("stylus_layout")
        assertFalse("fingers no longer draw", s.pm.isEnableFingerPen)
        s.pinch(2f)
        s.host.settle(3)
        // The check asks for more than 1.1 rather than exactly 2, because the scale is not
        // required to follow the spread exactly.
        assertTrue("zoomed in", s.pm.scale > 1.1f)
        s.click("board_scale_reset")
        // After the reset the board's matrix must equal a new TransformMatrix.
        assertTrue(s.pm.shapeMatrix.isEqualTo(TransformMatrix()))
    }

    @Test
    fun aStrokeIsUndoneAndRedoneWithTheButtons() {
        s.stroke(300f, 300f, 400f, 350f, 500f, 300f)
        assertEquals(1, s.pm.materials.size)
        assertTrue(s.view("undo_board").isEnabled)

        s.click("undo_board")
        assertEquals(0, s.pm.materials.size)
        s.click("redo_board")
        assertEquals(1, s.pm.materials.size)
    }

    @Test
    fun theEraserErasesByStrokeOrByAreaWithItsSizes() {
        s.stroke(300f, 300f, 400f, 350f, 500f, 300f)
        s.click("clean_board")
        s.click("mode_erase_material")
        assertEquals(PanelManager.MODE_ERASE_MATERIAL, s.pm.mode)
        // This short diagonal runs from (335, 290) to (365, 350) and crosses the first stroke's
        // segment from (300, 300) to (400, 350) near x 340.
        s.stroke(335f, 290f, 340f, 300f, 345f, 310f, 350f, 320f, 355f, 330f, 360f, 340f, 365f, 350f)
        assertEquals("the stroke crossed is erased", 0, s.pm.materials.size)

        s.click("mode_erase_size")
        assertEquals(PanelManager.MODE_ERASE_SIZE, s.pm.mode)
        s.click("erase_large_layout")
        // The default eraser width must be within 1 pixel of 33 × density; at density 2 that is
        // 66.
        assertEquals(33f * s.pad.resources.displayMetrics.density, com.obtenor.paint.action.EraseAction.DEFAULT_WIDTH.toFloat(), 1f)
    }

    @Test
    fun shapesTextAndSelectionHaveTheirModes() {
        s.click("shape")
        // Modes are compared as raw numbers.
        assertEquals(5, s.pm.mode)
        s.click("text")
        assertEquals(6, s.pm.mode)
        s.click("selection")
        assertEquals(3, s.pm.mode)
    }

    @Test
    fun textIsTypedWhereTheBoardIsTapped() {
        s.click("text")
        // A single point acts as a tap that places the text box; the second tap elsewhere commits
        // the typed text as a Text material.
        s.boardStroke(0.6f, 0.3f)
        (s.view("edit_text") as android.widget.EditText).setText("Hello")
        s.boardStroke(0.7f, 0.6f)
        assertTrue(s.pm.materials.any { it is Text && it.text == "Hello" })
    }

    @Test
    fun aSelectionIsCopiedAndPasted() {
        s.stroke(400f, 300f, 450f, 330f, 500f, 300f)
        s.click("selection")
        // A closed rectangle from (350, 250) to (550, 400) surrounds the stroke from x 400 to 500
        // and y 300 to 330, so that stroke is selected.
        s.stroke(350f, 250f, 550f, 250f, 550f, 400f, 350f, 400f, 350f, 250f)
        s.click("selected_copy")
        assertTrue("paste is offered once something is copied", s.view("paste").isShown)
        val before = s.pm.materials.size
        s.click("paste")
        assertEquals(before + 1, s.pm.materials.size)
    }
}
