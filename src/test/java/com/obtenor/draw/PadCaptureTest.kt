/*
 * Drives the drawing screen, PadActivity, under Robolectric's native graphics, with shadows for
 * screen projection and a laid-out web view. Each test opens PadActivity from a fresh install and
 * keeps its activated PanelManager. The tests work the screen through clicks, hand-built
 * MotionEvents and drags, then read the results from the boards' panel managers, the view layout
 * or the manager's materials. Asynchronous results are polled by waitFor, which settles the host
 * between checks. The tests cover opening a second note in the split window by drag or by page
 * link, marking the target board while dragging, capturing a screen area through
 * CaptureScreenService, and web search with its screenshot.
 */
package com.obtenor.draw

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.PanelView
import com.obtenor.paint.createPageLink
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.gson.NoteInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import android.app.Activity
import android.graphics.Color
import android.provider.Settings
import com.obtenor.draw.crop.edge.Edge
import com.obtenor.draw.service.CaptureScreenService
import com.obtenor.paint.drawable.Image
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The drawing screen's split window, screen capture and web search, driven through its own views. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.TABLET, shadows = [ShadowScreenProjection::class, ShadowScreenProjection.ShadowProjection::class, ShadowLaidOutWebView::class])
class PadCaptureTest {

    private lateinit var host: AppHost
    private lateinit var pad: PadActivity
    private lateinit var pm: PanelManager

    @Before
    fun openTheDrawingScreen() {
        AppState.freshInstall()
        host = AppHost()
        host.open(Intent(host.app, PadActivity::class.java))
        host.follow()
        pad = host.top as PadActivity
        // The first board's manager; the drag test later checks it still belongs to
        // R.id.drawboard.
        pm = BaseActivity.getActivatedPanelManager()!!
    }

    /**
     * Checks up to 40 times with settle(2) in between, then once more; it returns the last result
     * instead of failing, so callers assert on it.
     */
    private fun waitFor(check: () -> Boolean): Boolean {
        for (i in 0 until 40) {
            if (check()) return true
            host.settle(2)
        }
        return check()
    }

    /** A long press on the item, then the finger moved by (dx, dy) and lifted, the list drawn on the way as a frame does. */
    private fun dragItem(list: RecyclerView, item: View, dx: Float, dy: Float, beforeLift: () -> Unit = {}) {
        val at = IntArray(2)
        item.getLocationInWindow(at)
        val x = at[0] + item.width / 2f
        val y = at[1] + item.height / 2f
        val root = pad.window.decorView
        // One down time for the whole gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, f: Float) {
            // f runs from 0 to 1 and moves the pointer by f times the offset; with dx = 400, the
            // fifth move (f = 0.5) is 200 px right of the start.
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0)
            root.dispatchTouchEvent(e)
            e.recycle()
            // A new bitmap of at least 1 x 1, because createBitmap refuses zero sizes.
            list.draw(Canvas(Bitmap.createBitmap(list.width.coerceAtLeast(1), list.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        }
        send(MotionEvent.ACTION_DOWN, 0f)
        // The main looper's clock is moved past the long-press timeout plus 100 ms, so the press
        // counts as long before any move.
        shadowOf(pad.mainLooper).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i / 10f)
        // beforeLift runs while the finger is still down, so state that exists only during the
        // drag can be checked.
        beforeLift()
        send(MotionEvent.ACTION_UP, 1f)
        host.settle()
    }

    @Test
    fun dragAnotherNoteFromTheNotesListOntoTheLeftHalf() {
        // A second infinite note saved in the notes folder; the list item for it is matched by
        // this path.
        val other = pm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true).filePath
        host.click("open_preview")
        host.click("page_menu_notes")
        val list = pad.pagePreviewList
        // first fails if the notes list does not contain the new note.
        val position = (0 until pad.notePageAdapater!!.itemCount).first { pad.notePageAdapater!!.getItem(it) == other }
        list.scrollToPosition(position)
        host.settle(2)
        val item = list.findViewHolderForAdapterPosition(position)!!.itemView
        // from the list to a quarter of the boards' width
        val layout = pad.findViewById<View>(R.id.board_layout)
        // The offset runs from the item's x to a quarter of the board layout past the list's
        // width; with a layout 1600 wide, a list 300 wide and the item at x 0, dx is 400 + 300 =
        // 700.
        dragItem(list, item, layout.width / 4f + list.width - item.x, 0f)
        assertTrue("the second board shows the other note", waitFor {
            // Done once two managers exist and drawboard2 shows the other note.
            BaseActivity.getPanelManagers().size == 2 &&
                pad.findViewById<PadWhiteBoard>(R.id.drawboard2).panelManager?.notePath == other
        })
        // drawBoard0 is the left board; after the drop it must be drawboard2.
        assertEquals("dropped on the left, the second board is the left one", R.id.drawboard2, pad.drawBoard0.id)
        assertEquals("the first note stays on the first board", pm, pad.findViewById<PadWhiteBoard>(R.id.drawboard).panelManager)
    }

    @Test
    fun whileDraggingTheMarkedBoardIsTheOneTheDropOpens() {
        val second = pm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true).filePath
        val third = pm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true).filePath
        // Both boards are in use before the drag, so the drop has to choose one.
        assertTrue(pad.openNoteInSplitWindow(second, false))
        host.settle(2)
        val layout = pad.findViewById<View>(R.id.board_layout)
        // the split line moved far right; the drag ends between the middle and the line
        (pad.findViewById<View>(R.id.split_line).layoutParams as RelativeLayout.LayoutParams).leftMargin = layout.width * 7 / 8
        host.click("open_preview")
        host.click("page_menu_notes")
        val list = pad.pagePreviewList
        val position = (0 until pad.notePageAdapater!!.itemCount).first { pad.notePageAdapater!!.getItem(it) == third }
        list.scrollToPosition(position)
        host.settle(2)
        val item = list.findViewHolderForAdapterPosition(position)!!.itemView
        val border = pad.findViewById<View>(R.id.activate_boarder)
        // The finger ends at 5/8 of the width, right of the middle but left of the line: 1000 of
        // 1600, with the line at 1400.
        dragItem(list, item, layout.width * 5 / 8f - item.x, 0f) {
            // While the finger is still down, activate_boarder's left margin is 0, which marks the
            // left board.
            assertEquals("the left board is marked", 0, (border.layoutParams as RelativeLayout.LayoutParams).leftMargin)
        }
    }

    @Test
    fun captureTheScreenIntoTheNote() {
        ShadowSettings.setCanDrawOverlays(true)
        // The projection shadow mirrors the decor view as the screen.
        ShadowScreenProjection.screen = pad.window.decorView
        host.click("more_function")
        host.click("capture_layout")
        // the overlay's window, as a frame draws it, starts in the screen's middle; its left edge is dragged 100 px right
        val area = host.findView("capture_area")!!
        area.draw(Canvas(Bitmap.createBitmap(area.width, area.height, Bitmap.Config.ARGB_8888)))
        val start = Edge.getRect()
        // Moved into the area's coordinates by subtracting Edge.offsetX; the touch runs along the
        // rect's vertical middle, moved by offsetY in the same way.
        val left = start.left - Edge.offsetX.toFloat()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to left, MotionEvent.ACTION_MOVE to left + 50, MotionEvent.ACTION_MOVE to left + 100, MotionEvent.ACTION_UP to left + 100)) {
            val e = MotionEvent.obtain(0, 0, action, x, start.exactCenterY() - Edge.offsetY, 0)
            area.dispatchTouchEvent(e)
            e.recycle()
        }
        val chosen = Edge.getRect()
        // Dragging the left edge 100 px to the right narrows the chosen rect by exactly 100.
        assertEquals(start.width() - 100, chosen.width())
        host.click("image_capture_ok")
        // the system asks the user to let the app record the screen; the user agrees
        val ask = shadowOf(pad).nextStartedActivityForResult
        assertEquals(1011, ask.requestCode)
        // The granted result is fed back to the activity through its shadow, as if the system
        // screen had answered.
        shadowOf(pad).receiveResult(ask.intent, Activity.RESULT_OK, Intent("granted"))
        host.settle(2)
        // The capture service must be among the services the host started.
        assertTrue("the capture runs in its service", CaptureScreenService::class.java.name in host.services)
        assertTrue("the captured screen is inserted as a picture", waitFor {
            // the chosen area of the screen, opaque as the screen is (an empty mirror gives clear pixels)
            pm.materials.any { it is Image && it.bitmap != null && it.bitmap.width == chosen.width() && it.bitmap.height == chosen.height() && Color.alpha(it.bitmap.getPixel(100, 100)) == 255 }
        })
        // isStoppedBySelf turns true once the service has called stopSelf.
        assertTrue("the service stops when its run is done", waitFor { shadowOf(host.services[CaptureScreenService::class.java.name]!!.get()).isStoppedBySelf })
    }

    @Test
    fun webSearchOpensOverTheBoard() {
        host.click("more_function")
        host.click("wed_search_layout")
        val web = pad.webSearch!!
        assertTrue("the web page opens over the board", web.isShown)
        // The web view's shadow records the last URL loaded, which must be an https one.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://"))
    }
    @Test
    fun aWebPageScreenshotGoesIntoTheNote() {
        host.click("more_function")
        host.click("wed_search_layout")
        host.click("web_screenshot")
        // the crop window, as a frame draws it, starts over the page's middle; what it holds is inserted
        val crop = host.findView("cropImageView")!!
        crop.draw(Canvas(Bitmap.createBitmap(crop.width, crop.height, Bitmap.Config.ARGB_8888)))
        // Width of the crop window taken from Edge's left and right coordinates; the inserted
        // bitmap may differ by 1 px from rounding.
        val width = (Edge.RIGHT.coordinate - Edge.LEFT.coordinate).toInt()
        assertTrue(width > 0)
        host.click("insert_to_note")
        assertTrue("the page's cut-out is a picture in the note", waitFor {
            pm.materials.any { it is Image && it.bitmap != null && Math.abs(it.bitmap.width - width) <= 1 }
        })
    }

    @Test
    fun tapALinkToAnotherNotesPageOpensItInTheSplitWindow() {
        // the other note gets a second page, whose link is copied as the page menu makes it
        val first = pm.notePath
        val other = pm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true).filePath
        // The other note is opened on the same manager and given a page 1, and createPageLink
        // copies that page's link; page 0 is then set and the note saved.
        pad.restoreNote(pm, other)
        assertTrue(waitFor { pm.notePath == other })
        pm.addPage()
        val page = pm.getPage(1)!!.id
        assertTrue(createPageLink(pm, 1))
        pm.setPage(0)
        pm.saveNote()
        // The first note is opened again, and pasteLink inserts the copied link into it.
        pad.restoreNote(pm, first)
        assertTrue(waitFor { pm.notePath == first })
        assertTrue(pm.pasteLink())
        host.settle()
        // a finger taps the link on the board, then the menu's "split window" item
        val link = pm.materials.first { it is MultiText && it.getLinker() }.rect()
        val board = (0 until pad.drawBoard0.childCount).map { pad.drawBoard0.getChildAt(it) }.first { it is PanelView }
        val x = pm.toScreenPosX(link.exactCenterX())
        val y = pm.toScreenPosY(link.exactCenterY())
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
            val c = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 0.6f; size = 0.05f }
            // A one-pointer finger event with pressure and size set; 0x1002 is
            // InputDevice.SOURCE_TOUCHSCREEN.
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, 0, 0, 0x1002, 0)
            board.dispatchTouchEvent(e)
            e.recycle()
        }
        host.settle()
        val items = ArrayList<View>()
        // The menu item is found in the topmost window by the text of R.string.note_split; single
        // fails unless exactly one view carries it.
        host.windows().last().first.findViewsWithText(items, pad.getString(R.string.note_split), View.FIND_VIEWS_WITH_TEXT)
        host.click(items.single())
        assertTrue("the second board shows the other note at its second page", waitFor {
            val shown = pad.findViewById<PadWhiteBoard>(R.id.drawboard2).panelManager
            // The page is matched by the id saved earlier, so the split board must open at the
            // linked page, not the first one.
            shown?.notePath == other && shown.currentPage?.id == page
        })
    }
}
