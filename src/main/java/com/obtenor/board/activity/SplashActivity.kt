/*
 * Launch screen that waits for the privacy prompt, prepares user data and an active PanelManager,
 * and then hands off to BookshelfActivity. onCreate reads the "privacy3" preference, and when it
 * is unset it runs init only after showUseHint reports success. The permission callbacks for
 * request code 22 also lead to init, except when checkNeedConvertNoteOrNot shows
 * ConvertNoteDialog; in that case init runs when the dialog is dismissed. init creates the info
 * file if it is absent, registers a PanelManager if none is active, starts the bookshelf and
 * finishes this activity one second later.
 */
package com.obtenor.board.activity

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.c
import com.obtenor.board.NoteConstants
import com.obtenor.board.R
import com.obtenor.board.writeTrial
import com.obtenor.board.dialog.ConvertNoteDialog
import com.obtenor.board.file.activity.BookshelfActivity
import com.obtenor.board.gson.NoteUserData
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

class SplashActivity : NoteBaseActivity() {
    /**
     * Copy of the stored "privacy3" flag; when true, onCreate skips the use-hint prompt.
     */
    private var noPrivacy = true

    // Notes exist but the info file is missing: convert them first, then init when the dialog closes
    private fun checkNeedConvertNoteOrNot(): Boolean {
        if (!File(PanelManager.NOTE_FILE_DIR).exists()) {
            return false
        }
        if (!File(PanelManager.getNoteWareInfoFilePath()).exists()) {
            // A white-background manager is created only when none is active, so the later init
            // sees activatedPanelManager as non-null and does not build one from mUserData.
            if (activatedPanelManager == null) {
                val pm = PanelManager().setDefaultBackgroundColor(Color.WHITE).setDefaultBackgroundMovable(true)
                        .setDefaultBackgroudInterval(Utils.dpiTopixel(this@SplashActivity, 35)).setDefaultBackgroundMode(1).setPhone(true).setSignelVersion(false).setShowFullOffice(false).setEnableOffice(false).create(this@SplashActivity, true)
                boardManager.getPanelManagers().add(pm)
                setActivatedPanelManager(pm, true)
            }
            val dialog: Dialog = ConvertNoteDialog(this@SplashActivity)
            dialog.show()
            // init runs on any dismissal, so startup continues whether the conversion finishes or
            // the dialog is closed.
            dialog.setOnDismissListener { init() }
            // True tells doSomething not to call init itself, since the dismiss listener will.
            return true
        }
        return false
    }

    private fun init() {
        if (mUserData == null) {
            initNoteUserData()
        }
        // If initNoteUserData leaves mUserData null, a fresh NoteUserData is used so the non-null
        // accesses below do not throw.
        if (mUserData == null) {
            mUserData = NoteUserData()
        }
        writeTrial(this)
        val file = mUserData!!.did.substring(0, 1)
        XLog.dbg(file)

        try {
            XLog.initLogFile(this)
            val find_arr = File(PanelManager.getNoteWareInfoFilePath())
            // Creating an empty info file means checkNeedConvertNoteOrNot finds it on later
            // launches and does not offer conversion again.
            if (!find_arr.exists()) {
                val parentDir = find_arr.parentFile
                parentDir?.mkdirs()
                find_arr.createNewFile()
            }

        } catch (e: Exception) {
        }

        val launcher = mUserData!!.isLaunchBookshelf
        val status = NoteBaseActivity.activityStatus
        XLog.dbg("launcher: " + launcher + ", " + status + ", " + mUserData!!.darkMode)
        c.H(mUserData!!.darkMode)
        // The default manager takes its background color, mode and density from saved user data,
        // with density given in dp and converted to pixels.
        if (activatedPanelManager == null) {
            val color = mUserData!!.backgroundColor
            val type = mUserData!!.backgroundMode
            val density = mUserData!!.backgroundDensity
            val pm = PanelManager().setDefaultBackgroundColor(color).setDefaultBackgroundMovable(true)
                    .setDefaultBackgroudInterval(Utils.dpiTopixel(this, density)).setDefaultBackgroundMode(type).setPhone(true).setSignelVersion(false).setShowFullOffice(false).setEnableOffice(false).create(this, true)
            boardManager.getPanelManagers().add(pm)
            setActivatedPanelManager(pm, true)
        }

        val newtIntent = Intent()
        newtIntent.setComponent(ComponentName(this@SplashActivity, BookshelfActivity::class.java))
        if (NoteBaseActivity.mUserData!!.isLaunchBookshelf) {
            // The "main" extra is added only when the user data asks to launch the bookshelf.
            newtIntent.putExtra("main", true)
        }
        startActivity(newtIntent)
        overridePendingTransition(0, 0)
        // The splash is finished after a 1000 ms delay rather than at once.
        Utils.runInUIThread(1000, { _: Any? -> finish() })
    }

    @l.a.a.a.c(requestCode = 22)
    fun doSomething() {
        // The conversion check is tried only when read permission is present; otherwise, or when
        // no conversion is needed, init runs at once.
        var out = NoteBaseActivity.checkReadFilePermission(this)
        XLog.dbg("doSomething: $out")
        if (!out) {
            init()
            return
        }

        out = checkNeedConvertNoteOrNot()
        if (!out) {
            init()
        }
    }

    @l.a.a.a.a(requestCode = 22)
    fun doFailSomething() {
        XLog.dbg("permission fail")
        // Shows the storage-specific toast when read permission is still missing and a generic one
        // otherwise; init runs in both cases.
        if (!NoteBaseActivity.checkReadFilePermission(this)) {
            showToast(R.string.permission_storage_fail)
        } else {
            showToast(R.string.permission_fail)
        }

        init()
    }

    /**
     * Returns the app's private preference store named NoteConstants.SHARED_PREFERENCES_NAME,
     * which onCreate reads "privacy3" from.
     */
    fun getSharedPreferences(): SharedPreferences {
        return getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val out = NoteBaseActivity.checkReadFilePermission(this)
        XLog.dbg("N: $out")
        // The stored value is also copied into the static PanelManager.privacy.
        noPrivacy = getSharedPreferences().getBoolean("privacy3", false).also { PanelManager.privacy = it }
        if (!noPrivacy) {
            // If success is false, init is never called and the splash stays open.
            NoteBaseActivity.showUseHint(this) { success ->
                if (success) {
                    init()
                }
            }
        } else {
            init()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        l.a.a.a.b.e(this, requestCode, permissions, grantResults)
    }
}
