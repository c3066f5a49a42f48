/*
 * Runs the launch sequence: on first launch it shows the privacy policy and stops, and otherwise
 * it may show a note conversion dialog before handing over to init. init loads or defaults the
 * user data, applies the night mode and makes sure a PanelManager is active. It then opens either
 * BookshelfActivity or the pad activity and closes itself a second later. The PermissionGen
 * callbacks for request code 22 reach the same path, so every branch here ends in init, either
 * directly or when the conversion dialog is dismissed.
 */
package com.obtenor.draw.activity

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.appcompat.app.AppCompatDelegate

import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.writeTrial
import com.obtenor.draw.dialog.ConvertNoteDialog
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import java.io.File

class SplashActivity : NoteBaseActivity() {

    /**
     * The preferences are fetched again on each access, in private mode.
     */
    val sharedPreferences: SharedPreferences
        get() = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.currentTime()

        val res = checkReadFilePermission(this)
        XLog.dbg("N: $res")

        // The "privacy" flag defaults to false, so a fresh install always takes the policy branch.
        val initFirst = sharedPreferences.getBoolean("privacy", false)
        if (!initFirst) {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            showPrivacyPolicy(this, metrics.widthPixels, metrics.heightPixels, false)
            // onCreate ends here, without checking for conversion and without calling init.
            return
        }

        // A true result means the dialog is showing and init will run when it is dismissed, so
        // init runs only once.
        if (!checkNeedConvertNoteOrNot()) {
            init()
        }
    }

    /**
     * Results go to PermissionGen.onRequestPermissionsResult. doSomething and doFailSomething carry annotations for request
     * code 22.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        kr.co.namee.permissiongen.PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * 检查是否可转为去纸化，若可以则执行
     *
     * @return true表示可以转换，false则不转换
     */
    private fun checkNeedConvertNoteOrNot(): Boolean {
        // 若文件目录不存在，则直接结束
        if (!File(PanelManager.NOTE_FILE_DIR).exists()) {
            // Without a note directory there is nothing to convert.
            return false
        }

        // 若文件目录存在，而信息文件不存在，则弹出转换对话框
        if (!File(PanelManager.getNoteWareInfoFilePath()).exists()) {

            // The dialog needs an active manager. If there is none, one is built with fixed
            // defaults; -0x1 is all bits set, which is opaque white as an ARGB color.
            if (getActivatedPanelManager() == null) {
                // create default pad page manager
                val manager = PanelManager()
                        .setDefaultBackgroundColor(-0x1)
                        .setDefaultBackgroundMovable(true)
                        .setDefaultBackgroudInterval(Utils.dpiTopixel(this, 35))
                        .setDefaultBackgroundMode(1)
                        .setPhone(true)
                        .setSignelVersion(false)
                        .setShowFullOffice(false)
                        .setEnableOffice(false)
                        .create(this, true)
                boardManager.panelManagers.add(manager)
                // The manager is added to boardManager's list before it is activated; the !!
                // requires create to have returned non-null.
                setActivatedPanelManager(manager!!, true)
            }

            val dialog: Dialog = ConvertNoteDialog(this)
            dialog.show()
            // The listener fires on any dismissal, so launch goes on however the dialog closes.
            dialog.setOnDismissListener { init() }
            return true
        }
        return false
    }

    @kr.co.namee.permissiongen.PermissionSuccess(requestCode = 22)
    fun doSomething() {
        // has permission
        val res = checkReadFilePermission(this)
        XLog.dbg("doSomething: $res")
        // When the read check returns false, the conversion check is skipped.
        if (res == false) {
            init()

        } else {
            if (!checkNeedConvertNoteOrNot()) {
                init()
            }
        }
    }

    @kr.co.namee.permissiongen.PermissionFail(requestCode = 22)
    fun doFailSomething() {
        XLog.dbg("permission fail")
        val res = checkReadFilePermission(this)
        if (res == false) {
            // Which toast appears depends on the read check. init at the end runs either way, so a
            // denied permission never blocks launch.
            showToast(R.string.permission_storage_fail)

        } else {
            showToast(R.string.permission_fail)
        }

        init()
    }

    private fun init() {
        // If loading leaves mUserData null, defaults are used, so the !! accesses below hold.
        if (mUserData == null) {
            initNoteUserData()
        }
        if (mUserData == null) {
            mUserData = NoteUserData()
        }
        
        writeTrial(this)

        // Only the first character of did is taken, and it is used only for the log line.
        val id = mUserData!!.did.substring(0, 1)

        XLog.dbg(id.toString())

        try {
            // Once this info file exists, checkNeedConvertNoteOrNot returns false on every later
            // launch. Any exception is ignored, so launch continues.
            val file = File(PanelManager.getNoteWareInfoFilePath()!!)
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
        } catch (ex: Exception) {

        }

        XLog.dbg("launcher: ${mUserData!!.isLaunchBookshelf}, $activityStatus, ${mUserData!!.darkMode}")

        // 应用主题
        AppCompatDelegate.setDefaultNightMode(mUserData!!.darkMode)



        // This uses the user's background settings. It is skipped when the conversion path has
        // already activated a manager.
        if (getActivatedPanelManager() == null) {
            // create default pad page manager
            val manager = PanelManager()
                    .setDefaultBackgroundColor(mUserData!!.backgroundColor)
                    .setDefaultBackgroundMovable(true)
                    .setDefaultBackgroudInterval(Utils.dpiTopixel(this, mUserData!!.backgroundDensity))
                    .setDefaultBackgroundMode(mUserData!!.backgroundMode)
                    .setPhone(true)
                    .setSignelVersion(false)
                    .setShowFullOffice(false)
                    .setEnableOffice(false)
                    .create(this, true)
            boardManager.panelManagers.add(manager)
            setActivatedPanelManager(manager!!, true)
        }


        // For example, if isLaunchBookshelf is false and activityStatus is 2, the bookshelf opens
        // without the "main" extra; if the flag is true and the status is 0, it opens with it.
        if ((mUserData!!.isLaunchBookshelf && activityStatus == 0) || activityStatus == 2) {
            // launch book shelf
            val intent = Intent()
            intent.component = ComponentName(this, BookshelfActivity::class.java)
            if (mUserData!!.isLaunchBookshelf) {
                intent.putExtra("main", true)
            }
            startActivity(intent)
            // A zero enter and exit animation makes the switch instant.
            overridePendingTransition(0, 0)

        } else {
            // hide book shelf
            val intent = Intent()
            // The pad activity is addressed by class name string, not by class reference.
            intent.component = ComponentName(this, "com.obtenor.draw.PadActivity")
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // finish is delayed 1000 ms on the UI thread instead of being called at once.
        Utils.runInUIThread(1000) { o -> finish() }
    }
}
