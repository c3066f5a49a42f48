package com.obtenor.draw

import android.content.ContentResolver
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.hitomi.cmlibrary.CircleMenu
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.visible
import java.util.ArrayList

class PadActivity : NoteBaseActivity() {

    var manualTurnPage = false
    private var eraseMode = 1

    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        history,
        catalog
    }

    private var circleMenu: CircleMenu? = null
    private var notePageAdapater: NotePageAdapater? = null
    var mPageButton: View? = null
    private var mPenWidthSeekBarLayout: View? = null
    private var mPenSettingsView: View? = null
    private var mSelection: View? = null
    private var mTextButton: View? = null
    private var mShapeButton: View? = null

    private var pageMenuSecondBar: View? = null

    private var mShapeListView: ViewGroup? = null
    private var mShapeList: RecyclerView? = null
    private var shapePenView: SvgView? = null

    private var eraseBox: View? = null

    private var drawbgcolor = 0

    private var exportMenu: View? = null
    private var exportWindow: PopupWindow? = null

    private var eraseView: SvgView? = null
    val notePageLayout: ViewGroup by lazy {
        // The stub has to be inflated before note_page_layout can be found. Reading
        // pagePreviewList here also creates that list.
        inflateViewStub(this@PadActivity, R.id.vs_pagelist_layout)
        with(pagePreviewList) {
            isClickable = false
        }
        findViewById<ViewGroup>(R.id.note_page_layout)
    }

    private var pageMenuMode = PageMenuMode.pageList
    private val pageMenuSearchLayout by lazy {
        findViewById<View>(R.id.search_layout)
    }
    private val pageMenuPathLayout by lazy {
        findViewById<View>(R.id.note_path_layout)
    }
    private val changePageListAdapterTime = 30
    var showPageDisplayComplex = true
    val pagePreviewList: RecyclerView by lazy {
        createPagePreviewList(this@PadActivity)
    }

    private var mChangeTileWindow: PopupWindow? = null
    private var mIndexPageView: EditText? = null
    private var steelPenView: SvgView? = null
    private var markPenView: SvgView? = null
    private var pencilView: SvgView? = null
    private var mColorPickerView: ColorPanelView? = null

    private var cornellView: SvgView? = null
    private var exportButton: View? = null
    private var exportPdfButtonWindow: PopupWindow? = null
    private var exportImageButtonWindow: PopupWindow? = null
    private var mColorPickerAdapter: MeetColorPickerAdapter? = null
    private var customColorPickerAdapter: MeetColorPickerAdapter? = null
    private var colorItemList: List<ColorItem>? = null
    private var customColorItemList: MutableList<ColorItem> = ArrayList()
    private var customColorEditView: View? = null
    private var customColorPreview: View? = null
    private var customColorText: EditText? = null
    private var eraseSizeList: MutableList<View> = ArrayList()
    private val penColorViews: MutableList<SvgView> = ArrayList()
    private var shapeIds = IntArray(0)
    private var shapeTypes = IntArray(0)
    private var pdfPath: String? = ""
    private var jpgPath: String? = ""
    private var mKeyBackCount = 0
    private var mFirstCheck = true
    private val mCaptureRect = Rect()
    private var mCaptureFullWidth = 0
    private var mCaptureFullHeight = 0
    private var penType = PanelManager.PenType.TYPE_STEEL_PEN

    private var iconBitmap: Bitmap? = null
    private var leftPadding = 0

    private var mEditSuccess: View? = null
    private var mOverlayPermissionDialog: MessageDialog? = null
    private var mHeight = 1080

    private var lastUpdateNoteString = ""
    /**
     * This is 10 × 60 × 1000 = 600000 ms, which is ten minutes.
     */
    val checkCloudIntervalTime = 10 * 60 * 1000L

    private var showOfficePlugHint = false

    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    private val onNoteChangedListener: PanelManager.OnNoteChangedListener = NoteChangedListener(this@PadActivity)

    /**
     * Every mode change first clears all tool states and panels, then turns on only the one that
     * matches the mode. A mode with no branch below leaves every tool off. The views used with !!
     * must be set before any mode change arrives.
     */
    private val onModeChangedListener = PanelManager.OnModeChangedListener { mode ->
        Utils.runInUIThread {

            mSelection!!.isActivated = false
            mTextButton!!.isActivated = false
            mShapeButton!!.isActivated = false

            if (mShapeListView != null) {
                mShapeListView!!.visibility = View.GONE
            }

            if (eraseBox != null) {
                eraseBox!!.visibility = View.GONE
            }

            if (mPenSettingsView != null) {
                mPenSettingsView!!.visibility = View.GONE
            }

            if (eraseView != null) {
                eraseView!!.isActivated = false
                // The erase icon drawn when erasing is off depends on eraseMode. Mode 2 uses the
                // material icon and any other value uses the size icon.
                if (eraseMode == 2) {
                    eraseView!!.setVectorDrawable(R.drawable.ic_erase_material_normal)
                } else {
                    eraseView!!.setVectorDrawable(R.drawable.ic_erase_size_normal)
                }
            }

            unactivedPenView(this@PadActivity, steelPenView!!)
            unactivedPenView(this@PadActivity, markPenView!!)
            unactivedPenView(this@PadActivity, pencilView!!)

            when (mode) {
                0 -> {
                    // The timer is cleared on entering mode 0, and clearAndResetTimer at the end
                    // of this block runs after that.
                    clearTimer(this@PadActivity)
                    val currentPanelManager = activatedPanelManager
                    if (currentPanelManager != null) {
                        setPenType(currentPanelManager.penType)
                    }
                    if (mPenSettingsView != null) {
                        mPenSettingsView!!.visibility = View.VISIBLE
                    }
                }
                3 -> {
                    mSelection!!.isActivated = true
                }
                1 -> {
                    eraseView!!.isActivated = true
                    eraseView?.run {
                        if (isActivated) {
                            setVectorDrawable(R.drawable.ic_erase_size_pressed)
                        } else {
                            setVectorDrawable(R.drawable.ic_erase_size_normal)
                        }
                    }
                    showEraseGroup()
                    eraseBox?.findViewById<ViewGroup>(R.id.buttons)?.hide()
                }
                2 -> {
                    showEraseGroup()
                    eraseBox?.findViewById<ViewGroup>(R.id.buttons)?.hide()
                    eraseView?.run {
                        isActivated = true
                        setVectorDrawable(R.drawable.ic_erase_material_pressed)
                    }
                }
                6 -> {
                    mTextButton!!.isActivated = true
                }
                5 -> {
                    if (mShapeListView != null) {
                        mShapeListView!!.visibility = View.VISIBLE
                    }
                    val penView = getShapePenView()
                    penView?.let {
                        val currentPanelManager = activatedPanelManager
                        if (currentPanelManager != null) {
                            setPenWidthStrokeWidth(this@PadActivity, it, currentPanelManager.penWidth)
                            setPenWidthColor(this@PadActivity, it, currentPanelManager.penColor)
                        }
                        val shapeList = mShapeList
                        shapeList?.let { sl ->
                            val orientation = resources.configuration.orientation
                            // RelativeLayout keeps rules between calls, so each branch removes the
                            // rules the other orientation adds. Otherwise rules left from an
                            // earlier rotation would still apply.
                            val params = sl.layoutParams as RelativeLayout.LayoutParams
                            // In landscape the shape list sits below the shape pen view, centred
                            // horizontally. In portrait it sits to its right, centred vertically.
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                params.addRule(RelativeLayout.BELOW, it.id)
                                params.removeRule(RelativeLayout.RIGHT_OF)
                                params.removeRule(RelativeLayout.CENTER_VERTICAL)
                                params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                            } else {
                                params.addRule(RelativeLayout.RIGHT_OF, it.id)
                                params.addRule(RelativeLayout.CENTER_VERTICAL)
                                params.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                                params.removeRule(RelativeLayout.BELOW)
                            }
                            sl.layoutParams = params
                        }
                    }
                    mShapeButton!!.isActivated = true
                }
            }
            // The timer is cleared and restarted after every mode change, whatever the mode.
            clearAndResetTimer(this@PadActivity)
        }
    }

    private val addFirstLastPageListener: PadWhiteBoard.AddPageListener = object : PadWhiteBoard.AddPageListener {
        override fun onAddFirst(manager: PanelManager) {
            manager.currentPage?.let { page ->
                addPage(this@PadActivity, manager, 0, 0, page)
            }
        }

        override fun onAddLast(manager: PanelManager) {
            // This is the index of the last page. The new page goes after it, at index + 1.
            val index = manager.pageCount() - 1
            manager.getPage(index)?.also {
                addPage(this@PadActivity, manager, index, index + 1, it)
            }
        }

        override fun onLongPressedAddFirst(manager: PanelManager) {
            addPage(this@PadActivity, manager, 0)
        }

        override fun onLongPressedAddLast(manager: PanelManager) {
            addPage(this@PadActivity, manager, manager.pageCount() -1)
        }
    }

    private val onTouchListener = object : PanelManager.OnTouchListener {
        override fun onTouchListener(panelManager: PanelManager?, event: MotionEvent) {
            // A down event anywhere on the panel drops focus from the page index field and closes
            // the circle menu, the pen width bar and the page list.
            if (PanelManager.isDownEvent(event.actionMasked)) {
                if (mIndexPageView != null) {
                    mIndexPageView!!.clearFocus()
                }

                if (circleMenu != null) {
                    if (circleMenu!!.isOpened()) {
                        circleMenu!!.closeMenu()
                    }

                    if (circleMenu!!.visible()) {
                        circleMenu!!.hide()
                    }
                }

                if (mPenWidthSeekBarLayout != null) {
                    mPenWidthSeekBarLayout!!.visibility = View.GONE
                }

                // The first down event reads this lazy property, so the page list stub is inflated
                // then if nothing has touched it before.
                notePageLayout.run {
                    if (visibility == View.VISIBLE) {
                        visibility = View.GONE
                        mPageButton?.isActivated = false
                    }
                }
            }

            PanelManager.isUpEvent(event.actionMasked)
        }
    }

    private val onPageChangeListener = object : PanelManager.OnPageChangedListener {
        override fun onPageChanged(panelManager: PanelManager, index: Int) {
            Utils.runInUIThread {
                notePageAdapater?.run {
                    // The adapter is not told of page changes while the menu shows notes. A change
                    // the user made by hand is passed to it as false.
                    if (pageMenuMode != PageMenuMode.notes) {
                        notifyPageChanged(!manualTurnPage)
                    }
                }
                // A page change cancels the pending message 10 and posts message 9 one second
                // later.
                mHandle.removeMessages(10)
                mHandle.sendEmptyMessageDelayed(9, 1000)
                updateCornellButton()
                updatePageButtonState()
            }
        }
    }

    private val onActionChangedListener = object : PanelManager.OnActionChangedListener {
        override fun onActionChanged(panelManager: PanelManager, currentCount: Int, totalCount: Int) {
            if (panelManager.isDirty) {
                mHandle.removeMessages(9)
                // Every 100th action (a count of 0 included) is saved at once on a new thread
                // instead of through the delayed message 9. Any other count re-posts message 9 one
                // second ahead, so steady drawing keeps pushing it back.
                if (currentCount % 100 == 0) {
                    Utils.runInNewThread {
                        saveCurrentNote(this@PadActivity, panelManager)
                    }
                } else {
                    mHandle.sendEmptyMessageDelayed(9, 1000)
                }
            }
            updateUndoRedoButtons(this@PadActivity)
            // Message 10 is re-posted 1500 ms after each action, dirty or not, so it fires only
            // once actions stop for that long.
            mHandle.removeMessages(10)
            mHandle.sendEmptyMessageDelayed(10, 1500)
        }
    }

    private var dragingNotePath = ""
    private var menuItemList: MutableList<View> = ArrayList()
    private val mHandle: Handler = MessageHandler(this@PadActivity)
    private var normalSystemUiFlag = -1

    // Re-applies the orientation sensor setting when the system auto-rotate option changes.
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private var mResolver: ContentResolver

        fun registerObserver() {
            // Only the accelerometer_rotation setting is watched, because notifyForDescendants is
            // false.
            mResolver.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, this)
        }

        fun unregisterObserver() {
            mResolver.unregisterContentObserver(this)
        }

        /**
         * onChange runs on the thread of the handler given to the constructor.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }

        init {
            mResolver = contentResolver
        }
    }
}
