package com.obtenor.draw

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.animation.PathAnimator
import app.filepicker.model.FileItem
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.scrollToNextHighlight
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import java.io.File

class PadActivity : NoteBaseActivity() {

    lateinit var drawBoard0: PadWhiteBoard
    lateinit var drawBoard1: PadWhiteBoard

    var cloudSyncAnimator: PathAnimator? = null
    /**
     * The literal is an opaque ARGB value that exceeds Int.MAX_VALUE as a Long. toInt() keeps the
     * same 32 bits as a negative Int.
     */
    var cloudSyncNormalColor = 0xFF212121.toInt()
    var cloudSyncView: SvgView? = null
    var cloudSyncRichPath: RichPath? = null


    var mConnectivityManager: ConnectivityManager? = null
    var mQrBitmap: Bitmap? = null
    var mQrSetPasswordWindow: PopupWindow? = null
    var mQrPasswordLayout: View? = null
    var mQrPasswordEditor: EditText? = null
    var mQrShowPassword: ImageView? = null
    var qrDialog: AlertDialog? = null
    var mScaleLock: View? = null
    var mScaleHintHideAnimation: ValueAnimator? = null
    var mPdfName: EditText? = null

    var pageMenuMode = PageMenuMode.pageList

    var pageMenuPageList: View? = null
    var pageMenuPageExtend: View? = null
    var pageMenuPageNotes: View? = null
    var pageMenuHistoryNotes: View? = null
    var pageMenuPageSearch: View? = null
    var pageBookmarks: View? = null
    var pageNoteCatalog: View? = null
    var noteCatalogView: ViewGroup? = null

    var pageMenuSecondBar: View? = null
    var pageMenuPathView: TextView? = null

    var pageDisplayModeView: SvgView? = null

    private var cornellView: SvgView? = null

    var shapePenView: SvgView? = null
    var mPasteView: View? = null
    var mPaste2View: View? = null
    var mLinkView: View? = null
    var mLink2View: View? = null
    var mScaleReset: TextView? = null
    var mScaleText: TextView? = null
    var mScaleHint: ViewGroup? = null

    var _activatedCustomPenColor: Int = Color.WHITE


    var notePageAdapater: NotePageAdapater? = null
    var notePagesItemHelperCallback: ItemHelperCallback? = null
    /**
     * Must be assigned before notePageLayout is first read, or the lateinit access throws.
     */
    private lateinit var notePageLayoutDelegate: Lazy<ViewGroup>
    val notePageLayout: ViewGroup
        get() = notePageLayoutDelegate.value
    var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    private lateinit var pagePreviewListDelegate: Lazy<RecyclerView>
    val pagePreviewList: RecyclerView
        get() = pagePreviewListDelegate.value

    private lateinit var pageMenuSearchLayoutDelegate: Lazy<View>
    private val pageMenuSearchLayout: View
        get() = pageMenuSearchLayoutDelegate.value
    private lateinit var pageMenuPathLayoutDelegate: Lazy<View>
    val pageMenuPathLayout: View
        get() = pageMenuPathLayoutDelegate.value
    var pageListViewLayout: View? = null

    var url: String? = ""
    var mQrPassword = ""

    var mRedoView: SvgView? = null
    var mUndoView: SvgView? = null

    lateinit var menuItemList: List<View>
    lateinit var eraseSizeList: List<View>
    var modeEraseSize: View? = null
    var modeEraseMaterial: View? = null

    var fullScreenView: SvgView? = null

    private lateinit var mHandle: Handler

    var normalSystemUiFlag = 0

    var rtcView: ViewGroup? = null
    var fileName = ""
    var currentDir = ""

    var mReadFilePermission = false

    var noteRestored = false

    var fileInfo: FileItem? = null


    enum class PageMenuMode {
        pageList, pageExtend, notes, search, bookmark, history, catalog
    }


    /**
     * Delay in milliseconds before the second page-list refresh.
     */
    private val changePageListAdapterTime = 150


///////////////////////前面这里是部分属性


    private fun getCustomerName(): String {
        return "pad"
    }



    private fun showRegisterDialog() {}

    private fun showSignDialog() {}


    fun setNavPath(path: String?) {
        if (path == null) {
            return
        }
        Utils.runInUIThread {
            val absolutePath = File(PanelManager.NOTE_FILE_DIR).absolutePath
            // Back is disabled only at the note root. This is an exact string comparison, so the
            // path must be absolute and in the same form as NOTE_FILE_DIR.
            findViewById<View>(R.id.note_path_back)?.isEnabled = path != absolutePath
            // The label shows only the last path segment, e.g. "/a/b/notes" shows "notes".
            pageMenuPathView?.text = File(path).name
        }
    }


    fun setPageIndex(pageIndex: Int): Boolean {
        BaseActivity.getActivatedPanelManager()?.also {
            val setPage = it.setPage(pageIndex)
            // Scrolling to the next highlight runs whatever setPage returned, but only in search
            // mode and outside fixed-page mode.
            if (pageMenuMode == PageMenuMode.search && !it.isFixedPageMode) {
                it.scrollToNextHighlight()
            }

            // Only a zero result from setPage counts as success. A missing panel manager also
            // returns false.
            if (setPage == 0) {
                updatePageButtonState()
                return true
            }
        }
        return false
    }


    // 延迟刷新页码按钮状态，合并短时间内的连续请求
    fun updatePageButtonState() {
        mHandle.removeMessages(0x0B)
        mHandle.sendEmptyMessageDelayed(0x0B, 100)
    }

    fun showOpenNoteFailed() {
        showToast(R.string.open_file_failed)
    }

    fun showOpenNotePasswordFailed() {
        showToast(R.string.open_file_wrong_password)
    }

    fun showPasswordEmptyHint() {
        showToast(R.string.password_deny_empty)
    }

    fun updateCornellButton() {
        val b = BaseActivity.getActivatedPanelManager()
        if (b != null) {
            Utils.runInUIThread {
                // The Cornell button is visible only while the active board uses the Cornell
                // background assist.
                cornellView?.visibility = if (b.backgroundAssist == BackgroundAssist.cornell) View.VISIBLE else View.GONE
            }
        }
    }

    private var tvNoteName: TextView? = null

    private var lastUpdateNoteString: String = ""

    fun updateNoteName(refresh: Boolean) {

        val b = BaseActivity.getActivatedPanelManager()
        if (b != null) {
            if (tvNoteName != null)
                Utils.runInUIThread {
                    val path = b.notePath
                    // A null or empty note path leaves the name label and user data untouched.
                    if (null != path && path.isNotEmpty()) {
                        lastUpdateNoteString = path
                        // Template editing does not store the path in user data, so the last
                        // opened note is kept.
                        if (b.workMode != PanelManager.WorkMode.templateEditing) {
                            mUserData!!.path = path
                            saveNoteUserData()
                        }
                        tvNoteName!!.text = b.noteName
                    }
                }


            // The settings menu refreshes even when the name label is missing.
            Utils.runInUIThread {
                refreshSettingsMenu()
            }
        }
    }


    fun updatePageMenuBar() {

        pageMenuPageList?.isActivated = pageMenuMode == PageMenuMode.pageList
        pageMenuPageExtend?.isActivated = pageMenuMode == PageMenuMode.pageExtend
        pageMenuPageNotes?.isActivated = pageMenuMode == PageMenuMode.notes
        pageMenuHistoryNotes?.isActivated = pageMenuMode == PageMenuMode.history
        pageMenuPageSearch?.isActivated = pageMenuMode == PageMenuMode.search
        pageBookmarks?.isActivated = pageMenuMode == PageMenuMode.bookmark
        pageNoteCatalog?.isActivated = pageMenuMode == PageMenuMode.catalog
        // The catalog tab shows only for a PDF-page note whose catalog has at least one kid.
        // Otherwise it stays hidden.
        pageNoteCatalog?.let {
            BaseActivity.getActivatedPanelManager()?.also { p ->
                if (p.isPdfPageMode) {

                    if (p.note.catalog != null) {
                        if (p.note.catalog.kids.isNotEmpty()) {
                            it.show()
                        } else {
                            it.hide()
                        }
                    } else {
                        it.hide()
                    }
                } else {
                    it.hide()
                }
            }
        }



        when (pageMenuMode) {
            PageMenuMode.pageList, PageMenuMode.pageExtend, PageMenuMode.notes, PageMenuMode.bookmark -> {
                pageMenuSecondBar?.hide()
            }

            // Search and history share the second bar. Search shows the search layout and history
            // shows the path layout. Reading either lazy property requires its delegate to have
            // been assigned already.
            PageMenuMode.search, PageMenuMode.history -> {
                pageMenuSecondBar?.show()
                if (PageMenuMode.search == pageMenuMode) {
                    pageMenuSearchLayout.show()
                    pageMenuPathLayout.hide()
                } else {
                    pageMenuSearchLayout.hide()
                    pageMenuPathLayout.show()
                }
            }

            else -> {
            }
        }

        when (pageMenuMode) {
            PageMenuMode.pageList, PageMenuMode.pageExtend, PageMenuMode.notes -> {
                pageDisplayModeView?.show()
            }
            else -> {
                pageDisplayModeView?.hide()
            }
        }

        if (pageMenuMode == PageMenuMode.catalog) {

            noteCatalogView?.show()
        } else {

            noteCatalogView?.hide()
        }




        // The list and bookmark modes (show types 1, 4 and 3) refresh only when the show type
        // changes. History and catalog always reset and refresh. Each refresh is repeated once
        // changePageListAdapterTime (150 ms) later.
        when (pageMenuMode) {
            PageMenuMode.pageList, PageMenuMode.pageExtend -> {
                notePageAdapater?.also {
                    if (it.getShowType() != 1) {
                        it.setShowType(1)
                        it.notifyDataSetChanged()

                        Utils.runInUIThread(changePageListAdapterTime) { _ ->
                            it.notifyDataSetChanged()
                        }
                    }
                }
            }
            PageMenuMode.bookmark -> {
                notePageAdapater?.also {
                    if (it.getShowType() != 4) {
                        it.setShowType(4)
                        it.filterBookmarks()
                        it.notifyDataSetChanged()

                        Utils.runInUIThread(changePageListAdapterTime) { _ ->
                            it.notifyDataSetChanged()
                        }
                    }
                }
            }
            PageMenuMode.notes -> {
                notePageAdapater?.also {
                    if (it.getShowType() != 3) {
                        it.setShowType(3)
                        it.notifyDataSetChanged()

                        Utils.runInUIThread(changePageListAdapterTime) { _ ->
                            it.notifyDataSetChanged()
                        }
                    }
                }
            }

            PageMenuMode.history -> {
                notePageAdapater?.also {
                    // History rebuilds its list on every entry into this mode, even if it is
                    // already shown.
                    it.setShowType(5)
                    it.updateHistoryList() // 更新列表
                    it.notifyDataSetChanged()


                    Utils.runInUIThread(changePageListAdapterTime) { _ ->
                        it.notifyDataSetChanged()
                    }
                }
            }

            PageMenuMode.catalog -> {
                notePageAdapater?.also {
                    it.setShowType(2)
                    it.notifyDataSetChanged()

                    Utils.runInUIThread(changePageListAdapterTime) { _ ->
                        it.notifyDataSetChanged()
                    }
                }
            }
            else -> {

            }
        }

        // The hint flag goes to every panel manager, not just the active one, so inactive boards
        // stay in step with the menu mode.
        BaseActivity.getPanelManagers()
                .forEach { it.showSearchHint = pageMenuMode == PageMenuMode.search }
    }


    /**
     * Watches the system auto-rotate setting and reapplies the orientation policy whenever it
     * changes.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private var resolver: ContentResolver? = null

        init {
            // The resolver is taken from the enclosing activity when the observer is built.
            resolver = contentResolver
        }

        fun registerObserver() {
            // Descendant URIs are not observed. Registering twice without unregistering would
            // deliver duplicate callbacks.
            resolver!!.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, this)
        }

        fun unregisterObserver() {
            resolver!!.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }



    companion object {



    }
}
