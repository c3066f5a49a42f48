package com.obtenor.draw

import android.content.ContentResolver
import android.content.Intent
import android.content.SharedPreferences
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.ViewGroup
import android.widget.EditText
import app.cloud.HuaweiDriveStorage
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.capture.Capturer
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.dialog.MissPdfDialog
import com.obtenor.draw.file.fragment.MobilePictureFragment
import com.obtenor.draw.service.CaptureScreenService
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer
import java.io.File
import java.util.Locale

    class PadActivity : NoteBaseActivity() {
        var fileName = ""
        private var jpgPath: String? = null
        private var pdfPath: String? = null
        private var showOfficePlugHint = false

        private var backgroundSettingsDialog: BackgroundSettingsDialog? = null
        private var captureType = 0
        private var mCaptureFullHeight = 0
        private var mCaptureFullWidth = 0
        private var mJpgPath: EditText? = null
        private var mPdfPath: EditText? = null
        private var mfileDir: EditText? = null
        private var missPdfDialog: MissPdfDialog? = null
        var notePageAdapater: NotePageAdapater? = null
        var rtcView: ViewGroup? = null
        var shapePenView: SvgView? = null
        private var currentDir = ""
        private var mShowing = true
        private var mWidth = 1920
        private var mHeight = 1080
        private val mCaptureRect = Rect()
        private var pageMenuMode: PageMenuMode? = null

        val viewWidth: Int get() = mWidth
        val viewHeight: Int get() = mHeight
        /**
         * The preferences are looked up on every access, not cached.
         */
        val sharedPreferences: SharedPreferences
            get() = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE)

        var url = ""
        var _activatedCustomPenColor = Color.WHITE

        // Locked unless auto-rotation is switched on; also locked when the setting cannot be read
        val isScreenLocked: Boolean
            get() {
                var result = true
                val postionValue: Int? = try {
                    Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION)
                } catch (e: Exception) {
                    null
                }
                postionValue?.let {
                    result = it == 0
                }
                return result
            }

        /**
         * 笔记页边滑切换视图
         */
        enum class PageMenuMode {
            pageList,
            pageExtend,
            notes,
            search,
            bookmark,
            history,
            catalog
        }

        /**
         * In notes mode the adapter is not refreshed. The refresh is posted with
         * Utils.runInUIThread, so callers may be on a worker thread.
         */
        fun notifyPageUpdate() {
            if (notePageAdapater != null && pageMenuMode != PageMenuMode.notes) {
                Utils.runInUIThread(object : Consumer<Any?> {
                    @Throws(Exception::class)
                    override fun accept(o: Any?) {
                        notePageAdapater!!.notifyDataSetChanged()
                    }
                })
            }
        }

        /**
         * 设置屏幕方向感应器, 不锁屏方向即是打开感应器
         */
        private inner class RotationObserver(handler: Handler?) :
            ContentObserver(handler) {
            private val contentResolver: ContentResolver = this@PadActivity.contentResolver
            fun registerObserver() {
                // Watches only the exact auto-rotate setting URI (descendants false). Every change
                // re-applies the orientation sensor state.
                contentResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false,
                    this
                )
            }

            /**
             * Must pair with registerObserver. The resolver keeps the observer until it is
             * unregistered.
             */
            fun unregisterObserver() {
                contentResolver.unregisterContentObserver(this)
            }

            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                enableOrientationSensor(this@PadActivity)
            }
        }

        override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            super.onActivityResult(requestCode, resultCode, data)
            XLog.dbg("onActivityResult: $requestCode, $resultCode")
            // Overlay permission is judged by asking canDrawOverlays again, not by resultCode.
            // Below API 23 nothing happens beyond the return.
            if (requestCode == 1012) {  // 悬浮窗权限结果
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        showToast(R.string.float_permission_failed)
                    } else {
                        showToast(R.string.float_permission_success)
                        createFloatingCapture()
                    }
                }
                return
            }
            // Template import ignores resultCode. A missing Intent or path is silently dropped.
            if (requestCode == 88) {    // 选取模板
                data ?: return
                val path = data.getStringExtra("file_path") ?: return
                backgroundSettingsDialog?.importTemplate(path)
            }

            // The whole block is skipped unless a panel manager is active and the sync manager is
            // a HuaweiDriveStorage. It always returns, so a Huawei callback never reaches the
            // request-code switch.
            if (requestCode == 1013 || requestCode == 1902) { // 华为云回调
                if (BaseActivity.getActivatedPanelManager() != null) {
                    HuaweiDriveStorage.enable(true)
                    val m = PanelManager.getNetSyncManager()
                    if (m is HuaweiDriveStorage) {
                        val authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                        XLog.dbg("huawei: ${authHuaweiIdTask.isSuccessful}")
                        if (authHuaweiIdTask.isSuccessful) {
                            // Saving user data and logging in run off the UI thread. The sync
                            // manager is registered again only after it holds the new union id and
                            // token.
                            Utils.runInNewThread(object : Consumer<Any?> {
                                @Throws(Exception::class)
                                override fun accept(o: Any?) {
                                    val authHuaweiId = authHuaweiIdTask.result
                                    val user = mUserData
                                    if (user != null) {
                                        XLog.dbg("user: " + user.cloudUser + ", " + m.unionId)
                                        user.cloudServer = "hwDrive"
                                        user.cloudPwd = authHuaweiId.accessToken
                                        saveNoteUserData()
                                    }
                                    m.unionId = authHuaweiId.unionId
                                    m.setAccessToken(authHuaweiId.accessToken)
                                    m.login(this@PadActivity)
                                    m.activity = this@PadActivity
                                    PanelManager.setNetSyncManager(m, this@PadActivity)
                                }
                            })
                        }
                    }
                }
                return
            }

            // Request codes 1012, 88, 1013 and 1902 are handled above this check, so they run
            // whatever the result code is. Every branch of the when below only ever sees
            // RESULT_OK.
            if (resultCode != RESULT_OK) {
                return
            }

            XLog.dbg("request: $requestCode")

            when (requestCode) {
                12 -> {
                    if (data == null) return
                    val path = data.getStringExtra("file_path")
                    if (path != null) {
                        FileUtils.getFileNameWithoutSuffix(path)
                        var dirPath: String? = null
                        // Import target: the adapter's current path, or its parent when that path
                        // is a file. For example, "/notes/a.note" becomes "/notes". It falls back
                        // to NOTE_FILE_DIR when the result is null or empty.
                        if (notePageAdapater != null) {
                            dirPath = notePageAdapater!!.currentPath
                        }
                        if (dirPath != null) {
                            val dirFile = File(dirPath)
                            if (!dirFile.isDirectory) {
                                dirPath = dirFile.parent
                            }
                        }
                        if (dirPath.isNullOrEmpty()) {
                            dirPath = PanelManager.NOTE_FILE_DIR
                        }
                        // A val copy so the background block captures a value that can no longer
                        // change.
                        val dir = dirPath
                        Utils.runInNewThread(object : Consumer<Any?> {
                            @Throws(Exception::class)
                            override fun accept(o: Any?) {
                                val pm = BaseActivity.getActivatedPanelManager()
                                if (pm != null) {
                                    val pfi = importNotePackage(
                                        pm,
                                        path,
                                        dir
                                    )
                                    // The file list is refreshed, on the UI thread, only when the
                                    // import returned a result.
                                    if (pfi != null) {
                                        Utils.runInUIThread(object : Consumer<Any?> {
                                            @Throws(Exception::class)
                                            override fun accept(
                                                o: Any?,
                                            ) {
                                                notePageAdapater?.updateNoteFiles()
                                            }
                                        })
                                    }
                                }
                            }
                        })
                    }
                }
                10 -> {
                    // Owners create a meeting with only the password. Others join with room id and
                    // password. A missing id or password abandons both paths.
                    val isRoomOwner = data!!.getBooleanExtra("is_room_owner", false)
                    val roomId = data.getStringExtra("room_id") ?: return
                    val password = data.getStringExtra("room_password") ?: return
                    if (isRoomOwner) createMeeting(password) else joinMeeting(roomId, password)
                }
                1011 -> {
                    if (resultCode == RESULT_OK) {
                        // When the pad is not showing, the task is sent to the back before
                        // capturing.
                        if (!mShowing) {
                            moveTaskToBack(true)
                        }
                        val pm = BaseActivity.getActivatedPanelManager() ?: return
                        XLog.dbg("capture rect: $mCaptureRect")
                        // On API 26 and later the capture runs in a foreground service, which
                        // receives the grant data and capture geometry as extras. Older versions
                        // capture in-process with Capturer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val intent = Intent(this, CaptureScreenService::class.java)
                            intent.putExtra("code", resultCode)
                            intent.putExtra("data", data)
                            intent.putExtra("rect", mCaptureRect)
                            intent.putExtra("width", mCaptureFullWidth)
                            intent.putExtra("height", mCaptureFullHeight)
                            intent.putExtra("type", captureType)
                            startForegroundService(intent)
                        } else {
                            val capturer = Capturer(
                                this, resultCode, data, mCaptureRect, mCaptureFullWidth,
                                mCaptureFullHeight, captureType
                            )
                            capturer.startScreenShot(object : Capturer.OnShotListener {
                                override fun onFinish(bitmap: Bitmap) {
                                    pm.insertImage(bitmap, true, -1f, -1f)
                                }

                                // The floating capture control is removed as soon as the shot
                                // starts, on a separate thread.
                                override fun onStart() {
                                    Utils.runInNewThread(object : Consumer<Any?> {
                                        @Throws(Exception::class)
                                        override fun accept(o: Any?) {
                                            removeFloatCapture()
                                        }
                                    })
                                }
                            })
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        removeFloatCapture()
                    }
                }
                257 -> {
                    val pdfPath = data?.getStringExtra("file_path")
                    XLog.dbg("pdf path: $pdfPath")
                    val filename = FileUtils.getFileName(pdfPath)
                    // Request 257 lower-cases the file name before the suffix test, but 258 tests
                    // the raw path, so "A.PDF" passes only here. Neither test includes the dot.
                    val lowerFilename = filename.lowercase(Locale.getDefault())
                    if (pdfPath != null && (lowerFilename.endsWith("pdf"))) {
                        showLoading()
                        Utils.runInNewThread(PdfImportTask(this@PadActivity, pdfPath))
                    }
                }
                258 -> {
                    val pdfPath = data?.getStringExtra("file_path")
                    if (pdfPath != null && (pdfPath.endsWith("pdf"))) {
                        showLoading()
                        Utils.runInNewThread(object : Consumer<Any?> {
                            @Throws(Exception::class)
                            override fun accept(o: Any?) {
                                val pm = BaseActivity.getActivatedPanelManager()
                                if (pm != null) {
                                    // The PDF is re-imported into the currently open note. Failure
                                    // shows a toast, and success refreshes the missing-PDF dialog
                                    // if one exists.
                                    val ni = pm.noteInfo
                                    if (!pm.reImportPdf(
                                            pdfPath,
                                            ni
                                        )
                                    ) {
                                        showToast(R.string.import_pdf_failed)
                                    } else {
                                        missPdfDialog?.refresh()
                                    }
                                }
                            }
                        })
                    }
                }
                3 -> {
                    currentDir = data!!.getStringExtra("currentDir") ?: return
                    val sdCardPath = SD_DIR
                    // currentDir keeps the real path. Only the text shown swaps SD_DIR for the
                    // localized inner-storage label. For example, with SD_DIR "/sdcard",
                    // "/sdcard/Notes" shows as "<inner storage>/Notes". replace swaps every
                    // occurrence, not only the prefix.
                    mfileDir!!.setText(if (currentDir.startsWith(sdCardPath)) {
                        currentDir
                            .replace(sdCardPath, resources.getString(R.string.inner_storage))
                    } else currentDir
                    )
                }
                4 -> {
                    pdfPath = data!!.getStringExtra("currentDir") ?: return
                    val sdCardPath = SD_DIR
                    // pdfPath keeps the real path. Only the displayed text is relabelled, as in
                    // request 3.
                    mPdfPath!!.setText(if (pdfPath!!.startsWith(sdCardPath)) {
                        pdfPath!!.replace(sdCardPath, resources.getString(R.string.inner_storage))
                    } else pdfPath
                    )
                }
                5 -> {
                    jpgPath = data!!.getStringExtra("currentDir") ?: return
                    val sdCardPath = SD_DIR
                    // jpgPath keeps the real path. Only the displayed text is relabelled, as in
                    // request 3.
                    mJpgPath!!.setText(if (jpgPath!!.startsWith(sdCardPath)) {
                        jpgPath!!.replace(sdCardPath, resources.getString(R.string.inner_storage))
                    } else jpgPath
                    )
                }
                1 -> {
                    val pm = BaseActivity.getActivatedPanelManager() ?: return
                    // The picked bitmap is handed over through MobilePictureFragment rather than
                    // the Intent. A recycled bitmap is ignored.
                    val bitmap = MobilePictureFragment.getResultBitmap() ?: return
                    if (bitmap.isRecycled()) return
                    try {
                        dismissLoading()
                        setPanelMode(3, false)
                        Utils.runInNewThread(object : Consumer<Any?> {
                            @Throws(Exception::class)
                            override fun accept(o: Any?) {
                                val item = pm.insertImage(bitmap, true, -1f, -1f)
                                val success = (item != null)
                                // The shared bitmap is cleared once inserted, whether or not the
                                // insert succeeded, so it is not inserted twice.
                                MobilePictureFragment.setResultBitmapNull()
                                pm.setOperating(false)
                                Utils.runInUIThread(object : Consumer<Any?> {
                                    @Throws(Exception::class)
                                    override fun accept(o: Any?) {
                                        if (!success) {
                                            showToast(R.string.get_image_path_failed)
                                        }
                                        dismissLoading()
                                    }
                                })
                            }
                        })
                    } catch (e: Exception) {
                        Utils.runInUIThread(object : Consumer<Any?> {
                            @Throws(Exception::class)
                            override fun accept(o: Any?) {
                                dismissLoading()
                                showToast(R.string.get_image_path_failed)
                            }
                        })
                    }
                }
                2 -> {
                    val pm = BaseActivity.getActivatedPanelManager() ?: return
                    val path = data!!.getStringExtra("file_path") ?: return
                    // The note is restored even when no file_name extra is present. fileName
                    // changes only when that extra exists.
                    restoreNote(pm, path)
                    val filename = data.getStringExtra("file_name") ?: return
                    fileName = filename
                }
                6 -> {
                    val pm = BaseActivity.getActivatedPanelManager() ?: return
                    try {
                        showLoading()
                        val path = data!!.getStringExtra("file_path") ?: return
                        val file = File(path)
                        // The file type is decided by path suffix alone. Image is tested first,
                        // then ppt/pptx, doc/docx/txt, then pdf. Anything else counts as a
                        // failure.
                        val isImage = Utils.isImageFile(path)
                        if (isImage) {
                            setPanelMode(3, false)
                        }
                        Utils.runInNewThread(object : Consumer<Any?> {
                            @Throws(Exception::class)
                            override fun accept(o: Any?) {
                                var success = true
                                if (file.exists()) {
                                    if (isImage) {
                                        success = pm.insertImage(path, true, true)
                                    } else if (path.endsWith("ppt") || path.endsWith("pptx")) {
                                        if (pm.hasOfficePlug()) {
                                            pm.insertPPT(this@PadActivity, path, true)
                                        } else {
                                            XLog.dbg("no office plug")
                                            showOfficePlugHint = true
                                            showToast(R.string.no_office_plug)
                                        }
                                    } else if (path.endsWith("doc") || path.endsWith("docx") || path.endsWith(
                                            "txt"
                                        )
                                    ) {
                                        if (pm.hasOfficePlug()) {
                                            pm.insertWord(this@PadActivity, path, true)
                                        } else {
                                            XLog.dbg("no office plug")
                                            showOfficePlugHint = true
                                            showToast(R.string.no_office_plug)
                                        }
                                    } else if (path.endsWith("pdf")) {
                                        pm.insertPdf(this@PadActivity, path, true)
                                    } else {
                                        success = false
                                    }
                                    // Operating is reset only when the file exists. A missing file
                                    // goes straight to the failure toast.
                                    pm.setOperating(false)
                                } else {
                                    success = false
                                }
                                val result = success
                                Utils.runInUIThread(object : Consumer<Any?> {
                                    @Throws(Exception::class)
                                    override fun accept(o: Any?) {
                                        if (!result) {
                                            showToast(R.string.insert_file_failed)
                                        }
                                        dismissLoading()
                                    }
                                })
                            }
                        })
                    } catch (e: Exception) {
                        Utils.runInUIThread(object : Consumer<Any?> {
                            @Throws(Exception::class)
                            override fun accept(o: Any?) {
                                dismissLoading()
                                showToast(R.string.insert_file_failed)
                            }
                        })
                    }
                }
            }
        }

        companion object {
            /**
             * Prefix that directory-picker results 3, 4 and 5 relabel for display.
             */
            val SD_DIR = PanelManager.SD_DIR
        }
    }
