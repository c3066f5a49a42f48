/*
 * Runs one scripted session of the app under Robolectric, driven entirely by system properties. An
 * AppHost opens the first intent and follows every activity it starts, and later options (next
 * activity, clicks, pen strokes) act on whatever screen is on top. A PanelBoardDevice receives
 * files in the out folder's board directory. Its SSDP address is published through a system
 * property before any note is made. StandIns and the board are stopped in the finally block even
 * when a step throws, and the single assertion requires at least one saved PNG.
 */
package com.obtenor.draw

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.PanelBoardDevice
import java.io.File

/**
 * The README's start command: starts the app as Android does and saves each screen it reaches.
 *
 *     mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.…]
 *
 * Robolectric creates the manifest's Application; the host (AppHost) then starts the manifest's
 * launcher activity, asked from the package manager, and follows every activity the app starts.
 * Each screen it reaches is saved under target/start/ as NN-Activity[-id].png (all windows: the
 * activity and any dialog over it) and NN-Activity[-id].txt (their view trees). An intent whose
 * activity is not in the build is written to NN-intent.txt and not followed. The device parts
 * that Robolectric lacks are the tests' shadows (PDF renderer, screen projection, WebView size),
 * and the board a file is sent to is the stand-in PanelBoardDevice ("Meeting room board"), whose
 * received files go to the out folder's board/.
 *
 * Options (system properties; Maven passes its -D user properties on to the test):
 * - start.activity=CLASS   open this activity instead of the launcher (".file.activity.X" is
 *                          relative to the app package)
 * - start.action=ACTION, start.data=URI   open an implicit intent instead of the launcher (a
 *                          SEND shares the URI as its stream, typed by its extension)
 * - start.next=CLASS       after the start, open this activity as a screen of the app would (the
 *                          drawing screen's "my notes" opens .file.activity.BookshelfActivity)
 * - start.agree=true       agree to the privacy policy (a click on its button, id "ok")
 * - start.click=ID,ID,…    click these views by id name, in order, after the start
 * - start.touch=X,Y X,Y …;X,Y …   after the clicks, draw these strokes with a pen (points in
 *                          pixels of the screen, strokes apart by ";"), then save the screen
 * - start.notes=N, start.folders=N   notes and folders made beforehand in the notes folder,
 *                          through the app's PanelManager as the bookshelf's "new" makes them
 * - start.runs=N           start the app N times in a row (a user's second start)
 * - start.permissions=grant|deny   the answer to the app's run-time permission requests
 *                          (the system dialog's part; default grant)
 * - start.screen=tablet|phone, or start.qualifiers=Robolectric qualifiers
 * - start.out=DIR          where the screens go (default target/start)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.TABLET, shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class,
    ShadowScreenProjection::class, ShadowScreenProjection.ShadowProjection::class, ShadowLaidOutWebView::class])
class StartApp {

    companion object {
        const val TABLET = "w1280dp-h800dp-land-mdpi"
        const val PHONE = "w640dp-h360dp-land-xhdpi"
    }

    @Test
    fun start() {
        // start.qualifiers wins over start.screen, and with neither set the @Config TABLET
        // qualifiers stay.
        when {
            System.getProperty("start.qualifiers") != null ->
                RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"))
            System.getProperty("start.screen") == "phone" -> RuntimeEnvironment.setQualifiers(PHONE)
        }
        val out = File(System.getProperty("start.out", "target/start"))
        // Permission requests are granted unless start.permissions is exactly "deny", so any other
        // value grants.
        val host = AppHost(out, System.getProperty("start.permissions", "grant") != "deny")

        StandIns.start()
        val board = PanelBoardDevice(File(out, "board").apply { mkdirs() }, "Meeting room board").start()
        // Set before StartNotes and the first start, so the app's SSDP lookups reach this board
        // from the outset.
        System.setProperty("galvazo.upnp.ssdp", board.ssdpAddress())
        try {
            // Notes and folders are made once, before all runs, so every run finds them already
            // there.
            StartNotes.make(host.app, Integer.getInteger("start.notes", 0), Integer.getInteger("start.folders", 0))

            val runs = Integer.getInteger("start.runs", 1)
            // With start.runs=2 the second pass finishes all activities and then opens the first
            // intent again, like a user's second start. A value below 1 opens nothing in this
            // loop.
            for (run in 1..runs) {
                if (run > 1) {
                    host.finishAll()
                }
                host.open(firstIntent(host))
                host.follow()
                // The agree click sits inside the loop, so each run agrees if the policy shows;
                // findView skips the click on runs where it is not shown.
                if (System.getProperty("start.agree") == "true" && host.findView("ok") != null) {
                    host.click("ok")
                }
            }
            System.getProperty("start.next")?.let {
                host.open(activityIntent(host, it))
                host.follow()
            }
            // Ids are split on commas, trimmed and stripped of empty entries, so "a, ,b" clicks a
            // and then b.
            System.getProperty("start.click")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.forEach { host.click(it) }
            System.getProperty("start.touch")?.let { strokes ->
                strokes.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { stroke ->
                    host.touch(*stroke.split(' ', ',').filter { it.isNotEmpty() }.map { it.toFloat() }.toFloatArray())
                }
                // One save after all strokes, named after the top activity's simple class name, or
                // "screen" when no activity is on top.
                host.save((host.top?.javaClass?.simpleName ?: "screen") + "-touched")
            }
        } finally {
            board.stop()
            StandIns.stop()
        }
        println("start: saved ${host.saved.size} files")
        // Fails when no PNG was saved, for example when only intent text files were written.
        assertTrue("no screen saved", host.saved.any { it.name.endsWith(".png") })
    }

    /** The launcher intent from the package manager, or the one the options name. */
    private fun firstIntent(host: AppHost): Intent {
        val pkg = host.app.packageName
        // start.activity takes precedence over start.action, and with neither set the launcher
        // intent is used.
        System.getProperty("start.activity")?.let { return activityIntent(host, it) }
        System.getProperty("start.action")?.let { action ->
            val intent = Intent(action)
            System.getProperty("start.data")?.let {
                if (action == Intent.ACTION_SEND) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it)).type =
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(it)) ?: "*/*"
                } else {
                    // Any action other than SEND gets the URI as its data rather than as a stream.
                    intent.data = Uri.parse(it)
                }
            }
            return intent
        }
        return host.launcherIntent()
    }

    private fun activityIntent(host: AppHost, activity: String): Intent {
        val pkg = host.app.packageName
        // A leading dot makes the name relative to the app package, so
        // ".file.activity.BookshelfActivity" becomes the package name followed by that suffix; any
        // other name is used as a full class name. The component's package is always the app's.
        val name = if (activity.startsWith(".")) pkg + activity else activity
        return Intent().setComponent(ComponentName(pkg, name))
    }
}
