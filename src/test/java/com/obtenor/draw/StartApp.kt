package com.obtenor.draw

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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
 * activity is not in the build is written to NN-intent.txt and not followed.
 *
 * Options (system properties; Maven passes its -D user properties on to the test):
 * - start.activity=CLASS   open this activity instead of the launcher (".file.activity.X" is
 *                          relative to the app package)
 * - start.action=ACTION, start.data=URI   open an implicit intent instead of the launcher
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
@Config(qualifiers = StartApp.TABLET)
class StartApp {

    companion object {
        const val TABLET = "w1280dp-h800dp-land-mdpi"
        const val PHONE = "w640dp-h360dp-land-xhdpi"
    }

    @Test
    fun start() {
        when {
            System.getProperty("start.qualifiers") != null ->
                RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"))
            System.getProperty("start.screen") == "phone" -> RuntimeEnvironment.setQualifiers(PHONE)
        }
        val host = AppHost(File(System.getProperty("start.out", "target/start")),
            System.getProperty("start.permissions", "grant") != "deny")

        StandIns.start()
        try {
            StartNotes.make(host.app, Integer.getInteger("start.notes", 0), Integer.getInteger("start.folders", 0))

            val runs = Integer.getInteger("start.runs", 1)
            for (run in 1..runs) {
                if (run > 1) {
                    host.finishAll()
                }
                host.open(firstIntent(host))
                host.follow()
                if (System.getProperty("start.agree") == "true" && host.findView("ok") != null) {
                    host.click("ok")
                }
            }
            System.getProperty("start.next")?.let {
                host.open(activityIntent(host, it))
                host.follow()
            }
            System.getProperty("start.click")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.forEach { host.click(it) }
            System.getProperty("start.touch")?.let { strokes ->
                strokes.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { stroke ->
                    host.touch(*stroke.split(' ', ',').filter { it.isNotEmpty() }.map { it.toFloat() }.toFloatArray())
                }
                host.save((host.top?.javaClass?.simpleName ?: "screen") + "-touched")
            }
        } finally {
            StandIns.stop()
        }
        println("start: saved ${host.saved.size} files")
        assertTrue("no screen saved", host.saved.any { it.name.endsWith(".png") })
    }

    /** The launcher intent from the package manager, or the one the options name. */
    private fun firstIntent(host: AppHost): Intent {
        val pkg = host.app.packageName
        System.getProperty("start.activity")?.let { return activityIntent(host, it) }
        System.getProperty("start.action")?.let { action ->
            val intent = Intent(action)
            System.getProperty("start.data")?.let { intent.data = Uri.parse(it) }
            return intent
        }
        return host.launcherIntent()
    }

    private fun activityIntent(host: AppHost, activity: String): Intent {
        val pkg = host.app.packageName
        val name = if (activity.startsWith(".")) pkg + activity else activity
        return Intent().setComponent(ComponentName(pkg, name))
    }
}
