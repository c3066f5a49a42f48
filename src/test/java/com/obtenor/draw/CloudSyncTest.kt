package com.obtenor.draw

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import androidx.drawerlayout.widget.DrawerLayout
import app.cloud.HuaweiDriveStorage
import app.cloud.WebDavStorage
import com.obtenor.draw.activity.CloudSyncSettingsActivity
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.HuaweiAccounts
import standin.HuaweiDriveFolder
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Cloud sync as a user does it from the app's start: the cloud settings from the side menu (the
 * custom WebDAV server, a real `rclone serve webdav` on loopback, or Huawei Drive through its
 * stand-in), the drawing screen's sync button and the bookshelf's cloud icon.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class CloudSyncTest {

    private lateinit var host: AppHost
    private lateinit var served: File
    private var rclone: Process? = null
    /**
     * Throws when no panel is active, so it is used only after the app has launched.
     */
    private val pm: PanelManager get() = BaseActivity.getActivatedPanelManager()!!

    @Before
    fun startTheWebDavServer() {
        served = Files.createTempDirectory("webdav").toFile()
        // Port 0 lets the system pick a free port. The socket is closed right away so that rclone
        // can bind the port.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        rclone = ProcessBuilder("rclone", "serve", "webdav", "--addr", "127.0.0.1:$port", "--user", "u", "--pass", "p", served.path)
            .redirectErrorStream(true).redirectOutput(File(served.parentFile, "rclone-$port.log")).start()
        // Polls until a connection succeeds, which means rclone is listening. The host does not
        // exist yet, so until sleeps between tries.
        until("rclone up") { runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isSuccess }
        // the setting the custom-server entry reads
        System.setProperty("draw.webdav.url", "http://127.0.0.1:$port")
        System.setProperty("hms.drive.dir", File(served.parentFile, served.name + "-hms").path)
    }

    @After
    fun stop() {
        // Clearing the sync manager keeps a logged-in manager from carrying over into the next
        // test.
        PanelManager.setNetSyncManager(null, host.app)
        System.clearProperty("draw.webdav.url")
        System.clearProperty("hms.drive.dir")
        rclone?.destroy()
        // Waits at most 10 seconds for the server process to end after destroy.
        rclone?.waitFor(10, TimeUnit.SECONDS)
    }

    private fun until(what: String, done: () -> Boolean) {
        // The deadline is 30 seconds. Once the host exists, settle(1) runs between polls so the
        // app can move on; before that, the loop sleeps 50 ms.
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for: $what")
            if (::host.isInitialized) host.settle(1) else Thread.sleep(50)
        }
    }

    /**
     * showedToast matches the exact text of any toast shown since the last ShadowToast.reset.
     */
    private fun toasted(res: Int) = ShadowToast.showedToast(host.app.getString(res))

    private fun startAt(bookshelf: Boolean) {
        AppState.freshInstall()
        host = AppHost()
        if (bookshelf) {
            AppState.launchBookshelfSetting()
        }
        host.launch()
        host.click("ok")
        host.settle()
    }

    /** The side menu's cloud row, from the screen on top. */
    private fun openSettings() {
        val screen = host.top as NoteBaseActivity
        // The bookshelf and the drawing screen open their menus from different buttons.
        host.click(if (screen is BookshelfActivity) "side_menu" else "left_menu_view")
        val decor = screen.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        // The decor is drawn into an offscreen bitmap on every poll. The wait ends only when the
        // drawer reports open and the cloud row can be found.
        until("the side menu open") {
            decor.draw(canvas)
            screen.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(screen.findViewById<View>(R.id.left_menu_content))
                    && host.findView("network_disk_sync_layout") != null
        }
        host.click("network_disk_sync_layout")
        assertTrue(host.top is CloudSyncSettingsActivity)
    }

    private fun type(id: String, text: String) = (host.findView(id) as EditText).setText(text)

    /** Logs in to the custom server with the settings' form; true when the app says connected. */
    private fun logIn(password: String): Boolean {
        // Resetting keeps toasts from an earlier login from answering this one.
        ShadowToast.reset()
        type("server", WebDavStorage.custom.url)
        type("account", "u")
        type("password", password)
        // The time is taken before the click, so a sync that the login itself starts counts as
        // finished.
        val since = Utils.currentTime()
        host.click("confirm")
        until("the answer") { toasted(R.string.connection_successful) || toasted(R.string.connection_failed) }
        if (toasted(R.string.connection_successful)) {
            syncedSince(since) // the settings sync every note once logged in
        }
        return toasted(R.string.connection_successful)
    }

    private fun syncedSince(time: Long) =
        until("a sync run") { PanelManager.getLastSyncTime() >= time && !PanelManager.isCloudSynchronizing() }

    /** Leaves the settings with its back button. */
    private fun back() {
        host.click("back")
        host.settle()
    }

    /** The drawing screen's sync button, then the bubble's choice. */
    private fun syncButton(choice: String?) {
        val since = Utils.currentTime()
        host.click("cloud_sync")
        choice?.let { host.click(it) }
        syncedSince(since)
    }

    /**
     * The server copy sits under a fixed top folder, followed by the note's path relative to the
     * notes folder.
     */
    private fun served(path: String) = File(served, "\u4eab\u505a\u7b14\u8bb05/" + PanelManager.removeNoteDir(path))

    /** Another device renames the note (changes) in the cloud copy (a file it is handed) and syncs. */
    private fun renameElsewhere(copy: File, name: String, changes: Int = 1) {
        val info = NoteFileUtils.getNoteInfo(copy.path)!!
        info.name = name
        info.usn = info.usn + changes
        // The usn goes up by changes and lastSyncUSN is set equal to it, so the copy looks synced
        // at a newer count. For example, usn 5 with changes 1 gives 6 and 6.
        info.lastSyncUSN = info.usn
        assertTrue(NoteFileUtils.updateNoteInfo(info, copy.path, pm))
    }

    /** Another device, logged in to the same server, renames the note there. */
    private fun renameOnServer(path: String, name: String, changes: Int = 1) {
        val copy = File.createTempFile("note", ".tmp")
        served(path).copyTo(copy, true)
        renameElsewhere(copy, name, changes)
        // A second client with the same account uploads to the same relative path, as another
        // device would.
        val other = WebDavStorage()
        other.webDavInfo = WebDavStorage.custom
        other.login("u", "p")
        assertTrue(other.upload(PanelManager.removeNoteDir(path), copy))
    }

    @Test
    fun customServerRefusesAWrongPasswordThenLogsInAndOut() {
        startAt(bookshelf = true)
        openSettings()
        assertTrue(host.findView("login_info")!!.isShown)

        assertFalse(logIn("wrong"))
        // A refused login leaves no sync user behind.
        assertFalse(PanelManager.hasNetSyncUser())

        assertTrue(logIn("p"))
        assertTrue(PanelManager.hasNetSyncUser())
        assertTrue(host.findView("cloud_layout")!!.isShown)
        assertEquals(WebDavStorage.custom.url, NoteBaseActivity.mUserData!!.cloudServer)

        host.click("logout")
        assertFalse(PanelManager.hasNetSyncUser())
        assertTrue(host.findView("login_info")!!.isShown)
        // The stored server is cleared separately from the logout, so the test waits for it to
        // become empty.
        until("the account forgotten") { NoteBaseActivity.mUserData!!.cloudServer.isEmpty() }
    }

    @Test
    fun drawingScreenSyncsTheNoteUpThenDownAfterAChangeOnTheServer() {
        startAt(bookshelf = false)
        // A stroke through three points, so the note has content before the login's sync.
        host.touch(300f, 300f, 400f, 350f, 500f, 300f)
        openSettings()
        assertTrue(logIn("p"))
        back()
        // The path is read after login because pm is the note now active on the drawing screen.
        val path = pm.notePath

        host.touch(300f, 500f, 400f, 550f, 500f, 500f)
        syncButton("upload_note")
        assertTrue(served(path).exists())
        // A second stroke gives the upload something new. After the upload the note is no longer
        // dirty.
        assertFalse(pm.isDirty)

        renameOnServer(path, "Changed elsewhere")
        syncButton("download_note")
        assertEquals("Changed elsewhere", NoteFileUtils.getNoteInfo(path)!!.name)
    }

    @Test
    fun whenBothChangedTheSyncKeepsBothCopies() {
        startAt(bookshelf = false)
        host.touch(300f, 300f, 400f, 350f, 500f, 300f)
        openSettings()
        assertTrue(logIn("p"))
        back()
        val path = pm.notePath
        syncButton("upload_note")

        // changed here since the last sync, and changed on the server by another device
        val local = NoteFileUtils.getNoteInfo(path)!!
        // Local usn three past the last sync marks a local edit; the server copy gains ten
        // changes, so both sides have changed.
        local.usn = local.lastSyncUSN + 3
        assertTrue(pm.updateNoteInfo(local, path))
        renameOnServer(path, "Changed elsewhere", 10)
        NoteBaseActivity.mUserData!!.setAutoSyncNoteLatest(true)

        // null means no choice is clicked in the bubble; with the auto-sync-latest setting on, the
        // run resolves the conflict by itself.
        syncButton(null)
        val copies = File(path).parentFile!!.listFiles()!!.filter { PanelManager.isNotePath(it.path) && it.path != path }
        val conflictHint = host.app.getString(R.string.conflict_hint)
        // single demands exactly one extra note in the folder whose name ends with the conflict
        // hint.
        val copy = copies.single { NoteFileUtils.getNoteInfo(it.path)!!.name.endsWith(conflictHint) }
        assertTrue("the copy is in the cloud too", served(copy.path).exists())
    }

    @Test
    fun bookshelfCloudIconSyncsAllNotes() {
        startAt(bookshelf = true)
        openSettings()
        assertTrue(logIn("p"))
        back()

        // These notes are made after login, so they have not been uploaded yet, as the next line
        // checks.
        val made = StartNotes.make(host.app, 2, 0)
        assertFalse(served(made[0]).exists())
        val since = Utils.currentTime()
        host.click("cloud")
        syncedSince(since)
        for (note in made) {
            assertTrue(note, served(note).exists())
        }
    }

    @Test
    fun huaweiDriveSyncsTheNoteUpThenDownAfterAChangeOnTheDrive() {
        startAt(bookshelf = false)
        host.touch(300f, 300f, 400f, 350f, 500f, 300f)
        openSettings()
        ShadowToast.reset()
        val since = Utils.currentTime()
        host.click("cb_huawei_drive")
        // the account kit's sign-in screen answers with a signed-in account
        val signIn = host.notFollowed.last()
        shadowOf(host.top as Activity).receiveResult(signIn, Activity.RESULT_OK, HuaweiAccounts.signIn("union-cloud"))
        until("signed in") { toasted(R.string.huawei_drive_login_successful) }
        syncedSince(since)
        assertTrue(PanelManager.getNetSyncManager() is HuaweiDriveStorage)
        back()
        val path = pm.notePath

        syncButton("upload_note")
        val drive = HuaweiDriveFolder(HuaweiDriveFolder.baseDir(host.app.filesDir), "union-cloud")
        var id = HuaweiDriveFolder.ROOT
        for (name in ("\u4eab\u505a\u7b14\u8bb05/" + PanelManager.removeNoteDir(path)).split("/").filter { it.isNotEmpty() }) {
            id = drive.children(id, name).single().id
        }

        val copy = File.createTempFile("note", ".tmp")
        drive.content(id).copyTo(copy, true)
        renameElsewhere(copy, "Changed on the drive")
        // The update passes empty metadata, so only the file content changes on the drive.
        drive.update(id, com.huawei.cloud.services.drive.model.File(), copy)
        syncButton("download_note")
        assertEquals("Changed on the drive", NoteFileUtils.getNoteInfo(path)!!.name)
    }
}
