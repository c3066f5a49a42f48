/*
 * Handles the results of activities this screen launched, dispatching on the request code to note
 * actions. These include overlay and screen-capture permission results, pdf, note-package and
 * template imports, image or office file inserts, note restores, meeting create or join, and
 * picked export folders. Slow work runs on worker threads through Utils.runInNewThread, and
 * loading or toast updates are posted back through Utils.runInUIThread. The active PanelManager is
 * fetched from BaseActivity each time a result needs it rather than stored. A nested
 * ContentObserver follows the system auto-rotate setting, and isScreenLocked reads that same
 * setting directly.
 */
package com.obtenor.board

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.widget.EditText
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.capture.Capturer
import com.obtenor.board.dialog.BackgroundSettingsDialog
import com.obtenor.board.dialog.MissPdfDialog
import com.obtenor.board.file.fragment.MobilePictureFragment
import com.obtenor.board.service.CaptureScreenService
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import i.b.b.b.b_3
import java.io.File

// This file shows one part of the PadActivity class: the activity result handling,
// the screen rotation observer, the screen lock check and the configuration change hook.
// Members declared in other parts that this part uses:
//   private fun createFloatingCapture()
//   private fun createMeeting(password: String)
//   private fun joinMeeting(roomId: String, password: String)
//   private fun removeFloatCapture()
//   fun getNotePageAdapater(): NotePageAdapater?
class PadActivity : NoteBaseActivity() {
    /**
     * Sent, with the capture rect and full width and height, into the screen capture started under
     * request 1011.
     */
    private var captureType = 0

    /**
     * Area handed to CaptureScreenService or Capturer under request 1011; this part only reads it.
     */
    private val mCaptureRect: Rect = Rect()
    private var mCaptureFullWidth = 0
    private var mCaptureFullHeight = 0

    /**
     * Readable from outside the class, but only this class can change it.
     */
    var _activatedCustomPenColor = 0
        private set

    /**
     * Null until a mode is chosen; notifyPageUpdate skips refreshing only while this is notes.
     */
    private var pageMenuMode : PageMenuMode? = null
    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        history,
        catalog
    }

    private var showOfficePlugHint = false

    /**
     * Paths that begin with this prefix are shown with the prefix replaced by the inner storage
     * label, so SD_DIR + "/Notes" is shown as that label followed by "/Notes".
     */
    companion object {
        private val SD_DIR = PanelManager.SD_DIR
    }

    /**
     * This field and the two below show the folders picked under requests 3, 4 and 5; they are
     * dereferenced with !!, so they must be set before those results arrive.
     */
    private var mfileDir: EditText? = null

    private var mPdfPath: EditText? = null
    private var mJpgPath: EditText? = null

    /**
     * These keep the raw picked paths, while the text fields get the display form with the prefix
     * replaced.
     */
    private var pdfPath: String? = null
    private var jpgPath: String? = null


    /**
     * When false, the 1011 capture branch moves the whole task to the back before capturing
     * starts.
     */
    private var mShowing = false

    private var notePageAdapater: NotePageAdapater? = null

    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    private var missPdfDialog: MissPdfDialog? = null



    private var currentDir: String? = null
    private var fileName: String? = null

    /**
     * Watches the system auto-rotate setting; register and unregister must be paired, and the
     * resolver is taken from the enclosing activity in init, which is why this is an inner class.
     */
    private inner class RotationObserver(handler: Handler?) :
        ContentObserver(handler) {
        private val resolver: ContentResolver
        fun register() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this
            )
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * Any change to the setting re-applies orientation handling; selfChange is not looked at.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }

        init {
            resolver = contentResolver
        }
    }

    /**
     * Returns true when auto-rotate is off (setting value 0) and also when reading the setting
     * throws; a value of 1 gives false.
     */
    fun isScreenLocked(): Boolean {
        try {
            return Settings.System.getInt(
                contentResolver,
                Settings.System.ACCELEROMETER_ROTATION
            ) == 0
        } catch (e: Exception) {
        }

        return true
    }

    /**
     * Refreshes only when an adapter exists and the mode is not notes, so a null mode still
     * refreshes; the refresh is posted to the UI thread, so callers on worker threads can use
     * this.
     */
    fun notifyPageUpdate( ) {
        notePageAdapater?.let{
            if (pageMenuMode != PageMenuMode.notes)
                Utils.runInUIThread {
                    notePageAdapater!!.notifyDataSetChanged()
                }
        }
    }

    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        XLog.dbg("onActivityResult: "+request+", "+result)

        // These two codes are checked before the result code, so they run even for cancelled
        // results.
        when(request) {
            1012 -> { // overlay permission for the floating capture
                // Below API 23 there is no overlay permission to check, and the branch returns
                // without doing anything.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(this)) {
                        showToast(R.string.float_permission_failed)
                    } else {
                        showToast(R.string.float_permission_success)
                        createFloatingCapture()
                    }
                }
                return
            }
            88 -> { // background template import
                // A missing intent or file_path extra ends handling; otherwise the import goes to
                // the background dialog only if one exists.
                if(data == null)
                    return
                val filePath = data.getStringExtra("file_path")?:return
                backgroundSettingsDialog?.importTemplate(filePath)
            }
        }

        // Both codes return here whatever the result code, and whether or not a panel manager is
        // active.
        if (request == 1013 || request == 1902) {
            var manager = BaseActivity.getActivatedPanelManager()

            if (manager != null) {

                b_3.a(true)
                PanelManager.getNetSyncManager()
            }
            return
        }

        // Every code below is acted on only for RESULT_OK; cancelled results reach no branch.
        if (result == Activity.RESULT_OK) {
            XLog.dbg("request: "+request)
            when (request) {
                257 -> { // import a pdf file

                    var path: String? = null
                    if(data != null)
                        path = data.getStringExtra("file_path")
                    XLog.dbg("pdf path: $path")
                    val fileName = FileUtils.getFileName(path)
                    // The suffix check is case-insensitive here, so "Scan.PDF" is imported.
                    val fileNameLowerCase = fileName.toLowerCase()
                    if(path != null && fileNameLowerCase.endsWith("pdf")) {
                        showLoading()
                        // The loading indicator is shown first, and PdfImportTask then runs off
                        // the UI thread.
                        Utils.runInNewThread(PdfImportTask(this, path))
                    }
                }
                258 -> { // re-import a missing pdf
                    var path: String? = null
                    if(data != null)
                        path = data.getStringExtra("file_path")
                    // Unlike request 257, this suffix check is case-sensitive, so "Scan.PDF" is
                    // ignored.
                    if(path != null && path.endsWith("pdf")) {
                        showLoading()
                        Utils.runInNewThread {

                            // The manager is looked up on the worker thread; if none is active,
                            // only the loading indicator is dismissed.
                            val manager = BaseActivity.getActivatedPanelManager()
                            if (manager == null) {
                                Utils.runInUIThread { dismissLoading() }
                                return@runInNewThread
                            }
                            // The boolean result chooses between refreshing the missing-pdf dialog
                            // and a failure toast; loading is dismissed in both cases.
                            val ret = manager.reImportPdf(path, manager.getNoteInfo())
                            if(ret) {
                                missPdfDialog?.refresh()
                            } else
                                showToast(R.string.import_pdf_failed)
                            Utils.runInUIThread { dismissLoading() }

                        }
                    }
                }
                12 -> { // import a note package
                    if(data == null)
                        return
                    val importNotePath = data.getStringExtra("file_path")?:return
                    FileUtils.getFileNameWithoutSuffix(importNotePath);

                    // The package goes into the folder the note list currently shows. A current
                    // path that is not a directory is replaced by its parent, so "/notes/a/b.note"
                    // becomes "/notes/a". A null or empty path falls back to NOTE_FILE_DIR.
                    var toPath: String? = this.notePageAdapater?.getCurrentPath();
                    if (toPath != null){
                        val dir:File = File(toPath)
                        if (!dir.isDirectory)
                            toPath = dir.parent
                    }
                    val finalPath = if (toPath.isNullOrEmpty()) PanelManager.NOTE_FILE_DIR else toPath
                    Utils.runInNewThread {
                        val manager = BaseActivity.getActivatedPanelManager()
                        // The note list is reloaded on the UI thread only when an active manager
                        // exists and importNotePackage returns non-null.
                        if (manager!=null &&  importNotePackage(manager, importNotePath, finalPath) !=null)
                            Utils.runInUIThread {
                                notePageAdapater?.updateNoteFiles()
                            }
                    }
                }
                10 -> { // create or join a meeting room
                    // A missing is_room_owner flag defaults to false and joins the room. A missing
                    // room id or password ends handling, even when creating, although
                    // createMeeting takes only the password.
                    val createRoom = data!!.getBooleanExtra("is_room_owner", false)
                    val roomId = data.getStringExtra("room_id")?:return
                    val roomPwd = data.getStringExtra("room_password")?:return
                    if (createRoom) createMeeting(roomPwd)
                    else joinMeeting(roomId, roomPwd)
                }
                1011 -> { // screen capture permission
                    if (result == Activity.RESULT_OK) {
                        if (!mShowing){
                            moveTaskToBack(true)
                        }
                        // With no active manager nothing is captured, on either API path.
                        val manager = BaseActivity.getActivatedPanelManager()?:return

                        XLog.dbg("capture rect: "+mCaptureRect)

                        // From API 26 the capture runs in a foreground service that receives the
                        // permission result, its intent and the capture geometry as extras. Older
                        // versions capture in-process with Capturer and insert the finished bitmap
                        // through the manager.
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            val intent = Intent(this, CaptureScreenService::class.java)
                            intent.putExtra("code", result)
                            intent.putExtra("data", data)
                            intent.putExtra("rect", mCaptureRect)
                            intent.putExtra("width", mCaptureFullWidth)
                            intent.putExtra("height", mCaptureFullHeight)
                            intent.putExtra("type", captureType)
                            startForegroundService(intent)
                        }else{
                            val capturer =
                                Capturer(this, result, data, mCaptureRect, mCaptureFullWidth, mCaptureFullHeight, captureType)

                            capturer.startScreenShot(object : Capturer.OnShotListener {
                                override fun onStart() {
                                    // removeFloatCapture is run on a new thread as soon as the
                                    // shot starts.
                                    Utils.runInNewThread {
                                        removeFloatCapture()
                                    }
                                }
                                override fun onFinish(bitmap: Bitmap) {
                                    manager.insertImage(bitmap, true, -1F, -1F)
                                }})
                        }
                    } else if (result == Activity.RESULT_CANCELED) {
                        removeFloatCapture()
                    }
                }
                6 -> { // insert an image, office or pdf file
                    // The file kind comes from the path. Images are detected by Utils.isImageFile,
                    // then ppt/pptx, doc/docx/txt and pdf by a case-sensitive suffix check; any
                    // other suffix, or a file that does not exist, counts as failure.
                    val manager = BaseActivity.getActivatedPanelManager() ?: return
                    try {
                        showLoading()
                        val imgPath = data!!.getStringExtra("file_path") ?: return
                        val file = File(imgPath)
                        val isImage = Utils.isImageFile(imgPath)
                        if(isImage)
                            // For images the panel mode is switched on the UI thread before the
                            // worker starts.
                            setPanelMode(this, 3, false)
                        Utils.runInNewThread {
                            val retOk:Boolean
                            if (file.exists()) {
                                if (isImage)
                                    retOk = manager.insertImage(imgPath, true, true)
                                else if (imgPath.endsWith("ppt") || imgPath.endsWith("pptx")) {
                                    // Without the office plug-in nothing is inserted, but retOk is
                                    // still true, so only the no-plug toast shows and
                                    // showOfficePlugHint is set.
                                    if (manager.hasOfficePlug()) {
                                        manager.insertPPT(this, imgPath, true)
                                        retOk = true
                                    } else {
                                        XLog.dbg("no office plug")
                                        showOfficePlugHint = true
                                        showToast(R.string.no_office_plug)
                                        retOk = true
                                    }
                                } else if (imgPath.endsWith("doc") || imgPath.endsWith("docx")
                                        || imgPath.endsWith("txt")) {
                                    if (manager.hasOfficePlug()) {
                                        manager.insertWord(this, imgPath, true)
                                        retOk = true
                                    } else {
                                        XLog.dbg("no office plug")
                                        showOfficePlugHint = true
                                        showToast(R.string.no_office_plug)
                                        retOk = true
                                    }
                                }else if (imgPath.endsWith("pdf")){
                                    retOk = true
                                    manager.insertPdf(this, imgPath, true)
                                } else
                                    retOk = false
                                // operating is cleared only on the path where the file existed.
                                manager.operating = false
                            } else
                                retOk = false

                            Utils.runInUIThread {
                                if (!retOk)
                                    showToast(R.string.insert_file_failed)
                                dismissLoading()
                            }
                        }
                    } catch (e: Exception) {
                        Utils.runInUIThread {
                            dismissLoading()
                            showToast(R.string.insert_file_failed)
                        }
                    }
                }
                1 -> { // insert the picked bitmap
                    var manager = BaseActivity.getActivatedPanelManager() ?: return

                    // The bitmap is not in the intent; it is read from MobilePictureFragment's
                    // static result, and that result is cleared after insertion. A null or
                    // recycled bitmap does nothing.
                    val bmp: Bitmap? = MobilePictureFragment.getResultBitmap()
                    if (bmp != null && !bmp.isRecycled) {
                        try {
                            dismissLoading()

                            setPanelMode(this, 3, false)
                            Utils.runInNewThread {
                                // Success means insertImage returned a non-null value.
                                var retOk = manager.insertImage(bmp, true, -1F, -1F) != null
                                MobilePictureFragment.setResultBitmapNull()
                                manager.operating = false
                                Utils.runInUIThread {
                                    if (!retOk)
                                        showToast(R.string.get_image_path_failed)
                                    dismissLoading()
                                }
                            }
                        } catch (e: Exception) {
                            Utils.runInUIThread {
                                dismissLoading()
                                showToast(R.string.get_image_path_failed)
                            }
                        }
                    }
                }
                2 -> { // restore a note
                    val manager = BaseActivity.getActivatedPanelManager() ?: return

                    val note_path = data!!.getStringExtra("file_path")
                    if (note_path != null) {

                        // restoreNote runs first, and fileName is replaced only when the result
                        // also carries a file_name extra.
                        restoreNote(this, manager, note_path)
                        val _fileName = data.getStringExtra("file_name")
                        if (_fileName != null) {
                            fileName = _fileName
                        }
                    }
                }
                4 -> { // pdf export directory
                    // A missing currentDir extra leaves the stored path and the field unchanged.
                    val pdfPath = data!!.getStringExtra("currentDir")
                    if (pdfPath != null) {
                        this.pdfPath = pdfPath
                        mPdfPath!!.setText(
                            if (pdfPath.startsWith(SD_DIR))
                                pdfPath.replace(
                                    SD_DIR, resources.getString(
                                        R.string.inner_storage
                                    )
                                )
                            else
                                pdfPath
                        )

                    }
                }
                5 -> { // jpg export directory
                    val jpgPath = data!!.getStringExtra("currentDir")
                    if (jpgPath != null) {
                        this.jpgPath = jpgPath
                        mJpgPath!!.setText(if (jpgPath.startsWith(SD_DIR)) jpgPath.replace(SD_DIR, resources.getString(R.string.inner_storage)) else jpgPath)
                    }
                }
                3 -> { // file directory
                    // Same folder handling as requests 4 and 5, but the raw path is stored in
                    // currentDir.
                    val currentDir = data!!.getStringExtra("currentDir")
                    if (currentDir != null) {
                        this.currentDir = currentDir
                        mfileDir!!.setText(if (currentDir.startsWith(SD_DIR)) currentDir.replace(SD_DIR, resources.getString(R.string.inner_storage)) else currentDir)
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }


}
