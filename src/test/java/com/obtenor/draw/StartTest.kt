package com.obtenor.draw

import android.content.Context
import com.obtenor.draw.activity.SplashActivity
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.paint.PanelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The app's start: the privacy policy on the first start, then the screen the settings name. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class StartTest {

    private lateinit var host: AppHost

    @Before
    fun freshInstall() {
        AppState.freshInstall()
        host = AppHost()
    }

    private fun privacyAgreed() = host.app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        .getBoolean("privacy", false)

    @Test
    fun firstStartShowsThePrivacyPolicyAndStopsThere() {
        val top = host.launch()

        assertTrue(top is SplashActivity)
        assertNotNull("the policy's agree button", host.findView("ok"))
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
        host.finishAll()

        val top = host.launch()

        assertNull("no policy on the second start", host.findView("ok"))
        assertTrue(top is BookshelfActivity)
    }
}
