/*
 * Tests for the drawing screen's note and page tasks. Before each test a new PadScreen is built,
 * so no test sees another test's pages, names or files. Each test works only through view id
 * names, clicks and strokes on that screen, lets queued work run with host.settle, and then checks
 * the activated PanelManager (pm) or the activity. Pages are counted from 0 in pm, while the page
 * field shows them from 1.
 */
package com.obtenor.draw

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The drawing screen's note and page jobs, done through its views. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class PadNoteTest {

    private lateinit var s: PadScreen

    @Before
    fun openTheDrawingScreen() {
        s = PadScreen()
    }

    @Test
    fun saveSavesTheNoteAndLeavingSavesItToo() {
        // The stroke marks the note dirty, so the save that follows has something to write and
        // isDirty can be seen to clear.
        s.stroke(300f, 300f, 400f, 350f, 500f, 300f)
        s.click("note_save")
        assertEquals(s.pad.getString(R.string.save_note_successs), ShadowToast.getTextOfLatestToast())
        assertFalse(s.pm.isDirty)

        s.stroke(300f, 500f, 400f, 550f, 500f, 500f)
        // Pausing and then stopping the last controller is how the test leaves the screen. A
        // second stroke made just before means only that save can clear isDirty.
        s.host.controllers.last().pause().stop()
        s.host.settle()
        assertFalse("saved on leaving", s.pm.isDirty)
    }

    @Test
    fun theNoteIsRenamedFromItsTitle() {
        s.click("note_name")
        // The title is typed into the field that note_name shows, and the new name takes effect
        // only on confirm.
        s.view("note_title").let { (it as EditText).setText("Shopping") }
        s.click("confirm")
        assertEquals("Shopping", s.pm.noteName)
        assertEquals("Shopping", (s.view("note_name") as android.widget.TextView).text.toString())
    }

    @Test
    fun pagesAreAddedMovedBetweenJumpedToAndDeleted() {
        s.click("add_page")
        assertEquals(2, s.pm.pageCount())
        assertEquals(1, s.pm.currentPageIndex)

        // With two pages and the second showing, prev goes to index 0 and next goes back to 1.
        s.click("prev_page")
        assertEquals(0, s.pm.currentPageIndex)
        s.click("next_page")
        assertEquals(1, s.pm.currentPageIndex)

        // Focus is taken, the text is set and focus is dropped, so the typed page is applied on
        // the focus change. The entry "1" becomes index 0.
        val index = s.view("page_index") as EditText
        index.requestFocus()
        index.setText("1")
        index.clearFocus()
        s.host.settle()
        assertEquals(0, s.pm.currentPageIndex)

        // The deletion is started on the activity directly, and the count falls from 2 to 1 only
        // after button_right is clicked and the screen settles.
        s.pad.deletePage(1)
        s.host.settle()
        s.click("button_right")
        s.host.settle()
        assertEquals(1, s.pm.pageCount())
    }

    @Test
    fun thePageListOpensWithItsPageMenu() {
        s.click("add_page")
        s.click("open_preview")
        assertTrue(s.view("note_page_layout").isShown)
        val list = s.pad.pagePreviewList
        assertEquals(2, list.adapter!!.itemCount)

        // Adding a page behind the first one through its menu raises the count from 2 to 3.
        pageMenu(R.id.add_page_behind)
        assertEquals(3, s.pm.pageCount())
    }

    @Test
    fun aPageIsDeletedFromItsMenu() {
        s.click("add_page")
        s.click("open_preview")
        pageMenu(R.id.delete_page)
        s.click("button_right")
        assertEquals(1, s.pm.pageCount())
    }

    @Test
    fun aPageNameTakesTheKeyboardsNextKey() {
        s.click("open_preview")
        // The view holder for position 0 exists only once the list has been laid out; otherwise !!
        // fails the test.
        val name = s.pad.pagePreviewList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.name)
        name.setText("Intro")
        // Next and then Done are sent, and the name must be on page 0 after both.
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Intro", s.pm.getPage(0).name)
    }

    /** The first page's menu button in the list opens its menu, and the item is chosen. */
    private fun pageMenu(item: Int) {
        // The page menu opens from the row's R.id.delete view, whatever the item later chosen.
        s.host.click(s.pad.pagePreviewList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.delete))
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertNotNull("the page menu", menu)
        // The popup's listener is called with the item found by its id. findItem gives null for an
        // id that is not in the menu.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        s.host.settle()
    }

    @Test
    fun bookmarksHistoryNotesAndThePathAreShownFromThePageList() {
        s.click("open_preview")
        s.click("page_bookmark")
        assertEquals(PadActivity.PageMenuMode.bookmark, s.pad.pageMenuMode)
        s.click("page_history_notes")
        assertEquals(PadActivity.PageMenuMode.history, s.pad.pageMenuMode)
        s.click("page_menu_notes")
        assertEquals(PadActivity.PageMenuMode.notes, s.pad.pageMenuMode)
        s.click("page_menu_list")
        assertEquals(PadActivity.PageMenuMode.pageList, s.pad.pageMenuMode)
    }

    @Test
    fun fullScreenAndLock() {
        // Both checks compare against the state read beforehand, so they hold whatever the screen
        // starts with.
        val full = s.pad.isFullScreen()
        s.click("fullscreen")
        assertEquals(!full, s.pad.isFullScreen())

        val movable = s.pm.isEnableMoveAndScale
        s.click("lock")
        assertEquals(!movable, s.pm.isEnableMoveAndScale)
    }

    @Test
    fun theSideMenuOpens() {
        s.click("left_menu_view")
        // the drawer slides in as the screen is drawn
        val decor = s.pad.window.decorView
        // The bitmap takes the decor's size, so the decor must already be laid out;
        // Bitmap.createBitmap throws on a zero width or height.
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.width, decor.height, android.graphics.Bitmap.Config.ARGB_8888))
        // Twenty rounds of drawing and settling move the drawer's slide forward until it is open.
        repeat(20) {
            decor.draw(canvas)
            s.host.settle(2)
        }
        assertTrue(s.pad.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(s.pad.findViewById<View>(R.id.left_menu_content)))
    }
}
