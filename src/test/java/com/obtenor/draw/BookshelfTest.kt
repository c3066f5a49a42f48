/*
 * Exercises the bookshelf screen under Robolectric over two notes and one folder that StartNotes
 * makes before launch. Results are checked both in the shown list and in the files under
 * PanelManager.NOTE_FILE_DIR. Before each test the app is freshly installed, the PDF indexer set
 * up and the bookshelf launched as the start screen; after each, all screens are finished and
 * every panel manager freed. Helpers find rows by file path (holder), notes by their stored name
 * (noteNamed) and views that are actually shown (shown), because the screen keeps hidden forms
 * with the same ids. Tests act through clicks and text entry, then check the disk, the activity's
 * list and the intents the app started.
 */
package com.obtenor.draw

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.bitmapcache.PdfOcrIndexer
import org.junit.After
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
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The bookshelf's jobs, done as a user does them: the app is started (policy agreed, the
 * bookshelf set as the start screen) over two notes and a folder made beforehand.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class BookshelfTest {

    private lateinit var host: AppHost
    private lateinit var shelf: BookshelfActivity
    private lateinit var made: List<String>
    /**
     * Absolute path of the notes folder; tests build paths as "$root/name" and compare them with
     * what the shelf lists.
     */
    private val root: String get() = File(PanelManager.NOTE_FILE_DIR).absolutePath

    @Before
    fun startAtTheBookshelf() {
        AppState.freshInstall()
        host = AppHost()
        // Returns the paths it made; with two notes and one folder, the first test expects three.
        made = StartNotes.make(host.app, 2, 1)
        PdfOcrIndexer.init() // the app's own PDF store in the notes folder, made when a note opens
        AppState.launchBookshelfSetting()
        host.launch()
        // The first dialog's ok is clicked, and the cast fails the setup unless the bookshelf is
        // then on top.
        host.click("ok")
        shelf = host.top as BookshelfActivity
    }

    /** The screens are closed and the app's boards freed, so the next test starts with the memory free. */
    @After
    fun leave() {
        host.finishAll()
        // toList copies the managers first, so the loop does not walk the live collection while
        // free runs.
        BaseActivity.getPanelManagers().toList().forEach { it.free() }
    }

    /**
     * A copy taken while holding the activity's monitor, so the test reads a fixed snapshot rather
     * than the live list.
     */
    private fun listed(): List<String> = synchronized(shelf) { shelf.notes.toList() }

    /**
     * Searches only the direct children of dir; the first note whose stored name matches wins, and
     * the result is null when none matches or the folder cannot be listed.
     */
    private fun noteNamed(name: String, dir: String = root): String? =
        File(dir).listFiles()?.map { it.absolutePath }
            ?.firstOrNull { PanelManager.isNotePath(it) && NoteFileUtils.getNoteInfo(it)?.name == name }

    /**
     * Only rows currently attached to the list are searched, so a path scrolled out of view fails,
     * and the message lists the paths that are shown.
     */
    private fun holder(path: String): NoteBookAdapter.ViewHolder {
        val list = shelf.findViewById<RecyclerView>(R.id.list_view)
        for (i in 0 until list.childCount) {
            val h = list.getChildViewHolder(list.getChildAt(i)) as NoteBookAdapter.ViewHolder
            if (h.path == path) {
                return h
            }
        }
        throw AssertionError("$path is not shown; shown: ${(0 until list.childCount).map {
            (list.getChildViewHolder(list.getChildAt(it)) as NoteBookAdapter.ViewHolder).path }}")
    }

    private fun tap(view: View) = host.click(view)

    /** The shown view with this id (the hidden export form holds the same ids as the new-file form). */
    private fun shown(id: Int, v: View = shelf.window.decorView): View? = when {
        // A hidden view ends the search of its whole subtree; children are searched in order and
        // the first match is returned.
        !v.isShown -> null
        v.id == id -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { shown(id, v.getChildAt(it)) }
        else -> null
    }

    /** The new-note / new-folder form: a name typed and confirmed. */
    private fun newFile(menuId: String, name: String) {
        host.click("new_file")
        host.click(menuId)
        // Walks up from the shown confirm button to the first ancestor holding tips_text, taken as
        // the form, so the name goes into that form's note_name and not the hidden form's.
        val confirm = shown(R.id.confirm)!!
        var form = confirm
        while (form.findViewById<View>(R.id.tips_text) == null) {
            form = form.parent as ViewGroup
        }
        form.findViewById<EditText>(R.id.note_name).setText(name)
        tap(confirm)
    }

    /** The view as it is drawn on the screen. */
    private fun drawn(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** WCAG contrast ratio of two colours. */
    private fun contrast(a: Int, b: Int): Float {
        // The two relative luminances are sorted so the lighter one is the numerator; white (1.0)
        // on black (0.0) gives 1.05 / 0.05 = 21.
        val (hi, lo) = listOf(Color.luminance(a), Color.luminance(b)).sortedDescending()
        return (hi + 0.05f) / (lo + 0.05f)
    }

    private fun select(path: String) {
        host.click("note_select")
        // Turns on selection mode, then taps the row to select it; a later tap on another row adds
        // that row, as the share test does.
        tap(holder(path).itemLayout)
    }

    @Test
    fun listsTheNotesAndFoldersOfTheNotesFolder() {
        assertEquals(3, made.size)
        // Compared as sets, since the list order is not checked here.
        assertEquals("the user's notes and folders, not the app's own", made.toSet(), listed().toSet())
        assertEquals("Folder 1", holder("$root/Folder 1").name.text.toString())
        assertEquals("Note 2", holder(noteNamed("Note 2")!!).name.text.toString())

        // the folder's date is drawn on the folder's art, which keeps it readable
        val folder = holder("$root/Folder 1")
        val art = drawn(folder.folderImage)
        val date = folder.info
        for (line in 0 until date.lineCount) {
            // y is the middle of each text line in the folder image's coordinates: the gap between
            // the two views' tops, which are relative to each view's parent, plus the line's
            // middle within the text layout.
            val y = date.top - folder.folderImage.top + (date.layout.getLineTop(line) + date.layout.getLineBottom(line)) / 2
            val from = date.left - folder.folderImage.left + date.layout.getLineLeft(line).toInt()
            // Every pixel along the width of the line's text is checked.
            for (x in from until from + date.layout.getLineWidth(line).toInt()) {
                val px = art.getPixel(x, y)
                // 4.5 is the WCAG AA minimum for normal text; each pixel under the date must be
                // fully opaque and reach it against the text colour.
                assertTrue("the art under the date at $x,$y", Color.alpha(px) == 255 && contrast(px, date.currentTextColor) >= 4.5f)
            }
        }
    }

    @Test
    fun createsAFolderAndANote() {
        newFile("new_folder_layout", "Trips")
        assertTrue(File(root, "Trips").isDirectory)
        assertTrue(listed().contains("$root/Trips"))
        // a second folder of the same name is refused, and the tip says why
        newFile("new_folder_layout", "Trips")
        assertEquals(shelf.getString(R.string.name_already_exists), (shown(R.id.tips_text) as TextView).text.toString())
        // Cancel closes the refused form before the note is made.
        tap(shown(R.id.cancel)!!)

        newFile("new_note_layout", "Plan")
        val plan = noteNamed("Plan")
        assertNotNull("a note named Plan in the notes folder", plan)
        // The last intent the host recorded as started opens the new note by its path.
        val open = host.started.last()
        assertEquals(NoteConstants.INTENT_ACTION_OPEN_NOTE, open.action)
        assertEquals(plan, open.getStringExtra(BookshelfActivity.NOTE_PATH))
    }

    @Test
    fun renamesAFolderAndANote() {
        val folder = holder("$root/Folder 1").name
        folder.requestFocus()
        folder.setText("Archive")
        // Renaming a folder is committed by losing focus; settle lets the rename run before the
        // disk is checked.
        folder.clearFocus()
        host.settle()
        assertTrue(File(root, "Archive").isDirectory)
        assertFalse(File(root, "Folder 1").exists())

        val path = noteNamed("Note 1")!!
        val note = holder(path).name
        note.setText("Minutes")
        // A note is renamed through the IME done action; its path stays the same, and only the
        // name stored in it changes.
        note.onEditorAction(EditorInfo.IME_ACTION_DONE)
        host.settle()
        assertEquals("Minutes", NoteFileUtils.getNoteInfo(path)!!.name)
    }

    @Test
    fun deletesANoteIntoTheRecycledView() {
        val path = noteNamed("Note 1")!!
        select(path)
        host.click("note_delete_layout")
        // button_right confirms the delete; the file is then gone and the recycled view lists a
        // note still named Note 1.
        host.click("button_right")

        assertFalse(File(path).exists())
        assertFalse(listed().contains(path))
        host.click("recycled")
        assertTrue(listed().any { NoteFileUtils.getNoteInfo(it)?.name == "Note 1" })
    }

    @Test
    fun copiesAndMovesNotesIntoAFolder() {
        val note1 = noteNamed("Note 1")!!
        select(note1)
        host.click("note_copy_layout")
        // Tapping the folder's row opens it, so paste drops the copy inside it.
        tap(holder("$root/Folder 1").itemLayout)
        host.click("note_paste")
        assertNotNull(noteNamed("Note 1", "$root/Folder 1"))
        assertTrue("a copy leaves the note", File(note1).exists())

        // The first entry of path_view leads back up to the notes folder before the move.
        tap(shelf.findViewById<RecyclerView>(R.id.path_view).getChildAt(0).findViewById(R.id.dir_name))
        val note2 = noteNamed("Note 2")!!
        select(note2)
        host.click("note_move_layout")
        tap(holder("$root/Folder 1").itemLayout)
        host.click("note_paste")
        assertNotNull(noteNamed("Note 2", "$root/Folder 1"))
        assertFalse("a move takes the note away", File(note2).exists())
    }

    @Test
    fun sharesTwoNotesAsOnePackage() {
        // the app keeps its storage paths from its first start in the process: the file provider's root is put there
        ShadowEnvironment.setExternalStorageDirectory(File(PanelManager.SD_DIR).toPath())
        // An activity under another package that accepts ACTION_SEND_MULTIPLE of any type, so the
        // share has a target.
        val app = ComponentName("com.example.share", "com.example.share.Send")
        shadowOf(host.app.packageManager).addActivityIfNotPresent(app)
        shadowOf(host.app.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply { addDataType("*/*") })
        select(noteNamed("Note 1")!!)
        tap(holder(noteNamed("Note 2")!!).itemLayout)
        host.click("note_share_layout", follow = false)
        var send: Intent? = null
        // Up to 40 rounds of settle(2) wait for the share intent; a chooser is unwrapped to the
        // intent it carries.
        for (i in 0 until 40) {
            shadowOf(host.app).nextStartedActivity?.let {
                send = if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT) else it
            }
            if (send != null) break
            host.settle(2)
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send!!.action)
        // Two notes go out as one packaged file, so EXTRA_STREAM holds a single Uri.
        assertEquals("the package of both notes, as a list", 1, send!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun importLeavesTheSelectionFirst() {
        select(noteNamed("Note 1")!!)
        host.click("new_file")
        host.click("note_import", follow = false)
        // Choosing import from the new-file menu puts the adapter back into normal mode.
        assertEquals(NoteBookAdapter.Mode.normal, (shelf.findViewById<RecyclerView>(R.id.list_view).adapter as NoteBookAdapter).mode)
    }

    @Test
    fun findsANoteByName() {
        host.click("ic_search")
        val search = host.findView("search_view") as ViewGroup
        // The EditText is looked for among the search view's children and grandchildren only.
        val field = (0 until search.childCount).map { search.getChildAt(it) }
            .flatMap { if (it is ViewGroup) (0 until it.childCount).map { i -> it.getChildAt(i) } else listOf(it) }
            .first { it is EditText } as EditText
        field.setText("Note 2")
        // The search is started by the IME search action, and follow lets the host catch up before
        // the list is read.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        host.follow()

        assertEquals(listOf(noteNamed("Note 2")), listed())
    }

    @Test
    fun showsTheFavouritesAndTheHistory() {
        val path = noteNamed("Note 2")!!
        // Tapping the heart sets favor in the note's stored info.
        tap(holder(path).favor)
        assertTrue(NoteFileUtils.getNoteInfo(path)!!.favor)
        // The drawn hearts of Note 2 and Note 1 must differ pixel for pixel.
        assertFalse("a favourite's heart is drawn unlike another note's",
            drawn(holder(path).favor).sameAs(drawn(holder(noteNamed("Note 1")!!).favor)))

        host.click("favorites")
        assertEquals(listOf(path), listed())

        host.click("histories")
        // The history view lists exactly what NoteFileUtils.listBackupNotes returns.
        assertEquals(NoteFileUtils.listBackupNotes().toSet(), listed().toSet())
        host.click("all_note")
        assertEquals(made.toSet(), listed().toSet())
    }

    @Test
    fun opensANoteOnTheDrawingScreen() {
        val path = noteNamed("Note 1")!!
        // The row tap is only recorded as a started intent; it is resolved through the package
        // manager rather than launched.
        tap(holder(path).itemLayout)

        val open = host.started.last()
        assertEquals(NoteConstants.INTENT_ACTION_OPEN_NOTE, open.action)
        assertEquals(path, open.getStringExtra(BookshelfActivity.NOTE_PATH))
        assertEquals("the drawing screen takes it",
            "com.obtenor.draw.PadActivity",
            host.app.packageManager.resolveActivity(open, 0)?.activityInfo?.name)
    }
}
