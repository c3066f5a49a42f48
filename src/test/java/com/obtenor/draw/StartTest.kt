/*
 * Each test starts from a fresh install through AppState and a new AppHost, then launches the app.
 * It reads the outcome from the host's windows, views, started intents and controllers, the shared
 * preference "privacy" and the trial file in the notes directory. The sequence launch, click "ok",
 * finishAll, launch reproduces a first and then a second start.
 */
package com.obtenor.draw

import android.content.Context
import android.graphics.Rect
import android.webkit.WebView
import com.obtenor.draw.activity.SplashActivity
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.paint.PanelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The app's start: the privacy policy on the first start, then the screen the settings name. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class StartTest {

    private lateinit var host: AppHost

    @Before
    fun freshInstall() {
        // Reset before the host is built, so every test begins as a first start whatever order the
        // tests run in.
        AppState.freshInstall()
        host = AppHost()
    }

    /**
     * False when the key was never written, which is the fresh-install state.
     */
    private fun privacyAgreed() = host.app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        .getBoolean("privacy", false)

    @Test
    fun firstStartShowsThePrivacyPolicyAndStopsThere() {
        val top = host.launch()

        assertTrue(top is SplashActivity)
        // the dialog lies over the start screen and shows its title, text and both buttons whole
        val (dialog, _) = host.windows().last()
        assertTrue("the dialog fits the screen", dialog.height <= host.app.resources.displayMetrics.heightPixels)
        for (id in listOf("title", "permission", "cancel", "ok")) {
            val view = host.findView(id) ?: throw AssertionError("$id not shown")
            val shown = Rect()
            assertSame("$id is in the dialog", dialog, view.rootView)
            // getGlobalVisibleRect returns false for a view not shown at all, and a clipped view's
            // visible rect is smaller than its size, so both cases fail.
            assertTrue("$id shows whole", view.getGlobalVisibleRect(shown) && shown.width() == view.width && shown.height() == view.height)
        }
        val page = shadowOf(host.findView("webview") as WebView).lastLoadedUrl
        assertEquals("file:///android_asset/privacy.html", page)
        // open throws when the asset is missing, so the loaded URL must name an asset that exists.
        host.app.assets.open("privacy.html").close()
        assertTrue("nothing is opened before agreeing", host.started.isEmpty())
        assertFalse(privacyAgreed())
        assertFalse("the trial begins only after agreeing", File(PanelManager.NOTE_DIR, PanelManager.TRIAL_FILE).exists())
    }

    @Test
    fun agreeingStoresItAndGoesOnToTheDrawingScreen() {
        host.launch()
        host.click("ok")

        assertTrue(privacyAgreed())
        assertTrue("the trial is marked", File(PanelManager.NOTE_DIR, PanelManager.TRIAL_FILE).exists())
        // Once agreed, the dialog is gone and no view with id "ok" remains.
        assertNull(host.findView("ok"))
        // by default the start screen opens the drawing screen and finishes
        assertEquals("com.obtenor.draw.PadActivity", host.started.single().component?.className)
        assertTrue(host.controllers.none { it.get() is SplashActivity })
    }

    @Test
    fun agreeingOpensTheBookshelfWhenItIsTheStartScreen() {
        AppState.launchBookshelfSetting()
        host.launch()
        host.click("ok")

        assertTrue(host.top is BookshelfActivity)
        assertTrue("opened as the main screen", host.started.single().getBooleanExtra("main", false))
    }

    @Test
    fun aSecondStartSkipsThePolicy() {
        AppState.launchBookshelfSetting()
        host.launch()
        host.click("ok")
        // finishAll ends the activities but keeps the stored agreement, so the next launch runs as
        // a returning user.
        host.finishAll()

        val top = host.launch()

        assertNull("no policy on the second start", host.findView("ok"))
        assertTrue(top is BookshelfActivity)
    }
}
