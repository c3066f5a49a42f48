/*
 * Runs each export and share action of the drawing screen against app and storage servers started
 * locally; their addresses and keys reach the app through system properties set before the screen
 * opens. Setup draws a stroke on the first page and adds a blank second page, so outputs can be
 * told apart by counting dark pixels with inked. Folders are chosen through the folder picker
 * activity, and its result is handed back to the drawing screen by hand. The share and mail tests
 * read the outgoing intents instead. After each test the activities close, both servers stop and
 * the properties are cleared.
 */
package com.obtenor.draw

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.lowagie.text.pdf.PdfReader
import com.obtenor.draw.file.activity.DirectionSelectorActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.PanelView
import com.obtenor.paint.network.XServiceImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import standin.AppServer
import standin.QiniuStorage
import java.io.File
import java.util.zip.ZipInputStream

/**
 * The drawing screen's export and share jobs, done from its export menu on a note of two pages
 * (strokes on the first, the second blank): PDF and pictures into a folder picked with the folder
 * picker, the note package shared, the pages sent by e-mail, and the QR share through the storage
 * and app-server stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.TABLET)
class PadDocumentsTest {

    private lateinit var host: AppHost
    private lateinit var pad: PadActivity
    private lateinit var pm: PanelManager
    private lateinit var appServer: AppServer
    private lateinit var storage: QiniuStorage

    @Before
    fun openANoteOfTwoPages() {
        appServer = AppServer.start()
        storage = QiniuStorage.start("ak-test", "sk-test")
        // These properties must be set before the app's clients are built, including the client
        // reset below.
        System.setProperty("draw.app.server", appServer.url())
        System.setProperty("draw.qiniu.host", storage.host())
        System.setProperty("draw.qiniu.ak", "ak-test")
        System.setProperty("draw.qiniu.sk", "sk-test")
        // the app server's client is made once per process: make it anew for this server
        XServiceImpl::class.java.getDeclaredField("XService").apply { isAccessible = true }.set(null, null)
        // the app keeps its storage paths from its first start in the process: this test's storage is there
        ShadowEnvironment.setExternalStorageDirectory(File(PanelManager.SD_DIR).toPath())
        AppState.freshInstall()
        host = AppHost()
        host.launch()
        host.click("ok")
        // After launch and the ok click, the top activity must be the drawing screen, or this cast
        // fails.
        pad = host.top as PadActivity
        pm = BaseActivity.getActivatedPanelManager()!!
        // A stroke from (100, 100) through (300, 150) to (500, 300); canUndo confirms it was
        // recorded as an edit.
        stroke(100f, 100f, 300f, 150f, 500f, 300f)
        assertTrue("the stroke is drawn", pm.canUndo())
        // addPage with -1 must leave two pages, as the count check below requires.
        pad.addPage(pm, -1)
        host.settle()
        assertEquals(2, pm.pageCount())
    }

    @After
    fun close() {
        host.finishAll()
        appServer.stop()
        storage.stop()
        listOf("draw.app.server", "draw.qiniu.host", "draw.qiniu.ak", "draw.qiniu.sk").forEach { System.clearProperty(it) }
    }

    /** A stylus drawn through the points (x0, y0, x1, y1, ...) on the board's drawing view. */
    private fun stroke(vararg xy: Float) {
        // The drawing view is the first PanelView among the board's children.
        val board = (0 until pad.drawBoard0.childCount).map { pad.drawBoard0.getChildAt(it) }.first { it is PanelView }
        val down = SystemClock.uptimeMillis()
        for (i in xy.indices step 2) {
            // The first pair sends a down, the last pair an up, and all others moves; with six
            // values, the indices 0, 2 and 4 give down, move and up.
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                xy.size - 2 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Events are 20 ms apart so each has a later time than the one before.
            SystemClock.sleep(20)
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
            val c = MotionEvent.PointerCoords().apply { x = xy[i]; y = xy[i + 1]; pressure = 0.6f; size = 0.05f }
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, arrayOf(p), arrayOf(c),
                0, 0, 1f, 1f, 0, 0, 0x4002, 0)
            board.dispatchTouchEvent(e)
            e.recycle()
        }
        host.settle(3)
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        // Up to 150 rounds of two settles each, then a final check that fails with the message.
        repeat(150) {
            if (check()) return
            host.settle(2)
        }
        assertTrue(what, check())
    }

    /** Picks the folder <inner storage>/name in the folder picker the button opens, as a user does. */
    private fun pickFolder(button: String, name: String): File {
        // The folder is made first so the picker lists it.
        val dir = File(PanelManager.SD_DIR, name).apply { mkdirs() }
        host.click(button)
        val picker = host.top as DirectionSelectorActivity
        val list = picker.findViewById<ListView>(android.R.id.list)
        // The adapter holds folder names; the first match is the row to tap.
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
        // A ListView's children are only its visible rows, so the adapter position is shifted by
        // the first visible position.
        host.tap(list.getChildAt(at - list.firstVisiblePosition))
        // The picker's title shows the current path, which must now end in the picked folder.
        assertTrue(picker.findViewById<TextView>(android.R.id.title).text.endsWith("/$name"))
        // follow is off so the picker's result can be read before the host moves on.
        host.click(picker.findViewById<View>(android.R.id.button1), follow = false)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        // The result carries the chosen folder's absolute path under currentDir.
        assertEquals(dir.absolutePath, result.getStringExtra("currentDir"))
        host.follow()
        // the host hands the picker's result back to the screen that asked for it
        shadowOf(pad).receiveResult(host.started.last(), Activity.RESULT_OK, result)
        host.settle()
        return dir
    }

    private fun inked(png: File): Int {
        val bm = BitmapFactory.decodeFile(png.absolutePath)
        val px = IntArray(bm.width * bm.height)
        bm.getPixels(px, 0, bm.width, 0, 0, bm.width, bm.height)
        // Counts pixels with a low red value and more than half opacity, which black strokes on
        // the white page have.
        return px.count { Color.red(it) < 128 && Color.alpha(it) > 128 }
    }

    @Test
    fun exportsTheNoteAsAPdfIntoThePickedFolder() {
        host.click("note_export")
        host.click("export_pdf_layout")
        val dir = pickFolder("file_path_select", "Exports")
        host.click("confirm")

        // The PDF is named after the note and written into the picked folder.
        val pdf = File(dir, pm.noteName + ".pdf")
        // The loading dialog must also be gone, so the file is complete before it is read.
        waitFor("the PDF is written") { pdf.isFile && !pad.loading.isShowing }
        // One PDF page for each note page, two here.
        assertEquals(pm.pageCount(), PdfReader(pdf.absolutePath).numberOfPages)
    }

    @Test
    fun exportsThePagesAsPicturesWithTheirStrokes() {
        host.click("note_export")
        host.click("export_image_layout")
        val dir = pickFolder("file_path_select", "Pictures")
        (host.findView("save_file_name") as EditText).setText("mypics")
        host.click("confirm")

        // Walks the folder tree, so pictures in a subfolder count; sorting by name puts 1.png
        // before 2.png.
        fun pictures() = dir.walk().filter { it.isFile && it.name.endsWith(".png") }.sortedBy { it.name }.toList()
        waitFor("a picture for each page") { pictures().size == 2 && !pad.loading.isShowing }
        val (first, second) = pictures()
        assertEquals("in the picked folder, under the typed name",
            listOf(File(dir, "mypics/1.png"), File(dir, "mypics/2.png")), listOf(first, second))
        // The stroked first page must have more than 50 dark pixels beyond the blank second page.
        assertTrue("the first page's stroke is in its picture", inked(first) > inked(second) + 50)
    }

    @Test
    fun sharesTheNotePackage() {
        // A receiving activity for ACTION_SEND of any type is registered so the send can resolve.
        val app = ComponentName("com.example.share", "com.example.share.Send")
        shadowOf(host.app.packageManager).addActivityIfNotPresent(app)
        shadowOf(host.app.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_SEND).apply { addDataType("*/*") })
        host.click("note_export")
        host.click("share_note_layout", follow = false)  // the send goes out; the app's own receiving screen is not opened here

        var send: Intent? = null
        waitFor("the package is sent") {
            // Each poll takes the next started activity once; if it is a chooser, the send inside
            // it is unwrapped from EXTRA_INTENT.
            shadowOf(host.app).nextStartedActivity?.let {
                send = if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT) else it
            }
            send?.action == Intent.ACTION_SEND
        }
        val stream = send!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The package is read as a zip through the content resolver; entry names are collected
        // until nextEntry returns null.
        val entries = ZipInputStream(host.app.contentResolver.openInputStream(stream)).use { zip ->
            generateSequence { zip.nextEntry }.map { it.name }.toList()
        }
        assertTrue("the package holds the note: $entries", entries.isNotEmpty())
    }

    @Test
    fun sendsThePagesByEmail() {
        host.click("note_export")
        host.click("mail_to_layout")

        waitFor("the mail is handed to a mail app") {
            // follow runs pending starts on each round, so the mail intent shows up in
            // host.started.
            host.follow(); host.started.any { it.action == Intent.ACTION_SEND_MULTIPLE }
        }
        val mail = host.started.last { it.action == Intent.ACTION_SEND_MULTIPLE }
        assertEquals("message/rfc822", mail.type)
        assertEquals(pm.noteName, mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The page pictures are attached as URIs whose paths are read as files.
        val pages = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { File(it.path!!) }
        assertEquals(2, pages.size)
        // The attached pages keep the first page's stroke, as the picture export does.
        assertTrue(inked(pages[0]) > inked(pages[1]) + 50)
    }

    @Test
    fun sharesThePagesByAQrCodeOfTheUploadedNote() {
        host.click("note_export")
        host.click("share_qr_layout")
        // The password for the QR share is typed before it is confirmed.
        host.findView("qr_password_editor")!!.let { (it as TextView).text = "1234" }
        host.click("qr_confirm_password")

        waitFor("the QR code is shown") { pad.qrDialog?.isShowing == true }
        // each page's picture and file are in the storage, the note on the app server
        assertEquals(4, storage.objects().size)
        val qr = pad.mQrBitmap!!
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The shown QR bitmap's pixels are decoded with ZXing's reader.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text
        // The decoded text must equal the address createNoteUrl builds for "n1".
        assertEquals(pad.createNoteUrl("n1"), text)
    }
}
