/*
 * Opens MobileFileSelectActivity directly with the extras its callers pass, and checks through its
 * visible list which files it offers and what it returns. putFiles lays a fixed file tree on
 * external storage before each test. open builds the intent; pick looks up a name in the shown
 * adapter and taps its row; assertPicked checks the result extras left by a finishing picker.
 * Tests walk down from the inner-storage entry, so each pick depends on the list the previous pick
 * left on screen.
 */
package com.obtenor.draw

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import app.filepicker.model.FileItem
import app.resources2.DrawableIds
import app.resources2.ViewIds
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.file.fragment.MobilePictureFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The file picker, opened as the drawing screen and the bookshelf open it (their extras; the
 * request code stays with the caller), over files the test puts on the device's storage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickerTest {

    private lateinit var host: AppHost
    private lateinit var storage: File
    private lateinit var picker: Activity

    @Before
    fun putFiles() {
        host = AppHost()
        storage = Environment.getExternalStorageDirectory()
        // notes/empty is left without files so the empty sign can be shown.
        File(storage, "notes/empty").mkdirs()
        for (name in listOf("notes/week1.np", "notes/todo.txt", "papers/paper.pdf", "papers/letter.docx")) {
            // Each file's content is its own relative path; the picker goes by names and
            // extensions.
            File(storage, name).apply { parentFile!!.mkdirs() }.writeText(name)
        }
    }

    /**
     * Int and Boolean values keep their types as extras, and everything else is put in as a
     * string, so the port 8090 stays an int.
     */
    private fun open(vararg extras: Pair<String, Any>) {
        val intent = Intent().setComponent(ComponentName(host.app, MobileFileSelectActivity::class.java))
        for ((k, v) in extras) {
            when (v) {
                is Int -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v)
                else -> intent.putExtra(k, v.toString())
            }
        }
        host.open(intent)
        // The picker must be the host's top activity once opened, or the !! fails.
        picker = host.top!!
    }

    /** The list or grid the picker shows. */
    private fun shown(): AbsListView = host.windows().firstNotNullOf { (root, _) -> findList(root) }

    /**
     * Depth-first; hidden lists are skipped so only the list on screen is found.
     */
    private fun findList(v: View): AbsListView? {
        if (v is AbsListView && v.isShown) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Reads every adapter item, not only the rows on screen, and each item must be a FileItem.
     */
    private fun offered(): List<String> = shown().let { l -> (0 until l.adapter.count).map { (l.adapter.getItem(it) as FileItem).name } }

    private fun pick(name: String) {
        val list = shown()
        val at = offered().indexOf(name)
        assertTrue("$name is offered", at >= 0)
        // The row is the child at its position minus firstVisiblePosition, so the name must be on
        // a row that is laid out.
        host.tap(list.getChildAt(at - list.firstVisiblePosition))
        host.settle(4)
    }

    /**
     * The inner-storage entry is found by this string resource's text.
     */
    private fun innerStorage() = host.app.getString(R.string.inner_storage)

    private fun assertPicked(file: String) {
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // file_path is the absolute path, and file_name is only the last path segment.
        assertEquals(File(storage, file).absolutePath, shadowOf(picker).resultIntent.getStringExtra("file_path"))
        assertEquals(File(file).name, shadowOf(picker).resultIntent.getStringExtra("file_name"))
    }

    @Test
    fun aPictureFromThePicturesTabComesBackToTheDrawingScreen() {
        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        File(storage, "DCIM").mkdirs()
        File(storage, "DCIM/cat.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        open("select_type" to 1) // insertImage, request 1

        host.click("current_dir_layout")
        pick(innerStorage())
        pick("DCIM")
        // Only the PNG is offered in DCIM.
        assertEquals(listOf("cat.png"), offered())
        // the row bound again, as on a scroll back, finds the picture in Glide's memory
        (shown().adapter as BaseAdapter).notifyDataSetChanged()
        host.settle(2)
        val icon = shown().getChildAt(0).findViewById<ImageView>(ViewIds.image_file_image).drawable
        // Checks the drawable's source resource, so a music icon put on a picture row fails here.
        assertNotEquals("a picture's row shows no music icon", DrawableIds.ic_file_tab_music, shadowOf(icon).createdFromResId)
        pick("cat.png")
        host.click("insert_to_note")

        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The picture comes back through MobilePictureFragment's static bitmap, not the result
        // intent.
        val result = MobilePictureFragment.getResultBitmap()
        assertNotNull("the picture is handed to the caller", result)
        assertEquals(64, result.width)
        assertEquals(48, result.height)
        assertEquals(Color.RED, result.getPixel(10, 10))
        // Cleared so the static bitmap cannot carry into a later test.
        MobilePictureFragment.setResultBitmapNull()
    }

    @Test
    fun aPdfFromTheDocumentsTabAndNothingElse() {
        open("select_items" to 32) // showImportPdfSelector (257), insertOffice (6)

        pick(innerStorage())
        pick("papers")
        // The .docx beside it is not offered, only the PDF.
        assertEquals(listOf("paper.pdf"), offered())
        pick("paper.pdf")

        assertPicked("papers/paper.pdf")
    }

    @Test
    fun aNotePackageFromTheFolderTab() {
        open("select_items" to 64) // initNewNoteList (12), bookshelf import, template import (88)

        pick(innerStorage())
        pick("notes")
        assertEquals("folders, then the note package; not the text file", listOf("empty", "week1.np"), offered())
        pick("week1.np")

        assertPicked("notes/week1.np")
    }

    @Test
    fun foldersAreBrowsedAndAnEmptyOneShowsEmpty() {
        open("select_items" to 64)
        // The picker's empty sign, looked up once and checked as the folder changes.
        val empty = picker.findViewById<View>(R.id.image_empty)

        pick(innerStorage())
        assertTrue(offered().containsAll(listOf("notes", "papers")))
        pick("notes")
        pick("empty")
        assertEquals(emptyList<String>(), offered())
        assertTrue("the empty sign", empty.isShown)

        // back up through the path bar: the note folder again
        val bar = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.category_path_select_view)
        // Position 1 in the path bar is the notes folder, the step below the inner-storage entry.
        host.click(bar.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.dir_name))
        assertEquals(listOf("empty", "week1.np"), offered())
        assertFalse(empty.isShown)
        // Browsing back does not pick anything, so the picker stays open.
        assertFalse(picker.isFinishing)
    }

    @Test
    fun aPickedFileIsSentToTheWebPeer() {
        open("select_items" to 64, "select_send_web" to true, "ip" to "10.0.0.7", "port" to 8090)

        pick(innerStorage())
        pick("notes")
        pick("week1.np")

        // Exactly one broadcast with this action, carrying the path, ip and port extras given at
        // open.
        val sent = shadowOf(host.app).broadcastIntents.single { it.action == "obtenor.action.intent.WEB_SEND_FILE" }
        assertEquals(File(storage, "notes/week1.np").absolutePath, sent.getStringExtra("path"))
        assertEquals("10.0.0.7", sent.getStringExtra("ip"))
        assertEquals(8090, sent.getIntExtra("port", 0))
    }
}
