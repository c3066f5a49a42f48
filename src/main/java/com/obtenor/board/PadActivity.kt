/*
 * PadActivity is the whiteboard screen. It connects PanelManager callbacks to its tool buttons,
 * menus and note saving. Page and action changes route delayed work through mHandle: message 9
 * saves the page after a delay, and message 10 is re-armed after every action. Mode changes first
 * reset every tool view, then activate the one for the new mode. Cloud sync checks block the
 * calling thread on a semaphore until a confirmation dialog on the UI thread is dismissed, so they
 * must be called off the main thread.
 */
package com.obtenor.board

import android.content.ContentResolver
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.provider.Settings
import android.util.ArrayMap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.hitomi.cmlibrary.CircleMenu
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.colorpicker.model.ColorItem
import com.obtenor.board.dialog.BackgroundSettingsDialog
import com.obtenor.board.views.MessageDialog
import com.obtenor.board.views.SvgView
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.visible
import java.util.concurrent.Semaphore

class PadActivity : NoteBaseActivity() {

    companion object {
        private val FLAG_FILE = BaseActivity.ROOT_DIR + "/flag.json"
    }

    // 监听系统自动旋转设置的变化
    private inner class SettingsObserver(handler: Handler) : ContentObserver(handler) {
        /**
         * Uses the enclosing activity's resolver, so this observer is only valid while that
         * activity exists.
         */
        private val resolver: ContentResolver = this@PadActivity.contentResolver

        /**
         * Passing false for notifyForDescendants means only changes to the auto-rotate setting URI
         * itself trigger onChange.
         */
        fun register() {
            resolver.registerContentObserver(
                Settings.System.getUriFor("accelerometer_rotation"),
                false,
                this
            )
        }

        /**
         * Pair every register call with this before the activity is destroyed, or the resolver
         * keeps a reference to the observer and the activity.
         */
        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * Re-applies the orientation policy each time the user toggles system auto-rotate, so the
         * screen follows the new setting without a restart.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    /**
     * The notes mode matters in onPageChanged: while the page menu is in notes mode, page turns
     * are not pushed to the page list adapter.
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

    internal val isSigned = 1
    private var cloudSyncNormalColor = 0xFF212121.toInt()
    private var url = ""
    private var showOfficePlugHint = false
    var manualTurnPage = false
    internal var pageMenuSecondBar: View? = null

    private var shapePenView: SvgView? = null

    private var colorItemList: List<ColorItem>? = null
    private var customColorItemList: List<ColorItem> = ArrayList()
    private var activatedCustomPenColorIndex = -1
    private var _activatedCustomPenColor = -1

    private var mQrPassword = ""

    private var fileName = ""

    @JvmField
    internal var mPageButton: View? = null
    private var mTextButton: View? = null
    private var mIndexPageView: EditText? = null
    private var mKeyBackCount = 0
    private var mSelection: View? = null
    private var mShapeButton: View? = null
    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null
    private var mOverlayPermissionDialog: MessageDialog? = null
    private var circleMenu: CircleMenu? = null
    private var iconBitmap: Bitmap? = null

    private var mShapeListView: ViewGroup? = null

    private var mShapeList: RecyclerView? = null
    private var shapeIds = intArrayOf()
    private var shapeTypes = intArrayOf()
    private var pdfPath = ""
    private var jpgPath = ""
    private var eraseBox: View? = null
    private var currentDir = ""
    private var cornellView: SvgView? = null
    private var steelPenView: SvgView? = null
    private var markPenView: SvgView? = null
    private var pencilView: SvgView? = null
    private var eraseView: SvgView? = null

    //擦除模式：1为按尺寸，2为按笔划
    private var eraseMode: Int = 1
    private var mShowing = true
    private var mPenWidthSeekBarLayout: View? = null
    private var mPenSettingsView: View? = null
    private var mWidth = 1920
    private var mHeight = 1080
    private var mCaptureFullWidth: Int = 0
    private var mCaptureFullHeight: Int = 0
    private val mCaptureRect = Rect()
    private var mFirstCheck = true
    private val penColorViews: MutableList<SvgView> = ArrayList() //设置画笔颜色集合
    private var menuItemList: List<View> = ArrayList()
    private var eraseSizeList: List<View> = ArrayList()
    private var lastUpdateNoteString = ""

    /**
     * Forwards each pen color change from the panel so the pen icon's path color follows the
     * active color.
     */
    private val onPenColorChangedListener = object : PanelManager.OnPenColorChangedListener {
        override fun onPenColorChanged(value: Int) {
            setPenPathColor(value)
        }
    }

    internal val cloudCheckNotes = ArrayMap<String, Long>()
    /**
     * The interval is 10 × 60 × 1000 = 600,000 ms.
     */
    internal val checkCloudIntervalTime = 10L * 60L * 1000L //10分钟

    private val onNoteChangedListener = NoteChangedListener(this)

    private var penType = PanelManager.PenType.TYPE_STEEL_PEN

    private val mHandle = PadHandler(this)

    /**
     * Runs once, on first access. The view stub is inflated first, then the preview list is made
     * non-clickable and the page layout is looked up.
     */
    private val notePageLayout: ViewGroup by lazy {
        inflateViewStub(this@PadActivity, R.id.vs_pagelist_layout)
        getPagePreviewList().isClickable = false
        findViewById<ViewGroup>(R.id.note_page_layout)
    }

    private var pageMenuMode = PageMenuMode.pageList

    private val pageMenuSearchLayout: View by lazy { findViewById<View>(R.id.search_layout) }
    private val pageMenuPathLayout: View by lazy { findViewById<View>(R.id.note_path_layout) }

    private val changePageListAdapterTime = 30
    internal var showPageDisplayComplex = true

    private val pagePreviewList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.page_preview_list) }

    private var normalSystemUiFlag = -1

    private var notePageAdapater: NotePageAdapater? = null

    /**
     * Short presses insert a copy based on an existing page, and long presses pass only a
     * position.
     */
    private val addFirstLastPageListener = object : PadWhiteBoard.AddPageListener {
        // Inserts at index 0 and passes the page currently shown as the source.
        override fun onAddFirst(manager: PanelManager) {
            val page = manager.getCurrentPage()
            if (page != null) addPage(this@PadActivity, manager, 0, 0, page)
        }

        // With 5 pages, position is 4, so the call gets position 4, count 5 and page 4 as the
        // source. If getPage returns null, nothing is added.
        override fun onAddLast(manager: PanelManager) {
            val pageCount = manager.pageCount()
            val position = pageCount - 1
            val page = manager.getPage(position)
            if (page != null) addPage(this@PadActivity, manager, position, pageCount, page)
        }

        // Unlike onAddFirst, no source page is passed, so addPage decides what the new page
        // contains.
        override fun onLongPressedAddFirst(manager: PanelManager) {
            addPage(this@PadActivity, manager, 0)
        }

        override fun onLongPressedAddLast(manager: PanelManager) {
            // With 5 pages this passes position 4.
            addPage(this@PadActivity, manager, manager.pageCount() - 1)
        }
    }

    /**
     * Only down events act here. Each touch on the board dismisses floating UI before drawing
     * starts.
     */
    private val onTouchListener = object : PanelManager.OnTouchListener {
        override fun onTouchListener(manager: PanelManager, event: MotionEvent) {
            if (PanelManager.isDownEvent(event.actionMasked)) {
                mIndexPageView?.clearFocus()

                // If the menu's r() returns true, f() is called first, and the menu is then hidden
                // if it is visible.
                circleMenu?.let { menu ->
                    if (menu.r()) {
                        menu.f()
                    }
                    if (visible(menu)) {
                        hide(menu)
                    }
                }
                mPenWidthSeekBarLayout?.let { view ->
                    view.visibility = View.GONE
                }
                // Deactivating the page button keeps its state in step with the closed preview
                // panel.
                val notePageLayout = getNotePageLayout()
                // 点击白板，关闭画面预览界面
                if (notePageLayout.visibility == View.VISIBLE) {
                    notePageLayout.visibility = View.GONE
                    mPageButton?.let {
                        view -> view.isActivated = false
                    }
                }
            }
            PanelManager.isUpEvent(event.actionMasked)
        }
    }
    private var dragingNotePath = ""
    /**
     * Switches to the UI thread because the adapter and buttons are updated here. The callback may
     * come from another thread.
     */
    private val onPageChangeListener = object : PanelManager.OnPageChangedListener {
        override fun onPageChanged(manager: PanelManager, pageIndex: Int) {
            Utils.runInUIThread {
                // notifyPageChanged receives true when the turn was not manual, and false when
                // manualTurnPage is set.
                if (getNotePageAdapater() != null && getPageMenuMode() != PageMenuMode.notes) {
                    getNotePageAdapater()!!.notifyPageChanged(!manualTurnPage)
                }

                // 延时保存页面
                getMHandle().removeMessages(10)
                // Rescheduling replaces nothing already queued under 9. Repeated page turns within
                // a second can queue more than one delayed save.
                getMHandle().sendEmptyMessageDelayed(9, 1000)
                updateCornellButton()
                updatePageButtonState()
            }
        }
    }

    /**
     * Saves only when the manager reports unsaved changes, and cancels any pending delayed save
     * first so the two save paths do not overlap.
     */
    private val onActionChangedListener = object : PanelManager.OnActionChangedListener {
        override fun onActionChanged(manager: PanelManager, actionCode: Int, subCode: Int) {
            if (manager.isDirty) {
                getMHandle().removeMessages(9)
                // An action code of 200 saves at once on a background thread. A code of 201 defers
                // the save by 1000 ms through message 9.
                if (actionCode % 100 == 0) {
                    Utils.runInNewThread {
                        saveCurrentNote(this@PadActivity, manager)
                    }
                } else {
                    getMHandle().sendEmptyMessageDelayed(9, 1000)
                }
            }
            updateUndoRedoButtons(this@PadActivity)

            // Message 10 is debounced: each action removes the pending one and re-posts it 1500 ms
            // later, so it fires only after 1.5 s without actions.
            getMHandle().removeMessages(10)
            getMHandle().sendEmptyMessageDelayed(10, 1500)
        }
    }

    /**
     * Every mode change first deactivates all tool buttons and hides the shape list, erase box and
     * pen settings. It then activates only what the new mode needs. Modes without a branch (such
     * as 4) leave everything reset. mSelection, mTextButton, mShapeButton and the three pen views
     * must be assigned before the first mode change, or the !! operators throw.
     */
    private val onModeChangedListener = object : PanelManager.OnModeChangedListener {
        override fun onModeChanged(mode: Int) {
            Utils.runInUIThread {
                mSelection!!.isActivated = false
                mTextButton!!.isActivated = false
                mShapeButton!!.isActivated = false
                mShapeListView?.let { view ->
                    view.visibility = View.GONE
                }
                eraseBox?.let { view ->
                    view.visibility = View.GONE
                }
                mPenSettingsView?.let { view ->
                    view.visibility = View.GONE
                }
                eraseView?.let { view -> view.apply {
                    isActivated = false
                    // eraseMode 2 selects the stroke-erase icon set, and any other value selects
                    // the size-erase set.
                    if (eraseMode == 2) {
                        setVectorDrawable(R.drawable.ic_erase_material_normal)
                    } else {
                        setVectorDrawable(R.drawable.ic_erase_size_normal)
                    }
                } }
                unactivedPenView(steelPenView!!)
                unactivedPenView(markPenView!!)
                unactivedPenView(pencilView!!)
                when (mode) {
                    // Pen mode restores the pen type from the active panel and shows the pen
                    // settings panel again.
                    0 -> {
                        clearTimer()

                        val panelManager = getActivatedPanelManager()
                        if (panelManager != null) {
                            setPenType(panelManager.getPenType())
                        }
                        mPenSettingsView?.let { view -> view.visibility = View.VISIBLE }
                    }

                    1 -> {
                        eraseView!!.isActivated = true
                        // isActivated was just set to true, so this always picks the pressed
                        // size-erase icon.
                        eraseView?.let { view -> view.apply {
                            if (isActivated) {
                                setVectorDrawable(R.drawable.ic_erase_size_pressed)
                            } else {
                                setVectorDrawable(R.drawable.ic_erase_size_normal)
                            }
                        } }
                        showEraseGroup()
                        // The erase group is shown, but its buttons row is hidden in both erase
                        // modes.
                        if (eraseBox != null) {
                            val group = eraseBox!!.findViewById<ViewGroup?>(R.id.buttons)
                            if (group != null) hide(group)
                        }
                    }

                    // Mode 2 erases by stroke and shows the pressed stroke-erase icon.
                    2 -> {
                        showEraseGroup()
                        if (eraseBox != null) {
                            val group = eraseBox!!.findViewById<ViewGroup?>(R.id.buttons)
                            if (group != null) hide(group)
                        }
                        eraseView?.let { view -> view.apply {
                            isActivated = true
                            setVectorDrawable(R.drawable.ic_erase_material_pressed)
                        } }
                    }

                    3 -> mSelection!!.isActivated = true
                    5 -> {
                        mShapeListView?.let { view -> view.visibility = View.VISIBLE }
                        getShapePenView()?.let { view ->
                            val panelManager = getActivatedPanelManager()
                            if (panelManager != null) {
                                // The shape pen preview copies the active panel's width and color,
                                // so it matches what will be drawn.
                                setPenWidthStrokeWidth(view, panelManager.getPenWidth())
                                setPenWidthColor(view, panelManager.getPenColor())
                            }

                            mShapeList?.let { view1 ->
                                val orientation = resources.configuration.orientation
                                val params = view1.layoutParams as RelativeLayout.LayoutParams
                                // In landscape the list goes below the pen view and is centered
                                // horizontally. In portrait it goes to the right and is centered
                                // vertically. The opposite rules are removed each time so that
                                // rules from an earlier orientation do not conflict.
                                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    params.addRule(RelativeLayout.BELOW, view.id)
                                    params.removeRule(RelativeLayout.RIGHT_OF)
                                    params.removeRule(RelativeLayout.CENTER_VERTICAL)
                                    params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                                } else {
                                    params.addRule(RelativeLayout.RIGHT_OF, view.id)
                                    params.addRule(RelativeLayout.CENTER_VERTICAL)
                                    params.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                                    params.removeRule(RelativeLayout.BELOW)
                                }
                                // Reassigning the params makes the list request a new layout with
                                // the changed rules.
                                view1.layoutParams = params
                            }
                        }
                        mShapeButton!!.isActivated = true
                    }

                    6 -> mTextButton!!.isActivated = true
                }

                // Runs after every mode, including mode 0, which has already called clearTimer.
                clearAndResetTimer()
            }
        }
    }

    /**
     * Starts with zero permits, so each acquire blocks until the dialog's dismiss listener
     * releases one.
     */
    private val syncNoteCheckSem = Semaphore(0)

    internal val syncNoteCheckHandle = object : PanelManager.SyncNoteCheckHandle {
        // Called off the main thread. For each open panel whose note path matches, it shows a
        // confirm dialog on the UI thread and waits for it to close. Only the update button sets
        // selection to update. Cancelling leaves the current value. With two matching panels, an
        // update on either one makes the result update. The semaphore release/acquire pair makes
        // the UI-thread write to selection visible to this thread.
        override fun hasUpdate(path: String): PanelManager.SyncNoteCheckSelection {
            var selection: PanelManager.SyncNoteCheckSelection = PanelManager.SyncNoteCheckSelection.nothing
            getPanelManagers().forEach { pm ->
                if (pm.getNotePath() == path) {
                    Utils.runInUIThread {
                        val dialog = MessageDialog(this@PadActivity).apply {
                            setTitle(pm.getNoteName())
                            setMessage(R.string.confirm_update_note_from_cloud)
                            setOnDismissListener {
                                syncNoteCheckSem.release()
                            }
                            // === 取消按钮
                            setButtonLeftOnClickListener(R.string.cancel, CancelClickListener(this))
                            // === 确定按钮
                            setButtonRightOnClickListener(R.string.update, View.OnClickListener {
                                selection = PanelManager.SyncNoteCheckSelection.update
                                this.dismiss()
                            })
                        }
                        dialog.show()
                    }
                    // Must not run on the UI thread: the permit comes from a dismiss listener that
                    // only the UI thread can deliver.
                    syncNoteCheckSem.acquire()
                }
            }
            return selection
        }

        override fun onEnd(path: String) {

        }
    }
}
