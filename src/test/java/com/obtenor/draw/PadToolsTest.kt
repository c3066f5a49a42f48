package com.obtenor.draw

import com.obtenor.paint.PanelManager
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
        assertTrue("the large width is wider", s.pm.penWidth > width)

        s.click("pen_color2")
        val second = s.pm.penColor
        s.click("pen_color3")
        assertNotEquals(second, s.pm.penColor)
    }

    @Test
    fun moreColoursAreProAndShowTheProPromptWhenProIsOff() {
        // the engine has no switch for it: Pro is turned off as a lapsed licence would leave it
        val locked = PanelManager::class.java.getDeclaredField("proFeatureLocked").apply { isAccessible = true }
        locked.setBoolean(null, true)
        try {
            s.click("custom_color_add")
            assertEquals(s.pad.getString(R.string.more_pen_color) + " " + s.pad.getString(R.string.is_pro_function),
                ShadowToast.getTextOfLatestToast())
        } finally {
            locked.setBoolean(null, false)
        }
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
        s.click("clean_board")
        tap(R.id.mode_erase_material)
        assertEquals(PanelManager.MODE_ERASE_MATERIAL, s.pm.mode)

        tap(R.id.mode_erase_size)
        assertEquals(PanelManager.MODE_ERASE_SIZE, s.pm.mode)
        tap(R.id.erase_large_layout)
        assertEquals(33f * s.pad.resources.displayMetrics.density, com.obtenor.paint.action.EraseAction.DEFAULT_WIDTH.toFloat(), 1f)
    }

    @Test
    fun shapesTextAndSelectionHaveTheirModes() {
        s.click("shape")
        assertEquals(5, s.pm.mode)
        s.click("text")
        assertEquals(6, s.pm.mode)
        s.click("selection")
        assertEquals(3, s.pm.mode)
    }

    @Test
    fun aSelectionIsCopiedAndPasted() {
        s.stroke(400f, 300f, 450f, 330f, 500f, 300f)
        s.click("selection")
        s.stroke(350f, 250f, 550f, 250f, 550f, 400f, 350f, 400f, 350f, 250f)
        s.click("selected_copy")
        assertTrue("paste is offered once something is copied", s.view("paste").isShown)
        val before = s.pm.materials.size
        s.click("paste")
        assertEquals(before + 1, s.pm.materials.size)
    }

    private fun tap(id: Int) {
        s.pad.findViewById<android.view.View>(id).performClick()
        s.host.settle()
    }
}
