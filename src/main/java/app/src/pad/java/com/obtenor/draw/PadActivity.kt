package com.obtenor.draw

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.dialog.MissPdfDialog
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.SavePanelDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import java.io.File

// This file holds one section of the PadActivity class: rotation observing, receiver handling,
// screen-capture start, page-button updates, web search, note restoring, and the state accessors.
// Members used here but declared in other sections of the class:
//   val ESD_DIR: String, var EVENT_FILE_TMP: String   (companion)
//   fun checkSign()
//   fun isSigned(): Int
//   fun setPenPathColor(color: Int)
//   fun notifyPageUpdate()
//   fun saveNoteUserData()
//   fun setNoteRestored(noteRestored: Boolean)
//   fun showOpenNoteFailed()
//   fun updatePageButtonState()
//   class NetworkChangeReceiver : BroadcastReceiver
//   the initial values of the listeners, lists, handler and menu mode
class PadActivity : NoteBaseActivity() {

    companion object {
        val SD_DIR = PanelManager.SD_DIR
    }

    var activatedCustomPenColorView: SvgView? = null
    var activatedCustomPenColorIndex = -1
    internal val addFirstLastPageListener: PadWhiteBoard.AddPageListener

    var barHeight = 0

    var cloudAnimationBuilder: com.richpathanimator.AnimationBuilder? = null
    var cloudSyncAnimator: com.richpathanimator.RichPathAnimator? = null
    var cloudSyncRichPath: RichPath? = null
    var cloudSyncView: SvgView? = null
    private var cornellView: SvgView? = null

    lateinit var drawBoard0: PadWhiteBoard
    lateinit var drawBoard1: PadWhiteBoard

    var enableAutoMode: Boolean = false

    var fileInfo: i.e.a.g.a.b.a? = null
    var fullScreenView: SvgView? = null

    var mConnectivityManager: ConnectivityManager? = null
    private var mIndexPageView: EditText? = null
    private var mJpgPath: EditText? = null

    var mLink2View: View? = null
    var mLinkView: View? = null

    private var mMaxPageView: TextView? = null
    private var mMoreWindow: PopupWindow? = null
    private var mNextPageView: SvgView? = null
    var mPaste2View: View? = null
    var mPasteView: View? = null
    var mPdfName: EditText? = null
    private var mPdfPath: EditText? = null
    private var mPrevPageView: SvgView? = null
    private var mPageToolsView: ViewGroup? = null
    var mQrBitmap: Bitmap? = null
    var mQrPasswordEditor: EditText? = null
    var mQrPasswordLayout: View? = null
    var mQrSetPasswordWindow: PopupWindow? = null
    var mQrShowPassword: ImageView? = null
    var mReadFilePermission: Boolean = false
    var mRedoView: SvgView? = null
    @JvmField
    var mRoot: ViewGroup? = null
    var mScaleHint: ViewGroup? = null
    var mScaleHintHideAnimation: ValueAnimator? = null
    var mScaleLock: View? = null
    private var noteRestored: Boolean = false

    var mScaleReset: TextView? = null
    var mScaleText: TextView? = null
    var mUndoView: SvgView? = null

    private var mWifiReceiver: NetworkChangeReceiver? = null

    private var mfileDir: EditText? = null
    private var mfileName: EditText? = null

    var modeEraseMaterial: View? = null
    var modeEraseSize: View? = null
    var notePageAdapater: NotePageAdapater? = null

    var notePagesItemHelperCallback: ItemHelperCallback? = null
    var pageListViewLayout: View? = null
    var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    var qrDialog: AlertDialog? = null

    @JvmField
    var webSearch: SearchWebView? = null
    private var webSearchUrl: String? = null

    /**
     * The literal exceeds Int range and is a Long, so toInt() is needed; the result is opaque ARGB
     * with alpha FF.
     */
    var cloudSyncNormalColor = 0xFF212121.toInt()

    var mQrPassword = ""
    var fileName = ""
    var currentDir = ""

    val onPenColorChangedListener = PanelManager.OnPenColorChangedListener { color ->
        setPenPathColor(color)
    }
    val onNoteChangedListener: PanelManager.OnNoteChangedListener
    val onModeChangedListener: PanelManager.OnModeChangedListener
    val onTouchListener: PanelManager.OnTouchListener
    val onPageChangeListener: PanelManager.OnPageChangedListener
    val onActionChangedListener: PanelManager.OnActionChangedListener
    var menuItemList: List<View>
    var eraseSizeList: List<View>
    val penColorViews: List<SvgView>
    val mHandle: Handler
    var pageMenuMode: PageMenuMode
    var normalSystemUiFlag: Int

    private fun signed(): Boolean {
        return isSigned() == 1
    }

    private var mediaProjectionManager: MediaProjectionManager? = null

    override val pageIndex: Int
        get() {
            // Returns 0 when no panel manager is activated.
            val activatedPanelManager = BaseActivity.getActivatedPanelManager()
            if (activatedPanelManager != null) {
                return activatedPanelManager.currentPageIndex
            }
            return 0
        }

    val density: Float
        get() {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            // Scales the display density by 1.7; for example, a density of 3.4 gives 2.0 and a
            // density of 1.7 gives 1.0.
            return dm.density / 1.7f
        }

    val jpgPathView: EditText?
        get() = mJpgPath

    val pdfPathView: EditText?
        get() = mPdfPath

    val moreWindow: PopupWindow?
        get() = mMoreWindow

    val rootView: ViewGroup?
        get() = mRoot

    fun getNoteRestored(): Boolean {
        return noteRestored
    }

    private fun startCapture(rect: Rect) {
        // The capture area is stored before the request, so it is already set when the result for
        // request code 1011 comes back.
        mCaptureRect.set(rect)

        mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(
            mediaProjectionManager!!.createScreenCaptureIntent(),
            1011
        )
    }

    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {

        private val mResolver: ContentResolver

        init {
            mResolver = contentResolver
        }

        fun registerObserver() {
            // Only the ACCELEROMETER_ROTATION setting itself is watched, not descendant URIs.
            mResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this
            )
        }

        fun unregisterObserver() {
            mResolver.unregisterContentObserver(this)
        }

        /**
         * Re-applies the orientation sensor state each time the system auto-rotate setting
         * changes.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            enableOrientationSensor(this@PadActivity)
        }

    }

    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        history,
        catalog
    }

    override fun finish() {
        // The temporary event file is deleted on a worker thread so finish() is not blocked. The
        // deletion may finish after the activity is gone.
        Utils.runInNewThread { deleteTempNote(EVENT_FILE_TMP) }
        super.finish()
    }

    private fun unregisterReceiverForSign() {
        XLog.dbg("@unregister netwrok@")
        if (mWifiReceiver != null) {
            if (mRoot != null) {
                // Unregistering is queued on the root view. By the time it runs the receiver may
                // already be cleared, hence the second null check. unregisterReceiver throws
                // IllegalArgumentException for a receiver that is not registered, and that
                // exception is swallowed.
                mRoot!!.post(Runnable {
                    synchronized(mRoot!!) {
                        try {
                            if (mWifiReceiver != null) {
                                unregisterReceiver(mWifiReceiver)
                            }
                        } catch (e: Exception) {

                        }

                        mWifiReceiver = null
                    }
                })
            } else {
                synchronized(mRoot!!) {
                    try {
                        unregisterReceiver(mWifiReceiver)
                    } catch (e: Exception) {
                    }

                    mWifiReceiver = null
                }
            }
        }
    }

    fun updatePageButtonView(pageIndex: Int = -1) {
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        val prevView = mPrevPageView
        val nextView = mNextPageView
        val indexView = mIndexPageView
        val maxView = mMaxPageView
        if (activatedPanelManager == null || prevView == null || nextView == null || indexView == null || maxView == null)
            return

        // A negative argument, the default -1, means the panel manager's current page is used.
        val currentIndex = if (pageIndex < 0) activatedPanelManager.currentPageIndex else pageIndex
        val pageCount = activatedPanelManager.pageCount()

        // Prev is enabled only past the first page and next only before the last. With zero pages,
        // both are disabled.
        prevView.isEnabled = currentIndex > 0
        nextView.isEnabled = currentIndex < pageCount - 1

        // Pages are shown 1-based: index 0 displays as "1".
        indexView.setText("" + (currentIndex + 1))
        maxView.setText("" + pageCount)

        val userData = mUserData
        if (userData != null) {
            // Page tools are visible only when the user setting is on and there is more than one
            // page. Visibility is left unchanged when mUserData is null.
            if (userData.isShowPageButtons && pageCount > 1) {
                show(mPageToolsView!!)
            } else {
                hide(mPageToolsView!!)
            }
        }
    }

    private fun updatePicPdfDir(d: SavePanelDialog) {
        // The directory field is filled only while currentDir is empty. The SD_DIR prefix is shown
        // as the localized inner-storage label.
        if (currentDir.length == 0) {
            val fileDir = d.fileDir
            val filePath =
                if (fileDir.startsWith(SD_DIR)) d.fileDir.replace(SD_DIR, resources.getString(R.string.inner_storage)) else d.fileDir
            mfileDir!!.setText(filePath)
        }
        mfileName!!.setText(d.fileName)
    }

    private fun webSearch() {

        // Without the pro feature this returns before the more window is dismissed.
        if (!checkProFeature(this, R.string.wed_search)) {
            return
        }

        mMoreWindow!!.dismiss()

        // A new SearchWebView is built when none exists or the old one is destroyed, and it
        // reloads the last URL of the destroyed one if that URL is non-empty. A live instance is
        // reattached and loads webSearchUrl instead.
        if (webSearch == null || webSearch!!.isDestroyed) {
            val lastUrl = if (webSearch != null) webSearch!!.lastUrl else null
            webSearch = SearchWebView(this, mRoot)
            webSearch!!.panelManager = BaseActivity.getActivatedPanelManager()
            if (lastUrl != null && lastUrl.length > 0) {
                webSearch!!.loadUrl(lastUrl)
            }
        } else {
            webSearch!!.panelManager = BaseActivity.getActivatedPanelManager()
            webSearch!!.addWebView()
            if (webSearchUrl != null && webSearch != null) {
                webSearch!!.loadUrl(webSearchUrl!!)
            }
        }

    }

    @kr.co.namee.permissiongen.PermissionFail(requestCode = 22)
    fun doFailSomething() {

        mReadFilePermission = checkReadFilePermission(this)

        // With read permission present only a generic failure toast is shown. Without it, the
        // storage message is shown and a temporary note is opened.
        if (mReadFilePermission) {
            showToast(R.string.permission_fail)
        } else {
            showToast(R.string.permission_storage_fail)
            val panelManager = BaseActivity.getActivatedPanelManager()
            panelManager?.newNoteTemp()
        }
    }

    fun doRestoreNoteFile(panelManager: PanelManager, filePath: String, noteName: String?) {

        Utils.runInNewThread {
            try {
                val path = filePath.replace("file://", "")
                // The previously open note path is read before restoring, so a failed restore can
                // fall back to it. If that file is gone, a new note is created instead.
                val peerPath = panelManager.getNotePath()
                val ret = panelManager.restoreNote(path)
                if (!ret) {
                    if (peerPath != null && File(peerPath).exists()) {
                        val info = panelManager.getNoteInfo(filePath)
                        if (info.isCloudFile) {
                            showToast(R.string.cloud_note_not_complete)
                        } else {
                            showToast(R.string.open_file_failed)
                        }
                        panelManager.restoreNote(peerPath)
                    } else {
                        createNewNote()
                    }
                }

                notifyPageUpdate()
                setPanelMode(0, true)
                // This block runs on a worker thread, so button state must be posted to the UI
                // thread.
                Utils.runInUIThread { updatePageButtonState() }

                mUserData!!.backgroundColor = panelManager.getBackgroundColor()

                saveNoteUserData()

                if (cornellView != null) {
                    if (fileName.length != 0) {
                        mUserData!!.path = filePath
                        saveNoteUserData()
                    } else {
                        mUserData!!.path
                    }
                }

                setNoteRestored(true)

                // In PDF page mode, a missing PDF file shows MissPdfDialog, created on the UI
                // thread.
                if (panelManager.isPdfPageMode) {

                    val info = panelManager.noteInfo
                    val pdfPath = info.pdfPath

                    val pdfFile = File(pdfPath)
                    if (!pdfFile.exists()) {
                        Utils.runInUIThread {
                            missPdfDialog = MissPdfDialog(this@PadActivity)
                            missPdfDialog!!.show()
                        }
                    }
                }
            } catch (e: Exception) {
                XLog.error("open note failed", e)
                showOpenNoteFailed()
            } catch (e: OutOfMemoryError) {
                showOpenNoteFailed()
            }

        }
    }

    private var missPdfDialog: MissPdfDialog? = null

    @kr.co.namee.permissiongen.PermissionSuccess(requestCode = 22)
    fun doSomething() {
        XLog.dbg("permission done")
        // Only 0 triggers the check. signed() treats only 1 as signed, so any other value is
        // neither checked here nor counted as signed.
        if (isSigned() == 0) {
            checkSign()
        }
        val readFilePermission = mReadFilePermission
        mReadFilePermission = checkReadFilePermission(this)

        // The permission state from before the re-check is compared so that user data and the note
        // are loaded only when read access changes from denied to granted. A repeated grant does
        // not reload the note.
        if (!readFilePermission && mReadFilePermission) {
            initNoteUserData()
            loadNoteFile()
        }

        updatePdfOcr()
    }

    private var pdfPath: String? = null

    private val mCaptureRect = Rect()

    var penType: PanelManager.PenType? = null
}
