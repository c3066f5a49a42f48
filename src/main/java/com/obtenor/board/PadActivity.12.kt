/*
 * Hosts the note pad screen: it holds the views, popups and listeners around two drawing boards,
 * and sends page navigation, web search, save-dialog fields and note restoring to whichever
 * PanelManager is active. Note restoring runs on a worker thread through Utils.runInNewThread and
 * moves to the UI thread for the page buttons and the missing-PDF dialog. The read-file permission
 * flag gates the first load: doSomething loads the note only when that flag turns from false to
 * true, and doFailSomething falls back to a temporary note. A content observer follows the system
 * auto-rotate setting, and a broadcast receiver is unregistered under a lock.
 */
package com.obtenor.board

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.graphics.Bitmap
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
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.crop.view.SearchWebView
import com.obtenor.board.dialog.MissPdfDialog
import com.obtenor.board.views.ItemTouchHelper
import com.obtenor.board.views.SavePanelDialog
import com.obtenor.board.views.SvgView
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import java.io.File

class PadActivity : NoteBaseActivity() {
    @JvmField
    var mRoot: ViewGroup? = null

    private var mMoreWindow: PopupWindow? = null
    var barHeight: Int = 0
    val mHandle: Handler
    var mQrSetPasswordWindow: PopupWindow? = null
    var mQrPasswordLayout: View? = null
    @JvmField
    val isSigned: Int
    var mQrPasswordEditor: EditText? = null

    var cloudSyncAnimator: i.g.c? = null
    var cloudAnimationBuilder: i.g.a? = null
    var cloudSyncNormalColor: Int = 0
    var cloudSyncView: SvgView? = null
    var cloudSyncRichPath: RichPath? = null
    var url: String? = null
    private var missPdfDialog: MissPdfDialog? = null
    var qrDialog: AlertDialog? = null
    var mQrShowPassword: ImageView? = null
    var mQrPassword: String? = null
    var mQrBitmap: Bitmap? = null

    var menuItemList: List<View>
    // 橡皮大小按钮
    var eraseSizeList: List<View>

    // 画笔颜色按钮
    var activatedCustomPenColorView: SvgView? = null
    val penColorViews: List<SvgView>
    var activatedCustomPenColorIndex: Int = 0

    var mRedoView: SvgView? = null
    var mUndoView: SvgView? = null
    private var mNextPageView: SvgView? = null
    private var mMaxPageView: TextView? = null
    private var mIndexPageView: EditText? = null
    private var mPrevPageView: SvgView? = null
    private var mPageToolsView: ViewGroup? = null
    var fileInfo: i.e.a.g.a.b.a? = null
    var fileName: String = ""

    /**
     * Cached result of checkReadFilePermission; doSomething compares the old and new value so the
     * first load runs only once.
     */
    var mReadFilePermission: Boolean = false
        private set
    /**
     * Becomes true near the end of doRestoreNoteFile, after the note or its fallback is in place
     * and the pages are refreshed; nothing here resets it.
     */
    var noteRestored: Boolean = false
        private set

    /**
     * Registered broadcast receiver; unregisterReceiverForSign sets it to null, so a second call
     * does nothing.
     */
    private var mWifiReceiver: d_2? = null

    var mPasteView: View? = null
    var mPaste2View: View? = null
    private var mPdfPath: EditText? = null
    var mPdfName: EditText? = null
    private var mJpgPath: EditText? = null
    private var pdfPath: String? = null
    private var mfileName: EditText? = null
    private var mWidth: Int = 0

    private var mfileDir: EditText? = null
    var fullScreenView: SvgView? = null
    var enableAutoMode: Boolean = false
    var rtcView: ViewGroup? = null
    var currentDir: String = ""
    var mLinkView: View? = null
    var mLink2View: View? = null
    var mScaleReset: TextView? = null
    var mScaleHint: ViewGroup? = null
    var mScaleHintHideAnimation: ValueAnimator? = null
    var mScaleText: TextView? = null
    var mScaleLock: View? = null

    var modeEraseSize: View? = null
    var modeEraseMaterial: View? = null

    var mConnectivityManager: ConnectivityManager? = null
    val onPenColorChangedListener: PanelManager.OnPenColorChangedListener
    val onNoteChangedListener: PanelManager.OnNoteChangedListener
    /**
     * Both boards are lateinit, so reading either before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var drawBoard0: PadWhiteBoard
    lateinit var drawBoard1: PadWhiteBoard
    val onModeChangedListener: PanelManager.OnModeChangedListener
    internal val addFirstLastPageListener: PadWhiteBoard.AddPageListener
    val onTouchListener: PanelManager.OnTouchListener
    val onPageChangeListener: PanelManager.OnPageChangedListener

    var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    var notePagesItemHelperCallback: ItemHelperCallback? = null
    var notePageAdapater: NotePageAdapater? = null
    var pageListViewLayout: View? = null

    @JvmField
    var webSearch: SearchWebView? = null
    private var webSearchUrl: String? = null
    private var cornellView: SvgView? = null
    var shapePenView: SvgView? = null

    var pageMenuMode: PageMenuMode

    /**
     * Reads the display metrics on each access and divides the density by 1.7; a density of 3.4
     * gives 2.0.
     */
    val density: Float
        get() {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            return dm.density / 1.7f
        }

    val jpgPathView: EditText?
        get() = mJpgPath


    val moreWindow: PopupWindow?
        get() = mMoreWindow


    val pdfPathView: EditText?
        get() = mPdfPath


    val rootView: ViewGroup?
        get() = mRoot


    val viewHeight: Int
        get() = mHeight


    val viewWidth: Int
        get() = mWidth


    /**
     * Opens the app's private preferences file by name on each access.
     */
    val sharedPreferences: SharedPreferences
        get() = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)


    val onActionChangedListener: PanelManager.OnActionChangedListener

    var penType: PanelManager.PenType

    private var mHeight: Int = 0

    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        history,
        catalog
    }

    companion object {
        val SD_DIR = PanelManager.SD_DIR
    }

    /**
     * Zero-based index of the current page on the active panel manager, or 0 when none is active,
     * so callers cannot tell "no board" from "first page".
     */
    override val pageIndex: Int
        get() {
            val board = getActivatedPanelManager()
            return board?.getCurrentPageIndex() ?: 0
        }


    var normalSystemUiFlag: Int = 0


    /**
     * 监听重力感应。
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {

        /**
         * The observer is an inner class and so holds the activity; each register needs a matching
         * unregister.
         */
        private val resolver: ContentResolver = this@PadActivity.contentResolver

        fun register() {
            // notifyForDescendants is false, so only changes to the auto-rotate setting URI itself
            // trigger onChange.
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this
            )
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Re-applies the orientation policy each time the user toggles auto-rotate.
            enableOrientationSensor(this@PadActivity)
        }
    }

    /**
     * Unregisters the receiver and sets the field to null. With a root view, the work is posted to
     * the UI queue and locked on mRoot; without one, it runs at once, locked on the activity.
     * Exceptions from unregisterReceiver, such as the one thrown for a receiver that is not
     * registered, are swallowed so teardown goes on.
     */
    private fun unregisterReceiverForSign() {
        XLog.dbg("@unregister netwrok@")
        if (mWifiReceiver != null) {
            if (mRoot != null) {
                mRoot!!.post {
                    synchronized(mRoot!!) {
                        try {
                            // Checked again inside the posted block because an earlier call may
                            // have cleared the field before this runnable runs.
                            if (mWifiReceiver != null) {
                                unregisterReceiver(mWifiReceiver)
                            }
                        } catch (e: Exception) {
                        }

                        // Cleared even when unregistering failed, so the same receiver is not
                        // unregistered a second time.
                        mWifiReceiver = null
                    }
                }
            } else {
                // no root view to lock on, so use the activity itself
                synchronized(this) {
                    try {
                        unregisterReceiver(mWifiReceiver)
                    } catch (e: Exception) {
                    }

                    mWifiReceiver = null
                }
            }

        }
    }


    /**
     * Syncs the prev/next buttons and the page number fields with the active board; a negative
     * pageIndex, the default, means the current page. It returns silently if the manager or any of
     * these views is missing.
     */
    private fun updatePageButtonView(pageIndex: Int = -1) {
        val panelManager = getActivatedPanelManager()
        if (panelManager == null || mPrevPageView == null || mNextPageView == null || mIndexPageView == null
            || mMaxPageView == null
        ) {
            return
        }

        // Converts the index to a one-based number for display: index 0 of 3 pages gives box 1,
        // which disables Prev, enables Next and shows 1 and 3.
        var box = if (pageIndex < 0) panelManager.getCurrentPageIndex() else pageIndex
        box = box + 1
        val max = panelManager.pageCount()
        mPrevPageView!!.isEnabled = box > 1
        mNextPageView!!.isEnabled = box < max
        mIndexPageView!!.setText(box.toString() + "")
        mMaxPageView!!.setText(max.toString() + "")

        val userData = mUserData
        userData?.let {
            // Page tools are shown only when the user setting allows them and there is more than
            // one page; with no user data, their visibility stays as it is.
            if (it.isShowPageButtons && max > 1) {
                mPageToolsView!!.show()
            } else {
                mPageToolsView!!.hide()
            }
        }


    }

    /**
     * Fills the save dialog's directory and name fields from a SavePanelDialog. The directory is
     * written only when currentDir is empty, so a folder the user already picked is kept; the name
     * is always overwritten.
     */
    private fun updatePicPdfDir(fileName: SavePanelDialog) {
        if (currentDir.length == 0) {
            // Shows the localized inner-storage label in place of SD_DIR; replace changes every
            // occurrence, not just the prefix.
            if (fileName.getFileDir().startsWith(SD_DIR)) {
                mfileDir!!.setText(
                    fileName.getFileDir()
                        .replace(SD_DIR, resources.getString(R.string.inner_storage))
                )
            } else {
                mfileDir!!.setText(fileName.getFileDir())
            }
        }
        mfileName!!.setText(fileName.getFileName())
    }

    /**
     * Opens the web search panel for pro users only, after closing the more-options popup.
     */
    private fun webSearch() {
        if (!checkProFeature(this, R.string.wed_search)) {
            return
        }
        mMoreWindow!!.dismiss()

        // Reuse path: a live SearchWebView is bound to the board that is active now, and its web
        // view is attached again before webSearchUrl reloads.
        if (webSearch != null && !webSearch!!.isDestroyed) {
            webSearch?.apply {
                setPanelManager(getActivatedPanelManager())
                addWebView()
                webSearchUrl?.let {
                    this@PadActivity.webSearch?.loadUrl(it)
                }
            }
        } else {
            // Read before the view is replaced, so the last page of a destroyed instance reopens
            // in the new one; a null or empty URL loads nothing.
            val lastUrl = webSearch?.lastUrl
            webSearch = SearchWebView(this@PadActivity, mRoot)
            webSearch!!.setPanelManager(getActivatedPanelManager())
            if (lastUrl != null && lastUrl.isNotEmpty()) {
                webSearch!!.loadUrl(lastUrl)
            }
        }
    }

    /**
     * Tied to request code 22 by its annotation; it refreshes the sign check, the permission flag
     * and the PDF OCR state.
     */
    @l.a.a.a.c(requestCode = 22)
    fun doSomething() {
        XLog.dbg("permission done")
        if (isSigned == 0) {
            checkSign()
        }
        val lastState = mReadFilePermission
        mReadFilePermission = checkReadFilePermission(this)
        // Only the false-to-true change loads user data and the note, so repeated calls do not
        // load it again.
        if (!lastState && mReadFilePermission) {
            initNoteUserData()
            loadNoteFile(this)
        }
        // Runs on every call, whatever the permission state.
        updatePdfOcr(this)
    }

    /**
     * Also tied to request code 22; if the permission is still missing, it starts a temporary note
     * on the active board so drawing can go on.
     */
    @l.a.a.a.a(requestCode = 22)
    fun doFailSomething() {
        mReadFilePermission = checkReadFilePermission(this)
        if (mReadFilePermission) {
            showToast(R.string.permission_fail)
        } else {
            showToast(R.string.permission_storage_fail)
            val board0 = getActivatedPanelManager()
            board0?.newNoteTemp()
        }
    }

    /**
     * Temp note deletion starts on a new thread and is not awaited, so finish goes ahead at once.
     */
    override fun finish() {
        Utils.runInNewThread(j.a.p.c<Any> { deleteTempNote(this@PadActivity, EVENT_FILE_TMP) })
        super.finish()
    }


    /**
     * Restores the note at path into manager on a worker thread. If that fails, it reopens the
     * note that was open before, if its file still exists, and toasts whether that note was an
     * incomplete cloud file; otherwise it creates a new note. Then it refreshes the pages, resets
     * the panel mode, stores the background color in user data and sets noteRestored.
     */
    fun doRestoreNoteFile(manager: PanelManager, path: String, pdfPath: String?) {
        // 还原笔记
        Utils.runInNewThread(j.a.p.c<Any> {
            try {
                val filePath = path.replace("file://", "")
                // Captured before restoreNote so the note that was open before can be reopened if
                // this restore fails.
                val lastNoteName = manager.notePath
                val ret = manager.restoreNote(filePath)
                if (!ret) {
                    if (lastNoteName != null && File(lastNoteName).exists()) {
                        // Looked up with the original path, scheme included.
                        val noteInfo: NoteInfo? = manager.getNoteInfo(path)
                        if (noteInfo!!.isCloudFile) {
                            showToast(R.string.cloud_note_not_complete)
                        } else {
                            showToast(R.string.open_file_failed)
                        }

                        manager.restoreNote(lastNoteName)
                    } else {
                        createNewNote(this)
                    }
                }
                notifyPageUpdate()
                setPanelMode(this, 0, true)
                // The page buttons are views, so their update runs on the UI thread.
                Utils.runInUIThread(j.a.p.c<Any> { this@PadActivity.updatePageButtonState() })

                mUserData!!.backgroundColor = manager.getBackgroundColor()
                saveNoteUserData()
                if (cornellView != null) {
                    if (fileName.length != 0) {
                        mUserData!!.path = path
                        saveNoteUserData()
                    } else {
                        mUserData!!.path
                    }
                }
                noteRestored = true
                // In PDF page mode, the backing PDF file is checked; if it is gone, a
                // MissPdfDialog is shown on the UI thread, and the restored note stays loaded.
                if (manager.isPdfPageMode) {
                    val noteInfo: NoteInfo? = manager.noteInfo
                    val pdfFile = noteInfo!!.pdfPath

                    if (!File(pdfFile).exists()) {
                        Utils.runInUIThread(j.a.p.c<Any> {
                            missPdfDialog = MissPdfDialog(this@PadActivity)
                            missPdfDialog!!.show()
                        })
                    }
                }
            } catch (ex: Exception) {
                XLog.error("open note failed", ex)
                showOpenNoteFailed()
            } catch (er: OutOfMemoryError) {
                showOpenNoteFailed()
            }
        })
    }
}
