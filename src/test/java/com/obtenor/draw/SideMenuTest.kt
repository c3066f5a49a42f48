package com.obtenor.draw

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.activity.SettingsActivity
import com.obtenor.draw.file.activity.SkillsActivity
import com.obtenor.draw.service.CaptureService
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.draw.views.SkillsWebView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.TRIAL_DAYS
import com.obtenor.paint.utils.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The screens of the side menu and the app server behind them, from the app's start (policy
 * agreed, the bookshelf as start screen): settings, About with the update check, the tips page,
 * the trial row, and the capture notification and tile.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class SideMenuTest {

    private lateinit var host: AppHost
    private val server get() = StandIns.appServer!!

    @Before
    fun startAtTheBookshelf() {
        AppState.freshInstall()
        // the customer the drawing screen names (PadActivity.onCreate); the start screen makes its
        // board before any drawing screen, and PanelManager.init2 reads it
        PanelManager.setCustomer("pad")
        // the app keeps its storage paths from its first start: the storage stays where it was, as
        // on a device (Robolectric gives each test a new one)
        ShadowEnvironment.setExternalStorageDirectory(File(BaseActivity.SD_DIR).apply { mkdirs() }.toPath())
        File(BaseActivity.TMP_APK).delete()
        host = AppHost()
        server.clearVersions()
        AppState.launchBookshelfSetting()
        host.launch()
        host.click("ok")
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            host.settle(1)
        }
    }

    /** The menu button, then the drawer's slide, frame by frame as the display draws it. */
    private fun openSideMenu() {
        host.click("side_menu")
        val drawer = host.top!!.findViewById<DrawerLayout>(com.britefen.cloudboard.R.id.drawerLayout)
        waitFor("the side menu open") {
            drawer.computeScroll()
            drawer.isDrawerOpen(GravityCompat.START) && host.findView("about_note_layout") != null
        }
    }

    private fun installedVersion() = host.app.packageManager.getPackageInfo(host.app.packageName, 0).versionCode

    /** A setting's row in the settings list, tapped. */
    private fun tap(fragment: PreferenceFragmentCompat, preference: Preference) {
        val list = fragment.listView
        val at = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(preference)
        list.scrollToPosition(at)
        host.settle(2)
        host.click(list.findViewHolderForAdapterPosition(at)!!.itemView)
    }

    @Test
    fun aChangedSettingIsAppliedAndKept() {
        openSideMenu()
        host.click("settings_layout")
        val settings = host.top as SettingsActivity
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        val zoom = fragment.findPreference<SwitchPreferenceCompat>(SettingsActivity.KEY_DOUBLE_CLICK_ZOOM)!!
        assertTrue("shown as the user data has it", zoom.isChecked)

        tap(fragment, zoom)

        // the note screen under the settings took the broadcast: its boards and its user data
        assertFalse(BaseActivity.getActivatedPanelManager()!!.isEnableDoubleClickZoom)
        waitFor("the user data saved") {
            val saved = File(NoteBaseActivity.mNoteUserDataFile).readText()
            !(Utils.stringToGson(saved, NoteUserData::class.java) as NoteUserData).isEnableDoubleClickZoom
        }

        // turned, the settings screen is made again and still shows the change
        RuntimeEnvironment.setQualifiers("+port")
        host.controllers.last().configurationChange()
        val again = (host.top as SettingsActivity).supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        assertFalse(again.findPreference<SwitchPreferenceCompat>(SettingsActivity.KEY_DOUBLE_CLICK_ZOOM)!!.isChecked)
    }

    @Test
    fun thePenCurveListShowsTheUserDataLevel() {
        NoteBaseActivity.mUserData!!.setPenCurveLevel(2)
        openSideMenu()
        host.click("settings_layout")
        val fragment = (host.top as SettingsActivity).supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        assertEquals("2", fragment.findPreference<ListPreference>(SettingsActivity.KEY_PEN_CURVE)!!.value)
    }

    @Test
    fun captureNotificationAndTileAskForACapture() {
        openSideMenu()
        host.click("settings_layout")
        val fragment = (host.top as SettingsActivity).supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        tap(fragment, fragment.findPreference<SwitchPreferenceCompat>(SettingsActivity.KEY_CAPTURE_NOTIFICATION)!!)

        // the notification the note screen posts: its action reaches NotificationReceiver, which
        // asks for a capture as the drawing screen listens for it
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        shadowOf(host.app).clearBroadcastIntents()
        notification.contentIntent.send()
        host.settle()
        assertTrue(shadowOf(host.app).broadcastIntents.any { it.action == "com.britefen.note_capture" })

        // the quick-settings tile asks the same
        shadowOf(host.app).clearBroadcastIntents()
        Robolectric.buildService(CaptureService::class.java).create().get().onClick()
        assertEquals(listOf("com.britefen.note_capture"), shadowOf(host.app).broadcastIntents.map { it.action })
    }

    @Test
    fun updateCheckSaysUpToDateForTheInstalledVersion() {
        server.release(host.app.packageName, installedVersion(), "same".toByteArray())
        openSideMenu()
        host.click("about_note_layout")
        host.click("check_new_version")

        waitFor("the answer") { host.findView("message") != null }
        assertEquals(host.app.getString(R.string.latest_version), (host.findView("message") as TextView).text.toString())
        assertNull("no download offered", host.findView("button_right"))
    }

    @Test
    fun updateCheckOffersANewerVersionAndDownloadsIt() {
        val apk = "a newer build".toByteArray()
        server.release(host.app.packageName, installedVersion() + 1, apk)
        openSideMenu()
        host.click("about_note_layout")
        host.click("check_new_version")

        waitFor("the offer") { host.findView("button_right") != null }
        host.click("button_right", follow = false)

        // the package installer's intent (not followed by the host: the app's own send-to-device
        // screen takes VIEW of any type too)
        waitFor("the installer") {
            shadowOf(host.app).peekNextStartedActivity()
                ?.let { it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" } == true
        }
        assertArrayEquals(apk, File(BaseActivity.TMP_APK).readBytes())
    }

    @Test
    fun tipsPageLoads() {
        host.open(Intent(host.app, SkillsActivity::class.java))

        val page = host.top!!.findViewById<SkillsWebView>(R.id.content)
        assertEquals("https://notes.example/skills_en.html", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun trialRowCountsDaysFromTheTrialFiles() {
        // the app's boards are not the single version: no trial row
        openSideMenu()
        assertNotNull(host.top!!.findViewById<android.view.View>(R.id.trial_layout))
        assertNull(host.findView("trial_layout"))

        // a single-version board shows the days left since the start wrote the trial files, when
        // the screen comes back (the bookshelf refreshes the open menu on resume)
        BaseActivity.getActivatedPanelManager()!!.setSignelVersion(true)
        host.controllers.last().pause().resume()
        host.settle()

        val text = (host.findView("trial_textview") as TextView).text.toString()
        assertEquals(host.app.getString(R.string.trial_hint, TRIAL_DAYS.toString()), text)
    }
}
