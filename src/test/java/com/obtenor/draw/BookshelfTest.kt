package com.obtenor.draw

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.NoteFileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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
    private val root: String get() = File(PanelManager.NOTE_FILE_DIR).absolutePath

    @Before
    fun startAtTheBookshelf() {
        AppState.freshInstall()
        host = AppHost()
        made = StartNotes.make(host.app, 2, 1)
        AppState.launchBookshelfSetting()
        host.launch()
        host.click("ok")
        shelf = host.top as BookshelfActivity
    }

    private fun listed(): List<String> = synchronized(shelf) { shelf.notes.toList() }

    private fun noteNamed(name: String, dir: String = root): String? =
        File(dir).listFiles()?.map { it.absolutePath }
            ?.firstOrNull { PanelManager.isNotePath(it) && NoteFileUtils.getNoteInfo(it)?.name == name }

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

    private fun tap(view: View) {
        view.performClick()
        host.follow()
    }

    private fun select(path: String) {
        host.click("note_select")
        tap(holder(path).itemLayout)
    }

    @Test
    fun listsTheNotesAndFoldersOfTheNotesFolder() {
        assertEquals(3, made.size)
        assertEquals(made.toSet(), listed().toSet())
        assertEquals("Folder 1", holder("$root/Folder 1").name.text.toString())
        assertEquals("Note 2", holder(noteNamed("Note 2")!!).name.text.toString())
    }

    @Test
    fun deletesANoteIntoTheRecycledView() {
        val path = noteNamed("Note 1")!!
        select(path)
        host.click("note_delete_layout")
        host.click("button_right")

        assertFalse(File(path).exists())
        assertFalse(listed().contains(path))
        host.click("recycled")
        assertTrue(listed().any { NoteFileUtils.getNoteInfo(it)?.name == "Note 1" })
    }

    @Test
    fun showsTheFavouritesAndTheHistory() {
        val path = noteNamed("Note 2")!!
        tap(holder(path).favor)
        assertTrue(NoteFileUtils.getNoteInfo(path)!!.favor)

        host.click("favorites")
        assertEquals(listOf(path), listed())

        host.click("histories")
        assertEquals(NoteFileUtils.listBackupNotes().toSet(), listed().toSet())
        host.click("all_note")
        assertEquals(made.toSet(), listed().toSet())
    }
}
