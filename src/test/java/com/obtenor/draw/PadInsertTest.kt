/*
 * Runs the drawing screen under Robolectric with native graphics, opening it fresh before each
 * test, then drives inserts, drops, backgrounds, templates, PDF import, the split window, search
 * and handwriting indexing through its views, menus and activity results. Each test reads the
 * outcome off the activated PanelManager, such as its materials, page count, background mode and
 * note path. Much of the work lands after the triggering call returns, so checks poll with
 * waitFor. The helpers build on each other: importPdf leaves the imported note open on the first
 * board, and pageList must run before a search or catalog tab is clicked. Private members such as
 * DragEvent.obtain, View.callDragEventHandler and the adapter's searchEnd and searchResultList are
 * reached by reflection.
 */
package com.obtenor.draw

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.obtenor.draw.views.adapter.NotePageAdapater
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.crop.view.CropImageView
import com.obtenor.draw.file.fragment.MobilePictureFragment
import com.obtenor.paint.NoteHelper
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.NoteInfo
import org.caldavan.paint.drawable.PdfMaterial
import org.opencv.android.OpenCVLoader
import com.obtenor.paint.bitmapcache.HandwritingRecognizer
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.bitmapcache.PdfOcrIndexer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The drawing screen's insert and background jobs, driven through the screen's own views. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.TABLET, shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class PadInsertTest {

    /**
     * Set up before every test by openTheDrawingScreen; all view clicks, settles and activity
     * starts go through it.
     */
    private lateinit var host: AppHost
    private lateinit var pad: PadActivity
    /**
     * The panel manager the screen activated on open, holding the first board's note; most
     * assertions read it.
     */
    private lateinit var pm: PanelManager

    @Before
    fun openTheDrawingScreen() {
        // Runs before the screen opens, so each test starts from the state AppState.freshInstall
        // leaves rather than one left by an earlier test.
        AppState.freshInstall()
        host = AppHost()
        host.open(Intent(host.app, PadActivity::class.java))
        host.follow()
        pad = host.top as PadActivity
        // The !! fails setup at once if the screen activated no panel manager.
        pm = BaseActivity.getActivatedPanelManager()!!
        assertTrue("a note is open", PanelManager.isNotePath(pm.notePath))
    }

    /**
     * Checks up to 40 times, calling host.settle(2) after each failed check, then checks once
     * more, for 41 checks in all. A timeout does not throw: it returns false, and the caller's
     * assertTrue reports the message.
     */
    private fun waitFor(check: () -> Boolean): Boolean {
        for (i in 0 until 40) {
            if (check()) return true
            host.settle(2)
        }
        return check()
    }

    /**
     * Opens the more-function menu, then taps an item by its view id name, so the item must be
     * showing once the menu opens.
     */
    private fun tapMoreMenu(item: String) {
        host.click("more_function")
        host.click(item)
    }

    @Test
    fun insertACroppedPicture() {
        // The insert opens the picker for a result. PickerTest's picture test opens it with this
        // same request code 1 and select_type 1.
        tapMoreMenu("insert_image_layout")
        val picker = shadowOf(pad).nextStartedActivityForResult
        assertEquals(1, picker.requestCode)
        assertEquals(1, picker.intent.getIntExtra("select_type", 0))

        // the picker crops the picture the user chose (its crop window over the middle of it)
        val picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Laid out at the picture's own 200 by 100 size, so initCropWindow places a window inside
        // it and the cropped image comes out narrower than the full 200.
        val crop = CropImageView(pad)
        crop.layout(0, 0, 200, 100)
        crop.setImageBitmap(picture)
        crop.setFullscreen(false)
        crop.initCropWindow()
        val cropped = crop.getCroppedImage()
        // The screen takes the picked bitmap from MobilePictureFragment's static resultBitmap, not
        // from the result intent. So the crop is stored there by reflection before an empty result
        // is delivered.
        MobilePictureFragment::class.java.getDeclaredField("resultBitmap").apply { isAccessible = true }.set(null, cropped)
        shadowOf(pad).receiveResult(picker.intent, Activity.RESULT_OK, Intent())

        // Matching on width proves the cropped picture went in: the Image must be as wide as the
        // crop and narrower than the 200-pixel original.
        assertTrue("the cropped picture is in the note", waitFor {
            pm.materials.any { it is Image && it.bitmap != null && it.bitmap.width == cropped.width && it.bitmap.width < 200 }
        })
    }

    @Test
    fun aPictureHandedToDrawOnGoesIntoTheOpenNote() {
        // Written as a 120 by 80 PNG in the cache, so the screen loads it from the bg_path extra
        // as a plain file path.
        val picture = File(pad.cacheDir, "handed.png")
        picture.outputStream().use {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val draw = Intent("obtenor.intent.action.DRAW").putExtra("bg_path", picture.path)
        // the manifest hands the action to the drawing screen, already open (single task): it gets the intent anew
        assertEquals(PadActivity::class.java.name, host.app.packageManager.resolveActivity(draw, 0)!!.activityInfo.name)
        // newIntent on the latest activity controller delivers the intent to the running screen
        // instead of starting a second one.
        host.controllers.last().newIntent(draw)
        assertTrue("the picture is in the open note", waitFor { pm.materials.count { it is Image } == 1 })
        // The page count stays at one, so the picture went onto the open page rather than onto a
        // new page.
        assertEquals(1, pm.pageCount())
    }

    @Test
    fun dropTextOnTheBoard() {
        val clip = ClipData.newPlainText("note", "dropped words")
        // A drop at (300, 200) in board coordinates, built by dragEvent with the plain-text clip.
        val event = dragEvent(DragEvent.ACTION_DROP, 300f, 200f, clip)
        // the board is the view under the drop: its drag handler gets the event
        View::class.java.getDeclaredMethod("callDragEventHandler", DragEvent::class.java)
            .apply { isAccessible = true }.invoke(pad.drawBoard0, event)
        // The text material can appear after the handler returns, so the check polls.
        assertTrue("the dropped text is in the note", waitFor {
            pm.materials.any { it is Text && it.text.contains("dropped words") }
        })
    }

    @Test
    fun dropAScreenCastPictureOnTheBoardInsertsItOnce() {
        val picture = File(pad.cacheDir, "cast.png")
        picture.outputStream().use {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The clip carries no text, only a file URI of a PNG, under the label windowscast and the
        // MIME type image/png.
        val clip = ClipData(ClipDescription("windowscast", arrayOf("image/png")), ClipData.Item(Uri.fromFile(picture)))
        View::class.java.getDeclaredMethod("callDragEventHandler", DragEvent::class.java)
            .apply { isAccessible = true }.invoke(pad.drawBoard0, dragEvent(DragEvent.ACTION_DROP, 300f, 200f, clip))
        assertTrue("the picture is in the note", waitFor { pm.materials.any { it is Image } })
        // After the first Image appears, one more settle gives any second insert from the same
        // drop time to land, so the count of exactly 1 catches a duplicate.
        host.settle()
        assertEquals(1, pm.materials.count { it is Image })
    }

    @Test
    fun dropATextClipThatCarriesALinkInsteadOfText() {
        // The clip declares text/plain, but its only item is a URI, so it carries no text of its
        // own.
        val clip = ClipData(ClipDescription("link", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN)), ClipData.Item(Uri.parse("https://example.com/page")))
        View::class.java.getDeclaredMethod("callDragEventHandler", DragEvent::class.java)
            .apply { isAccessible = true }.invoke(pad.drawBoard0, dragEvent(DragEvent.ACTION_DROP, 300f, 200f, clip))
        // Nothing is expected to appear, so a fixed settle replaces waitFor before zero Text
        // materials are required.
        host.settle(2)
        assertEquals(0, pm.materials.count { it is Text })
    }

    @Test
    fun chooseABackgroundColour() {
        tapMoreMenu("change_bg_layout")
        val colours = host.findView("background_color_picker") as RecyclerView
        // The settle lets the RecyclerView lay out its rows, so
        // findViewHolderForAdapterPosition(2) returns a holder.
        host.settle(2)
        // Row 2 is expected to apply background_colors[2]. The colour is set on the click itself,
        // so no wait follows.
        val expected = pad.resources.getIntArray(R.array.background_colors)[2]
        host.click(colours.findViewHolderForAdapterPosition(2)!!.itemView)
        assertEquals(expected, pm.boardBackgroundColor)
    }

    /** A new note of fixed pages (the kind the Cornell assist and templates are for), opened on the board. */
    private fun openFixedNote() {
        // A limited-type note, opened on the first board. Both the path and isFixedPageMode are
        // awaited, so later steps see the menus a fixed note has.
        val note = pm.newNote(NoteInfo.NoteType.limited, PanelManager.NOTE_FILE_DIR, null, true).filePath
        pad.restoreNote(pm, note)
        assertTrue(waitFor { pm.notePath == note && pm.isFixedPageMode })
    }

    /** The trial is over and the user pays for Pro with the account stand-in. */
    private fun becomePro() {
        // Creating this file ends the trial. payForPro is then given a waiter that asserts each
        // condition it waits on comes true.
        File(PanelManager.NOTE_DIR, PanelManager.OUT_TRIAL_FILE).createNewFile()
        StandIns.payForPro(pad) { assertTrue(waitFor(it)) }
    }

    @Test
    fun chooseSquaredPaper() {
        // Starting from a non-grid mode and copying the bitmap first means the test proves both
        // the mode change and a redraw.
        assertNotEquals(BackgroundType.grid.ordinal, pm.getBackgroundMode(pm.currentPage))
        val before = pm.backgroundBitmap.copy(Bitmap.Config.ARGB_8888, false)
        tapMoreMenu("change_bg_layout")
        val patterns = host.findView("bg_type") as RecyclerView
        // The pattern is clicked at the adapter position equal to BackgroundType.grid.ordinal, so
        // the list's order must follow the enum's.
        host.click(patterns.findViewHolderForAdapterPosition(BackgroundType.grid.ordinal)!!.itemView)
        assertEquals(BackgroundType.grid.ordinal, pm.getBackgroundMode(pm.currentPage))
        // sameAs compares pixels against the copy taken before the change.
        assertTrue("the board's background is drawn anew", waitFor { !pm.backgroundBitmap.sameAs(before) })
    }

    @Test
    fun importATemplateAndPutItUnderThePage() {
        // Required because templates are not offered once the trial is over without Pro; see
        // templatesAreNotOfferedWithoutProOnceTheTrialIsOver.
        becomePro()
        // a template with words on its page, packaged as the app shares notes
        val template = pm.newNote(NoteInfo.NoteType.limited, File(pad.cacheDir, "made").path, null, true).filePath
        pad.restoreNote(pm, template)
        assertTrue(waitFor { pm.notePath == template })
        pm.insertText("template words", 200f, 200f, 400f, false, false)
        pm.saveNote()
        // Packaging waits until saving ends, so the package holds the saved words.
        assertTrue(waitFor { !NoteFileUtils.isSaving(pm.notePath) })
        val pkg = File(pad.cacheDir, "template.pkg").path
        NoteHelper.packageNotes(listOf(template), pkg)
        openFixedNote()
        // The ink count of the fixed note's first page before any template is applied; it is the
        // baseline for the final check.
        val inked = PdfFiles.inked(pm.getSuitBitmap(0))

        tapMoreMenu("change_bg_layout")
        host.click("add_template")
        host.click("middle")  // import
        val picker = shadowOf(pad).nextStartedActivityForResult
        // PickerTest lists 88 as the request code of the template import that picks a note
        // package.
        assertEquals(88, picker.requestCode)
        shadowOf(pad).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("file_path", pkg))
        host.settle(2)

        val list = host.findView("template_list") as RecyclerView
        // The template is listed under its note file's name without the extension.
        val name = File(template).nameWithoutExtension
        assertTrue("the template is listed", waitFor { list.adapter!!.itemCount > 0 })
        val item = views(list).filterIsInstance<TextView>().first { it.text == name }
        // The click goes to the nearest ancestor that has a click listener, starting from the
        // TextView itself.
        host.click(generateSequence(item as View) { it.parent as? View }.first { it.hasOnClickListeners() })
        host.click("apply")
        assertEquals(BackgroundType.custom.ordinal, pm.getBackgroundMode(pm.currentPage))
        assertNotNull("the template's page is under the page", pm.currentPage.customBackgroundPage)
        // At least 100 more inked pixels than the baseline shows the template's words are drawn
        // under the page.
        assertTrue("the page shows the template's words", waitFor { PdfFiles.inked(pm.getSuitBitmap(0)) > inked + 100 })
    }

    @Test
    fun templatesAreNotOfferedWithoutProOnceTheTrialIsOver() {
        // The trial ends without becomePro, so the background dialog must still show patterns but
        // no template controls.
        File(PanelManager.NOTE_DIR, PanelManager.OUT_TRIAL_FILE).createNewFile()
        openFixedNote()
        tapMoreMenu("change_bg_layout")
        assertNotNull(host.findView("bg_type"))
        assertNull(host.findView("add_template"))
        assertNull(host.findView("template_list"))
    }

    @Test
    fun theCornellAssistShowsTheCoverButton() {
        becomePro()
        openFixedNote()
        val cover = pad.findViewById<View>(R.id.cornell)
        // The cover button stays hidden until the Cornell assist is chosen and the dialog closes.
        assertEquals(View.GONE, cover.visibility)
        tapMoreMenu("change_bg_layout")
        host.click("cornell_layout")
        assertEquals(BackgroundAssist.cornell, pm.backgroundAssist)
        host.click("root")  // outside the dialog's content: it closes
        assertEquals("the cover button shows", View.VISIBLE, cover.visibility)
        host.click(cover)
        // Clicking the shown button turns the assist cover on in the panel manager.
        assertTrue("the cover is on", pm.isEnableAssistCover)
    }

    @Test
    fun insertAnOfficeDocumentAsksForThePlugIn() {
        tapMoreMenu("insert_office_layout")
        val picker = shadowOf(pad).nextStartedActivityForResult
        // The same request code 6 and select_items 32 that PickerTest notes for the office insert.
        // They make the picker offer the documents tab.
        assertEquals(6, picker.requestCode)
        assertEquals(32, picker.intent.getIntExtra("select_items", 0))
        val document = File(pad.cacheDir, "letter.docx").apply { writeText("letter") }
        // Material count before the result, to prove nothing was inserted afterwards.
        val before = pm.materials.size
        shadowOf(pad).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("file_path", document.path))

        // without the office plug-in (LibreOfficeKit's library) the user is told so and nothing is inserted
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == pad.getString(R.string.no_office_plug) })
        assertEquals(before, pm.materials.size)
    }

    @Test
    fun openAnotherNoteInTheSplitWindow() {
        val other = pm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true).filePath
        // Returns true when the note is accepted. The second board then gets its own panel
        // manager, so two are activated.
        assertTrue(pad.openNoteInSplitWindow(other, false))
        assertTrue("the second board shows the other note", waitFor {
            BaseActivity.getPanelManagers().size == 2 && pad.drawBoard1.panelManager?.notePath == other
        })
        assertEquals(View.VISIBLE, pad.drawBoard1.visibility)
        // The first board keeps the same PanelManager instance, not just the same note.
        assertEquals("the first note stays on the first board", pm, pad.drawBoard0.panelManager)
    }

    /** Imports the PDF from the notes list's new-note menu, as a user does, and opens the note made from it. */
    private fun importPdf(pdf: File): File {
        host.click("open_preview")
        host.click("page_menu_notes")  // the notes list: new notes go into its folder
        // currentPath may name a file or a folder. For a file its parent is used, so dir is always
        // the folder where new notes appear.
        val dir = File(pad.notePageAdapater!!.currentPath).let { if (it.isDirectory) it else it.parentFile!! }
        // Walks the whole folder tree on each call; the imported note is whatever is new compared
        // with before.
        fun notes() = dir.walk().filter { PanelManager.isNotePath(it.path) }.toSet()
        val before = notes()
        host.click("path_add")  // the second bar's "new", beside the folder's path
        host.click("import_pdf")
        val picker = shadowOf(pad).nextStartedActivityForResult
        assertEquals(257, picker.requestCode)
        shadowOf(pad).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("file_path", pdf.path))

        // Also waits for the loading dialog to close, so the note is finished and not merely
        // created.
        assertTrue("the note is made from the PDF", waitFor { (notes() - before).isNotEmpty() && !pad.loading.isShowing })
        // single() fails if the import made no note or more than one.
        val note = (notes() - before).single()
        pad.restoreNote(pm, note.path)
        assertTrue(waitFor { pm.notePath == note.path })
        return note
    }

    @Test
    fun importAPdfAsANoteOfItsPages() {
        importPdf(PdfFiles.make(File(pad.cacheDir, "report.pdf"), "first page words", "second page words"))
        assertEquals(2, pm.pageCount())
        // More than 100 inked pixels on page 0 shows the PDF's words were rendered.
        assertTrue("the first page shows the PDF's text", waitFor { PdfFiles.inked(pm.getSuitBitmap(0)) > 100 })
    }

    @Test
    fun closingTheSplitWindowEndsItsPdfRendering() {
        // Render threads are found by their class name among all live threads, since the screen
        // exposes none.
        fun renderThreads() = Thread.getAllStackTraces().keys.filter { it.javaClass.name.endsWith("PdfPageCache\$RenderThread") }.toSet()
        val note = importPdf(PdfFiles.make(File(pad.cacheDir, "report.pdf"), "first page words", "second page words"))
        // another note on the first board, the PDF's note opened beside it
        pad.restoreNote(pm, pm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true).filePath)
        assertTrue(waitFor { pm.notePath != note.path })
        // its pages not rendered before (the storage outlives a test in this process)
        File(PanelManager.PDF_CACHE_DIR).listFiles()?.forEach { it.delete() }
        // Threads already running are set aside, so the one new thread must belong to the second
        // board.
        val before = renderThreads()
        assertTrue(pad.openNoteInSplitWindow(note.path, false))
        assertTrue("the second board renders the PDF's pages", waitFor { (renderThreads() - before).isNotEmpty() })
        val thread = (renderThreads() - before).single()
        // the split line dragged to the right edge closes the right board
        val line = pad.findViewById<View>(R.id.split_line)
        // The line's position in the window, so the touches can be placed at its centre.
        val at = IntArray(2).also { line.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        // DOWN at the line's centre, then MOVE and UP shifted right by the line's own window x.
        // For example, a line at x 640 is dragged to about 1280 plus half its width.
        for ((action, dx) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to at[0], MotionEvent.ACTION_UP to at[0])) {
            // Every event shares one downTime, so the events read as a single gesture.
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + line.width / 2f + dx, at[1] + line.height / 2f, 0)
            pad.window.decorView.dispatchTouchEvent(e)
            e.recycle()
            host.settle(2)
        }
        // Only the first board's panel manager stays activated once the right board closes.
        assertEquals(1, BaseActivity.getPanelManagers().size)
        // Waits up to 5 seconds for the thread to end before checking it.
        thread.join(5000)
        assertFalse("the closed board's render thread ends", thread.isAlive)
    }

    @Test
    fun theCatalogListsThePdfOutlineAndJumpsToItsPage() {
        importPdf(PdfFiles.make(File(pad.cacheDir, "book.pdf"), "one", "two", outline = listOf("Chapter One", "Chapter Two")))
        // The PDF's outline becomes the note's catalog, which is read after the import.
        assertTrue("the outline is read", waitFor { pm.note?.catalog != null })
        pageList()
        host.click("note_catalog")
        // The catalog's view id is spelled catagory. The entry is found by its exact title text.
        val entry = views(pad.findViewById(R.id.catagory)).filterIsInstance<TextView>().first { it.text == "Chapter Two" }
        host.click(generateSequence(entry as View) { it.parent as? View }.first { it.hasOnClickListeners() })
        // Chapter Two's entry is expected to jump to page index 1, the PDF's second page.
        assertTrue("the page of the chapter is shown", waitFor { pm.currentPageIndex == 1 })
    }

    /**
     * Read after each search to get the page indices found, and again after leaving the search.
     */
    private val searchResults = NotePageAdapater::class.java.getDeclaredField("searchResultList").apply { isAccessible = true }

    /** The page list shown, on its pages tab (its tab bar as the open note has it). */
    private fun pageList() {
        // The tab bar exists only once the preview is open, so open_preview is clicked only when
        // page_menu_list cannot be found.
        if (host.findView("page_menu_list") == null) host.click("open_preview")
        host.click("page_menu_list")
    }

    private fun openSearch() {
        pageList()
        host.click("page_menu_search")
    }

    /** Searches the open note from the page list's search box; gives the pages found once the search ends. */
    private fun searchInNote(word: String): Any? {
        pad.searchView.setText(word)
        pad.searchView.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // searchEnd is awaited false first, so a true left over from an earlier search is not
        // taken as this search's end. That first wait is not asserted.
        val searching = NotePageAdapater::class.java.getDeclaredField("searchEnd").apply { isAccessible = true }
        waitFor { searching.get(pad.notePageAdapater) == false }
        assertTrue("the search ends", waitFor { searching.get(pad.notePageAdapater) == true })
        host.settle(2)
        // The found page indices, as a List of Int in these tests.
        return searchResults.get(pad.notePageAdapater)
    }

    @Test
    fun searchInTheNoteFindsThePageWithTheWord() {
        pm.addPage()
        pm.setPage(1)
        // Inserted on page index 1, the added page, so the expected result is [1] and not the
        // first page.
        pm.insertText("a findable word", 200f, 200f, 400f, false, false)
        pm.saveNote()
        openSearch()
        assertEquals(listOf(1), searchInNote("findable"))
        // leaving the search clears it
        pad.outSearch()
        host.settle(2)
        // The result list is emptied, not set to null.
        assertEquals(emptyList<Int>(), searchResults.get(pad.notePageAdapater))
    }

    @Test
    fun thePdfOcrIndexesItsTextForTheNoteSearch() {
        importPdf(PdfFiles.make(File(pad.cacheDir, "harbour.pdf"), "HARBOUR MAP", "LIGHTHOUSE KEEPER"))
        openSearch()
        // Page index 1 holds LIGHTHOUSE KEEPER, yet the search finds nothing until the OCR runs.
        assertEquals("the PDF's text is not searchable before its OCR", emptyList<Int>(), searchInNote("LIGHTHOUSE"))
        // what the drawing screen's updatePdfOcr runs in the background
        PdfOcrIndexer.updateAllPdfOcr(pad)
        assertEquals(listOf(1), searchInNote("LIGHTHOUSE"))
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    fun handwritingRecognitionIndexesAPageWithStrokes() {
        // "HI" in block letters, a pen stroke at a time (H's sides and bar, I's stem and serifs), each in 20
        // steps with the pen held still at its end, as the pen's curve is drawn only up to its last moves
        val strokes = listOf(listOf(300f, 300f, 300f, 420f), listOf(380f, 300f, 380f, 420f), listOf(300f, 360f, 380f, 360f),
            listOf(470f, 300f, 470f, 420f), listOf(440f, 300f, 500f, 300f), listOf(440f, 420f, 500f, 420f))
        for ((x0, y0, x1, y1) in strokes) {
            // The indices 0 to 23 are clamped to 20: 20 steps along the stroke, then four points
            // at its end. For H's left side, step 10 gives (300, 360), and steps 20 to 23 all give
            // (300, 420).
            val steps = (0..23).map { minOf(it, 20) }
            // Flattened into x, y pairs and passed to host.touch as one stroke of 24 points.
            host.touch(*steps.flatMap { listOf(x0 + (x1 - x0) * it / 20, y0 + (y1 - y0) * it / 20) }.toFloatArray())
        }
        pm.saveNote()
        assertTrue(waitFor { !NoteFileUtils.isSaving(pm.notePath) })
        val page = pm.note.pages[0]
        // The index file the recognizer is expected to write in the page's resource folder.
        val index = File(page.resPath, "hw.ix")
        // started as the drawing screen starts it, then indexed as the engine's backup thread does
        // the engine's start loads OpenCV in the background (a large library): wait until it is up
        assertTrue(OpenCVLoader.initDebug())
        HandwritingRecognizer.init(pad)
        HandwritingRecognizer.indexAllNotes(pm)
        assertTrue("the page is indexed", index.isFile)
        openSearch()
        // The letter alone and the whole word both find page 0.
        assertEquals(listOf(0), searchInNote("H"))
        assertEquals(listOf(0), searchInNote("HI"))
        assertEquals("a word not written", emptyList<Int>(), searchInNote("TO"))
    }

    /**
     * Pre-order walk: each group comes first, then all of its descendants.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    @Test
    fun insertAPdfPageShowsItsContent() {
        val pdf = PdfFiles.make(File(pad.cacheDir, "sheet.pdf"), "inserted words", "more")
        tapMoreMenu("insert_office_layout")
        val picker = shadowOf(pad).nextStartedActivityForResult
        shadowOf(pad).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("file_path", pdf.path))
        assertTrue("the PDF's page is in the note with its text", waitFor {
            // The PDF is inserted as one material that reports both of its pages, with more than
            // 100 inked pixels on its bitmap.
            pm.materials.any { it is PdfMaterial && it.pageCount == 2 && PdfFiles.inked(it.bitmap) > 100 }
        })
    }

    /** A drag event as the system hands it to the view under the finger. */
    private fun dragEvent(action: Int, x: Float, y: Float, clip: ClipData): DragEvent {
        // The obtain overload with the most parameters is used. Every parameter is first given 0,
        // 0f, false or null by its type.
        val obtain = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxByOrNull { it.parameterCount }!!
        obtain.isAccessible = true
        val args: Array<Any?> = obtain.parameterTypes.map<Class<*>, Any?> { t ->
            when (t) {
                Int::class.javaPrimitiveType -> 0
                Float::class.javaPrimitiveType -> 0f
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }.toTypedArray()
        // obtain(action, x, y, offsetX, offsetY, [flags,] localState, description, data, ...)
        args[0] = action
        // The first three parameters are action, x and y; the rest stay zero or null unless filled
        // below.
        args[1] = x
        args[2] = y
        // The clip's description and data are placed by parameter type, whatever their position.
        obtain.parameterTypes.forEachIndexed { i, t ->
            if (t == ClipDescription::class.java) args[i] = clip.description
            if (t == ClipData::class.java) args[i] = clip
        }
        // obtain is static, so it is invoked with a null receiver.
        return obtain.invoke(null, *args) as DragEvent
    }
}
