/*
 * Holds the view references and menu state for the note pad screen, and keeps its page menu bar,
 * note-name label, navigation path and Cornell button in step with the shared activated panel
 * manager kept on BaseActivity. Most view changes are wrapped in blocks passed to
 * Utils.runInUIThread, so callers on other threads post the change rather than touching views
 * themselves. The current pageMenuMode drives updatePageMenuBar, which sets which menu tab is
 * activated, which secondary bars are shown and which showType the page adapter uses. Page button
 * refreshes are coalesced through a handler message, and a nested ContentObserver re-applies the
 * orientation setting when the system auto-rotate setting changes.
 */
package com.obtenor.board

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Bitmap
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
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.views.ItemTouchHelper
import com.obtenor.board.views.SvgView
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.y1
import i.e.a.g.a.b.a as FileInfo
import j.a.p.c as Consumer
import java.io.File

class PadActivity : NoteBaseActivity() {

    /**
     * Menu tab views that updatePageMenuBar marks as activated according to pageMenuMode; each may
     * be null and every shown use checks for that first.
     */
    internal var pageMenuPageList: View? = null

    internal var pageMenuPageNotes: View? = null
    internal var pageMenuPageSearch: View? = null
    internal var pageMenuPageExtend: View? = null
    internal var pageNoteCatalog: View? = null
    internal var pageMenuHistoryNotes: View? = null

    /**
     * Set to the current note path each time updateNoteName runs with a non-empty path.
     */
    private var lastUpdateNoteString: String? = null

    /**
     * Must be assigned before updatePageMenuBar or setPageIndex runs, since reading an unassigned
     * lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var pageMenuMode: PageMenuMode

    var url: String? = null

    var fileName: String = ""
    var fileInfo: FileInfo? = null
    var modeEraseSize: View? = null
    var modeEraseMaterial: View? = null

    private var cornellView: SvgView? = null
    /**
     * Resolved on first access, so it must not be read before the content view holding
     * R.id.note_name is in place.
     */
    private val tvNoteName: TextView? by lazy { findViewById<TextView>(R.id.note_name) }

    var qrDialog: AlertDialog? = null
    var noteRestored = false

    var mLinkView: View? = null
    var mLink2View: View? = null
    var mPasteView: View? = null
    var mPaste2View: View? = null
    var mQrPasswordEditor: EditText? = null
    var mScaleText: TextView? = null
    var mScaleReset: TextView? = null
    var mScaleLock: View? = null

    var mScaleHint: ViewGroup? = null
    var mScaleHintHideAnimation: ValueAnimator? = null
    var mPdfName: EditText? = null
    var mQrPassword = ""
    var mQrShowPassword: ImageView? = null
    var mQrPasswordLayout: View? = null
    var mQrSetPasswordWindow: PopupWindow? = null

    var menuItemList: List<View> = ArrayList()
    internal var pageDisplayModeView: SvgView? = null
    internal var pageMenuPathView: TextView? = null
    internal var pageMenuSecondBar: View? = null
    internal var pageBookmarks: View? = null

    internal var noteCatalogView: ViewGroup? = null
    internal val pageMenuPathLayout: View by lazy { findViewById<View>(R.id.note_page_menu_second_path) }

    private val pageMenuSearchLayout: View by lazy { findViewById<View>(R.id.note_page_menu_second_search) }

    var mConnectivityManager: ConnectivityManager? = null

    var shapePenView: SvgView? = null

    val notePageLayout: ViewGroup by lazy { findViewById<ViewGroup>(R.id.note_page_list) }

    var rtcView: ViewGroup? = null

    val pagePreviewList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.page_preview_list) }

    var notePageAdapater: NotePageAdapater? = null
    var pageListViewLayout: View? = null
    var notePagesItemHelperCallback: ItemHelperCallback? = null
    var pagePreviewItemTouchHelper: ItemTouchHelper? = null


    var mUndoView: SvgView? = null
    var mRedoView: SvgView? = null

    var _activatedCustomPenColor = 0

    var fullScreenView: SvgView? = null

    /**
     * Used by updatePageButtonState to post delayed message 11, so a burst of page changes leads
     * to a single button refresh.
     */
    private var mHandle: Handler = PadHandler(this)

    var mReadFilePermission = false

    var normalSystemUiFlag: Int = 0

    var mQrBitmap: Bitmap? = null

    /**
     * Passed as the first argument of every Utils.runInUIThread call in updatePageMenuBar that
     * repeats an adapter refresh.
     */
    private val changePageListAdapterTime = 0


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
     * Re-applies the orientation setting through enableOrientationSensor whenever the system
     * accelerometer-rotation setting changes; register and unregister act on the same resolver and
     * must be paired.
     */
    private inner class SettingsObserver(handler: Handler) :
        ContentObserver(handler) {

        private val resolver: ContentResolver

        init {
            this.resolver = this@PadActivity.contentResolver
        }

        fun register() {
            // notifyForDescendants is false, so only changes to this exact settings URI reach
            // onChange.
            this.resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this
            )
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }

        fun unregister() {
            this.resolver.unregisterContentObserver(this)
        }
    }

    /**
     * A null path is ignored. For a path such as "/x/notes/a" with the note directory at
     * "/x/notes", the back button is enabled and the label reads "a"; for the note directory
     * itself, the back button is disabled.
     */
    fun setNavPath(path: String?) {
        if (path == null) {
            return
        }

        Utils.runInUIThread(Consumer<Any> { aBoolean ->
            val absolutePath = File(PanelManager.NOTE_FILE_DIR).absolutePath
            // Either view may be absent from the current layout, so each is checked before it is
            // updated.
            val backButton = this@PadActivity.findViewById<View?>(R.id.note_path_back)
            if (backButton != null) {
                backButton.setEnabled(path != absolutePath)
            }
            if (this@PadActivity.pageMenuPathView != null) {
                this@PadActivity.pageMenuPathView!!.text = File(path).getName()
            }
        })
    }

    /**
     * Returns true only when an activated panel exists and its setPage returns 0. The extra
     * search-mode call runs before that check, whatever setPage returned.
     */
    fun setPageIndex(pageIndex: Int): Boolean {
        val panel = BaseActivity.activatedPanelManager
        if (panel != null) {
            val i = panel.setPage(pageIndex)
            if (this.pageMenuMode == PageMenuMode.search && !panel.isFixedPageMode) {
                y1.K(panel)
            }
            // Only a result of 0 schedules the page button refresh.
            if (i == 0) {
                updatePageButtonState()
                return true
            }
        }
        return false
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
        // Without an activated panel nothing is posted and the button keeps its current
        // visibility.
        val panel = BaseActivity.activatedPanelManager ?: return
        Utils.runInUIThread(Consumer<Any> { aBoolean ->
            if (cornellView != null) {
                // The button shows only while the panel's background assist is the cornell value;
                // any other background hides it.
                cornellView!!.setVisibility(if (panel.getBackgroundAssist() === BackgroundAssist.cornell) View.VISIBLE else View.GONE)
            }
        })
    }


    /**
     * On the UI thread, an empty or null note path stops the update. Otherwise the path is
     * recorded and, outside template editing, written into mUserData and saved before the name
     * label is set. The settings menu refresh is posted separately, so it runs even when the label
     * is missing or the path is empty.
     */
    fun updateNoteName(updatePageList: Boolean) {
        val panel = BaseActivity.activatedPanelManager ?: return
        if (tvNoteName != null) {
            Utils.runInUIThread(Consumer<Any> { aBoolean ->
                val currentNotePath = panel.notePath
                if (currentNotePath.isNullOrEmpty()) {
                    return@Consumer
                }

                lastUpdateNoteString = currentNotePath
                //TemplateEditing模式下不做历史存储
                if (panel.workMode != PanelManager.WorkMode.templateEditing) {
                    val userData = mUserData
                    // Throws if mUserData is null at this point.
                    userData!!.path = currentNotePath

                    saveNoteUserData()
                }

                tvNoteName!!.text = panel.noteName
            })
        }
        Utils.runInUIThread(Consumer<Any> { aBoolean -> refreshSettingsMenu() })
    }


    /**
     * Each call cancels any pending message 11 and posts a new one 100 ms later; for example,
     * calls at 0, 40 and 80 ms give one update at about 180 ms.
     */
    fun updatePageButtonState() {
        // Coalesce rapid calls into one delayed update
        mHandle.removeMessages(11)
        mHandle.sendEmptyMessageDelayed(11, 100)
    }


    /**
     * Derives all page menu UI from pageMenuMode: tab activation, catalog tab visibility,
     * secondary bar layout, display-mode toggle, catalog panel, adapter showType and the search
     * hint on each panel.
     */
    fun updatePageMenuBar() {
        if (pageMenuPageList != null) pageMenuPageList!!.isActivated =
            (pageMenuMode == PageMenuMode.pageList)
        if (pageMenuPageExtend != null) pageMenuPageExtend!!.isActivated =
            (pageMenuMode == PageMenuMode.pageExtend)
        if (pageMenuPageNotes != null) pageMenuPageNotes!!.isActivated =
            (pageMenuMode == PageMenuMode.notes)
        if (pageMenuHistoryNotes != null) pageMenuHistoryNotes!!.setActivated(pageMenuMode == PageMenuMode.history)
        if (pageMenuPageSearch != null) pageMenuPageSearch!!.isActivated =
            (pageMenuMode == PageMenuMode.search)
        if (pageBookmarks != null) pageBookmarks!!.isActivated =
            (pageMenuMode == PageMenuMode.bookmark)
        if (pageNoteCatalog != null) pageNoteCatalog!!.isActivated =
            (pageMenuMode == PageMenuMode.catalog)
        // The catalog tab shows only in PDF page mode, when the note's d is non-null and its kids
        // list is non-empty. With no activated panel, the tab keeps its current visibility.
        if (pageNoteCatalog != null) {
            val panel = BaseActivity.activatedPanelManager
            if (panel != null) {
                if (panel.isPdfPageMode) {
                    if (panel.getNote().d != null && panel.getNote().d.kids
                            .isNotEmpty()
                    ) {
                        show(pageNoteCatalog!!)
                    } else {
                        hide(pageNoteCatalog!!)
                    }
                } else {
                    hide(pageNoteCatalog!!)
                }
            }
        }
        // Search and bookmark show the secondary bar, with the search layout or the path layout.
        // Notes, history, pageList and pageExtend hide it. Catalog leaves it as it is.
        when (pageMenuMode) {
            PageMenuMode.notes, PageMenuMode.history, PageMenuMode.pageList, PageMenuMode.pageExtend -> if (pageMenuSecondBar != null) hide(
                pageMenuSecondBar!!
            )

            PageMenuMode.search, PageMenuMode.bookmark -> {
                if (pageMenuSecondBar != null) show(pageMenuSecondBar!!)
                if (pageMenuMode == PageMenuMode.search) {
                    show(pageMenuSearchLayout)
                    hide(pageMenuPathLayout)
                } else {
                    hide(pageMenuSearchLayout)
                    show(pageMenuPathLayout)
                }
            }

            else -> {}
        }
        // The display-mode toggle shows only for pageList, pageExtend and notes.
        when (pageMenuMode) {
            PageMenuMode.pageList, PageMenuMode.pageExtend, PageMenuMode.notes -> if (pageDisplayModeView != null) show(
                pageDisplayModeView!!
            )

            else -> if (pageDisplayModeView != null) hide(pageDisplayModeView!!)
        }
        if (pageMenuMode == PageMenuMode.catalog) {
            if (noteCatalogView != null) show(noteCatalogView!!)
        } else {
            if (noteCatalogView != null) hide(noteCatalogView!!)
        }

        // Maps modes to adapter showType: pageList and pageExtend use 1, notes 3, bookmark 4,
        // history 5 and catalog 2. The first three and bookmark refresh only when the type
        // actually changes. History and catalog re-set and refresh on every call. Each refresh
        // notifies at once and again through a posted block. Search leaves the adapter unchanged.
        when (pageMenuMode) {
            PageMenuMode.pageList, PageMenuMode.pageExtend -> {
                val adapter = notePageAdapater
                if (adapter != null && adapter.showType != 1) {
                    adapter.showType = 1
                    adapter.notifyDataSetChanged()
                    Utils.runInUIThread(
                        changePageListAdapterTime,
                        Consumer<Any> { o -> adapter.notifyDataSetChanged() }
                    )
                }
            }

            PageMenuMode.notes -> {
                val adapter = notePageAdapater
                if (adapter != null && adapter.showType != 3) {
                    adapter.showType = 3
                    adapter.notifyDataSetChanged()
                    Utils.runInUIThread(
                        changePageListAdapterTime,
                        Consumer<Any> { o -> adapter.notifyDataSetChanged() }
                    )
                }
            }

            PageMenuMode.bookmark -> {
                val adapter = notePageAdapater
                if (adapter != null && adapter.showType != 4) {
                    adapter.showType = 4
                    // Bookmarks are filtered before notifying, so the refreshed list already
                    // reflects the bookmark view.
                    adapter.filterBookmarks()
                    adapter.notifyDataSetChanged()
                    Utils.runInUIThread(
                        changePageListAdapterTime,
                        Consumer<Any> { o -> adapter.notifyDataSetChanged() }
                    )
                }
            }

            PageMenuMode.search -> {}
            PageMenuMode.history -> {
                val adapter = notePageAdapater
                if (adapter != null) {
                    adapter.showType = 5
                    // The history list is reloaded on every entry into history mode, not only on a
                    // type change.
                    adapter.updateHistoryList()
                    adapter.notifyDataSetChanged()
                    Utils.runInUIThread(
                        changePageListAdapterTime,
                        Consumer<Any> { o -> adapter.notifyDataSetChanged() }
                    )
                }
            }

            PageMenuMode.catalog -> {
                val adapter = notePageAdapater
                if (adapter != null) {
                    adapter.showType = 2
                    adapter.notifyDataSetChanged()
                    Utils.runInUIThread(
                        changePageListAdapterTime,
                        Consumer<Any> { o -> adapter.notifyDataSetChanged() }
                    )
                }
            }

            else -> {}
        }

        // Every panel manager gets showSearchHint set to true only in search mode and false
        // otherwise.
        for (manager in getPanelManagers()) {
            manager.showSearchHint = pageMenuMode == PageMenuMode.search
        }
    }

    private fun checkSign() {
    }


    /**
     * Always returns true.
     */
    private fun signed(): Boolean {
        return true
    }

    internal fun showSignDialog() {
    }

    internal fun showRegisterDialog() {
    }

    /**
     * Always yields "pad".
     */
    private val customerName: String
        get() = "pad"

}
