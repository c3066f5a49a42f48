/*
 * Runs the main drawing screen: it ties the toolbar, pen, eraser, shape, export, page and
 * more-menu controls to one or two PanelManager boards shown in drawBoard0 and drawBoard1, and
 * keeps tool settings in mUserData. Board state is shared through BaseActivity's static manager
 * list and activated manager, and most tool actions loop over every manager so both boards stay in
 * step. Delayed work goes through mHandle: note saves, debounced user-data saves, page preview and
 * page button refreshes, and fading the page tools. onCreate loads user data, creates the first
 * manager, binds the boards and registers receivers; initView, which needs those, builds the tool
 * panels; onPause and onStop save every note; onDestroy frees the managers. Slow file, network and
 * registration work runs on background threads through Utils.runInNewThread and returns to the UI
 * with Utils.runInUIThread.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.ArrayMap
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cloud.HuaweiDriveStorage
import app.filepicker.model.FileItem
import com.hitomi.cmlibrary.CircleMenu
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.CircleColorAdapter
import com.obtenor.draw.capture.Capturer
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.crop.edge.Edge
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.dialog.MissPdfDialog
import com.obtenor.draw.file.activity.DirectionSelectorActivity
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.file.activity.SettingsActivity
import com.obtenor.draw.file.fragment.MobilePictureFragment
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.draw.service.CaptureScreenService
import com.obtenor.draw.views.ColorPanelView
import androidx.recyclerview.widget.ItemTouchHelper
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SavePanelDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.BothSpaceItemDecoration
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.draw.views.adapter.ShapeAdapter
import com.obtenor.paint.NoteHelper
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.action.EraseAction
import com.obtenor.paint.bitmapcache.HandwritingRecognizer
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.SignInfo
import com.obtenor.paint.scrollToNextHighlight
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.RSA
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.inList
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.obtenor.paint.views.LoadingDialog
import com.richpath.RichPath
import com.unnamed.b.atv.view.AndroidTreeView
import com.warkiz.widget.IndicatorSeekBar
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.Semaphore
import okhttp3.OkHttpClient

@SuppressLint("NonConstantResourceId")
class PadActivity : NoteBaseActivity() {
    /**
     * Hosts the panels that are inflated once and attached at runtime: the pen settings view, the
     * shape list and the erase box. initView assigns it before calling initPenSettingView,
     * initShapeView and initEraseWindow, which all add to it through a non-null assertion, so that
     * order must stay.
     */
    private var contentView: FrameLayout? = null
    /**
     * Root of activity_main. It is the parent of rtcView and the pen width seek bar, the post()
     * target for showing popups, and the monitor that registerReceiverForSign and
     * unregisterReceiverForSign synchronize on.
     */
    @JvmField
    var mRoot: ViewGroup? = null
    /**
     * drawBoard0 always carries the first board; drawBoard1 is shown only when a second
     * PanelManager is added, as in showPaletteBoard. The split line between them is dragged in
     * initView.
     */
    lateinit var drawBoard0: PadWhiteBoard
    lateinit var drawBoard1: PadWhiteBoard

    var pageDisplayModeView: SvgView? = null
    /**
     * Holds the large, medium and small eraser size layouts, in that order, once initEraseWindow
     * has inflated the erase box.
     */
    private var eraseSizeList: MutableList<View> = ArrayList()
    private var mEraseSizeView: View? = null
    private var mEraseLargeLayout: View? = null
    private var mEraseMediumLayout: View? = null
    private var mEraseSmallLayout: View? = null
    var mScaleHint: ViewGroup? = null
    var mScaleHintHideAnimation: ValueAnimator? = null
    var mScaleText: TextView? = null
    var mScaleLock: View? = null
    var mScaleReset: TextView? = null

    // activity 是否在屏幕内显示。
    private var mShowing = true
    private var mPenWidthSeekBar: IndicatorSeekBar? = null
    private var mSaveButton: View? = null
    private var shareQrButton: View? = null
    // 导出相关
    private var exportButton: View? = null
    private var exportPdfButton: View? = null
    private var exportImageButton: View? = null
    private var exportMenu: View? = null
    private var mPageToolsView: ViewGroup? = null
    /**
     * Status bar height in pixels, read in onCreate from the platform's status_bar_height
     * dimension. Popup and seek bar offsets add or subtract it so they line up with the toolbar
     * below the status bar.
     */
    var barHeight: Int = 0
    /**
     * Passed unchanged as the capture type to CaptureScreenService or Capturer when a
     * screen-capture grant comes back.
     */
    private var captureType = 0
    private var markPenView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penLayout: ViewGroup? = null

    // The pen widths in pen settings panel.
    private var penLargeView: SvgView? = null
    private var penSmallView:SvgView? = null

    private var cornellView: SvgView? = null

    // The pen colors in pen settings panel.
    val penColorViews: MutableList<SvgView> = ArrayList()
    private var mBackgroundColorWindow: PopupWindow? = null

    /**
     * -1 is 0xFFFFFFFF, opaque white as an Android color int; MSG_SET_BACKGROUND_COLOR applies it.
     */
    private var drawbgcolor = -1

    /**
     * Non-null while the background settings dialog is open; showBackgroundSettingsDialog refuses
     * to open a second one, the dismiss listener clears it, and onActivityResult forwards imported
     * templates to it.
     */
    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    private var circleMenu: CircleMenu? = null
    private var steelPenView: SvgView? = null
    private var pencilView: SvgView? = null

    var fullScreenView: SvgView? = null

    /**
     * Read by MSG_CLEAR_OPERATOR, which returns at once while this is false.
     */
    var enableAutoMode: Boolean = false

    private var mWifiReceiver: NetworkChangeReceiver? = null
    private var mPdfPath: EditText? = null
    var mPdfName: EditText? = null
    private var mJpgPath: EditText? = null

    /* for capture */
    private var mJpgName: EditText? = null
    private var mNextPageView: SvgView? = null

    private var mShapeListView: ViewGroup? = null  //图形列表外层VIEW
    /**
     * Shape sub-mode codes, filled by initShapeView in step with shapeIds.
     */
    private var shapeTypes: IntArray? = null
    var mUndoView: SvgView? = null

    var mRedoView: SvgView? = null
    /**
     * button ID of '画笔和橡皮' and '形状'
     */
    private var mSelection: View? = null

    private var mMoreLayout: View? = null
    private lateinit var mRegisterDispose: io.reactivex.disposables.Disposable
    /**
     * Disposed in onDestroy when set.
     */
    private var mSaveNoteDisposable: io.reactivex.disposables.Disposable? = null
    private var mMoreFunction: View? = null

    private var eraseView: SvgView? = null
    private var mMaxPageView: TextView? = null

    private var mediaProjectionManager: MediaProjectionManager? = null

    /**
     * dialog that set pen size
     */
    private var mPenSettingsView: View? = null

    // 设置笔属性的铅笔、实心笔等所有view的布局
    private var mPenWidthSeekBarLayout: View? = null
    private var mPrevPageView: SvgView? = null
    /**
     * Last raw pointer position while the page tools are dragged; each move adds only the
     * difference to the tools' position.
     */
    private var mPrevPageMoveX = 0f
    private var mPrevPageMoveY = 0f
    /**
     * Size of the capture overlay, recorded on its first layout and sent along with mCaptureRect
     * to the capture service or Capturer.
     */
    private var mCaptureFullWidth = 0
    private var mCaptureFullHeight = 0
    /**
     * Region chosen in the capture overlay. startCapture copies it here because the screen-capture
     * grant arrives later in onActivityResult, which reads it from this field.
     */
    private val mCaptureRect = Rect()
    /**
     * Popup for the more menu, created in initMoreFunctionWindow; its entries dismiss it before
     * starting their action.
     */
    private var mMoreWindow: PopupWindow? = null
    private var viewCapture: View? = null
    var mPageButton: View? = null
    private var mShapeList: RecyclerView? = null   //图形列表

    /**
     *  shape icon ids and their shape types
     */
    private var shapeIds: IntArray? = null
    private var mTextButton: View? = null
    private var mShapeButton: View? = null
    private var mIndexPageView: EditText? = null
    private var pdfPath: String? = null
    private var jpgPath: String? = null
    var mPasteView: View? = null

    /**
     * change page title of notes
     */
    private var mChangeTileWindow: PopupWindow? = null
    private var mChangeTitleView: View? = null

    private var mEditSuccess: View? = null
    var mLinkView: View? = null
    var mLink2View: View? = null
    var mPaste2View: View? = null
    /**
     * 1 selects erasing by size and 2 erasing by material, as the icons in onModeChangedListener
     * and setEraseMode show; the value is also passed straight to setPanelMode.
     */
    private var eraseMode = 1
    private var mColorPicker: RecyclerView? = null
    /**
     * Receives the capture, settings, open-note and open-link broadcasts registered in onCreate
     * and unregistered in onDestroy.
     */
    private val mNoteBroadcastReceiver = ConfigReceiver()
    /**
     * Defaults until onCreate overwrites both with the real display size; the capture overlay
     * compares selection bottoms against mScreenHeight.
     */
    private var mScreenWidth = 1920

    private var mScreenHeight = 1080
    /**
     * True until checkSign first runs; onResume forces a sign check while it is still true, even
     * when the device already counts as signed.
     */
    private var mFirstCheck = true
    // 竖屏 true；横屏 false
    var isVerticalScreen =  true
    var isOut = false
    /**
     * When true, onPageChanged passes false to notifyPageChanged; MSG_MANUAL_TURN_PAGE resets it
     * to false.
     */
    var manualTurnPage = false

    /**
     * Whether reading files is permitted, refreshed from checkReadFilePermission in onCreate and
     * in both permission callbacks.
     */
    var mReadFilePermission = false
    var modeEraseSize: View? = null
    var modeEraseMaterial: View? = null
    var cloudSyncView: SvgView? = null
    var cloudSyncRichPath: RichPath? = null
    var cloudSyncAnimator: com.richpathanimator.RichPathAnimator? = null
    var cloudAnimationBuilder: com.richpathanimator.AnimationBuilder? = null
    /**
     * Fill color of the sync icon's circle path; onResume replaces this default with the path's
     * own fill the first time it finds the view.
     */
    var cloudSyncNormalColor = 0xFF212121.toInt()
    var activatedCustomPenColorView: SvgView? = null
    private var mColorPickerAdapter: MeetColorPickerAdapter? = null
    private var customColorPickerAdapter: MeetColorPickerAdapter? = null
    private var mColorPickerView: ColorPanelView? = null
    private var customColorPickerView: ColorPanelView? = null
    private var customColorText: EditText? = null
    private var customColorPreview: View? = null
    private var customColorAddView: View? = null
    private var customColorEditView: View? = null
    private var customColorConfirmView: View? = null
    private var customColorBackView: View? = null
    private var penColorsWindow: View? = null
    var shapePenView: SvgView? = null

    private var penColorsPopupWindow: PopupWindow? = null
    private var exportWindow: PopupWindow? = null
    private var exportImageButtonWindow: PopupWindow? = null
    private var exportPdfButtonWindow: PopupWindow? = null
    private var widthPixels = 0
    private var heightPixels = 0
    /**
     * Name and folder fields of the save panel; updatePicPdfDir fills them and an
     * ACTIVITY_SELECTOR_PATH result updates the folder.
     */
    private var mfileName: EditText? = null

    private var eraseBox: View? = null
    private var mfileDir: EditText? = null
    internal var noteRestored: Boolean = false
    var rtcView: ViewGroup? = null

    var url: String? = ""
    private var mDisplayMetrics: DisplayMetrics? = null
    private var mSaveConfirmDialog: SavePanelDialog? = null
    /**
     * Shown when a PDF note's PDF file is missing; a successful reimport through request 258
     * refreshes it.
     */
    private var missPdfDialog: MissPdfDialog? = null
    var mQrSetPasswordWindow: PopupWindow? = null
    var mQrBitmap: Bitmap? = null
    var mQrPasswordEditor: EditText? = null
    var mQrPasswordLayout: View? = null
    var mQrPassword = ""
    var qrDialog: AlertDialog? = null
    var mQrShowPassword: ImageView? = null
    private var mRegisterInfo: TextView? = null
    private var showOfficePlugHint = false
    var pageNoteCatalog: View? = null
    private var mReadModeImageView: ImageView? = null

    var mConnectivityManager: ConnectivityManager? = null

    var fileInfo: FileItem? = null
    var fileName = ""
    var currentDir = ""

    private var colorItemList: MutableList<ColorItem>? = null
    private var customColorItemList: MutableList<ColorItem> = ArrayList()
    /**
     * Position of the selected custom pen slot in mUserData.customPenColors, or -1 when a preset
     * color is in use. While it is 0 or more, color changes are written into that slot instead of
     * the current pen.
     */
    var activatedCustomPenColorIndex = -1

    /**
     * Color of the selected custom pen slot; -0x1 is the same int as -1. setPenType uses it in
     * place of the pen's stored color while a slot is selected.
     */
    private var _activatedCustomPenColor = -0x1

    /**
     * Lets a PanelManager push a color change back into the pen icon and into the saved pen or
     * custom slot.
     */
    val onPenColorChangedListener = PanelManager.OnPenColorChangedListener { color ->
        setPenPathColor(color)
    }

    private var mDemoNotePageSlideDownTime = 0L

    /**
     * Application icon and its bitmap form, loaded off the UI thread by delayInit; both stay null
     * until that task has run.
     */
    private var iconBitmap: Bitmap? = null
    private var icon: Drawable? = null
    /**
     * 记录连续点击Back按钮计数, 如果在一定时间内连续两次点击, 退出应用.
     */
    private var mKeyBackCount = 0
    private var mPageMoveView: View? = null
    var pageBookmarks: View? = null
    /**
     * Offsets from the screen edges to the toolbar, set in onCreate by orientation and used to
     * place the pen width seek bar beside it.
     */
    var topPadding = 0
    var leftPadding = 0
    /**
     * Current pen kind. onCreate and initPenSettingView load it from mUserData.penIndex, and
     * setPenType stores it back there.
     */
    internal var penType = PanelManager.PenType.TYPE_STEEL_PEN

    @JvmField
    var webSearch: SearchWebView? = null
    /**
     * Restored from the saved instance state in onCreate; initView reopens the web search at this
     * address when webSearchShow is true.
     */
    var webSearchUrl: String? = null
    var webSearchShow: Boolean = false

    lateinit var searchView: EditText
    private var tvNoteName: TextView? = null
    var pageListViewLayout: View? = null
    var noteCatalogView: ViewGroup? = null
    var pageMenuPathView: TextView? = null
    var noteCatalogTree: AndroidTreeView? = null
    var pageMenuPageExtend: View? = null
    var pageMenuHistoryNotes: View? = null

    /**
     * Delay in milliseconds before updatePageMenuBar notifies the page adapter a second time after
     * changing what it shows.
     */
    private val changePageListAdapterTime = 150

    var pageMenuSecondBar: View? = null

    var pageMenuPageList: View? = null
    var pageMenuPageNotes: View? = null
    var pageMenuPageSearch: View? = null

    private var mRotationObserver: RotationObserver? = null
    var notePageAdapater: NotePageAdapater? = null
    var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    var notePagesItemHelperCallback: ItemHelperCallback? = null
    var showPageDisplayComplex = true

    /**
     * Raw x (landscape) or y (portrait) of the previous split-line touch event; each move adds
     * only the difference to the line's margin.
     */
    private var splitLineDown = 0f
    private var mRegisterDialog: Dialog? = null
    private var mOverlayPermissionDialog: MessageDialog? = null
    /**
     * Runs all delayed work on the thread that created the activity, the UI thread. MessageHandler
     * keeps only a weak reference, so pending messages do not keep a finished activity reachable.
     */
    val mHandle: Handler = MessageHandler(this@PadActivity)

    val onNoteChangedListener: PanelManager.OnNoteChangedListener = NoteChangedListener(this@PadActivity)

    /**
     * Redraws the toolbar for the mode a PanelManager reports. Every tool indicator, panel and pen
     * icon is reset first, so each mode starts from the same clean state and only its own branch
     * turns parts back on. Mode numbers as handled here: 0 pen, 1 size eraser, 2 material eraser,
     * 3 selection, 5 shapes, 6 text; any other value leaves everything reset.
     */
    val onModeChangedListener = PanelManager.OnModeChangedListener { mode ->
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
                // The idle eraser icon reflects the remembered erase mode even while the eraser is
                // not active.
                if (eraseMode == 2) {
                    eraseView!!.setVectorDrawable(R.drawable.ic_erase_material_normal)
                } else {
                    eraseView!!.setVectorDrawable(R.drawable.ic_erase_size_normal)
                }
            }

            // All three pen icons go inactive here; mode 0 turns the current one back on through
            // setPenType.
            unactivedPenView(steelPenView!!)
            unactivedPenView(markPenView!!)
            unactivedPenView(pencilView!!)

            when (mode) {
                0 -> {
                    // Entering pen mode stops the timer and reapplies the activated manager's pen
                    // type, which reselects its icon and reloads its width and color.
                    clearTimer()
                    val currentPanelManager = BaseActivity.getActivatedPanelManager()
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
                    // isActivated was just set true, so only the pressed size icon can be chosen
                    // here.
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
                    // The shape pen icon previews the activated manager's current width and color
                    // before the list is shown.
                    val penView = shapePenView
                    penView?.let {
                        val currentPanelManager = BaseActivity.getActivatedPanelManager()
                        if (currentPanelManager != null) {
                            setPenWidthStrokeWidth(it, currentPanelManager.penWidth)
                            setPenWidthColor(it, currentPanelManager.penColor)
                        }
                        val shapeList = mShapeList
                        shapeList?.let { sl ->
                            val orientation = resources.configuration.orientation
                            // The shape list's params object is reused between calls, so each
                            // orientation adds its own rules and removes the other's. Landscape
                            // puts the list under the pen icon, centered across; portrait puts it
                            // to the right of the icon, centered down.
                            val params = sl.layoutParams as RelativeLayout.LayoutParams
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
            // The timer is restarted after every mode change, whichever branch ran.
            clearAndResetTimer()
        }
    }

    /**
     * Handles the add-page controls at both ends of a board. A tap copies the page at that end:
     * onAddFirst uses the current page as the template at index 0, and onAddLast takes the last
     * page, so with 5 pages it calls addPage(manager, 4, 5, page 4). A long press calls the
     * two-argument addPage with index 0 or the last index.
     */
    val addFirstLastPageListener: PadWhiteBoard.AddPageListener = object : PadWhiteBoard.AddPageListener {
        override fun onAddFirst(manager: PanelManager) {
            manager.currentPage?.let { page ->
                addPage(manager, 0, 0, page)
            }
        }

        override fun onAddLast(manager: PanelManager) {
            val index = manager.pageCount() - 1
            manager.getPage(index)?.also {
                addPage(manager, index, index + 1, it)
            }
        }

        override fun onLongPressedAddFirst(manager: PanelManager) {
            addPage(manager, 0)
        }

        override fun onLongPressedAddLast(manager: PanelManager) {
            addPage(manager, manager.pageCount() -1)
        }
    }

    /**
     * Any touch-down on a board closes transient UI: the page index field loses focus, which
     * applies a typed page number through its focus listener, the circle menu closes and hides,
     * the width seek bar hides, and an open page list is hidden with its button released.
     */
    val onTouchListener = object : PanelManager.OnTouchListener {
        override fun onTouchListener(panelManager: PanelManager?, event: MotionEvent) {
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

                // Reading notePageLayout inflates the page list stub, so the first touch-down on a
                // board builds it.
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

    private var dragingNotePath = ""

    /**
     * Runs on the UI thread after any page change. In notes mode the page list shows note files
     * rather than pages, so it is left alone; in other modes it follows the new page.
     */
    val onPageChangeListener = object : PanelManager.OnPageChangedListener {
        override fun onPageChanged(panelManager: PanelManager, index: Int) {
            Utils.runInUIThread {
                notePageAdapater?.run {
                    if (pageMenuMode != PageMenuMode.notes) {
                        notifyPageChanged(!manualTurnPage)
                    }
                }
                // A page change cancels the pending MSG_UPDATE_PAGE_PREVIEW and posts MSG_SAVE_NOTE
                // one second later.
                mHandle.removeMessages(MSG_UPDATE_PAGE_PREVIEW)
                mHandle.sendEmptyMessageDelayed(MSG_SAVE_NOTE, DELAY_MSG_SAVE_NOTE.toLong())
                // The cornell button and page buttons are refreshed because the new page may have
                // a different background and index.
                updateCornellButton()
                updatePageButtonState()
            }
        }
    }

    val onActionChangedListener = object : PanelManager.OnActionChangedListener {
        override fun onActionChanged(panelManager: PanelManager, currentCount: Int, totalCount: Int) {
            // Only a manager with unsaved changes schedules a save; the undo/redo buttons and the
            // page preview are refreshed for every action.
            if (panelManager.isDirty) {
                mHandle.removeMessages(MSG_SAVE_NOTE)
                // Every 100th action (a count of 0 included) is saved at once on a new thread
                // instead of through the delayed MSG_SAVE_NOTE. Any other count re-posts it one
                // second ahead, so steady drawing keeps pushing it back.
                if (currentCount % 100 == 0) {
                    Utils.runInNewThread {
                        saveCurrentNote(panelManager)
                    }
                } else {
                    mHandle.sendEmptyMessageDelayed(MSG_SAVE_NOTE, DELAY_MSG_SAVE_NOTE.toLong())
                }
            }
            updateUndoRedoButtons()
            // MSG_UPDATE_PAGE_PREVIEW is re-posted 1500 ms after each action, dirty or not, so it
            // fires only once actions stop for that long.
            mHandle.removeMessages(MSG_UPDATE_PAGE_PREVIEW)
            mHandle.sendEmptyMessageDelayed(MSG_UPDATE_PAGE_PREVIEW, DELAY_MSG_UPDATE_PAGE_PREVIEW.toLong())
        }
    }
    private var menuItemList: MutableList<View> = ArrayList()

    private var mWidth: Int = 1920
    private var mHeight = 1080
    private var lastUpdateNoteString = ""

    /**
     * Starts with no permits, so hasUpdate blocks on acquire until the dialog's dismiss listener
     * releases one. onDestroy releases one per waiting thread so none stays blocked.
     */
    private val syncNoteCheckSem = Semaphore(0)
    val syncNoteCheckHandle = object : PanelManager.SyncNoteCheckHandle {
        // Asks the user, once per open board showing the note at path, whether to replace it with
        // the cloud copy. It blocks the calling thread until each dialog closes, so it must not
        // run on the UI thread, which has to show the dialog. The answer is update if the right
        // button of any such dialog was pressed; cancel, dismissal or no matching board leave
        // nothing.
        override fun hasUpdate(path: String): PanelManager.SyncNoteCheckSelection {
            var selection: PanelManager.SyncNoteCheckSelection =
                PanelManager.SyncNoteCheckSelection.nothing
            for (p: PanelManager in BaseActivity.getPanelManagers()) {
                if (p.notePath == path) {
                    Utils.runInUIThread {
                        val dialog = MessageDialog(this@PadActivity)
                        dialog.setTitle(p.noteName)
                        dialog.setMessage(R.string.confirm_update_note_from_cloud)
                        dialog.setOnDismissListener {
                            syncNoteCheckSem.release()
                        }
                        dialog.setButtonLeftOnClickListener(R.string.cancel,
                            View.OnClickListener { dialog.dismiss() }
                        )
                        dialog.setButtonRightOnClickListener(R.string.update
                         ) {
                            selection = PanelManager.SyncNoteCheckSelection.update
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                    // 等待用户在界面线程中做出选择
                    syncNoteCheckSem.acquire()
                }
            }

            return selection
        }

        override fun onEnd(path: String) {
        }
    }

    val cloudCheckNotes = ArrayMap<String, Long>()
    val checkCloudIntervalTime = 10 * 60 * 1000L
    /**
     * onResume ORs this value with the immersive flags when the screen is in full screen.
     */
    var normalSystemUiFlag = -1

    /**
     * Which list the page menu shows; updatePageMenuBar turns it into tab states and adapter show
     * types, and several listeners skip work in notes mode.
     */
    var pageMenuMode = PageMenuMode.pageList
    private var mClient: OkHttpClient? = null
    /**
     * Built on first access: reading it inflates the page list stub and builds pagePreviewList,
     * which is made not clickable before the layout is returned. Touch handlers,
     * MSG_UPDATE_PAGE_PREVIEW and refreshWorkMode all read it, so whichever runs first triggers
     * the inflation.
     */
    val notePageLayout: ViewGroup by lazy {
        inflateViewStub(R.id.vs_pagelist_layout)
        with(pagePreviewList) {
            isClickable = false
        }
        findViewById<ViewGroup>(R.id.note_page_layout)
    }
    /**
     * Found only once the page list layout exists; by lazy caches its first result, so reading it
     * earlier would keep a null view.
     */
    private val pageMenuSearchLayout by lazy {
        findViewById<View>(R.id.search_layout)
    }
    val pageMenuPathLayout by lazy {
        findViewById<View>(R.id.note_path_layout)
    }
    /**
     * Built once by PagePreviewListFactory; onDestroy reads it to release the adapter's resources,
     * which builds it if nothing has yet.
     */
    val pagePreviewList: RecyclerView by lazy {
        PagePreviewListFactory(this@PadActivity)()
    }

    /**
     * Sets up renaming of the current note. It inflates the rename popup and shows it under the
     * note name when that is tapped, prefilled with the activated note's name and the cursor at
     * the end. Confirm stays disabled with a hint visible while the text is blank; confirm writes
     * the new name to the activated manager and refreshes the notes list if it is showing, and
     * cancel only hides the popup.
     */
    @SuppressLint("InflateParams")
    private fun changeNoteTile() {
        val inflater = getSystemService(
            LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        mChangeTitleView = inflater.inflate(
            R.layout.change_note_name,
            null
        ) as ViewGroup
        mChangeTileWindow = PopupWindow(
            mChangeTitleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false
        )
        mChangeTileWindow!!.isOutsideTouchable = true
        mChangeTileWindow!!.isFocusable = true
        mChangeTileWindow!!.isTouchable = true
        mChangeTileWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setPopupWindowTouchModal(mChangeTileWindow, false)
        val noteNameEdit: EditText = mChangeTitleView!!.findViewById(R.id.note_title)
        val tipsText: TextView = mChangeTitleView!!.findViewById(R.id.tips_text)
        val changeLayout: View = mChangeTitleView!!
        tvNoteName!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Posted to the root so the popup is shown from a laid-out view; any failure while
                // showing is swallowed.
                mRoot!!.post(object : Runnable{
                    override fun run() {
                        try {
                            val pm = BaseActivity.getActivatedPanelManager()
                            if (pm != null) {
                                noteNameEdit.setText(pm.noteName)
                            }
                            noteNameEdit.requestFocus()
                            noteNameEdit.setSelection(noteNameEdit.text.toString().length)
                            mChangeTileWindow!!.showAsDropDown(tvNoteName)
                            val animation = AnimationUtils
                                .loadAnimation(this@PadActivity, R.anim.dialog_show)
                            changeLayout.startAnimation(animation)
                        } catch (e: Exception) {
                            // ignoro
                        }
                    }

                })
            }
        })
        BaseActivity.getActivatedPanelManager()?.also {
            tvNoteName!!.text = "" + it.noteName
        }

        val confirmBtn = mChangeTitleView!!.findViewById(R.id.confirm) as Button?
        confirmBtn!!.isEnabled = false
        val watch: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // isNotBlank rejects names made only of spaces, so typing two spaces keeps confirm
                // disabled and shows the tip.
                val valid = noteNameEdit.text.toString().isNotBlank()
                confirmBtn.isEnabled = valid
                tipsText.visibility = if (valid) View.GONE else View.VISIBLE
            }
        }
        noteNameEdit.addTextChangedListener(watch)
        confirmBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val title: String = noteNameEdit.text.toString()
                tvNoteName!!.text = title
                hideChangeTitleWindow()
                showLoading()

                BaseActivity.getActivatedPanelManager()?.also {
                    it.noteName = title

                }
                if (pageMenuMode == PageMenuMode.notes) notePageAdapater?.notifyDataSetChanged()

                Utils.runInUIThread( object :Consumer<Any>{
                    override fun accept(t: Any?) {
                        tipsText.visibility = View.GONE
                        dismissLoading()
                    }

                })

            }
        })
        val cancelBtn = mChangeTitleView!!.findViewById<View>(R.id.cancel)
        cancelBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                hideChangeTitleWindow()
                tipsText.visibility = View.GONE
            }

        })
    }

    /**
     * Closes the register dialog once the device counts as signed; otherwise it asks the server
     * only while a network is connected.
     */
    private fun checkNetworkAndRegister() {
        if (signed()) {
            dismissRegisterDialog()
            return
        }
        if (Utils.isNetworkConnected(this)) {
            checkSign()
        }
    }
    /**
     * Asks the server whether this device is registered and acts on its status. The request
     * carries the customer name encrypted with the RSA public key, the wlan0 MAC and the eth0 MAC,
     * each URL-encoded. The reply is handled on an io thread: -1 drops the local sign and its
     * file, 0 saves the MAC and signature, anything else shows the sign dialog; a failed request
     * shows it only when isSigned is not 1.
     */
    private fun checkSign() {
        mFirstCheck = false

        val rsaName: String = getCustomerName();

        // The wlan0 MAC comes from getMac, then from the interface's sysfs address file, then from
        // restoreMac, each tried only while the previous one gave nothing.
        var mac: String? = getMac("wlan0")

        if (mac == null || mac.length == 0) {
            mac = ""
            try{
                mac = Utils.readFromFile("/sys/class/net/wlan0/address")
            }catch (e:Exception){

            }
        }
        if (mac == null || mac.length == 0) {
            mac = restoreMac()
        }
        XLog.dbg("mac: $mac")

        val encode: String? = RSA.encryptByPublic(rsaName);

        // Values sent when encoding fails: '-' for the name, 'nc' for the MAC and an empty string
        // for eth0. URLEncoder throws on a null name, which leaves '-'.
        var _rsaName = "-"
        var _mac = "nc"
        var _edc = ""

        try{
            _rsaName = URLEncoder.encode(encode, "UTF-8")
        }catch (e: Exception){
            XLog.dbg("encode rsa: " + Utils.getStackTrace(e))
        }

        try {
            // If mac is still null, the !! throws inside the try and 'nc' is sent.
            _mac = URLEncoder.encode(mac!!, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val edc: String = getMac("eth0") ?: ""

        try {
            _edc = URLEncoder.encode(edc, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The request and its callbacks both run on io threads, so the register dialog is shown
        // through runOnUiThread.
        mService.checkAndSignInfo(_rsaName, _mac, _edc)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(object : Observer<SignInfo> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(signInfo: SignInfo) {
                        val name = signInfo.name
                        XLog.dbg("check and sign: $signInfo")
                        val status = signInfo.status
                        // -1 drops the local sign, 0 means the device is signed
                        if (status == -1) {
                            PaintView.signX(null, null)
                            File(SIGN_FILE).delete()
                            runOnUiThread {
                                showRegisterDialog()
                            }
                        } else if ( status != 0) {
                            showSignDialog()
                        } else {
                            isSigned()
                            try {
                                saveMac(_mac, true);
                                sign(signInfo.info, name);
                            } catch (e: Exception) {
                                XLog.error("save mac", e)
                            }

                            dismissRegisterDialog()

                        }
                    }

                    override fun onError(e: Throwable) {
                        val localizedMessage = e.localizedMessage
                        XLog.error("sign:$localizedMessage")
                        if (isSigned() != 1) {
                            showSignDialog()
                        }
                    }

                    override fun onComplete() {
                    }

                })

        // This runs right after subscribing, before the reply can arrive, so it reflects the sign
        // state from before this request.
        if (!signed()) {
            checkNetworkAndWarning();
            showRegisterDialog()
        }
    }

    /**
     * Shows the screen-capture overlay from API 23 on; a second call while viewCapture is set does
     * nothing. Without the overlay permission it shows one dialog at a time, guarded by
     * mOverlayPermissionDialog, that sends the user to the overlay settings; onActivityResult
     * calls this again once permission is granted. With permission it adds a full-screen overlay
     * window whose OK button passes the selected rectangle to startCapture.
     */
    @SuppressLint("InflateParams")
    private fun createFloatingCapture() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (viewCapture == null) {
                if (!Settings.canDrawOverlays(this)) {
                    // While the activity is in the background, the custom DRAW action is started
                    // before the dialog.
                    if (!mShowing) {
                        val intent = Intent("obtenor.intent.action.DRAW")
                        startActivity(intent)
                    }

                    val dialog = mOverlayPermissionDialog
                    if (dialog != null && dialog.isShowing) return

                    val messageDialog = MessageDialog(this)
                    messageDialog.setMessage(R.string.goto_enable_overlay_permission)
                    messageDialog.setButtonLeftOnClickListener(
                        R.string.cancel,
                        DismissDialogClickListener(messageDialog)
                    )

                    messageDialog.setButtonRightOnClickListener(R.string.go_and_set, object : View.OnClickListener{
                        override fun onClick(v: View) {
                            messageDialog.dismiss()
                            try {
                                val intent = Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName")
                                )
                                startActivityForResult(intent, REQUEST_REQUST_OVERLAY_PERMISSION)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })

                    messageDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(di: DialogInterface?) {
                            mOverlayPermissionDialog = null
                        }
                    })
                    mOverlayPermissionDialog = messageDialog
                    messageDialog.show()
                    return
                }

                val windowLayoutParams = LayoutParams()
                // Apps cannot use TYPE_SYSTEM_ALERT from API 26, where TYPE_APPLICATION_OVERLAY
                // replaces it.
                windowLayoutParams.type = if (Build.VERSION.SDK_INT < 26)
                    LayoutParams.TYPE_SYSTEM_ALERT
                else
                    LayoutParams.TYPE_APPLICATION_OVERLAY

                windowLayoutParams.flags =
                    windowLayoutParams.flags or LayoutParams.FLAG_FULLSCREEN or LayoutParams.FLAG_LAYOUT_IN_SCREEN
                windowLayoutParams.format = PixelFormat.RGBA_8888

                viewCapture = LayoutInflater.from(this).inflate(R.layout.layout_capture, null)
                val imageViewClose: ImageView = viewCapture!!.findViewById(R.id.image_capture_close)
                imageViewClose.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        removeFloatCapture()
                    }
                })
                val imageViewFull: ImageView = viewCapture!!.findViewById(R.id.image_capture_full)
                imageViewFull.setOnClickListener(EmptyClickListenerB)
                // After the overlay's first layout, its size is recorded for the capture request
                // and its screen position is stored in Edge.offsetX and Edge.offsetY.
                viewCapture?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {
                        mCaptureFullWidth = viewCapture!!.width
                        mCaptureFullHeight = viewCapture!!.height
                        val topY = IntArray(2)
                        viewCapture!!.getLocationOnScreen(topY)
                        Edge.offsetX = topY[0]
                        Edge.offsetY = topY[1]
                        imageViewFull.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
                val imageViewSave = viewCapture!!.findViewById<ImageView>(R.id.image_capture_ok)
                imageViewSave.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        val rect = Edge.getRect()
                        // The buttons are hidden when the selection reaches within 1.5 button
                        // heights of the screen bottom. With mScreenHeight 1080 and an 80 px
                        // button, a rectangle whose bottom passes 960 hides them.
                        if (rect.bottom + imageViewSave.height * 1.5 > mScreenHeight) {
                            imageViewSave.visibility = View.GONE
                            imageViewClose.visibility = View.GONE
                        } else {
                            imageViewSave.visibility = View.VISIBLE
                            imageViewClose.visibility = View.VISIBLE
                        }

                        // The overlay is removed 400 ms later, while startCapture asks for the
                        // screen-capture grant right away.
                        Utils.runInUIThread(400, object : io.reactivex.functions.Consumer<Any?>{
                            override fun accept(t: Any?) {
                                removeFloatCapture()
                            }
                        })
                        startCapture(rect)
                    }
                })
                if (windowManager != null) {
                    windowManager.addView(viewCapture, windowLayoutParams)
                }
            }
        }
    }

    /**
     * Starts a meeting room for the activated board. It needs a network and the board's net
     * manager; the shared rtcView is added to the root once, filling it (-1 is MATCH_PARENT), and
     * handed to that manager. CreateRoomTask creates the room once the view's queue runs it, with
     * the loading dialog passed along; onActivityResult passes the room password in as
     * toMeetingURI.
     */
    private fun createMeeting(toMeetingURI: String) {
        val conn = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!Utils.isNetworkAvailed(conn)) {
            showTostOnUi(R.string.network_unavailable)
            return
        }

        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            val nm = panelManager.panelNetManager
            if (nm != null) {
                val dialog = LoadingDialog(this)
                dialog.show()
                if (rtcView == null) {
                    rtcView = RelativeLayout(this)
                    val params = RelativeLayout.LayoutParams(-1, -1)
                    mRoot!!.addView(rtcView, params)
                    nm.setRtcView(rtcView)
                }
                rtcView?.post(CreateRoomTask(this, nm, toMeetingURI, dialog))
            }
        }
    }

    /**
     * Starts two background tasks. After 100 ms it loads the application icon and draws non-bitmap
     * drawables onto an ARGB_8888 bitmap; after 2 s it deletes the entries of the content cache
     * directory, ignoring every failure.
     */
    internal fun delayInit() {
        Utils.runInNewThread(2000, object : io.reactivex.functions.Consumer<Any?> {
            override fun accept(t: Any?) {
                val dir = Utils.getContentCachePath(this@PadActivity)
                val dirFile: File? = File(dir)
                try {
                    if (dirFile!!.exists()) {
                        // listFiles returns null when the path is not a readable directory, and
                        // File.delete fails on a non-empty subdirectory, so only files and empty
                        // folders are removed.
                        val files: Array<File>? = dirFile.listFiles()
                        if (files != null) {
                            for (file in files) {
                                file.delete()
                            }
                        }
                    }
                } catch (e: Exception) {
                }

            }
        })

        Utils.runInNewThread(100, object : io.reactivex.functions.Consumer<Any?> {
            override fun accept(t: Any?) {
                val pm = packageManager
                val info = pm.getApplicationInfo(packageName, 0)
                val d = info.loadIcon(pm)
                icon = d
                iconBitmap = if (d is BitmapDrawable) d.bitmap else {
                    // Drawables without an intrinsic size report -1; coerceAtLeast(1) keeps
                    // createBitmap from getting a zero or negative size, which it rejects.
                    val b = Bitmap.createBitmap(
                        d.intrinsicWidth.coerceAtLeast(1),
                        d.intrinsicHeight.coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(b)
                    d.setBounds(0, 0, canvas.width, canvas.height)
                    d.draw(canvas)
                    b
                }
            }
        })
    }

    /**
     * Closes the register dialog on the UI thread and drops the network receiver, which exists
     * only to retry registration.
     */
    private fun dismissRegisterDialog() {
        Utils.runInUIThread(object : io.reactivex.functions.Consumer<Any?>{
            override fun accept(t: Any?) {
                try {
                    if (mRegisterDialog != null && mRegisterDialog!!.isShowing) mRegisterDialog!!.dismiss()
                } catch (ignore: Exception) {
                }
            }
        })
        unregisterReceiverForSign()
    }

    private fun getActivatedCustomPenColor(): Int {
        return _activatedCustomPenColor
    }

    /**
     * Closes every popup that is showing and clears its field; popups that exist but are hidden
     * keep their reference. onDestroy calls this so no popup outlives the window.
     */
    private fun dismissPopupWindow() {
        if (mMoreWindow != null && mMoreWindow!!.isShowing) {
            mMoreWindow!!.dismiss()
            mMoreWindow = null
        }

        if (mQrSetPasswordWindow != null && mQrSetPasswordWindow!!.isShowing) {
            mQrSetPasswordWindow!!.dismiss()
            mQrSetPasswordWindow = null
        }

        if (mBackgroundColorWindow != null && mBackgroundColorWindow!!.isShowing) {
            mBackgroundColorWindow!!.dismiss()
            mBackgroundColorWindow = null
        }

        if (exportWindow != null && exportWindow!!.isShowing) {
            exportWindow!!.dismiss()
            exportWindow = null
        }

        if (exportPdfButtonWindow != null && exportPdfButtonWindow!!.isShowing) {
            exportPdfButtonWindow!!.dismiss()
            exportPdfButtonWindow = null
        }

        if (exportImageButtonWindow != null && exportImageButtonWindow!!.isShowing) {
            exportImageButtonWindow!!.dismiss()
            exportImageButtonWindow = null
        }

        if (mChangeTileWindow != null && mChangeTileWindow!!.isShowing) {
            mChangeTileWindow!!.dismiss()
            mChangeTileWindow = null
        }
    }
    /**
     * Plays the hide animation on the title view and dismisses the popup only when the animation
     * ends; nothing happens if the popup is not showing.
     */
    private fun hideChangeTitleWindow(){
        mChangeTileWindow?.let {
            if (it.isShowing){
                val animation = AnimationUtils.loadAnimation(this, R.anim.dialog_hide)
                mChangeTitleView!!.startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationRepeat(animation: Animation) {
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        mChangeTileWindow!!.dismiss()
                    }

                    override fun onAnimationStart(animation: Animation) {

                    }
                })
            }
        }
    }

    /**
     * Builds the eraser panel once and binds its controls on every call. The eraser button shows
     * the panel with a toggle for the other erase mode, the toggles switch between mode 1 (size)
     * and mode 2 (material), and three size buttons set 33, 23 or 13, store the choice and save
     * it. The clean-page button asks for confirmation in a bubble. Stored settings are applied
     * last: erase mode first, then size.
     */
    private fun initEraseWindow() {
        if (null == eraseBox) {
            val layoutInflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            eraseBox = layoutInflater.inflate(R.layout.mobile_erase_layout, null) as ViewGroup
            mEraseLargeLayout = eraseBox!!.findViewById(R.id.erase_large_layout)
            mEraseMediumLayout = eraseBox!!.findViewById(R.id.erase_medium_layout)
            mEraseSmallLayout = eraseBox!!.findViewById(R.id.erase_small_layout)

            eraseSizeList.add(mEraseLargeLayout!!)
            eraseSizeList.add(mEraseMediumLayout!!)
            eraseSizeList.add(mEraseSmallLayout!!)

            // contentView must already be set; initView assigns it before calling this.
            contentView!!.addView(eraseBox)
            eraseBox!!.visibility = View.GONE

            mEraseSizeView = eraseBox!!.findViewById(R.id.erase_size_view)
        }

        modeEraseSize = eraseBox!!.findViewById(R.id.mode_erase_size)
        modeEraseMaterial = eraseBox!!.findViewById(R.id.mode_erase_material)

        eraseView!!.setOnClickListener {
            Utils.runInUIThread(50) {
                showEraseGroup()
                eraseBox?.findViewById<ViewGroup>(R.id.buttons)?.hide()

                // Only the toggle for the other mode is shown: in mode 1 the material toggle
                // appears, in mode 2 the size toggle.
                if (eraseMode == 1) {
                    modeEraseMaterial?.visibility = View.VISIBLE
                    modeEraseSize?.visibility = View.GONE
                } else {
                    modeEraseMaterial?.visibility = View.GONE
                    modeEraseSize?.visibility = View.VISIBLE
                }
                setPanelMode(eraseMode)
            }
        }

        modeEraseSize?.setOnClickListener {
            Utils.runInUIThread(50) {
                setEraseMode(1)
            }
        }

        modeEraseMaterial?.setOnClickListener {
            Utils.runInUIThread(50) {
                setEraseMode(2)
            }
        }

        // Applies the saved erase mode, which also sets the panel mode and copies the mode into
        // each manager's auto pen settings.
        setEraseMode(mUserData!!.eraseMode)

        mEraseLargeLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Sizes go through setEraserSize, which converts them with Utils.dpiTopixel into
                // the EraseAction defaults shared by every board.
                setEraserSize(33)
                mUserData!!.eraseSize = 33
                saveNoteUserData()
            }
        })
        mEraseMediumLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setEraserSize(23)
                mUserData!!.eraseSize = 23
                saveNoteUserData()
            }
        })
        mEraseSmallLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setEraserSize(13)
                mUserData!!.eraseSize = 13
                saveNoteUserData()
            }
        })

        mEraseLargeLayout!!.isActivated = false
        mEraseMediumLayout!!.isActivated = false
        mEraseSmallLayout!!.isActivated = false

        // A stored size of 0, 13 or any other unexpected value selects the small eraser.
        when (mUserData!!.eraseSize) {
            33 -> {
                setEraserSize(33)
                mEraseLargeLayout!!.isActivated = true
            }
            23 -> {
                setEraserSize(23)
                mEraseMediumLayout!!.isActivated = true
            }
            else -> {
                setEraserSize(13)
                mEraseSmallLayout!!.isActivated = true
            }
        }

        eraseBox!!.findViewById<TextView>(R.id.clean_page)
            .setOnClickListener(object : View.OnClickListener {
                @SuppressLint("InflateParams")
                override fun onClick(v: View) {
                    val layoutInflater = LayoutInflater.from(this@PadActivity)
                    val bubbleLayout = BubbleLayout(this@PadActivity)
                    bubbleLayout.setBubbleColor(
                        resources.getColor(
                            R.color.dialog_background_color
                        )
                    )

                    val cleanDialog =
                        layoutInflater.inflate(R.layout.clean_dialog, null) as ViewGroup
                    val bubbleDialog = BubbleDialog(this@PadActivity)
                    bubbleDialog.setBubbleContentView(cleanDialog)
                    bubbleDialog.setBubbleLayout(bubbleLayout)
                    bubbleDialog.setTransParentBackground()
                    bubbleDialog.setClickedView(v)
                    if (isLandscape()) {
                        bubbleDialog.setPosition(BubbleDialog.Position.RIGHT)
                    } else {
                        bubbleDialog.setPosition(BubbleDialog.Position.BOTTOM)
                    }
                    bubbleDialog.show()

                    val cancel = cleanDialog.findViewById<View>(R.id.cancel)
                    cancel.setOnClickListener { bubbleDialog.dismiss() }
                    val confirm = cleanDialog.findViewById<View>(R.id.confirm)
                    confirm.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            bubbleDialog.dismiss()
                            // On confirm the activated board's content is cleared, then the board
                            // is reset unless the note has fixed pages, and the UI returns to pen
                            // mode.
                            val panelManager = getActivatedPanelManager()
                            if (panelManager != null) {
                                panelManager.cleanBoardAction(true)
                                if (!panelManager.isFixedPageMode) {
                                    panelManager.resetBoard()
                                }
                                clearTimer()
                                setPanelMode(PanelManager.MODE_PAINT)
                            }
                        }
                    })
                }
            })
    }

    /**
     * Shows the export-to-images popup for the activated note. The folder defaults to the inner
     * storage label plus /note/picture and can be changed through DirectionSelectorActivity, which
     * answers as ACTIVITY_SELECTOR_JPG_PATH; the name defaults to the note name and passes
     * fileNameInputFilters. Confirm exports all pages, the current page or a typed page list
     * through saveAsPicture and closes the popup; an empty name only shows a toast.
     */
    private fun initExportJpg() {
        val panelManager: PanelManager = getActivatedPanelManager() ?: return

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.mobile_exprot_jpg_layout, null) as ViewGroup
        exportImageButtonWindow =
            PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        exportImageButtonWindow!!.isOutsideTouchable = true
        exportImageButtonWindow!!.isFocusable = true
        exportImageButtonWindow!!.isTouchable = true
        exportImageButtonWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setPopupWindowTouchModal(exportImageButtonWindow, false)

        // Posted to the root so the popup is shown against a laid-out window; a failure to show is
        // ignored.
        mRoot!!.post(object : Runnable {
            override fun run() {
                try {
                    exportImageButtonWindow!!.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
                } catch (_: Exception) {
                }
            }
        })

        mJpgPath = view.findViewById<View>(R.id.file_path) as EditText
        mJpgName = view.findViewById<View>(R.id.save_file_name) as EditText

        mJpgPath!!.setText(resources.getText(R.string.inner_storage).toString() + "/note/picture")

        val tempD = Date(System.currentTimeMillis())
        val sf = SimpleDateFormat("k-mm_s")
        sf.format(tempD)
        mJpgName?.filters = fileNameInputFilters
        mJpgName!!.setText(panelManager.noteName)

        view.findViewById<View>(R.id.file_path_select)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val enterMobileSaveFileActivity =
                        Intent()
                    enterMobileSaveFileActivity.component = ComponentName(
                        this@PadActivity,
                        DirectionSelectorActivity::class.java
                    )
                    startActivityForResult(enterMobileSaveFileActivity, ACTIVITY_SELECTOR_JPG_PATH)
                }
            })
        view.findViewById<View>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                exportImageButtonWindow!!.dismiss()
            }
        })

        val pageGroup = view.findViewById<RadioGroup>(R.id.page_group)
        val pageRangeText = view.findViewById<EditText>(R.id.page_range_tv)

        view.findViewById<View>(R.id.confirm).setOnClickListener { v: View? ->
            val fileName = mJpgName?.text?.toString() ?: return@setOnClickListener
            if (fileName.isEmpty()) {
                showToast(R.string.cannot_be_empty)
                return@setOnClickListener
            }

            if (pageGroup != null) {
                when (pageGroup.checkedRadioButtonId) {
                    R.id.all -> saveAsPicture(null, null, null)

                    R.id.custom_page -> {
                        // Page numbers are 1-based and become 0-based indexes. '1,3-5' gives [0,
                        // 2, 3, 4]; '5-3' adds nothing; '2-3-4' uses the first and last parts,
                        // giving 1..3; a part that is not a number is logged and skipped; repeats
                        // such as '1,1' are kept.
                        val list = ArrayList<Int>()
                        val pageRange = pageRangeText?.text?.toString()
                        pageRange?.split(",")?.forEach { s ->
                            try {
                                if (s.contains("-")) {
                                    val split = s.split("-")
                                    if (split.size >= 2) {
                                        val firstPage = split.first().toInt()
                                        val endPage = split.last().toInt()
                                        val firstIndex = firstPage - 1
                                        val endIndex = endPage - 1
                                        if (firstIndex <= endIndex) {
                                            for (index in firstIndex..endIndex) {
                                                list.add(index)
                                            }
                                        }
                                    }
                                } else {
                                    list.add(s.toInt() - 1)
                                }
                            } catch (e: Exception) {
                                XLog.error("parse page", e)
                            }
                        }
                        // When nothing parsed, nothing is exported, yet the popup still closes
                        // below.
                        if (list.isNotEmpty()) {
                            saveAsPicture(null, list, null)
                        }
                    }

                    R.id.current_page -> saveAsPicture(null, listOf(panelManager.currentPageIndex), null
                    )

                    else -> Unit
                }
            }

            exportImageButtonWindow!!.dismiss()
        }

        // The range field is editable only while the custom-page option is checked.
        pageGroup?.setOnCheckedChangeListener { _, checkedId ->
            pageRangeText?.isEnabled = checkedId == R.id.custom_page
        }
    }

    /**
     * Shows the export-to-PDF popup for the activated note, with the same folder, name and page
     * choices as the image export. Confirm rejects an empty name and, unless the cover box is
     * checked, a target file that already exists; otherwise it passes all pages, the current page
     * or the parsed page list to saveAllAsPdf and closes the popup.
     */
    private fun initExportPdf() {
        getActivatedPanelManager()?.let {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupContent = inflater.inflate(R.layout.mobile_exprot_pdf_layout, null) as ViewGroup
            exportPdfButtonWindow = PopupWindow(popupContent, WRAP_CONTENT, WRAP_CONTENT, false)
            exportPdfButtonWindow?.run {
                isOutsideTouchable = true
                isFocusable = true
                isTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setPopupWindowTouchModal(this, false)
            }
            mRoot!!.post(Runnable {
                try {
                    exportPdfButtonWindow!!.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
                } catch (e: Exception) {
                }
            })
            mPdfPath = popupContent.findViewById<View>(R.id.file_path) as EditText
            mPdfName = popupContent.findViewById<View>(R.id.save_file_name) as EditText
            mPdfPath!!.setText(resources.getText(R.string.inner_storage).toString() + "/note/pdf")
            val date = Date(System.currentTimeMillis())
            val sdf = SimpleDateFormat("yyyy-MM-dd_k-mm_s")

            val zipName = it.getNoteName()

            // 初始化输入框
            mPdfName?.filters = fileNameInputFilters
            mPdfName!!.setText(zipName)

            // 文件夹选择
            popupContent.findViewById<View>(R.id.file_path_select).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent()
                    intent.component = ComponentName(this@PadActivity, DirectionSelectorActivity::class.java)
                    startActivityForResult(intent, ACTIVITY_SELECTOR_PDF_PATH)
                }
            })
            // 返回按钮
            popupContent.findViewById<View>(R.id.back).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    exportPdfButtonWindow!!.dismiss()
                }
            })
            val pageGroup = popupContent.findViewById<RadioGroup>(R.id.page_group)
            val pageRangeText = popupContent.findViewById<EditText>(R.id.page_range_tv)
            // 确认按钮
            popupContent.findViewById<View>(R.id.confirm).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val pdfName = mPdfName?.text?.toString()
                    if (pdfName.isNullOrEmpty()) {
                        showToast(R.string.cannot_be_empty)
                        return
                    }
                    // getPdfPath builds the target from the chosen folder and name; a checked
                    // cover box lets the export go ahead when that file exists.
                    val path = getPdfPath()
                    val sdPdfFile = File(path)

                    val coverImageView = popupContent.findViewById<CheckBox>(R.id.cover)
                    if (!coverImageView.isChecked && sdPdfFile.exists()) {
                        showToast(R.string.name_already_exists)
                        return
                    }

                    pageGroup?.let { group ->
                        when (group.checkedRadioButtonId) {
                            R.id.all -> {
                                saveAllAsPdf(null, null, null)
                            }
                            R.id.current_page -> {
                                saveAllAsPdf(null, listOf(it.getCurrentPageIndex()), null)
                            }
                            R.id.custom_page -> {
                                val pageList = ArrayList<Int>()
                                // Same parsing as the image export: 1-based numbers, ranges with
                                // '-', commas between parts, and bad parts logged and skipped.
                                pageRangeText?.text?.toString()?.let { pr ->
                                    pr.split(",").forEach { onePage ->
                                        try {
                                            if (onePage.contains("-")) {
                                                val rangeList = onePage.split("-")
                                                if (rangeList.size >= 2) {
                                                    val start = rangeList.first().toInt() - 1 // 页码从1开始，索引从0开始
                                                    val end = rangeList.last().toInt() - 1
                                                    if (start <= end) {
                                                        for (index in start..end) {
                                                            pageList.add(index)
                                                        }
                                                    }
                                                }
                                            } else {
                                                pageList.add(onePage.toInt() - 1) // 页码从1开始，索引从0开始
                                            }
                                        } catch (e: Exception) {
                                            XLog.error("parse page", e)
                                        }
                                    }
                                    if (pageList.isNotEmpty()) {
                                        saveAllAsPdf(null, pageList, null)
                                    }
                                }
                            }
                        }
                    }
                    exportPdfButtonWindow!!.dismiss()
                }
            })

            pageGroup?.setOnCheckedChangeListener(PageRangeRadioListenerB(pageRangeText))
        }
    }

    /**
     * Prepares the export menu popup once and wires its entries: image and PDF export open their
     * own popups, and there are QR sharing, note sharing and mail. The export button hides the pen
     * width bar and shows the menu at the top right, offset so its arrow points at the button.
     */
    private fun initExportView() {
        exportButton = findViewById(R.id.note_export)

        if (exportMenu == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            exportMenu = inflater.inflate(R.layout.export_layout, null) as ViewGroup
            exportWindow = PopupWindow(exportMenu, WRAP_CONTENT, WRAP_CONTENT, false)
            exportWindow?.run {
                isOutsideTouchable = true
                isFocusable = true
                isTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setPopupWindowTouchModal(this, false)
            }
        }
        exportButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mPenWidthSeekBarLayout != null) {
                    mPenWidthSeekBarLayout!!.visibility = View.GONE
                }
                val ressource = resources
                val parentLocation = IntArray(2)
                exportButton!!.getLocationOnScreen(parentLocation)
                // maxMoreWidth is the space left on the right if the menu were centered on the
                // button. When positive, the menu sits that far from the right edge with its arrow
                // centered; otherwise it is pinned default_padding_x2 from the edge and the arrow
                // moves right by the overflow. With widthPixels 1080, the button at x 1000, half
                // the menu width 40 and half the popup width 150, the space is -110, so the arrow
                // shifts 110 px plus the paddings.
                val maxWidth = ressource.getDimension(R.dimen.mobile_menu_width) / 2
                val maxMoreWidth =
                    widthPixels - (parentLocation[0] + maxWidth + ressource.getDimension(R.dimen.mobile_more_menu_width) / 2)
                var paddingX = maxMoreWidth.toInt()
                if (paddingX > 0) {
                    exportMenu!!.findViewById<View>(R.id.triangle).x =
                        ressource.getDimension(R.dimen.mobile_more_menu_width) / 2 - ressource.getDimension(R.dimen.mobile_icon_size) / 2 + ressource.getDimension(
                            R.dimen.default_padding_x4
                        )
                } else {
                    val defaultPaddingX = ressource.getDimension(R.dimen.default_padding_x2).toInt()
                    exportMenu!!.findViewById<View>(R.id.triangle).x =
                        ressource.getDimension(R.dimen.mobile_more_menu_width) / 2 - ressource.getDimension(R.dimen.mobile_icon_size) / 2 - paddingX + defaultPaddingX + ressource.getDimension(
                            R.dimen.default_padding_x4
                        )
                    paddingX = defaultPaddingX
                }
                val finalPaddingX = paddingX
                mRoot!!.post(Runnable {
                    try {
                        exportWindow!!.showAtLocation(
                            mRoot,
                            Gravity.TOP or Gravity.RIGHT,
                            finalPaddingX,
                            (ressource.getDimension(R.dimen.mobile_menu_height) + barHeight - ressource.getDimension(
                                R.dimen.mobile_icon_size
                            )).toInt()
                        )
                    } catch (e: Exception) {
                    }
                })
            }
        })
        shareQrButton = exportMenu!!.findViewById(R.id.share_qr_layout)
        shareQrButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                shareQr(this@PadActivity)
            }
        })
        exportPdfButton = exportMenu!!.findViewById(R.id.export_pdf_layout)
        exportPdfButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                initExportPdf()
            }
        })
        exportImageButton = exportMenu!!.findViewById(R.id.export_image_layout)
        exportImageButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                initExportJpg()
            }
        })

        exportMenu!!.findViewById<View>(R.id.share_note_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sharing saves first when there are unsaved changes, then shares the note only if
                // it exists as a regular file. The loading dialog closes on the UI thread whatever
                // happened.
                getActivatedPanelManager()?.let { panelManager ->
                    showLoading()
                    Utils.runInNewThread {
                        try {
                            if (panelManager.isDirty()) {
                                panelManager.saveNote()
                            }
                            val file = File(panelManager.getNotePath())
                            if (file.exists() && file.isFile) {
                                shareFile(file)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Utils.runInUIThread {
                            dismissLoading()
                        }
                    }
                }
            }
        })

        initSendEmail()
    }

    /**
     * Builds the more menu once and binds its entries: background settings, image, office file,
     * web search, screen capture, stylus mode and read mode. Stylus mode is stored in mUserData
     * and applied to every board by turning finger drawing off. The stylus, read mode and pressure
     * eraser settings are bound only when an activated board exists at this point.
     */
    private fun initMoreFunctionWindow() {
        if (mMoreLayout == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mMoreLayout = inflater.inflate(R.layout.more_add_layout, null) as ViewGroup
            mMoreWindow = PopupWindow(mMoreLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            mMoreWindow!!.isOutsideTouchable = true
            mMoreWindow!!.isFocusable = true
            mMoreWindow!!.isTouchable = true;
            mMoreWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setPopupWindowTouchModal(mMoreWindow, false)

            mMoreFunction = findViewById(R.id.more_function)
        }

        mMoreLayout!!.findViewById<View>(R.id.change_bg_layout).setOnClickListener {
            showBackgroundSettingsDialog()
        }

        mMoreFunction!!.setOnClickListener { v ->
            if (mPenWidthSeekBarLayout != null)
                mPenWidthSeekBarLayout!!.visibility = View.GONE
            // Measured before showing so the popup has a size; the right offset is worked out as
            // for the export menu, using default_padding when the arrow is centered.
            mMoreLayout!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val resources = resources
            val xyLocation = IntArray(2)
            mMoreFunction!!.getLocationOnScreen(xyLocation)
            var paddingRight = (widthPixels - (xyLocation[0] + resources
                .getDimension(R.dimen.mobile_menu_width) / 2
                    + resources.getDimension(R.dimen.mobile_more_menu_width) / 2)).toInt()
            if (paddingRight > 0) {
                mMoreLayout!!.findViewById<View>(R.id.triangle).x = (resources.getDimension(R.dimen.mobile_more_menu_width) / 2
                        - resources.getDimension(R.dimen.mobile_icon_size) / 2
                        + resources.getDimension(R.dimen.default_padding))
            } else {
                val defaultPaddingX2 = resources.getDimension(R.dimen.default_padding_x2).toInt()
                mMoreLayout!!.findViewById<View>(R.id.triangle).x = (resources.getDimension(R.dimen.mobile_more_menu_width) / 2
                        - resources.getDimension(R.dimen.mobile_icon_size) / 2
                        - paddingRight
                        + defaultPaddingX2
                        + resources.getDimension(R.dimen.default_padding_x4))
                paddingRight = defaultPaddingX2
            }
            val finalPaddingRight = paddingRight
            mRoot!!.post {
                try {
                    // The stylus and background entries are refreshed from the activated board
                    // just before the menu opens.
                    refreshSettingsMenu()
                    mMoreWindow!!.showAtLocation(mRoot, Gravity.RIGHT or Gravity.TOP, finalPaddingRight,
                        (resources.getDimension(R.dimen.mobile_menu_height)
                                + barHeight
                                - resources.getDimension(R.dimen.mobile_icon_size)).toInt())
                } catch (ignored: Exception) {
                }
            }

        }

        mMoreLayout!!.findViewById<View>(R.id.insert_image_layout).setOnClickListener { insertImage(this@PadActivity) }

        mMoreLayout!!.findViewById<View>(R.id.insert_office_layout).setOnClickListener { insertOffice() }

        mMoreLayout!!.findViewById<View>(R.id.wed_search_layout).setOnClickListener { webSearch() }

        val captureView = mMoreLayout!!.findViewById<View>(R.id.capture_layout)
        // Capture needs overlay windows, which createFloatingCapture supports only from API 23, so
        // the entry is hidden below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            captureView.visibility = View.GONE
        } else {
            captureView.setOnClickListener {
                mMoreWindow!!.dismiss()
                createFloatingCapture()
            }
        }

        val stylusLayout = mMoreLayout!!.findViewById<View>(R.id.stylus_layout)
        val stylus = mUserData!!.isStylusMode
        XLog.dbg("stylus: $stylus")
        val stylusView = mMoreLayout!!.findViewById<View>(R.id.stylus) as ImageView
        stylusView.isActivated = stylus
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (activatedPanelManager != null) {
            // Stylus mode means fingers do not draw, so isEnableFingerPen is the opposite of the
            // stored flag.
            activatedPanelManager.isEnableFingerPen = !stylus
            stylusLayout.setOnClickListener {
                val activated = !stylusView.isActivated
                for (panel in BaseActivity.getPanelManagers()) {
                    panel.isEnableFingerPen = !activated
                }
                stylusView.isActivated = activated
                mUserData!!.isStylusMode = activated
                saveNoteUserData()
            }
            val readModeLayout = mMoreLayout!!.findViewById<View>(R.id.read_mode_layout)
            mReadModeImageView = mMoreLayout!!.findViewById<View>(R.id.read_mode) as ImageView
            readModeLayout.setOnClickListener {
                // Read mode switches the panel to MODE_MOVE and hides the tools. Turning it off
                // returns to MODE_PAINT and shows them again.
                val activated = !mReadModeImageView!!.isActivated
                if (activated) {
                    setPanelMode(PanelManager.MODE_MOVE)
                    setToolsVisibility(View.GONE)
                } else {
                    setPanelMode(PanelManager.MODE_PAINT)
                    setToolsVisibility(View.VISIBLE)
                }
                mReadModeImageView!!.isActivated = activated
            }

            val pressureErase = mUserData!!.isPressureErase
            for (panel in BaseActivity.getPanelManagers()) {
                panel.setEnablePressureEraser(pressureErase)
            }
        }
    }

    /**
     * Inflates the floating page tools and wires them: previous and next buttons, a drag handle
     * that moves the tools within the activity bounds, and an editable page number. Each
     * interaction makes the tools opaque again and restarts the 5 s timer after which
     * MSG_HIDE_PAGE_BUTTONS fades them to 30 % alpha.
     */
    private fun initPageButtons() {
        inflateViewStub(R.id.vs_page_index_layout)
        mPrevPageView = findViewById(R.id.prev_page)
        mNextPageView = findViewById(R.id.next_page)
        mIndexPageView = findViewById(R.id.page_index)
        mPageMoveView = findViewById(R.id.page_move)
        mMaxPageView = findViewById(R.id.max_page)
        mPageToolsView = findViewById(R.id.page_tools)
        mUserData?.let {
            if (it.isShowPageButtons) {
                mPageToolsView!!.show()
                sendHidePageTools()
            } else {
                mPageToolsView!!.hide()
            }
        }

        mPrevPageView!!.setOnClickListener {
            mPageToolsView?.setAlpha(1f)
            sendHidePageTools()
            goPrevPage()
        }
        mNextPageView!!.setOnClickListener {
            mPageToolsView?.setAlpha(1f)
            sendHidePageTools()
            goNextPage()
        }
        mPageMoveView?.setOnClickListener { }
        // Consumes every event. ACTION_DOWN records the pointer; any later event adds the movement
        // to the tools' position and clamps it to mWidth by mHeight. With mWidth 1920 and tools
        // 300 wide, x 1700 clamps to 1620; a negative x or y clamps to 0.
        mPageMoveView!!.setOnTouchListener { v, event ->
            mPageToolsView?.setAlpha(1f)
            val action = event.actionMasked
            // Lifting the finger restarts the fade timer; while the finger is down the fade is
            // cancelled.
            if (event.isUp()) {
                sendHidePageTools()
            } else {
                mHandle.removeMessages(MSG_HIDE_PAGE_BUTTONS)
            }
            if (action == MotionEvent.ACTION_DOWN) {
                mPrevPageMoveX = event.rawX
                mPrevPageMoveY = event.rawY
            } else {
                val dx = event.rawX - mPrevPageMoveX
                val dy = event.rawY - mPrevPageMoveY
                mPrevPageMoveX = event.rawX
                mPrevPageMoveY = event.rawY

                var x = mPageToolsView!!.x + dx
                var y = mPageToolsView!!.y + dy
                if (x + mPageToolsView!!.width > mWidth) {
                    x = (mWidth - mPageToolsView!!.width).toFloat()
                }
                if (x < 0) {
                    x = 0f
                }
                if (y + mPageToolsView!!.height > mHeight) {
                    y = (mHeight - mPageToolsView!!.height).toFloat()
                }
                if (y < 0) {
                    y = 0f
                }
                mPageToolsView!!.x = (x)
                mPageToolsView!!.y = (y)

            }
            true
        }
        mIndexPageView!!.setOnEditorActionListener { _, _, _ -> false }
        mIndexPageView!!.setSelectAllOnFocus(true)
        mIndexPageView!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Leaving the field applies the typed number, so '3' goes to index 2. A
                // non-number, or a page setPageIndex rejects, makes updatePageButtonState redraw
                // the real index.
                if (!hasFocus) {
                    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                    val str = mIndexPageView!!.text.toString()
                    try {
                        var index = Integer.parseInt(str)
                        index = index - 1
                        if (!setPageIndex(index)) {
                            updatePageButtonState()
                        }
                    } catch (ex: Exception) {
                        updatePageButtonState()
                    }

                    sendHidePageTools()
                } else {
                    mHandle.removeMessages(MSG_HIDE_PAGE_BUTTONS)
                    mPageToolsView?.setAlpha(1f);
                }
            }

        }

        updatePageButtonView()
    }

    /**
     * Opens or toggles the color popup for penView. The popup is built once with a 4-column grid
     * of preset colors, a row of the user's custom colors, a hex editor and a color panel. Every
     * call rebinds the panel and custom-row listeners to the given penView, reloads the custom row
     * from mUserData and, when colorIndex is 0 or more, applies it through setPenColorIndex.
     */
    @SuppressLint("WrongViewCast")
    private fun initPenColorPicker(penView: SvgView, colorIndex: Int) {
        if (null != mPenWidthSeekBarLayout) {
            mPenWidthSeekBarLayout!!.setVisibility(View.GONE)
        }
        if (penColorsWindow == null) {
            val inflater =
                (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            penColorsWindow = inflater.inflate(
                R.layout.mobile_pen_settings_layout,
                null
            ) as ViewGroup
            penColorsPopupWindow = PopupWindow(
                penColorsWindow,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
            )
            penColorsPopupWindow!!.isOutsideTouchable = true
            penColorsPopupWindow!!.isFocusable = true
            penColorsPopupWindow!!.isTouchable = true
            penColorsPopupWindow!!.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            penColorsPopupWindow!!.softInputMode =
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            if (penColorsWindow != null) {
                penColorsWindow!!.setClickable(true)
            }

            mColorPicker =
                if (penColorsWindow == null) null else (penColorsWindow!!.findViewById(R.id.color_picker) as RecyclerView?)
            if (mColorPicker != null) {
                mColorPicker!!.setLayoutManager(GridLayoutManager(this, 4))
            }
            val colors: IntArray? = resources.getIntArray(R.array.pen_colors)
            colorItemList = ArrayList()
            for (color in colors!!) {
                val colorItem: ColorItem = ColorItem()
                colorItem.setType(0)
                colorItem.setColor(color)
                colorItemList?.add(colorItem)
            }

            customColorText = penColorsWindow!!.findViewById(R.id.custom_color_text)
            customColorPreview = penColorsWindow!!.findViewById(R.id.custom_color_preview)

            customColorPickerView = penColorsWindow!!.findViewById(R.id.custom_add_color_panel_view)
            customColorEditView = penColorsWindow!!.findViewById(R.id.custom_add_color)
            customColorAddView = penColorsWindow!!.findViewById(R.id.color_add)
            customColorBackView = penColorsWindow!!.findViewById(R.id.back)
            customColorConfirmView = penColorsWindow!!.findViewById(R.id.confirm)

            mColorPickerView =
                penColorsWindow!!.findViewById<View>(R.id.pen_color_panel_view) as ColorPanelView
            mColorPickerAdapter = MeetColorPickerAdapter(
                this,
                R.layout.circle_color_item,
                colorItemList
            )
            mColorPicker!!.setAdapter(mColorPickerAdapter)
            // Preset tap. While a custom pen slot is active, the color goes to that slot and no
            // preset is marked. Otherwise a tap on the already active or an out-of-range position
            // is ignored; a new one becomes active and its color is set on every board, painted
            // onto each activated preset swatch and saved for that swatch.
            mColorPickerAdapter!!.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
                override fun onItemClick(parent: View, holder: RecyclerView.ViewHolder, position: Int) {
                    mColorPickerAdapter?.let {
                        if (activatedCustomPenColorIndex >= 0 && activatedCustomPenColorView != null) {
                            colorItemList?.getOrNull(position)?.let {
                                setPenColor(it.color)
                            }
                            return
                        }
                        if (position == it.activePosition || position < 0 || position >= colorItemList!!.size) return
                        it.setActivePosition(position)
                        val colorItem = colorItemList!![position]
                        if (colorItem.type == 0) {
                            val color = colorItem.color
                            it.setCurrentColor(color)
                            setPenColor(color)
                            for (penView in penColorViews) {
                                if (penView.isActivated) {
                                    setPenViewColor(penView, color)
                                    mColorPickerView!!.setEmpty()
                                    savePenColorViewColorToLocal(penView, color)
                                }
                            }
                        }
                        it.notifyDataSetChanged()
                    }
                }

                override fun onItemLongClick(
                    parent: View,
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ): Boolean {
                    return false
                }
            })

            // Custom colors are copied into ColorItems here and again at the end of every call, so
            // positions in customColorItemList match mUserData.customColors.
            customColorItemList.clear()
            for (color in mUserData!!.customColors) {
                val colorItem = ColorItem()
                colorItem.type = 0
                colorItem.color = color
                customColorItemList.add(colorItem)
            }

            customColorPickerAdapter = MeetColorPickerAdapter(
                this,
                R.layout.circle_color_item,
                customColorItemList
            )
            val customColorList = penColorsWindow!!.findViewById<RecyclerView>(R.id.custom_color_list)
            customColorList?.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
            me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(customColorList!!, 1)
            customColorList.setAdapter(customColorPickerAdapter)

            customColorText!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // The text holds hex digits without '#'. Color.parseColor takes 6 or 8 digits, and
                // the preview is forced opaque by OR-ing 0xFF000000, so '80ff0000' previews as
                // 0xFFFF0000. Anything else fails to parse and is only logged.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val color = "#$s"
                    try {
                        val customColor = android.graphics.Color.parseColor(color)
                        customColorPreview!!.setBackgroundColor(customColor)
                        val opaqueColor = customColor or -0x1000000
                        customColorPreview!!.setBackgroundColor(opaqueColor)
                    } catch (e: Exception) {
                        XLog.error("parse", e)
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
            customColorAddView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    customColorEditView?.setVisibility(View.VISIBLE)
                }
            })
            customColorBackView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    customColorEditView?.setVisibility(View.GONE)
                }
            })
            if (customColorConfirmView != null) {
                customColorConfirmView!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (customColorEditView != null) {
                            customColorEditView!!.setVisibility(View.GONE)
                        }
                        if (customColorText != null) {
                            val color = "#" + customColorText!!.getText()
                            try {
                                // The parsed color keeps any alpha the user typed; it is appended
                                // both to mUserData.customColors and to the visible row so their
                                // positions stay aligned.
                                val customColor = android.graphics.Color.parseColor(color)

                                if (mUserData != null) {
                                    mUserData!!.getCustomColors().add(customColor)

                                    val colorItem: ColorItem = ColorItem()
                                    colorItem.setType(0)
                                    colorItem.setColor(customColor)
                                    customColorItemList.add(colorItem)

                                    saveNoteUserData()

                                    if (customColorPickerAdapter != null) {
                                        customColorPickerAdapter!!.notifyDataSetChanged()
                                    }
                                }
                            } catch (e: Exception) {
                                XLog.error("parse", e)
                            }
                        }
                    }
                })
            }
            if (customColorPickerView != null) {
                customColorPickerView!!.setOnColorChangedListener(object :
                    ColorPanelView.OnColorChangedListener {
                    override fun onColorChanged(newColor: Int) {
                        // Writes the low 24 bits as six hex digits, so 0xFF12AB34 becomes
                        // '12ab34'; the text watcher then updates the preview.
                        customColorText!!.setText(
                            String.format("%06x", 0xFFFFFF and newColor),
                            TextView.BufferType.EDITABLE
                        )
                    }
                })
            }
        }
        if (mColorPickerView != null) {
            mColorPickerView!!.setOnColorChangedListener(object :
                ColorPanelView.OnColorChangedListener {
                // A panel pick is set on every board, drawn on the penView given to the latest
                // call and saved for it.
                override fun onColorChanged(newColor: Int) {
                    setPenColor(newColor)
                    setPenViewColor(penView, newColor)
                    savePenColorViewColorToLocal(penView, newColor)
                }
            })
        }
        if (customColorPickerAdapter != null) {
            customColorPickerAdapter!!.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
                override fun onItemClick(parent: View, holder: RecyclerView.ViewHolder, position: Int) {
                    val panelManager = BaseActivity.getActivatedPanelManager() ?: return
                    val selColor = customColorItemList.getOrNull(position)?.color ?: return
                    // Both colors get alpha 0xFF before comparing, so a custom color that differs
                    // from the pen color only in alpha counts as the same and is ignored.
                    if ((selColor or 0xFF000000.toInt()) == (panelManager.penColor or 0xFF000000.toInt())) {
                        return
                    }
                    // While a custom pen slot is active the tap only recolors that slot; otherwise
                    // it marks the item and applies, draws and saves the color for penView.
                    if (activatedCustomPenColorIndex >= 0 && activatedCustomPenColorView != null) {
                        setActivatedCustomPenColor(selColor)
                        setPenColor(selColor)
                        return
                    }

                    if (!inList(position, customColorItemList)) return
                    customColorPickerAdapter!!.setActivePosition(position)
                    setPenColor(selColor)
                    setPenViewColor(penView, selColor)
                    savePenColorViewColorToLocal(penView, selColor)
                }

                override fun onItemLongClick(
                    parent: View,
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ): Boolean {
                    // Long press deletes by position from both lists, which line up because both
                    // are filled from mUserData.customColors.
                    if (!inList(position, customColorItemList)) return false

                    customColorItemList.removeAt(position)
                    mUserData?.let {
                        if (inList(position, it.customColors)) {
                            it.customColors.removeAt(position)
                            saveNoteUserData()
                        }
                    }
                    customColorPickerAdapter?.notifyDataSetChanged()
                    showToast(R.string.delete_custom_pen_color)
                    return true
                }
            })

        }
        // Tapping the pen whose popup is open closes it. Otherwise the popup opens when the pen is
        // active, when mUserData is null or when the pen menu preference is on.
        var show = penView.isActivated
        if (show && penColorsPopupWindow!!.isShowing) {
            penColorsPopupWindow!!.dismiss()
        } else {
            // An already selected pen always opens the popup; another pen opens it only when the pen menu is enabled
            show = show || null == mUserData || mUserData!!.isShowPenMenu

            if (mUserData!!.isShowPenMenu) {
                val sp: SharedPreferences = sharedPreferences
                // A one-time bubble, counted under the 'guide_show_pen_color' key that
                // setPenWidthSeekBar also uses, says that tapping again shows colors. Showing it
                // also turns isShowPenMenu off for later taps.
                val showCount = sp.getInt("guide_show_pen_color", 0)
                if (showCount < 1) {
                    val textView = TextView(this@PadActivity).apply {
                        setTextColor(Color.BLACK)
                        setText(R.string.show_color_window_for_click_again)
                    }
                    val dialog = BubbleDialog(this@PadActivity)
                    dialog.setBubbleContentView(textView)
                    dialog.setClickedView(penView)
                    dialog.setPosition(BubbleDialog.Position.RIGHT)
                    dialog.show()

                    val editor = sp.edit()
                    mUserData!!.isShowPenMenu = false
                    saveNoteUserData()
                    editor.putInt("guide_show_pen_color", showCount + 1)
                    editor.commit()
                }
            }

            if (!show) {
                penColorsPopupWindow!!.dismiss()
            } else {
                var showHeight: Int
                // In landscape the popup goes to the right of the pen, two pen widths across and
                // raised by its own height. Before the first show measuredHeight is still 0, so
                // anything under 10 px is replaced by an estimate from the panel height, two color
                // rows and the spacing.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showHeight = penColorsWindow!!.measuredHeight
                    if (showHeight < 10) {
                        showHeight =
                            resources.getDimensionPixelSize(R.dimen.custom_add_color_panel_height) + resources.getDimensionPixelSize(
                                R.dimen.color_item_size
                            ) * 2 + resources.getDimensionPixelSize(R.dimen.custom_color_space)
                    }
                    penColorsPopupWindow!!.showAsDropDown(
                        penView,
                        penView.width * 2,
                        -showHeight
                    )
                } else {
                    // In portrait the popup drops below the pen, two pen heights down, with the
                    // top margin of its background removed.
                    val backView =
                        penColorsWindow!!.findViewById<View>(R.id.background_layout)
                    val layoutParams = backView.layoutParams
                    if (layoutParams is RelativeLayout.LayoutParams) {
                        layoutParams.topMargin = 0
                        backView.layoutParams = layoutParams
                    }
                    penColorsPopupWindow!!.showAsDropDown(penView, 0, penView.height * 2)
                }
            }
        }
        customColorItemList.clear()
        for (color in mUserData!!.customColors) {
            val colorItem = ColorItem()
            colorItem.type = 0
            colorItem.color = color
            customColorItemList.add(colorItem)
        }
        customColorPickerAdapter!!.notifyDataSetChanged()
        if (colorIndex >= 0) {
            setPenColorIndex(colorIndex)
        }
    }

    /**
     * Finds the three pen icons and, the first time, builds the pen settings panel: custom pen
     * color slots, three preset swatches and three width buttons. It then loads the current pen's
     * width and color and applies setPenType. The pen icons switch to pen mode and their own pen
     * type on touch-down. Preset swatch and width button listeners are bound on every call.
     */
    private fun initPenSettingView() {
        steelPenView = findViewById(R.id.steel_pen)
        markPenView = findViewById(R.id.mark_pen)
        pencilView = findViewById(R.id.pencil)
        if (mPenSettingsView == null) { // If the pen settings panel is being create.

            val penIndex = mUserData!!.penIndex
            penType = PanelManager.PenType.get(penIndex)

            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val penViewGroup = inflater.inflate(R.layout.mobile_pen_settings, null) as ViewGroup
            mPenSettingsView = penViewGroup

            val customColorAddBtn = penViewGroup.findViewById<View?>(R.id.custom_color_add)
            val customPenColorItems: MutableList<ColorItem?> =
                ArrayList<ColorItem?>()

            // Custom pen slots are stored in mUserData.customPenColors and drawn with alpha forced
            // to 0xFF.
            if (mUserData != null) {
                for (color in mUserData!!.customPenColors) {
                    val item = ColorItem()
                    item.type = 0
                    item.color = color or 0xff000000L.toInt()
                    customPenColorItems.add(item)
                }
            }

            val customPenColorAdapter = CircleColorAdapter(
                applicationContext,
                R.layout.custom_pen_color_item,
                customPenColorItems
            )
            if (customColorAddBtn != null) {
                customColorAddBtn.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (!checkProFeature(R.string.more_pen_color)) {
                            return
                        }

                        // A new slot starts as -0x1, opaque white, when NoteHelper.isEnabled() is
                        // true, otherwise as 0xff313131.
                        val color: Int = if (NoteHelper.isEnabled()) -0x1 else 0xff313131L.toInt()

                        if (mUserData != null) {
                            mUserData!!.customPenColors.add(color)
                            val item = ColorItem()
                            item.type = 0
                            item.color = color or 0xff000000L.toInt()
                            customPenColorItems.add(item)

                            val sharedPreferences = this@PadActivity.sharedPreferences
                            val count = sharedPreferences.getInt("guide_long_delete_color", 0)
                            if (count < 1) {
                                // Show a one-time hint that a long press deletes a custom color.
                                val label = TextView(this@PadActivity)
                                label.setTextColor(Color.BLACK)
                                label.setText(R.string.long_pressed_for_delete_color)

                                val dialog: BubbleDialog?
                                dialog = BubbleDialog(this@PadActivity)
                                dialog.setBubbleContentView(label)
                                dialog.setClickedView(customColorAddBtn)

                                if (isLandscape()) {
                                    dialog.setPosition(BubbleDialog.Position.RIGHT)
                                } else {
                                    dialog.setPosition(BubbleDialog.Position.BOTTOM)
                                }

                                dialog.show()

                                val editor = sharedPreferences.edit()
                                editor.putInt("guide_long_delete_color", count + 1)
                                // Commit immediately to make sure that it only shows once.
                                editor.commit()
                            }
                        }
                        saveNoteUserData()
                        customPenColorAdapter.notifyItemInserted(customPenColorItems.size - 1)
                    }
                })
            }

            val customColorListView =
                penViewGroup.findViewById<View?>(R.id.custom_color_list) as RecyclerView
            if (isLandscape()) {
                customColorListView.layoutManager = LinearLayoutManager(
                    this.getApplicationContext(),
                    LinearLayoutManager.VERTICAL, false
                )
            } else {
                customColorListView.layoutManager =
                    LinearLayoutManager(
                        this.getApplicationContext(),
                        LinearLayoutManager.HORIZONTAL, false
                    )
            }

            customColorListView.adapter = customPenColorAdapter

            Utils.runInUIThread(500, object : io.reactivex.functions.Consumer<Any?> {
                override fun accept(o: Any?) {
                    // Scroll the toolbars back to their start.
                    val scrollView = findViewById<ScrollView>(R.id.vertical_bar)
                    if (scrollView != null) {
                        if (scrollView.scrollY != 0) {
                            scrollView.scrollTo(0, 0)
                        }
                    }

                    val horizontalScrollView = findViewById<HorizontalScrollView>(R.id.bar_2)
                    if (horizontalScrollView != null) {
                        if (horizontalScrollView.scrollX != 0) {
                            horizontalScrollView.scrollTo(0, 0)
                        }
                    }
                }
            })

            customPenColorAdapter.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
                // Tapping a slot opens the color popup for it without a preset index, selects the
                // matching preset, makes it the active custom slot and sets its color on every
                // board. Preset swatches are deactivated so only the slot shows as chosen; indexes
                // outside customPenColors are ignored.
                override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, i: Int) {
                    val customPenColors = mUserData!!.customPenColors
                    if (!inList(i, customPenColors)) return

                    val color = mUserData!!.customPenColors[i]

                    val svgView = view as SvgView
                    initPenColorPicker(svgView, -1)
                    setColorPickerSelect(svgView)
                    activatedCustomPenColorView?.isActivated = false

                    activatedCustomPenColorView = svgView
                    activatedCustomPenColorIndex = i
                    setActivatedCustomPenColor(color)
                    setPenColor(color)

                    for (childView in penColorViews) {
                        childView.isActivated = false
                    }
                    svgView.isActivated = true
                }

                override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, i: Int): Boolean {
                    // Deleting a slot removes the stored color and the list item at the same
                    // index; both lists are filled in the same order.
                    Utils.runInUIThread(object : io.reactivex.functions.Consumer<Any?> {
                        override fun accept(o: Any?) {
                            if (mUserData != null && inList(i, mUserData!!.customPenColors)) {
                                mUserData!!.customPenColors.removeAt(i)
                                saveNoteUserData()
                                customPenColorItems.removeAt(i)
                                customPenColorAdapter.notifyItemRemoved(i)
                            }
                        }
                    })
                    return true
                }
            })

            // The three preset pen colors.
            val penColor1 = mPenSettingsView!!.findViewById<View?>(R.id.pen_color1) as SvgView
            val penColor2 = mPenSettingsView!!.findViewById<View?>(R.id.pen_color2) as SvgView
            val penColor3 = mPenSettingsView!!.findViewById<View?>(R.id.pen_color3) as SvgView
            penColorViews.add(penColor1)
            penColorViews.add(penColor2)
            penColorViews.add(penColor3)

            penLargeView = mPenSettingsView!!.findViewById<View?>(R.id.pen_large) as SvgView
            penMediumView = mPenSettingsView!!.findViewById<View?>(R.id.pen_medium) as SvgView
            penSmallView = mPenSettingsView!!.findViewById<View?>(R.id.pen_small) as SvgView
            // Everything the calls below touch, including penColorViews[0..2] and the three width
            // views, must be found before this point.
            contentView!!.addView(mPenSettingsView)

            setPenColorViewColor()
            setPenWidthViewSize()
            setPenColorViewSelected()
            setPenWidthViewSelected()

            val pen = mUserData!!.getPen(penType)
            setPenWidth(pen.width)
            setPenColor(pen.color)
            setPenType(penType)

            // The pen icons consume every touch and act only on ACTION_DOWN, so their empty click
            // listeners never fire. Any touch drops the custom slot selection; pen mode is set
            // before the pen type.
            steelPenView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    activatedCustomPenColorIndex = -1
                    activatedCustomPenColorView?.isActivated = false

                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            setPanelMode(PanelManager.MODE_PAINT)
                            setPenType(PanelManager.PenType.TYPE_STEEL_PEN)
                        }
                    }
                    return true
                }
            })
            steelPenView!!.setOnClickListener { }

            markPenView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    activatedCustomPenColorIndex = -1
                    activatedCustomPenColorView?.isActivated = false

                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            setPanelMode(PanelManager.MODE_PAINT)
                            setPenType(PanelManager.PenType.TYPE_NITE_WRITER)
                        }
                    }
                    return true
                }
            })
            markPenView!!.setOnClickListener { }

            pencilView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    activatedCustomPenColorIndex = -1
                    activatedCustomPenColorView?.isActivated = false

                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            setPanelMode(PanelManager.MODE_PAINT)
                            setPenType(PanelManager.PenType.TYPE_BRUSH)
                        }
                    }
                    return true
                }
            })
            pencilView!!.setOnClickListener { }
        }

        // Pen color listener.
        for (i in 0 until penColorViews.size) {
            // Tapping a preset swatch drops any custom slot, opens the color popup for that swatch
            // with its index, selects the matching preset, sets the swatch's color on every board
            // and highlights it.
            val colorIndex = i
            val penView = penColorViews[i]
            penView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    activatedCustomPenColorView?.isActivated = false
                    activatedCustomPenColorIndex = -1

                    initPenColorPicker(penColorViews[colorIndex], colorIndex)
                    setColorPickerSelect(penColorViews[colorIndex])
                    setPenColor(getPenViewColor(penColorViews[colorIndex]))

                    setPenColorViewStroke(colorIndex)
                }
            })
        }

        // The width buttons map large, medium and small to width indexes 2, 1 and 0, then show the
        // seek bar for the chosen one.
        if (penLargeView != null) {
            penLargeView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setPenWidthIndex(2)
                    setPenWidthSeekBar(penLargeView!!)
                    setPenWidthViewStroke(penLargeView!!)
                }
            })
        }

        if (penMediumView != null) {
            penMediumView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setPenWidthIndex(1)
                    setPenWidthSeekBar(penMediumView!!)
                    setPenWidthViewStroke(penMediumView!!)
                }
            })
        }

        if (penSmallView != null) {
            penSmallView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setPenWidthIndex(0)
                    setPenWidthSeekBar(penSmallView!!)
                    setPenWidthViewStroke(penSmallView!!)
                }
            })
        }
    }

    private fun initPreviewPageToolbar() {
        mPageButton = findViewById(R.id.open_preview)
        mPageButton!!.setOnClickListener(com.obtenor.draw.PreviewToolbarClickListener(this))
    }

    private fun initSendEmail() {
        exportMenu!!.findViewById<View>(R.id.mail_to_layout)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    sendByEmail()
                }
            })
    }

    /**
     * Builds the shape list once and binds the shape button. shapeIds and shapeTypes are parallel,
     * so the circle icon at position 5 selects sub-mode 1. Every board starts with shapeTypes[0],
     * 4, the line icon's sub-mode. The list runs horizontally on a portrait screen and vertically
     * in landscape.
     */
    private fun initShapeView() {
        if (mShapeListView == null) {
            mShapeListView = (getSystemService(
                LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater).inflate(
                R.layout.shape_list_layout, null
            ) as ViewGroup
            mShapeList = mShapeListView!!.findViewById(R.id.shape_list_view)
            shapePenView = mShapeListView!!.findViewById<SvgView>(R.id.pen)
            shapeIds = intArrayOf(
                R.drawable.ic_shape_line,
                R.drawable.ic_shape_dash_line,
                R.drawable.ic_shape_arrow,
                R.drawable.ic_shape_both_arrow,
                R.drawable.ic_shape_rectangle,
                R.drawable.ic_shape_circle,
                R.drawable.ic_pentagram,
                R.drawable.ic_shape_triangle,
                R.drawable.ic_shape_right_triangle,
                R.drawable.ic_shape_cube,
                R.drawable.ic_shape_sphere,
                R.drawable.ic_shape_cylinder,
                R.drawable.ic_shape_cone,
                R.drawable.ic_shape_triangular_prism,
                R.drawable.ic_shape_triangular_pyramid,
                R.drawable.ic_shape_pyramid,
                R.drawable.ic_shape_half_sphere
            )
            // 与 shapeIds 一一对应的图形子模式
            shapeTypes = intArrayOf(
                4, 5, 6,
                7, 0, 1,
                20, 2, 3,
                13, 10, 8, 12,
                15, 16,
                17, 9
            )
            contentView!!.addView(mShapeListView)
            mShapeListView?.visibility = View.GONE
            for (target in BaseActivity.getPanelManagers()) {
                target!!.setSubMode(shapeTypes!![0])
            }
            shapePenView?.setOnClickListener { _: View? ->
                initShapePenColorPicker(this, shapePenView!!)       //初始化笔画颜色选择器
            }
        }

        //图形按钮
        mShapeButton!!.setOnClickListener { _: View? ->
            mShapeListView!!.visibility = View.VISIBLE      //显示图形列表
            setPanelMode(PanelManager.MODE_DRAW_SHAPE)       //设置面板模式
            val penManager = BaseActivity.getActivatedPanelManager()
            if (penManager != null) {
                // Shapes cap the width at penWidthToPixel(5.0f), 5 times density. With a display
                // density of 2.0, density is 2.0 / 1.7, about 1.18, so wider pens drop to about
                // 5.9 px.
                if (penManager.penWidth > penWidthToPixel(5.0f)) {
                    penManager.penWidth = penWidthToPixel(5.0f)
                }
            }

            if (mPenSettingsView != null) {
                mPenSettingsView!!.visibility = View.GONE
            }
            if (eraseBox != null) {
                eraseBox!!.hide()
            }
        }
        //生成图形列表数据
        val data: MutableList<ShapeAdapter.ShapeData> = ArrayList()
        for (i in shapeIds!!.indices) {
            val shapeData = ShapeAdapter.ShapeData()
            shapeData.shapeId = shapeIds!![i]
            shapeData.shapeType = shapeTypes!![i]
            data.add(shapeData)
        }
        //根据屏幕方向设置layout管理器
        val layoutManager = LinearLayoutManager(this)
        if (isVerticalScreen) {
            layoutManager.orientation = RecyclerView.HORIZONTAL
        } else {
            layoutManager.orientation = RecyclerView.VERTICAL
        }
        mShapeList!!.layoutManager = layoutManager
        val shapeAdapter = ShapeAdapter(this, data)
        mShapeList!!.adapter = shapeAdapter
        //设置item间隔
        mShapeList!!.addItemDecoration(
            BothSpaceItemDecoration(
                resources
                    .getDimensionPixelSize(R.dimen.default_padding_x2)
            )
        )
        //图形item的监听
        shapeAdapter.setOnItemClickListener(object : ShapeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // A tap sets every board to the shape's sub-mode, not only the activated one, then
                // highlights the item.
                setPanelMode(PanelManager.MODE_DRAW_SHAPE)
                for (target in BaseActivity.getPanelManagers()) {
                    target!!.setSubMode(shapeTypes!![position])             //设置笔画图形模式submode
                }
                shapeAdapter.setActivePosition(position)                    //设置选中位置
                shapeAdapter.notifyDataSetChanged()                         //更新adapter
            }
        })
    }

    /**
     * Wires the main toolbar and board area; it needs mRoot, drawBoard0 and mUserData from
     * onCreate. It finds the toolbar views, makes sure a board manager exists, then, once
     * contentView is found, builds the pen, shape, export, preview, more and erase panels in that
     * order. Finally it sets pen mode, calls insertNote, and sets up the split line, dragging
     * notes into a board and the activated-board listener.
     */
    internal fun initView() {
        tvNoteName = findViewById<View>(R.id.note_name) as TextView
        mClient = OkHttpClient.Builder().build()
        penLayout = findViewById(R.id.pen_layout)

        findViewById<View>(R.id.left_menu_view).setOnClickListener(SideMenuClickListener(this))

        cornellView = findViewById(R.id.cornell)
        updateCornellButton()
        // Cornell cover is a pro feature. The new state is the opposite of the activated board's
        // and is applied to every board, with the icon to match.
        cornellView?.setOnClickListener {
            if (!checkProFeature(R.string.cornel_cover)) {
                return@setOnClickListener
            }
            BaseActivity.getActivatedPanelManager()?.let {
                val coverEnabled = !it.isEnableAssistCover
                for (p in BaseActivity.getPanelManagers()) {
                    p.isEnableAssistCover = coverEnabled
                }

                if (coverEnabled) {
                    cornellView?.setVectorDrawable(R.drawable.ic_cornell_cover)
                } else {
                    cornellView?.setVectorDrawable(R.drawable.ic_cornell_normal)
                }
            }
        }

        val addPage = findViewById<View>(R.id.add_page)
        addPage.setOnClickListener { v: View -> onAddPage(v) }
        addPage.setOnLongClickListener { v: View -> onLongAddPage(v) }

        mEditSuccess = findViewById(R.id.edit_success)
        // Leaves template editing on a background thread and returns to the board's last note when
        // lastNotePath is a note path, otherwise to the path saved in mUserData.
        mEditSuccess!!.setOnClickListener {
            BaseActivity.getActivatedPanelManager()?.let { p ->
                showLoading()
                Utils.runInNewThread(object : Consumer<Any> {

                    override fun accept(o: Any) {
                        try {
                            val notePath =
                                if (PanelManager.isNotePath(p.lastNotePath)) p.lastNotePath else mUserData!!.path
                            XLog.dbg("exit template ${p.exitTemplateEditingMode(notePath, true)}")
                        } catch (e: Exception) {
                            XLog.error("exit template", e)
                        } finally {
                            Utils.runInUIThread(object : Consumer<Any> {
                                override fun accept(o: Any) {
                                    dismissLoading()
                                }
                            })
                        }

                    }
                })
            }

        }

        val undoView = findViewById<SvgView>(R.id.undo_board)
        val redoView = findViewById<SvgView>(R.id.redo_board)
        mUndoView = undoView
        mRedoView = redoView
        undoView.setOnClickListener(UndoClickListener)
        mRedoView!!.setOnClickListener(RedoClickListener)
        initShrinkTool(this)

        mSelection = findViewById(R.id.selection)
        menuItemList.add(mSelection!!)
        mSelection!!.setOnClickListener { _: View -> setPanelMode(PanelManager.MODE_SELECTION) }

        mPasteView = findViewById(R.id.paste)
        mPaste2View = findViewById(R.id.paste2)
        val pasteClickListener = PasteClickListener()
        mPasteView!!.setOnClickListener(pasteClickListener)
        mPaste2View?.setOnClickListener(pasteClickListener)

        mLinkView = findViewById(R.id.link)
        mLink2View = findViewById(R.id.link2)
        // Either link button pastes the pending link into the activated board and then hides both.
        val linkClickListener = View.OnClickListener {
            val p = BaseActivity.getActivatedPanelManager()
            p?.pasteLink()
            mLinkView?.hide()
            mLink2View?.hide()
        }
        mLinkView?.setOnClickListener(linkClickListener)
        mLink2View?.setOnClickListener(linkClickListener)

        val pref = sharedPreferences
        // A stored 'lock' of true disables moving and scaling on every board, and the lock icon
        // shows it as activated.
        val enableMoveAndScale = pref.getBoolean("lock", false)
        val lock = findViewById<View>(R.id.lock) as SvgView
        lock.isActivated = enableMoveAndScale

        // A manager bound to drawBoard0 is created only if none is activated yet; onCreate
        // normally activates one already.
        if (BaseActivity.getActivatedPanelManager() == null) {
            val pManager = newPanelManager()
            boardManager.addPanelManager(pManager, drawBoard0)
            initPanelManager(this, pManager, drawBoard0)
        }

        for (p in BaseActivity.getPanelManagers()) {
            p.enableMoveAndScale(!enableMoveAndScale)
        }

        lock.setOnClickListener(MoveScaleLockToggleListener(lock, pref))

        fullScreenView = findViewById<View>(R.id.fullscreen) as SvgView
        if (mUserData == null) {
            updateFullScreenState()
        } else {
            showFullScreen(this, true)
        }

        fullScreenView?.setOnClickListener {
            val isFS = isFullScreen()
            showFullScreen(this@PadActivity, !isFS)
        }

        // Shows the paste buttons when something was copied, returning at once while the base
        // class's loading is null. The second paste button appears only when the toolbar is not
        // hidden, and never while mUserData is null.
        PanelManager.setOnCopyListener { hasCopy ->
            if (loading == null) {
                return@setOnCopyListener
            }

            if (hasCopy) {
                mPasteView?.let {
                    it.show()
                    it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                }
                if (mUserData?.isHideToolBar == false) {
                    mPaste2View?.let {
                        it.show()
                        it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                    }
                }
            }
        }

        // The link buttons follow the same rule as paste, and both are hidden when the link goes
        // away.
        PanelManager.setOnLinkListener { hasLink ->
            if (hasLink) {
                mLinkView?.let {
                    it.show()
                    it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                }
                if (mUserData?.isHideToolBar == false) {
                    mLink2View?.let {
                        it.show()
                        it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                    }
                }
            } else {
                mLinkView?.hide()
                mLink2View?.hide()
            }
        }

        mSaveButton = findViewById(R.id.note_save)
        mSaveButton!!.setOnClickListener { _: View ->
            BaseActivity.getActivatedPanelManager()?.let {
                // Allows up to 300000 ms, five minutes, of loading; the result toast and the
                // dismissal run on the UI thread.
                showLoading(300000)
                Utils.runInNewThread(object : Consumer<Any> {
                    override fun accept(o: Any) {
                        try {
                            val success = it.saveNote()
                            Utils.runInUIThread(object : Consumer<Any> {
                                override fun accept(o: Any) {
                                    if (success) {
                                        showToast(R.string.save_note_successs)
                                    } else {
                                        showToast(R.string.save_note_fail)
                                    }
                                    dismissLoading()
                                }
                            })
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Utils.runInUIThread(object : Consumer<Any> {
                                override fun accept(o: Any) {
                                    dismissLoading()
                                }
                            })

                        }
                    }
                })
            }
        }
        mShapeButton = findViewById(R.id.shape)
        menuItemList.add(mShapeButton!!)
        mTextButton = findViewById(R.id.text)
        menuItemList.add(mTextButton!!)
        mTextButton!!.setOnClickListener { setPanelMode(PanelManager.MODE_DRAW_TEXT) }

        eraseView = findViewById<View>(R.id.clean_board) as SvgView
        menuItemList.add(eraseView!!)
        val f = File(PICTURE_DIR)
        f.mkdirs()

        // Assigned before the init calls below, which add their panels to it.
        contentView = findViewById<View>(R.id.content_view) as FrameLayout

        initPenSettingView()
        initShapeView()
        initExportView()

        initPreviewPageToolbar()
        initMoreFunctionWindow()
        initEraseWindow()

        initLeftMenuView()

        changeNoteTile()

        showUpdateContent()

        // Undo and redo start disabled until updateUndoRedoButtons runs after an action.
        undoView.isEnabled = false
        redoView.isEnabled = false

        setPanelMode(PanelManager.MODE_PAINT)

        insertNote(this, false)

        PanelUtils.init()

        // The pen settings and scale info stubs are inflated 500 ms later.
        mRoot!!.postDelayed({ initViewStub() }, 500)

        initPageButtons()

        // After recreation, the web search saved in onSaveInstanceState is reopened at its saved
        // address.
        if (webSearchShow) {
            webSearchUrl?.let { url ->
                webSearch()
                webSearch?.post(LoadUrlRunnable(url, this))
            }
        }

        // Split Line
        val splitLine = findViewById<SvgView>(R.id.split_line)
        // Dragging the split line resizes the two boards. Touch-down stops drawing on every board
        // and shrinks the line icon; moves add the pointer delta to the line's left margin in
        // landscape or top margin in portrait; touch-up resumes drawing and restores the icon
        // after 100 ms. The handler consumes every event.
        splitLine.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.isUp()) {
                for (p in BaseActivity.getPanelManagers()) {
                    p.stop = false
                }

                Utils.runInUIThread(100, object : Consumer<Any> {
                    override fun accept(o: Any) {
                        for (path in splitLine.findAllRichPaths()) {
                            path.setPivotToCenter(true)
                            val animator = com.richpathanimator.RichPathAnimator.animate(path)
                            animator.scale(1.0f)
                            animator.duration(100L)
                            animator.start()
                        }
                    }
                })
            }

            if (event.isDown()) {
                splitLineDown = if (isLandscape()) event.rawX else event.rawY
                for (p in BaseActivity.getPanelManagers()) {
                    p.stop = true
                }

                for (path in splitLine.findAllRichPaths()) {
                    path.setPivotToCenter(true)
                    val animator = com.richpathanimator.RichPathAnimator.animate(path)
                    animator.scale(0.8f)
                    animator.duration(100L)
                    animator.start()
                }

            } else {
                val params = splitLine.layoutParams as RelativeLayout.LayoutParams
                if (isLandscape()) {
                    var ml = (event.rawX - splitLineDown).toInt()
                    splitLineDown = event.rawX
                    // An up with no movement still moves the margin by 1 px. The left margin stays
                    // at least mobile_menu_height + 1 and the top margin at least 1.
                    if (event.isUp() && ml == 0) {
                        ml = 1
                    }
                    params.leftMargin += ml
                    if (params.leftMargin < resources.getDimensionPixelSize(R.dimen.mobile_menu_height) + 1) {
                        params.leftMargin = resources.getDimensionPixelSize(R.dimen.mobile_menu_height) + 1
                    }
                } else {
                    var mt = (event.rawY - splitLineDown).toInt()
                    splitLineDown = event.rawY
                    if (event.isUp() && mt == 0) {
                        mt = 1
                    }
                    params.topMargin += mt
                    if (params.topMargin < 1) {
                        params.topMargin = 1
                    }
                }

                // On release, a board thinner than two menu icons is closed: with a 48 px icon
                // that is under 96 px, and drawBoard0 is checked first. 30 ms later both boards
                // check their managers' sizes.
                if (event.isUp()) {
                    drawBoard1.alpha = 1.0f
                    drawBoard0.alpha = 1.0f

                    val size = 2 * resources.getDimensionPixelSize(R.dimen.menu_icon_sise)
                    val w = if (isLandscape()) drawBoard0.width else drawBoard0.height
                    val w1 = if (isLandscape()) drawBoard1.width else drawBoard1.height

                    if (w<size) {
                        closeStartWindow()
                    } else if(w1<size){
                        closeEndWindow()
                    }
                    Utils.runInUIThread(30,object :Consumer<Any>{
                        override fun accept(o: Any) {
                            checkBoardPanelManagerSize(drawBoard0);
                            checkBoardPanelManagerSize(drawBoard1);
                        }
                    })

                } else {
                    // While dragging, a board below that threshold is dimmed to alpha 0.3, since
                    // releasing there will close it.
                    val size = 2 * resources.getDimensionPixelSize(R.dimen.menu_icon_sise)

                    val w = if (isLandscape()) drawBoard0.width else drawBoard0.height
                    val w1 = if (isLandscape()) drawBoard1.width else drawBoard1.height

                    if (w < size) {
                        drawBoard0.alpha = 0.3f
                    } else {
                        drawBoard0.alpha = 1.0f
                    }

                    if (w1 < size) {
                        drawBoard1.alpha = 0.3f
                    } else {
                        drawBoard1.alpha = 1.0f
                    }

                }

                splitLine.layoutParams = params
            }
            true
        }

        val layout = findViewById<ViewGroup>(R.id.board_layout)
        val pmc = BaseActivity.getPanelManagers().size

        val activatedBorder = findViewById<View>(R.id.activate_boarder)
        val borderWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
        mWidth = mRoot!!.width
        mHeight = mRoot!!.height
        // The drag helper is created once per activity with the board manager.
        if (notePagesItemHelperCallback == null) {
            notePagesItemHelperCallback = ItemHelperCallback(boardManager)
        }
        // While a note file from the notes or history list is dragged past the list's right edge,
        // the shadow border marks the board half, or split side, under the finger; inside the list
        // the plain border returns to the activated board. Items that are not note paths are
        // ignored, and the first event remembers the dragged path.
        notePagesItemHelperCallback?.setDrawListener(object : ItemHelperCallback.DragListener {
            override fun onDragging(x: Float, y: Float, position: Int, isFirst: Boolean) {
                if (notePageAdapater != null && (pageMenuMode == PadActivity.PageMenuMode.notes || pageMenuMode == PadActivity.PageMenuMode.history)) {
                    val path = notePageAdapater!!.getItem(position)
                    if (!PanelManager.isNotePath(path)) {
                        return
                    }

                    if (isFirst) {
                        dragingNotePath = path
                    }

                    if (x > pagePreviewList.width) {
                        val params = activatedBorder.layoutParams as RelativeLayout.LayoutParams
                        params.removeRule(RelativeLayout.ALIGN_RIGHT)
                        params.removeRule(RelativeLayout.ALIGN_LEFT)
                        params.removeRule(RelativeLayout.ALIGN_TOP)
                        params.removeRule(RelativeLayout.ALIGN_BOTTOM)
                        if (isLandscape()) {
                            // With one board the target splits at the middle of the layout; with
                            // two it splits at the line's left margin and the right side takes
                            // drawBoard1's width.
                            var l = layout.width / 2
                            if (BaseActivity.getPanelManagers().size == 2) {
                                val lineParams = splitLine.layoutParams as RelativeLayout.LayoutParams?
                                if (lineParams != null) {
                                    l = lineParams.leftMargin
                                }
                            }
                            if (x < l) {
                                activatedBorder.show()
                                params.width = l
                                params.leftMargin = 0
                            } else {
                                activatedBorder.show()
                                params.leftMargin = l + resources.getDimensionPixelSize(R.dimen.split_window_line_width)
                                if (BaseActivity.getPanelManagers().size == 2) {
                                    params.width = drawBoard1.width
                                } else {
                                    params.width = l
                                }
                            }
                        } else {

                            var b = layout.height / 2
                            if (BaseActivity.getPanelManagers().size == 2) {
                                val lineParams = splitLine.layoutParams as RelativeLayout.LayoutParams?
                                if (lineParams != null) {
                                    b = lineParams.topMargin
                                }
                            }

                            // y is measured within the preview list, so it is shifted by the
                            // height difference into layout coordinates. For example, with a
                            // layout of 2000, one board, a list of 600 and y of 100, my is 1100,
                            // which falls in the lower half.
                            val my = y + (layout.height - pagePreviewList.height)
                            if (my < b) {
                                activatedBorder.show()
                                params.height = b
                                params.topMargin = 0
                            } else {
                                activatedBorder.show()
                                params.topMargin = b + resources.getDimensionPixelSize(R.dimen.split_window_line_width)
                                if (BaseActivity.getPanelManagers().size == 2) {
                                    params.height = drawBoard1.height
                                } else {
                                    params.height = b
                                }
                            }
                        }
                        activatedBorder.setBackgroundResource(R.drawable.rect_shadow)
                        activatedBorder.layoutParams = params
                    } else {
                        activatedBorder.setBackgroundResource(R.drawable.rect_border)
                        setupActivatedBoader()
                    }
                }

            }

            // Dropping outside the list opens the dragged note in a split window; flag true means
            // the left or top side, judged against the middle or, with two boards, the split line.
            // If nothing opened, the border goes back to the activated board.
            override fun onDropped(x: Float, y: Float, position: Int) {
                if (notePageAdapater != null && (pageMenuMode == PadActivity.PageMenuMode.notes || pageMenuMode == PadActivity.PageMenuMode.history)) {
                    Utils.runInUIThread(20,object :Consumer<Any>{
                        override fun accept(o: Any) {
                            activatedBorder.setBackgroundResource(R.drawable.rect_border)
                        }

                    })
                    val path = dragingNotePath
                    if (!PanelManager.isNotePath(path)) {
                        return
                    }

                    var flag = false
                    if (x > pagePreviewList.width) {
                        if(isLandscape()){
                            flag = x < layout.width / 2
                            if (BaseActivity.getPanelManagers().size >= 2) {
                                val lineParams = splitLine.layoutParams as RelativeLayout.LayoutParams
                                flag = x < lineParams.leftMargin
                            }
                        }else{
                            flag = y<layout.height / 2
                            if (BaseActivity.getPanelManagers().size >= 2) {
                                val lineParams = splitLine.layoutParams as RelativeLayout.LayoutParams
                                flag = y < lineParams.topMargin
                            }
                        }
                        flag=openNoteInSplitWindow(path!!, flag);
                        XLog.dbg("result: $flag")
                    }
                    if (!flag) {
                        setupActivatedBoader()
                    }
                }
            }

        })

        // Swapping boards needs two managers.
        findViewById<View>(R.id.exchange_board).setOnClickListener {
            if(BaseActivity.getPanelManagers().size<=1){
                return@setOnClickListener
            }
            switchBoards()
            setupBoardParams();
        }

        setOnPanelManagerEvent(object :BaseActivity.OnPanelManagerEvent{
            // When another board becomes active, in notes mode the list moves to that note's
            // folder; otherwise it follows its pages. drawBoard0 fills the area when there is one
            // board, or with two ends at the split line less the border width; then the active
            // border, page menu and view info are refreshed.
            override fun onActivatedChanged(panelManager: PanelManager) {
                Utils.runInUIThread(object:Consumer<Any>{
                    override fun accept(o: Any) {
                        if (pageMenuMode == PageMenuMode.notes) {
                            notePageAdapater?.let {
                                val parentPath = FileUtils.getParentPath(panelManager.notePath)
                                it.currentPath = parentPath
                                it.updateNoteFiles()
                                setNavPath(FileUtils.getParentPath(panelManager.notePath));
                            }
                        }else{
                            notePageAdapater?.notifyPageChanged();
                        }
                        updateViewsInfo();
                        if (BaseActivity.getPanelManagers().size<=1){
                            val params = drawBoard0.layoutParams as RelativeLayout.LayoutParams
                            params.removeRule(RelativeLayout.ALIGN_RIGHT)
                            params.removeRule(RelativeLayout.ALIGN_BOTTOM)
                            params.rightMargin = 0
                            params.bottomMargin=0
                            drawBoard0.layoutParams = params
                        } else{
                            splitLine.show()
                            val params = drawBoard0.layoutParams as RelativeLayout.LayoutParams
                            if(isLandscape()) {
                                params.addRule(RelativeLayout.ALIGN_RIGHT, splitLine.id)
                                params.rightMargin=borderWidth
                            }else {
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, splitLine.id)
                                params.bottomMargin=borderWidth
                            }
                            drawBoard0.layoutParams = params

                            activatedBorder.setBackgroundResource(R.drawable.rect_border)
                        }
                        setupActivatedBoader();
                        updatePageMenuBar();
                    }
                })
            }

            override fun onRemoved(manager: PanelManager) {

            }
        })

        // With two managers already present, re-activating the current one runs the layout above
        // once at start.
        if(BaseActivity.getPanelManagers().size>1){
            setActivatedPanelManager(BaseActivity.getActivatedPanelManager(),true);
        }

        // The toolbar starts in the state for the activated board's work mode.
        BaseActivity.getActivatedPanelManager()?.let {
            refreshWorkMode(it,it.workMode)
        }
    }

    private fun initViewStub() {
        inflateViewStub(R.id.vs_pen_settings)
        inflateViewStub(R.id.vs_scale_info_layout)
    }

    /**
     * Opens the file picker for office documents; the chosen file returns as ACTIVITY_RESULT_FILE,
     * and select_items 32 is passed as is.
     */
    private fun insertOffice() {
        mMoreWindow!!.dismiss()
        try {
            val intent = Intent()
            intent.component = ComponentName(this, MobileFileSelectActivity::class.java)
            intent.putExtra("select_items", 32)
            startActivityForResult(intent, ACTIVITY_RESULT_FILE)
        } catch (ex: Exception) {
            XLog.error("Cannot get pdf: " + Utils.getStackTrace(ex))
        }

    }

    private fun isPageMenuShowingPages(): Boolean {
        return pageMenuMode == PageMenuMode.pageList || pageMenuMode == PageMenuMode.pageExtend
    }

    /**
     * Returns 1 when the device counts as signed, else 0. Without PaintView acceleration it relies
     * on local evidence: a stored 'noteSigned' preference, a sign file checked by PanelUtils
     * against the current MAC, or a flag file older than 32 hours, which then sets the preference.
     * Any error falls back to the preference alone. With acceleration it asks PaintView and, if
     * not signed, signs with the first '~'-separated part of PaintView.getInfo() and asks again.
     */
    private fun isSigned(): Int {
        if (!PaintView.isAccelerate()) {
            var signFile: String? = null
            try {
                val file = File(SIGN_FILE)
                val flagFile = File(FLAG_FILE)
                if (file.exists()) {
                    signFile = Utils.readFromFile(SIGN_FILE)
                }
                if (signFile != null) {
                    var currentMac: String? = getMac("wlan0")
                    if (currentMac == null || currentMac.isEmpty()) {
                        currentMac = restoreMac()
                    }
                    XLog.dbg("mac: $currentMac")
                    if (sharedPreferences!!.getBoolean("noteSigned", false)) {
                        PanelUtils.valid()
                        return 1
                    }
                    XLog.dbg("not acc: " + PanelUtils.notacc(signFile, currentMac))
                    val ret = if (PanelUtils.isValid()) 1 else 0
                    if (ret == 1) saveMac(currentMac, true)
                    return ret
                } else {
                    if (sharedPreferences!!.getBoolean("noteSigned", false)) {
                        PanelUtils.valid()
                        return 1
                    }

                    if (flagFile.exists()) {
                        // 1000 * 60 * 60 * 32 ms is 32 hours since the flag file was last
                        // modified.
                        if (Utils.currentTime() - flagFile.lastModified() > 1000 * 60 * 60 * 32) {
                            PanelUtils.valid()
                            val editor = sharedPreferences!!.edit()
                            editor.putBoolean("noteSigned", true)
                            editor.commit()
                            return 1
                        }
                    }
                }
            } catch (ignore: Exception) {
                if (sharedPreferences!!.getBoolean("noteSigned", false)) {
                    PanelUtils.valid()
                    return 1
                }
            }

            return 0
        } else {
            val ret = PaintView.isSigned()
            if (ret == 1) return ret
            if (getMac("wlan0") == null) {
                try {
                    Utils.readFromFile("/sys/class/net/wlan0/address")
                } catch (e: Exception) {
                    // file io exception
                }

            }
            val info = PaintView.getInfo()
            val infos = info.split("~".toRegex()).toTypedArray()
            if (infos.size < 1) {
                return 0
            }

            sign(infos[0], getCustomerName())
            return PaintView.isSigned()
        }
    }

    /**
     * Joins a room through the activated board's net manager, creating the shared rtcView on first
     * use. The display name is the signed-in nickname, or the invite code and customer name joined
     * by '_', so invite '123' gives '123_pad'. On success the pen color is announced through
     * notifyPenColorChange; each failure shows its own toast.
     */
    private fun joinMeeting(inviteCode: String, passwd: String) {
        if (!Utils.isNetworkAvailed(getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)) {
            showTostOnUi(R.string.network_unavailable)
            return
        }

        val panelManager = BaseActivity.getActivatedPanelManager() ?: return

        val netManager = panelManager.panelNetManager ?: return

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        if (rtcView == null) {
            rtcView = RelativeLayout(this)
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            mRoot!!.addView(rtcView, layoutParams)
            netManager.setRtcView(rtcView)
        }

        rtcView?.post {
            var name = getCustomerName()
            if (WelcomeActivity.mIsAuthenticated) {
                name = WelcomeActivity.mNickName
            } else {
                name = inviteCode + "_" + name
            }
            netManager.joinRoom(inviteCode, name, passwd) { netManager, resp ->
                runOnUiThread {
                    loadingDialog.dismiss()
                    if (resp === JNICallbackResp.SUCCESS) {
                        netManager.notifyPenColorChange(panelManager.penColor)
                    } else if (resp === JNICallbackResp.SMARTCONFERENCE_UNJOINED) {
                        toast(R.string.smart_conference_unjoined)
                    } else if (resp === JNICallbackResp.FAILED) {
                        toast(R.string.join_meeting_failed)
                    } else if (resp === JNICallbackResp.SMARTCONFERENCE_PASSWD_ERROR) {
                        toast(R.string.join_meeting_passwd_error)
                    } else if (resp === JNICallbackResp.SMARTCONFERENCE_JOIN_TIMEOUT) {
                        toast(R.string.join_meeting_timeout)
                    }
                }
            }
        }
    }

    private fun toast(id: Int) = showToast(id)

    /**
     * The second board comes up beside the first with a manager of its own (SplitWindowOpenTask,
     * off the UI thread, then jumps that board to the link): the board is set up on the UI thread
     * and the caller waits for it.
     */
    fun showPaletteBoard() {
        // Returns at once when a second board exists. runOnUiThread runs the block directly when
        // already on the UI thread; from another thread the caller waits up to 5 s and goes on
        // even if the board is not ready.
        if (BaseActivity.getPanelManagers().size > 1) return
        val done = java.util.concurrent.CountDownLatch(1)
        runOnUiThread {
            val manager2 = newPanelManager()
            drawBoard1.show()
            initPanelManager(this, manager2, drawBoard1)
            BaseActivity.boardManager.addPanelManager(manager2, drawBoard1)
            setupBoardParams()
            done.countDown()
        }
        done.await(5, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * Handles the pen button key. From an eraser or selection mode it returns to pen mode; from
     * any other mode it switches to the mode that the board's penButtonStatus names, or does
     * nothing for another status.
     */
    private fun penClick() {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return

        if (panelManager.mode == PanelManager.MODE_ERASE_MATERIAL ||
                panelManager.mode == PanelManager.MODE_SELECTION ||
                panelManager.mode == PanelManager.MODE_ERASE_SIZE) {
            setPanelMode(PanelManager.MODE_PAINT)
            return
        }

        val mode = panelManager.penButtonStatus
        when (mode) {
            PanelManager.STATUS_ERASE_SIZE -> setPanelMode(PanelManager.MODE_ERASE_SIZE)
            PanelManager.STATUS_SELECTION -> setPanelMode(PanelManager.MODE_SELECTION)
            PanelManager.STATUS_ERASE_MATERIAL -> setPanelMode(PanelManager.MODE_ERASE_MATERIAL)
        }
    }

    private fun refreshSettingsMenu() {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return

        val isPdf = panelManager.isPdfPageMode
        mMoreLayout!!.findViewById<View>(R.id.stylus).isActivated = !panelManager.isEnableFingerPen    // 手写笔模式
        mMoreLayout!!.findViewById<View>(R.id.change_bg_layout).isEnabled = !isPdf                      // 文件更改背景
        mMoreLayout!!.findViewById<View>(R.id.change_bg_tv).isEnabled = !isPdf                          // 文件模式背景说明
    }

    /**
     * Adjusts the toolbar for template editing or normal work. Template editing closes the other
     * split board (when drawBoard0 is active the end one closes) and hides navigation, export,
     * add-page, read mode and the page list. Normal mode restores them, with the cornell button
     * shown only for a cornell background.
     */
    fun refreshWorkMode(panelManager: PanelManager, workMode: PanelManager.WorkMode) {
        Utils.runInUIThread({
            if (workMode == PanelManager.WorkMode.templateEditing) {
                if (BaseActivity.getPanelManagers().size == 2) {
                    if (panelManager.board == drawBoard0) {
                        closeEndWindow()
                    } else {
                        closeStartWindow()
                    }
                }

                mEditSuccess!!.visibility = View.VISIBLE
                findViewById<View>(R.id.left_menu_view).visibility = View.GONE
                cornellView!!.visibility=View.GONE
                mPageButton!!.visibility = View.GONE
                exportButton!!.visibility = View.GONE

                val view = findViewById<View>(R.id.add_page)
                view?.hide()

                mMoreLayout!!.findViewById<View>(R.id.read_mode_layout).visibility = View.GONE
                mPageButton!!.isActivated = false
                notePageLayout.hide()
            } else if (workMode == PanelManager.WorkMode.normal) {
                mEditSuccess!!.visibility = View.GONE
                findViewById<View>(R.id.left_menu_view).visibility = View.VISIBLE
                val pManager = BaseActivity.getActivatedPanelManager()
                if (pManager != null) {
                    if (pManager.backgroundAssist === BackgroundAssist.cornell)
                        cornellView?.show()
                    else
                        cornellView?.hide()
                }

                val view = findViewById<View>(R.id.add_page)
                view?.show()
                mPageButton!!.visibility = View.VISIBLE
                exportButton!!.visibility = View.VISIBLE
                mMoreLayout!!.findViewById<View>(R.id.read_mode_layout).visibility = View.VISIBLE
            }
        })
    }

    /**
     * Registers the connectivity receiver once; the shared mRoot lock pairs this with
     * unregisterReceiverForSign.
     */
    private fun registerReceiverForSign() {
        XLog.dbg("register netwrok")

        synchronized(mRoot!!) {
            if (null == mWifiReceiver) {
                mWifiReceiver = NetworkChangeReceiver()
                val filter = IntentFilter()
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                registerReceiver(mWifiReceiver, filter)
            }
        }
    }

    /**
     * Removes the capture overlay if present; below API 23 it is never added.
     */
    private fun removeFloatCapture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        if (null != viewCapture) {
            val windowManager = windowManager
            windowManager?.removeView(viewCapture)
            viewCapture = null
        }
    }

    /**
     * Restarts the 5 s countdown to fading the page tools.
     */
    private fun sendHidePageTools() {
        mHandle.removeMessages(MSG_HIDE_PAGE_BUTTONS)
        mHandle.sendEmptyMessageDelayed(MSG_HIDE_PAGE_BUTTONS, DELAY_MSG_HIDE_PAGE_BUTTONS)
    }

    private fun setActivatedCustomPenColor(color: Int) {
        this._activatedCustomPenColor = color
    }

    /**
     * Marks the last preset equal to the swatch's color. With no match the position becomes
     * colors.size, one past the presets, so no preset shows as active; with 12 presets that is 12.
     */
    private fun setColorPickerSelect(colorView: SvgView) {
        val colors = resources.getIntArray(R.array.pen_colors)
        val n = colors.size
        var activePosition = -1
        for (i in 0 until n) {
            val color = colors[i]
            if (color == getPenViewColor(colorView)) {
                activePosition = i
            }
        }
        if (activePosition != -1) {
            mColorPickerAdapter!!.setActivePosition(activePosition)
        } else {
            // custom color picker
            mColorPickerAdapter!!.setActivePosition(colors.size)
        }
        mColorPickerAdapter!!.notifyDataSetChanged()
    }

    /**
     * Applies an erase mode. Mode 2 shows the toggle back to size erasing and hides the size
     * picker; any other value shows the material toggle and the size picker and first sets the
     * panel to the previous eraseMode. The new mode is then stored, set as the panel mode, saved
     * and copied into every board's penButtonForAuto and penPressureForAuto.
     */
    private fun setEraseMode(mode: Int) {
        if (mode == 2) {
            modeEraseMaterial?.visibility = View.GONE
            modeEraseSize?.visibility = View.VISIBLE
            mEraseSizeView!!.visibility = View.GONE
            eraseView!!.setImageResource(R.drawable.ic_erase_selection)
        } else {
            modeEraseSize?.visibility = View.GONE
            modeEraseMaterial?.visibility = View.VISIBLE
            mEraseSizeView!!.visibility = View.VISIBLE
            setPanelMode(eraseMode)
        }

        eraseMode = mode
        setPanelMode(mode)

        if (null != mUserData) {
            mUserData!!.setEraseMode(mode)
            saveNoteUserData()

            // apply the erase mode to every panel
            val panelManagers = BaseActivity.getPanelManagers()
            for (panelManager in panelManagers) {
                panelManager.penButtonForAuto = mode
                panelManager.penPressureForAuto = mode
            }
        }
    }

    /**
     * The size goes into EraseAction's shared defaults, so every board erases with the same width
     * and height; then only the matching button is highlighted, with anything other than 23 and 33
     * counted as small.
     */
    private fun setEraserSize(size: Int) {
        EraseAction.DEFAULT_WIDTH = Utils.dpiTopixel(this.applicationContext, size)
        EraseAction.DEFAULT_HEIGHT = Utils.dpiTopixel(this.applicationContext, size)

        mEraseSmallLayout?.isActivated = false
        mEraseMediumLayout?.isActivated = false
        mEraseLargeLayout?.isActivated = false
        when (size) {
            23 -> mEraseMediumLayout?.isActivated = true
            33 -> mEraseLargeLayout?.isActivated = true
            else -> mEraseSmallLayout?.isActivated = true
        }

    }

    /**
     * Sets the color on every board, then updates the active custom slot if any, the pen icon and
     * saved pen, and the highlight in both color adapters.
     */
    private fun setPenColor(color: Int) {
        // set for all panels
        val panelManagers = BaseActivity.getPanelManagers()
        for (panelManager in panelManagers) {
            panelManager.penColor = color
        }
        if (activatedCustomPenColorIndex >= 0) {
            setActivatedCustomPenColor(color)
        }
        setPenPathColor(color)
        mColorPickerAdapter?.setCurrentColor(color)
        mColorPickerAdapter?.notifyDataSetChanged()
        customColorPickerAdapter?.setCurrentColor(color)
        customColorPickerAdapter?.notifyDataSetChanged()
    }

    /**
     * Each swatch shows its saved color, or color15, color4 and color9 from resources when none is
     * saved.
     */
    private fun setPenColorViewColor() {
        setPenViewColor(penColorViews.get(0),
                getPenColorViewColorForLocal(0, resources.getColor(R.color.color15)))
        setPenViewColor(penColorViews.get(1),
                getPenColorViewColorForLocal(1, resources.getColor(R.color.color4)))
        setPenViewColor(penColorViews.get(2),
                getPenColorViewColorForLocal(2, resources.getColor(R.color.color9)))

    }

    private fun setPenColorViewSelected() {
        if (penColorViews.isEmpty()) return

        val pen = mUserData!!.getPen(penType)
        if (pen != null) {
            setPenColorViewStroke(pen.getColorIndex())
        }
    }

    /**
     * An index outside 0..2 leaves all swatches inactive.
     */
    private fun setPenColorViewStroke(index: Int) {
        for (view in penColorViews) {
            view.isActivated = false
        }

        if (index >= 0 && index < penColorViews.size) {
            penColorViews[index].isActivated = true
        }
    }

    /**
     * With a custom slot active, the color goes to that slot's view, the pen icon and
     * mUserData.customPenColors at that index while it is in range; otherwise it is stored as the
     * color of the current pen type.
     */
    private fun setPenPathColor(color: Int) {
        if (activatedCustomPenColorIndex >= 0 && activatedCustomPenColorView != null) {
            activedPenView(activatedCustomPenColorView!!, color)
            setPenViewColor(penType, color, true)
            NoteBaseActivity.mUserData?.customPenColors?.run {
                if (activatedCustomPenColorIndex < size) {
                    set(activatedCustomPenColorIndex, color)
                    saveNoteUserData()
                }
            }
        } else {
            setPenViewColor(penType, color, true)
            NoteBaseActivity.mUserData!!.getPen(penType)?.run {
                this.color = color
                saveNoteUserData()
            }
        }

    }

    /**
     * Makes penType current; the field is updated before any check, so it changes even when the
     * icons are not found yet or no board is active. The chosen pen's icon is activated in its
     * color (the custom slot's color while one is active), the other two are deactivated, and the
     * shape list and eraser are hidden. Color and stored width go to every board, every board's
     * main pen type follows, and swatches and width buttons are redrawn.
     */
    private fun setPenType(penType: PanelManager.PenType) {
        this.penType = penType

        if (steelPenView == null || pencilView == null || markPenView == null) {
            return
        }

        val pen = NoteBaseActivity.mUserData!!.getPen(penType)
        getActivatedPanelManager() ?: return
        var color = pen.color
        if (activatedCustomPenColorIndex >= 0) {
            color = getActivatedCustomPenColor()
        }

        val oldPen = NoteBaseActivity.mUserData!!.getPen(this.penType)
        when (penType) {
            PanelManager.PenType.TYPE_STEEL_PEN -> {
                unactivedPenView(pencilView!!)
                unactivedPenView(markPenView!!)
                activedPenView(steelPenView!!, color)
            }
            PanelManager.PenType.TYPE_BRUSH -> {
                unactivedPenView(steelPenView!!)
                unactivedPenView(markPenView!!)
                activedPenView(pencilView!!, color)
            }
            PanelManager.PenType.TYPE_NITE_WRITER -> {
                unactivedPenView(steelPenView!!)
                unactivedPenView(pencilView!!)
                activedPenView(markPenView!!, color)
            }
            else->{}
        }

        mShapeListView?.visibility = View.GONE
        eraseBox?.hide()
        NoteBaseActivity.mUserData!!.penIndex = penType.toValue()

        setPenColor(color)
        setPenWidth(pen.width)
        saveNoteUserData()

        getPanelManagers().iterator().forEach { panel-> panel.setMainPenType(penType) }

        setPenColorViewColor()
        setPenWidthViewSize()
        setPenColorViewSelected()
        setPenWidthViewSelected()
    }

    /**
     * Colors only the icon of the given type; the other icons keep their state.
     */
    private fun setPenViewColor(type: PanelManager.PenType, color: Int, force: Boolean) {
        when(type) {
            PanelManager.PenType.TYPE_STEEL_PEN -> {
                steelPenView?.run {
                    activedPenView(this, color)
                }
            }
            PanelManager.PenType.TYPE_BRUSH -> {
                pencilView?.run {
                    activedPenView(this, color)
                }
            }
            PanelManager.PenType.TYPE_NITE_WRITER -> {
                markPenView?.run {
                    activedPenView(this, color)
                }
            }
            else ->{}
        }
    }

    /**
     * Converts a stored width to pixels for every board: width times density, four times wider for
     * the nite writer. With density 2.0 / 1.7, about 1.18, width 3 gives about 3.5 px, or 14.1 px
     * for that pen. The stored width of the current pen is updated too.
     */
    private fun setPenWidth(width: Float) {
        if (mDisplayMetrics == null) mDisplayMetrics = resources.displayMetrics
        boardManager.panelManagers.forEach {
            if (penType == PanelManager.PenType.TYPE_NITE_WRITER) {
                it.setPenWidth(width * density * 4)
            } else {
                it.setPenWidth(width * density)
            }
        }

        NoteBaseActivity.mUserData!!.getPen(penType)?.run {
            this.width = width
            saveNoteUserData()
        }
    }

    /**
     * Shows or toggles the width seek bar for a width button. The bar is inflated into mRoot once;
     * its listener is replaced on every call so drags resize penWidthView, apply the width live
     * and save it for that slot when the drag ends. A second tap on the active button hides it;
     * otherwise the bar opens when the pen menu preference is on or the button is active, set to
     * the button's width and placed beside it.
     */
    private fun setPenWidthSeekBar(penWidthView: SvgView) {
        if (mPenWidthSeekBarLayout == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mPenWidthSeekBarLayout =
                inflater.inflate(R.layout.mobile_seekbar_layout, null) as ViewGroup
            mRoot!!.addView(mPenWidthSeekBarLayout)
            mPenWidthSeekBar =
                mPenWidthSeekBarLayout!!.findViewById<View>(R.id.pen_width_seekbar) as IndicatorSeekBar
        }
        mPenWidthSeekBar!!.setOnSeekChangeListener(object :
            IndicatorSeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: IndicatorSeekBar,
                progress: Int,
                progressFloat: Float,
                fromUserTouch: Boolean
            ) {
                if (fromUserTouch) {
                    setPenWidthStrokeWidth(penWidthView, progressFloat)
                    penWidthView!!.invalidate()
                    setPenWidth(progressFloat)
                    clearAndResetTimer()
                }
            }

            override fun onSectionChanged(
                seekBar: IndicatorSeekBar,
                thumbPostion: Int,
                textBelowTick: String,
                fromUserTouch: Boolean
            ) {
            }

            override fun onStartTrackingTouch(
                seekBar: IndicatorSeekBar,
                thumbPostion: Int
            ) {
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                savePenWidthViewSize(penWidthView, seekBar.progressFloat)
            }
        })
        var show: Boolean
        if (penWidthView!!.isActivated
            && mPenWidthSeekBarLayout!!.visibility == View.VISIBLE
        ) {
            mPenWidthSeekBarLayout!!.visibility = View.GONE
            return
        } else {
            show = if (NoteBaseActivity.mUserData != null && NoteBaseActivity.mUserData!!.isShowPenMenu) {
                true
            }else{
                penWidthView.isActivated
            }

            mPenWidthSeekBar!!.setProgress(penWidthView.penWidth())
            if (NoteBaseActivity.mUserData!!.isShowPenMenu) {
                // The same one-time bubble as the color popup, sharing the 'guide_show_pen_color'
                // counter.
                val sharedPreferences = sharedPreferences
                val guideDisplay = sharedPreferences.getInt("guide_show_pen_color", 0)
                if (guideDisplay < 1) {
                    val editor = sharedPreferences.edit()
                    editor.putInt("guide_show_pen_color", guideDisplay + 1)
                    editor.commit()
                    val textView = TextView(this)
                    textView.setTextColor(Color.BLACK)
                    textView.setText(R.string.show_color_window_for_click_again)
                    val dialog = BubbleDialog(this)
                    dialog.setBubbleContentView(textView)
                    dialog.setClickedView(penWidthView)
                    dialog.setPosition(BubbleDialog.Position.RIGHT)
                    dialog.show()
                    NoteBaseActivity.mUserData!!.isShowPenMenu = false
                    saveNoteUserData()
                }
            }
        }
        setPenWidth(penWidthView!!.penWidth())

        var width = 0
        var height = 0
        val resources = resources

        val location = IntArray(2)
        penWidthView.getLocationOnScreen(location)

        val params = mPenWidthSeekBarLayout!!.layoutParams as RelativeLayout.LayoutParams
        val view: View = mPenWidthSeekBarLayout!!
        if (!show) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }

        // Portrait: the bar sits near the top toolbar with a right margin that centers it on the
        // button; if it would run off the right edge the margin is pinned to default_padding_x2
        // and the arrow moves right by the overflow. Landscape: the bar sits beside the side
        // toolbar, its top level with the button less the status bar.
        if (isVerticalScreen) {
            width = ((widthPixels - (location!![0] + resources.getDimension(R.dimen.right_menu_icon_size)/2 +
                    resources.getDimension(R.dimen.pen_width_seek_bar_width)/2))).toInt()
            if (width > 0) {
                val triangle = view.findViewById<View>(R.id.triangle)
                triangle.x = resources.getDimension(R.dimen.pen_width_seek_bar_width)/2 - resources.getDimension(R.dimen.mobile_icon_size)/2
            } else {
                val padding = resources.getDimension(R.dimen.default_padding_x2).toInt()
                val triangle = view.findViewById<View>(R.id.triangle)
                triangle.x = resources.getDimension(R.dimen.pen_width_seek_bar_width)/2 - resources.getDimension(R.dimen.mobile_icon_size)/2 - width + padding
                width = padding
            }
            mRoot!!.post {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.rightMargin = (width + resources.getDimension(R.dimen.default_padding_x2)).toInt()
                params.topMargin = (topPadding - resources.getDimension(R.dimen.mobile_icon_size)/2).toInt()
                mPenWidthSeekBarLayout!!.layoutParams = params
            }
        } else {
            height = (location!![1] - (resources.getDimension(R.dimen.right_menu_icon_size) -
                    resources.getDimension(R.dimen.mobile_icon_size))/2 - barHeight).toInt()
            mRoot!!.post {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.leftMargin = (leftPadding - resources.getDimension(R.dimen.mobile_icon_size)/2).toInt()
                params.topMargin = height
                mPenWidthSeekBarLayout!!.layoutParams = params
            }
        }
        if (!show) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Selects the width button for the current pen's saved index; an unknown index selects the
     * small one.
     */
    private fun setPenWidthViewSelected() {
        if (penSmallView == null) {
            return
        }
        val penWidthIndex = NoteBaseActivity.mUserData!!.getPenWidthIndex(penType)
        when (penWidthIndex) {
            0 -> setPenWidthViewStroke(penSmallView!!)
            1 -> setPenWidthViewStroke(penMediumView!!)
            2 -> setPenWidthViewStroke(penLargeView!!)
            else->{
                setPenWidthViewStroke(penSmallView!!)
            }
        }
    }

    /**
     * Each width button previews the current pen's width for its slot, 0 small to 2 large.
     */
    private fun setPenWidthViewSize() {
        val pen: NoteUserData.Pen? = NoteBaseActivity.mUserData!!.getPen(penType)
        if (pen != null) {
            if (penSmallView != null) {
                setPenWidthStrokeWidth(penSmallView!!, pen.getWidth(0))
                penSmallView!!.invalidate()
            }
            if (penMediumView != null) {
                setPenWidthStrokeWidth(penMediumView!!, pen.getWidth(1))
                penMediumView!!.invalidate()
            }
            if (penLargeView != null) {
                setPenWidthStrokeWidth(penLargeView!!, pen.getWidth(2))
                penLargeView!!.invalidate()
            }
        }
    }

    private fun setPenWidthViewStroke(view: View) {
        penSmallView!!.isActivated = false
        penMediumView!!.isActivated = false
        penLargeView!!.isActivated = false
        view.isActivated = true
    }

    /**
     * Hides or shows undo, redo and every tool in draw_tools_layout except the preview button; a
     * missing child ends the loop.
     */
    private fun setToolsVisibility(visibility: Int) {
        mUndoView!!.visibility = visibility
        mRedoView!!.visibility = visibility

        val layout:ViewGroup = findViewById(R.id.draw_tools_layout)
        val num:Int = layout.childCount

        for( i in 0..num-1){
            val view: View = layout.getChildAt(i) ?: break
            // the preview button stays visible whatever the other tools do
            if (view.id == R.id.open_preview) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = visibility
            }
        }
    }
    /**
     * Opens at most one background settings dialog and closes the more menu. On dismiss it clears
     * the field and refreshes the cornell button when the activated board has a page.
     */
    private fun showBackgroundSettingsDialog() {
        if (backgroundSettingsDialog != null) {
            return
        }
        backgroundSettingsDialog = BackgroundSettingsDialog(this).apply { show() }
        if (backgroundSettingsDialog != null) {
            backgroundSettingsDialog!!.setOnDismissListener {
                if (getActivatedPanelManager()?.currentPage != null) {
                    updateCornellButton()
                }
                backgroundSettingsDialog = null
            }
        }
        mMoreWindow!!.dismiss()
    }

    private fun showEraseGroup() {
        eraseBox?.show()
    }

    val viewWidth: Int get() = mWidth
    val viewHeight: Int get() = mHeight
    val sharedPreferences: SharedPreferences
        get() = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE)

    // Locked unless auto-rotation is switched on; also locked when the setting cannot be read
    val isScreenLocked: Boolean
        get() {
            // A setting of 1 (rotation on) gives false, 0 gives true, and an unreadable setting
            // keeps true.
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
     * Refreshes the page list on the UI thread unless it is showing note files.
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
     * Handles results from pickers, permissions, sign-in and screen capture. Overlay permission,
     * template import and cloud sign-in are handled whatever the result code; everything else
     * needs RESULT_OK. Slow work such as importing, inserting and PDF loading runs on a background
     * thread, with loading dialogs and toasts sent back to the UI thread.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        XLog.dbg("onActivityResult: $requestCode, $resultCode")
        if (requestCode == REQUEST_REQUST_OVERLAY_PERMISSION) {  // 悬浮窗权限结果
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
        if (requestCode == BackgroundSettingsDialog.ACTIVITY_IMPORT_TEMPLATE) {    // 选取模板
            data ?: return
            val path = data.getStringExtra("file_path") ?: return
            backgroundSettingsDialog?.importTemplate(path)
        }

        // Cloud sign-in results (REQUST_LOGIN_HW_DIRVE or 1902) are parsed only when the net sync
        // manager is a HuaweiDriveStorage. On success the access token is stored in mUserData with
        // server 'hwDrive', and the manager logs in and is set again as the net sync manager, all
        // off the UI thread.
        if (requestCode == REQUST_LOGIN_HW_DIRVE || requestCode == 1902) { // 华为云回调
            if (BaseActivity.getActivatedPanelManager() != null) {
                HuaweiDriveStorage.loginED = true
                val m = PanelManager.getNetSyncManager()
                if (m is HuaweiDriveStorage) {
                    val authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                    XLog.dbg("huawei: ${authHuaweiIdTask.isSuccessful}")
                    if (authHuaweiIdTask.isSuccessful) {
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
                                m.updateAccessToken(authHuaweiId.accessToken)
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

        if (resultCode != RESULT_OK) {
            return
        }

        XLog.dbg("request: $requestCode")

        when (requestCode) {
            ACTIVITY_IMPORT_NOTE_PACKAGE -> {
                if (data == null) return
                val path = data.getStringExtra("file_path")
                if (path != null) {
                    // The package goes into the notes list's current folder, its parent when that
                    // path is a file, or NOTE_FILE_DIR when none is known; the list refreshes once
                    // the import returns a result.
                    FileUtils.getFileNameWithoutSuffix(path)
                    var dirPath: String? = null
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
            ACTIVITY_RESULT_MEETING -> {
                // The room owner creates a meeting with the password; others join the room id with
                // it.
                val isRoomOwner = data!!.getBooleanExtra("is_room_owner", false)
                val roomId = data.getStringExtra("room_id") ?: return
                val password = data.getStringExtra("room_password") ?: return
                if (isRoomOwner) createMeeting(password) else joinMeeting(roomId, password)
            }
            REQUEST_MEDIA_PROJECTION -> {
                if (resultCode == RESULT_OK) {
                    // When the activity is not on screen, its task is sent to the back after the
                    // grant.
                    if (!mShowing) {
                        moveTaskToBack(true)
                    }
                    val pm = BaseActivity.getActivatedPanelManager() ?: return
                    XLog.dbg("capture rect: $mCaptureRect")
                    // From API 26 the grant goes with the rectangle, overlay size and type to
                    // CaptureScreenService as a foreground service. Earlier, Capturer runs here,
                    // removes the overlay when it starts and inserts the bitmap into the activated
                    // board.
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
                // Request 257 imports a PDF; the suffix is checked in lower case, so 'A.PDF' is
                // accepted.
                val pdfPath = data?.getStringExtra("file_path")
                XLog.dbg("pdf path: $pdfPath")
                val filename = FileUtils.getFileName(pdfPath)
                val lowerFilename = filename.lowercase(Locale.getDefault())
                if (pdfPath != null && (lowerFilename.endsWith("pdf"))) {
                    showLoading()
                    Utils.runInNewThread(PdfImportTask(this@PadActivity, pdfPath))
                }
            }
            258 -> {
                // Request 258 reimports the PDF behind the current note; here the suffix check is
                // case-sensitive, and on success the missing-PDF dialog refreshes.
                val pdfPath = data?.getStringExtra("file_path")
                if (pdfPath != null && (pdfPath.endsWith("pdf"))) {
                    showLoading()
                    Utils.runInNewThread(object : Consumer<Any?> {
                        @Throws(Exception::class)
                        override fun accept(o: Any?) {
                            val pm = BaseActivity.getActivatedPanelManager()
                            if (pm != null) {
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
                            dismissLoading()
                        }
                    })
                }
            }
            ACTIVITY_SELECTOR_PATH -> {
                currentDir = data!!.getStringExtra("currentDir") ?: return
                val sdCardPath = SD_DIR
                // The field shows the inner storage label in place of SD_DIR, while currentDir
                // keeps the real path.
                mfileDir!!.setText(if (currentDir.startsWith(sdCardPath)) {
                    currentDir
                        .replace(sdCardPath, resources.getString(R.string.inner_storage))
                } else currentDir
                )
            }
            ACTIVITY_SELECTOR_PDF_PATH -> {
                // pdfPath keeps the real folder; only the field shows the label.
                pdfPath = data!!.getStringExtra("currentDir") ?: return
                val sdCardPath = SD_DIR
                mPdfPath!!.setText(if (pdfPath!!.startsWith(sdCardPath)) {
                    pdfPath!!.replace(sdCardPath, resources.getString(R.string.inner_storage))
                } else pdfPath
                )
            }
            ACTIVITY_SELECTOR_JPG_PATH -> {
                jpgPath = data!!.getStringExtra("currentDir") ?: return
                val sdCardPath = SD_DIR
                mJpgPath!!.setText(if (jpgPath!!.startsWith(sdCardPath)) {
                    jpgPath!!.replace(sdCardPath, resources.getString(R.string.inner_storage))
                } else jpgPath
                )
            }
            ACTIVITY_RESULT_PICTURE -> {
                // The picture comes from MobilePictureFragment's shared result bitmap. Mode 3 is
                // the selection mode in onModeChangedListener; once the image is inserted the
                // shared bitmap is cleared and the board's operating flag reset.
                val pm = BaseActivity.getActivatedPanelManager() ?: return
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
            ACTIVITY_RESULT_NOTE -> {
                val pm = BaseActivity.getActivatedPanelManager() ?: return
                val path = data!!.getStringExtra("file_path") ?: return
                restoreNote(pm, path)
                val filename = data.getStringExtra("file_name") ?: return
                fileName = filename
            }
            ACTIVITY_RESULT_FILE -> {
                // Files are dispatched by suffix: images after switching to selection mode,
                // ppt/pptx and doc/docx/txt only with the office plug, pdf always. Other suffixes
                // or a missing file count as failure and show a toast.
                val pm = BaseActivity.getActivatedPanelManager() ?: return
                try {
                    showLoading()
                    val path = data!!.getStringExtra("file_path") ?: return
                    val file = File(path)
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

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            val orientation = resources.configuration.orientation
        }
    }

    /**
     * Sets up state before the layout: restores the web search, reads the status bar height and
     * screen size, sets paddings by orientation, loads user data and makes sure one board manager
     * exists and is active. After setContentView it binds the two boards, restores their order,
     * starts drawing support, registers the sign and note receivers and creates the rotation
     * observer. Handwriting recognition is started after 20 s and a model check for VIP users
     * after 5 s.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val st = System.currentTimeMillis()
        XLog.info("start.2021-08-04-09:09:56, pad, debug=false")
        // Read before super.onCreate so the values are ready for initView.
        if (savedInstanceState != null) {
            val url = savedInstanceState.get("web_search")
            if (url is String) {
                webSearchUrl = url
            }
            webSearchShow = savedInstanceState.getBoolean("web_search_show")
        }
        super.onCreate(savedInstanceState)
        noteRestored = false
        PanelManager.setCustomer("pad")
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        barHeight = resources.getDimensionPixelSize(resourceId)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        widthPixels = dm.widthPixels
        heightPixels = dm.heightPixels

        // Landscape puts the toolbar height above and to the left; portrait puts twice that height
        // above and no left offset.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isVerticalScreen = false
            topPadding = resources.getDimensionPixelOffset(R.dimen.mobile_menu_height)
            leftPadding = resources.getDimensionPixelOffset(R.dimen.mobile_menu_height)
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isVerticalScreen = true
            topPadding = resources.getDimensionPixelOffset(R.dimen.mobile_menu_height) * 2
            leftPadding = 0
        }

        if (mUserData == null) {
            initNoteUserData()

        }

        if (BaseActivity.getPanelManagers().isEmpty()) {
            val panelManager = newPanelManager()
            boardManager.panelManagers.add(panelManager)
            setActivatedPanelManager(panelManager, true)
        }
        penType = PanelManager.PenType.get(mUserData!!.penIndex)

        setContentView(R.layout.activity_main)
        mRoot = findViewById(R.id.activity_main)

        drawBoard0 = findViewById(R.id.drawboard)
        drawBoard1 = findViewById(R.id.drawboard2)
        // A 'start_panel' of false means drawBoard0 did not hold the first manager before
        // recreation, so the managers are swapped back.
        if (savedInstanceState != null && BaseActivity.getPanelManagers().size > 1 && !savedInstanceState.getBoolean("start_panel", true)) {
            swicthPanelManagerIndex()
        }

        // getRealMetrics includes the system bars, unlike the getMetrics call above used for
        // widthPixels.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        mScreenWidth = displayMetrics.widthPixels
        mScreenHeight = displayMetrics.heightPixels
        XLog.dbg("screen: %d, %d", mScreenWidth, mScreenHeight)

        PaintView.initDraw(1)

        registerReceiverForSign()

        updateShrinkTools()

        mReadFilePermission = checkReadFilePermission(this)

        drawBoard0.viewTreeObserver.addOnGlobalLayoutListener(BoardLayoutListener(this, drawBoard0))

        mRotationObserver = RotationObserver(Handler())
        val filter = IntentFilter()
        filter.addAction("com.britefen.note_capture")
        filter.addAction("com.britefen.settings_set")
        filter.addAction("com.britefen.open_note")
        filter.addAction("com.britefen.capture_done")
        filter.addAction("com.britefen.open_linker_in_window")
        filter.addAction("com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED")
        // RECEIVER_NOT_EXPORTED exists from API 33; with it the receiver gets only broadcasts from
        // this app and the system.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mNoteBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mNoteBroadcastReceiver, filter)
        }

        XLog.dbg("Main: ${System.currentTimeMillis() - st}")

        // 延时初始化手写识别
        Utils.runInNewThread(20000) { HandwritingRecognizer.init(this@PadActivity) }
        Utils.runInNewThread(5_000) {
            if (BaseActivity.getActivatedPanelManager()?.isVipUser == true) {
                checkHwModel()
            }
        }
    }

    /**
     * Cleans up in order: schedules the app kill when the bookshelf is not the launcher, disposes
     * the save subscription, destroys the web view, leaves template editing for each board with
     * its last note path and frees the board, closes popups, unregisters the note receiver, frees
     * threads waiting in hasUpdate and releases the page adapter.
     */
    override fun onDestroy() {
        XLog.dbg("main onDestroy")
        super.onDestroy()
        if (mUserData!=null && !mUserData!!.isLaunchBookshelf) {
            killApp = true
            Utils.runInNewThread(5_000, KillAppCallback)
        }
        mSaveNoteDisposable?.dispose()
        webSearch?.destroyWebView()
        for (mgr in BaseActivity.getPanelManagers()) {
            if (mgr.workMode == PanelManager.WorkMode.templateEditing) {
                val path = if (PanelManager.isNotePath(mgr.lastNotePath)) mgr.lastNotePath else mUserData!!.path
                mgr.exitTemplateEditingMode(path, true)
            }
            freePanelManager(mgr)
        }

        dismissPopupWindow()

        unregisterReceiver(mNoteBroadcastReceiver)

        // Each waiting thread gets a permit, so hasUpdate returns with its current answer instead
        // of blocking forever.
        val queueLength = syncNoteCheckSem.queueLength
        if (queueLength > 0) {
            syncNoteCheckSem.release(queueLength)
        }

        val adapter = pagePreviewList.adapter
        if (adapter is NotePageAdapater) {
            adapter.releaseResource()
        }
    }

    /**
     * Back closes the side menu, leaves template editing or opens the bookshelf, checked in that
     * order. Otherwise a first press shows a toast and resets the counter after 1 s, and a second
     * press within that second saves user data and finishes. Page up and down turn pages.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // 如果侧边栏显示，直接返回
                if (closeSideMenu()) {
                    return true
                }

                if (BaseActivity.getActivatedPanelManager()?.workMode == PanelManager.WorkMode.templateEditing) {
                    showLoading()
                    Utils.runInNewThread(ExitTemplateTask(BaseActivity.getActivatedPanelManager()!!, this))
                    return true
                }

                if (mUserData != null && mUserData!!.isLaunchBookshelf) {
                    startNoteManagerActivity()
                    return true
                }

                // On the first press the count is 0, so the hint shows and the reset starts; the
                // increment below makes it 1, so another press before the reset exits.
                if (mKeyBackCount < 1) {
                    showToast(R.string.back_again_for_exit)
                    Utils.runInNewThread(1000) { mKeyBackCount = 0 }
                } else {
                    if (mUserData != null) {
                        if (mUserData!!.isLaunchBookshelf) {
                            startNoteManagerActivity()
                        } else {
                            saveNoteUserDataToFile()
                            finish()
                        }
                    }
                }

                mKeyBackCount++
                return true
            }
            KeyEvent.KEYCODE_PAGE_DOWN -> {
                goNextPage()
                return true
            }
            KeyEvent.KEYCODE_PAGE_UP -> {
                goPrevPage()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Key code 718 acts as the pen button through penClick.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            718 -> {
                penClick()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        XLog.dbg("mul:" + isInMultiWindowMode)
        super.onMultiWindowModeChanged(isInMultiWindowMode)
    }

    /**
     * When visible and the intent carries 'key' true, the activity moves to the back and the flag
     * is cleared in the intent. The intent then replaces getIntent, and a background thread calls
     * insertNote and opens the file for view, send and open-note actions.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        XLog.dbg("on new intent: ${intent.action}")
        if (mShowing && intent.getBooleanExtra("key", false)) {
            intent.putExtra("key", false)
            moveTaskToBack(true)
        }
        // onNewIntent不会自动调用，手动设置下现在Intent，避免getIntent上一次的Intent
        setIntent(intent)

        Utils.runInNewThread(0) {
                insertNote(this@PadActivity, false)
                val intent = this@PadActivity.intent
                val action = intent.action

                if (Intent.ACTION_VIEW == action || Intent.ACTION_SEND == action
                    || NoteConstants.INTENT_ACTION_OPEN_NOTE == action
                    || action == "com.britefen.open_note"
                ) {
                    //外部app打开笔记
                    loadViewFile(this@PadActivity)
                }
        }

    }

    /**
     * Stops drawing and saves every board right away on the UI thread instead of waiting for the
     * delayed MSG_SAVE_NOTE.
     */
    override fun onPause() {
        super.onPause()
        mRotationObserver!!.unregisterObserver()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        for (mgr in BaseActivity.getPanelManagers()) {
            mgr.stop = true
            mHandle.removeMessages(MSG_SAVE_NOTE)
            saveCurrentNote(mgr)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        kr.co.namee.permissiongen.PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Finishes at once when finishAll is set. Otherwise it resumes drawing, restores immersive
     * mode in full screen, checks registration 500 ms later and writes the flag file once signed,
     * checks for a new version after 3 s, keeps the screen on and sets up the cloud sync button on
     * the first resume.
     */
    override fun onResume() {
        super.onResume()
        if (finishAll) {
            activityStatus = 0
            finish()
            return
        } else {
            killApp = false
            activityStatus = 1
        }
        for (mgr in BaseActivity.getPanelManagers()) {
            mgr.stop = false
        }
        mShowing = true
        if (isFullScreen()){
            val decorView = window?.decorView
            decorView?.systemUiVisibility = normalSystemUiFlag or 0x1006 // View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        mRoot?.postDelayed({
            val signed = isSigned() == 1
            if (mRegisterDialog != null && signed) {
                dismissRegisterDialog()
            }
            Utils.runInNewThread(object : Consumer<Any> {
                override fun accept(o: Any?) {
                    if (!signed || mFirstCheck) {
                        checkSign()
                    }
                    if (signed && !File(FLAG_FILE).exists()) {
                        Utils.writeToFile(FLAG_FILE, "note")
                    }
                }
            })
        }, 500)

        // 延时检查新版本
        Utils.runInNewThread(3000) { checkNewVersion() }

        PaintView.isSigned()
        PanelUtils.init()
        mRotationObserver!!.registerObserver()
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (cloudSyncView == null) {
            cloudSyncView = findViewById(R.id.cloud_sync)
            cloudSyncView?.visibility = View.GONE
            cloudSyncView?.setOnClickListener {
                syncCurrentNote(cloudSyncView!!)
            }
            cloudSyncRichPath = cloudSyncView!!.findRichPathByName("circle")
            if (cloudSyncRichPath != null)
                cloudSyncNormalColor = cloudSyncRichPath!!.fillColor
        }

        // The sync icon animates while a cloud sync runs and is visible only when a sync user
        // exists.
        if (BaseActivity.getActivatedPanelManager() != null) {
            if (PanelManager.isCloudSynchronizing()) {
                startCloudSyncAnimation()
            }

            if (PanelManager.hasNetSyncUser()) {
                cloudSyncView?.visibility = View.VISIBLE
            } else {
                cloudSyncView?.visibility = View.GONE
            }
        }

        updateUserName()

    }

    /**
     * This debounces saves: calls within 100 ms of each other collapse into one MSG_SAVE_USER_DATA.
     */
    override fun saveNoteUserData() {
        mHandle.removeMessages(MSG_SAVE_USER_DATA)
        mHandle.sendEmptyMessageDelayed(MSG_SAVE_USER_DATA, 100)
    }

    /**
     * 'start_panel' records whether drawBoard0 holds the first manager, so onCreate can restore
     * the order.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        XLog.dbg("onSave")
        if (webSearch != null) {
            outState.putBoolean("web_search_show", webSearch!!.isShowing)
            outState.putString("web_search", webSearch!!.url)
        }

        if (BaseActivity.getPanelManagers().size > 1) {
            val start_with_panel0 =
                drawBoard0.id == BaseActivity.getPanelManagers().first().board.id
            outState.putBoolean("start_panel", start_with_panel0)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Marks the activity hidden, which createFloatingCapture and the capture result read, and
     * saves every board.
     */
    override fun onStop() {
        super.onStop()
        XLog.dbg("onStop")
        mShowing = false
        for (mgr in BaseActivity.getPanelManagers()) {
            saveCurrentNote(mgr)
        }
    }

    /**
     * Inverse of pixelToPenWidth: with density 2.0 / 1.7, about 1.18, width 5 is about 5.9 px, and
     * pixelToPenWidth(5.9) gives about 5.
     */
    fun penWidthToPixel(penWidth: Float): Float {
        if (mDisplayMetrics == null)
            mDisplayMetrics = resources.displayMetrics
        return penWidth * density
    }

    /**
     * 像素转笔宽
     *
     * @param pixel 像素
     * @return 笔宽
     */
    fun pixelToPenWidth(pixel: Float): Float {
        if (mDisplayMetrics == null)
            mDisplayMetrics = resources.displayMetrics
        return pixel / density
    }

    /**
     * Stores the width in the current pen's slot for that button: small 0, medium 1, large 2.
     * Other views store nothing but still trigger a save.
     */
    fun savePenWidthViewSize(penWidthView: SvgView, penWidth: Float) {
        val pen = mUserData!!.getPen(penType)
        if (pen != null) {
            if (penWidthView === penSmallView) {
                pen.setWidth(0, penWidth)
            } else if (penWidthView === penMediumView) {
                pen.setWidth(1, penWidth)
            } else if (penWidthView === penLargeView) {
                pen.setWidth(2, penWidth)
            }
            saveNoteUserData()
        }

    }

///////////////////////前面这里是部分属性

    private fun getCustomerName(): String {
        return "pad"
    }

    private fun showRegisterDialog() {}

    private fun showSignDialog() {}

    /**
     * The back arrow is disabled at the notes root, and the label shows only the folder's last
     * name.
     */
    fun setNavPath(path: String?) {
        if (path == null) {
            return
        }
        Utils.runInUIThread {
            val absolutePath = File(PanelManager.NOTE_FILE_DIR).absolutePath
            findViewById<View>(R.id.note_path_back)?.isEnabled = path != absolutePath
            pageMenuPathView?.text = File(path).name
        }
    }

    /**
     * setPage returning 0 counts as success, which refreshes the page buttons and returns true. In
     * search mode without fixed pages the board scrolls to the next search hit.
     */
    fun setPageIndex(pageIndex: Int): Boolean {
        BaseActivity.getActivatedPanelManager()?.also {
            val setPage = it.setPage(pageIndex)
            if (pageMenuMode == PageMenuMode.search && !it.isFixedPageMode) {
                it.scrollToNextHighlight()
            }

            if (setPage == 0) {
                updatePageButtonState()
                return true
            }
        }
        return false
    }

    // 延迟刷新页码按钮状态，合并短时间内的连续请求
    fun updatePageButtonState() {
        mHandle.removeMessages(MSG_UPDATE_PAGE_BUTTONS)
        mHandle.sendEmptyMessageDelayed(MSG_UPDATE_PAGE_BUTTONS, DELAY_MSG_UPDATE_PAGE_BUTTONS.toLong())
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

    /**
     * Shows the cornell button, on the UI thread, only when the activated board has a cornell
     * background.
     */
    fun updateCornellButton() {
        val b = BaseActivity.getActivatedPanelManager()
        if (b != null) {
            Utils.runInUIThread {
                cornellView?.visibility = if (b.backgroundAssist == BackgroundAssist.cornell) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Shows the activated note's name and saves its path as the last note unless it is a template
     * being edited; an empty path is skipped. The settings menu is refreshed in either case.
     */
    fun updateNoteName(refresh: Boolean) {

        val b = BaseActivity.getActivatedPanelManager()
        if (b != null) {
            if (tvNoteName != null)
                Utils.runInUIThread {
                    val path = b.notePath
                    if (null != path && path.isNotEmpty()) {
                        lastUpdateNoteString = path
                        if (b.workMode != PanelManager.WorkMode.templateEditing) {
                            mUserData!!.path = path
                            saveNoteUserData()
                        }
                        tvNoteName!!.text = b.noteName
                    }
                }

            Utils.runInUIThread {
                refreshSettingsMenu()
            }
        }
    }

    /**
     * Applies pageMenuMode to the page menu: activates its tab, shows the catalog tab only for PDF
     * notes with a non-empty catalog, the second bar for search and notes, the display mode button
     * for page and notes lists, and the catalog view only for catalog. The adapter show type
     * becomes 1 for pages, 4 for bookmarks, 2 for notes and catalog, 5 for history, with a second
     * refresh 150 ms later. Every board shows search hints only in search mode.
     */
    fun updatePageMenuBar() {

        pageMenuPageList?.isActivated = pageMenuMode == PageMenuMode.pageList
        pageMenuPageExtend?.isActivated = pageMenuMode == PageMenuMode.pageExtend
        pageMenuPageNotes?.isActivated = pageMenuMode == PageMenuMode.notes
        pageMenuHistoryNotes?.isActivated = pageMenuMode == PageMenuMode.history
        pageMenuPageSearch?.isActivated = pageMenuMode == PageMenuMode.search
        pageBookmarks?.isActivated = pageMenuMode == PageMenuMode.bookmark
        pageNoteCatalog?.isActivated = pageMenuMode == PageMenuMode.catalog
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
            PageMenuMode.pageList, PageMenuMode.pageExtend, PageMenuMode.history, PageMenuMode.bookmark -> {
                pageMenuSecondBar?.hide()
            }

            // Search and the notes list share the second bar. Search shows the search layout and
            // the notes list shows the path of its folder. Reading either lazy property requires
            // its delegate to have been assigned already.
            PageMenuMode.search, PageMenuMode.notes -> {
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

        // Pages, bookmarks and notes refresh only when the show type actually changes; history and
        // catalog refresh every time.
        when (pageMenuMode) {
            PageMenuMode.pageList, PageMenuMode.pageExtend -> {
                notePageAdapater?.also {
                    if (it.showType != 1) {
                        it.showType = 1
                        it.notifyDataSetChanged()

                        Utils.runInUIThread(changePageListAdapterTime) { _ ->
                            it.notifyDataSetChanged()
                        }
                    }
                }
            }
            PageMenuMode.bookmark -> {
                notePageAdapater?.also {
                    if (it.showType != 4) {
                        it.showType = 4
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
                    if (it.showType != 2) {
                        it.showType = 2
                        it.notifyDataSetChanged()

                        Utils.runInUIThread(changePageListAdapterTime) { _ ->
                            it.notifyDataSetChanged()
                        }
                    }
                }
            }

            PageMenuMode.history -> {
                notePageAdapater?.also {
                    it.showType = 5
                    it.updateHistoryList() // 更新列表
                    it.notifyDataSetChanged()

                    Utils.runInUIThread(changePageListAdapterTime) { _ ->
                        it.notifyDataSetChanged()
                    }
                }
            }

            PageMenuMode.catalog -> {
                notePageAdapater?.also {
                    it.showType = 2
                    it.notifyDataSetChanged()

                    Utils.runInUIThread(changePageListAdapterTime) { _ ->
                        it.notifyDataSetChanged()
                    }
                }
            }
            else -> {

            }
        }

        BaseActivity.getPanelManagers()
                .forEach { it.isShowSearchHint = pageMenuMode == PageMenuMode.search }
    }

    private fun signed(): Boolean {
        return isSigned() == 1
    }

    /**
     * 0 when no board is active.
     */
    override fun getPageIndex(): Int {
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (activatedPanelManager != null) {
            return activatedPanelManager.currentPageIndex
        }
        return 0
    }

    /**
     * Display density divided by 1.7, read fresh on every access; a density of 3.0 gives about
     * 1.76.
     */
    val density: Float
        get() {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            return dm.density / 1.7f
        }

    val jpgPathView: EditText?
        get() = mJpgPath

    val jpgNameView: EditText?
        get() = mJpgName

    val pdfPathView: EditText?
        get() = mPdfPath

    val moreWindow: PopupWindow?
        get() = mMoreWindow

    val rootView: ViewGroup?
        get() = mRoot

    fun getNoteRestored(): Boolean {
        return noteRestored
    }

    /**
     * Copies the rectangle because the capture grant comes back later in onActivityResult as
     * REQUEST_MEDIA_PROJECTION.
     */
    private fun startCapture(rect: Rect) {
        mCaptureRect.set(rect)

        mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(
            mediaProjectionManager!!.createScreenCaptureIntent(),
            REQUEST_MEDIA_PROJECTION
        )
    }

    /**
     * Temporary event files under EVENT_FILE_TMP are deleted on a background thread while
     * finishing.
     */
    override fun finish() {
        Utils.runInNewThread { deleteTempNote(EVENT_FILE_TMP) }
        super.finish()
    }

    /**
     * Unregisters the connectivity receiver on the UI thread under the mRoot lock, ignoring one
     * that is not registered, and clears the field so registerReceiverForSign can register again.
     */
    private fun unregisterReceiverForSign() {
        XLog.dbg("@unregister netwrok@")
        if (mWifiReceiver != null) {
            if (mRoot != null) {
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

    /**
     * Refreshes the page tools for pageIndex, or for the current page when it is negative. On page
     * 0 of 3, previous is disabled, next enabled, and the fields show '1' and '3'. The tools show
     * only when enabled in user data and the note has more than one page.
     */
    fun updatePageButtonView(pageIndex: Int = -1) {
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        val prevView = mPrevPageView
        val nextView = mNextPageView
        val indexView = mIndexPageView
        val maxView = mMaxPageView
        if (activatedPanelManager == null || prevView == null || nextView == null || indexView == null || maxView == null)
            return

        val currentIndex = if (pageIndex < 0) activatedPanelManager.currentPageIndex else pageIndex
        val pageCount = activatedPanelManager.pageCount()

        prevView.isEnabled = currentIndex > 0
        nextView.isEnabled = currentIndex < pageCount - 1

        indexView.setText("" + (currentIndex + 1))
        maxView.setText("" + pageCount)

        val userData = mUserData
        if (userData != null) {
            if (userData.isShowPageButtons && pageCount > 1) {
                mPageToolsView!!.show()
            } else {
                mPageToolsView!!.hide()
            }
        }
    }

    /**
     * Fills the folder only when the user has not picked one (currentDir empty), with SD_DIR shown
     * as the inner storage label; the name always comes from the dialog.
     */
    private fun updatePicPdfDir(d: SavePanelDialog) {
        if (currentDir.length == 0) {
            val fileDir = d.fileDir
            val filePath =
                if (fileDir.startsWith(SD_DIR)) d.fileDir.replace(SD_DIR, resources.getString(R.string.inner_storage)) else d.fileDir
            mfileDir!!.setText(filePath)
        }
        mfileName!!.setText(d.fileName)
    }

    /**
     * Web search is a pro feature. A missing or destroyed view is rebuilt and reloads its last
     * address; a live one is reattached to the activated board and loads webSearchUrl when set.
     */
    private fun webSearch() {

        if (!checkProFeature(R.string.wed_search)) {
            return
        }

        mMoreWindow!!.dismiss()

        if (webSearch == null || webSearch!!.isDestroyed) {
            val lastUrl = if (webSearch != null) webSearch!!.lastUrl else null
            webSearch = SearchWebView(this, mRoot)
            webSearch!!.setPanelManager(BaseActivity.getActivatedPanelManager())
            if (lastUrl != null && lastUrl.length > 0) {
                webSearch!!.loadUrl(lastUrl)
            }
        } else {
            webSearch!!.setPanelManager(BaseActivity.getActivatedPanelManager())
            webSearch!!.addWebView()
            if (webSearchUrl != null && webSearch != null) {
                webSearch!!.loadUrl(webSearchUrl!!)
            }
        }

    }

    /**
     * Runs when request 22 is refused. With read access still present only a general message
     * shows; without it the storage message shows and the activated board starts a temporary note.
     */
    @kr.co.namee.permissiongen.PermissionFail(requestCode = 22)
    fun doFailSomething() {

        mReadFilePermission = checkReadFilePermission(this)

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
                Utils.runInUIThread { updatePageButtonState() }

                mUserData!!.backgroundColor = panelManager.getBackgroundColor()

                saveNoteUserData()

                if (cornellView != null) {
                    // The path is stored as the last note only when fileName has been set and the
                    // cornell view exists.
                    if (fileName.length != 0) {
                        mUserData!!.path = filePath
                        saveNoteUserData()
                    } else {
                        mUserData!!.path
                    }
                }

                noteRestored = true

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

    /**
     * Runs when request 22 is granted: checks registration if unsigned, reloads user data and the
     * note when read access has just been gained, and updates PDF OCR.
     */
    @kr.co.namee.permissiongen.PermissionSuccess(requestCode = 22)
    fun doSomething() {
        XLog.dbg("permission done")
        if (isSigned() == 0) {
            checkSign()
        }
        val readFilePermission = mReadFilePermission
        mReadFilePermission = checkReadFilePermission(this)

        if (!readFilePermission && mReadFilePermission) {
            initNoteUserData()
            loadNoteFile(this)
        }

        updatePdfOcr()
    }

    /**
     * Watches the system auto-rotate setting; onResume registers it, onPause unregisters it, and
     * each change calls enableOrientationSensor.
     */
    private inner class RotationObserver(handler: Handler?) :
        ContentObserver(handler) {
        private var resolver: ContentResolver
        fun registerObserver() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this
            )
        }

        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor()
        }

        init {

            resolver = contentResolver
        }
    }

    /**
     * Retries registration when the network comes back; once the device is signed it unregisters
     * itself instead.
     */
    private inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val actionName = intent.action
            XLog.dbg("wifi receiver: $actionName")
            if (signed()) {
                unregisterReceiverForSign()
                return
            }
            if (actionName == ConnectivityManager.CONNECTIVITY_ACTION
                && Utils.isNetworkConnected(this@PadActivity)
            ) {
                checkSign()
            }
        }
    }

    /**
     * Handles the note broadcasts registered in onCreate: starting and ending the capture overlay,
     * opening a link in a split board, opening a note in the activated board (skipped when it is
     * already open) and settings changes. The stylus double press is accepted but does nothing.
     */
    private inner class ConfigReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            XLog.dbg("note receiver: $action")
            when(action){
                //系统级别Intent
                "com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED"->{
                }
                "com.britefen.capture_done"->{
                    removeFloatCapture()
                }
                "com.britefen.note_capture"->{
                    createFloatingCapture()
                }
                "com.britefen.open_linker_in_window"->{
                    // 'start_side' picks the board side, default true, and 'info' carries a
                    // LinkInfo as JSON; a missing or unparsable value ends the handling.
                    val side = intent.getBooleanExtra("start_side", true)
                    val gson = intent.getStringExtra("info")?:return
                    (Utils.stringToGson(gson, LinkInfo::class.java)?:return).apply {
                        if (this is LinkInfo) {
                            openNoteInSplitWindow(this, side)
                        }
                    }
                }
                "com.britefen.open_note"->{
                    closeSideMenu()
                    val newPath = intent.getStringExtra(NoteConstants.NOTE_PATH)?:return
                    val activatedPanelManager = BaseActivity.getActivatedPanelManager()?:return
                    if(newPath!= activatedPanelManager.notePath){
                        restoreNote(activatedPanelManager, newPath)
                    }
                }
                "com.britefen.settings_set"->{
                    val key = intent.getStringExtra("key")
                    // Swipe orientation is stored, applied to both boards and saved; other keys go
                    // to handleSettingsIntent.
                    if(SettingsActivity.KEY_PANEL_SWIPE_ORIENTATION==key) {
                        val v = intent.getIntExtra("value", PanelManager.SwipeOrientation.VERTICAL.ordinal)
                        mUserData!!.panelSwipeOrientation = v
                        val s = toPanelSwipeOrientation(mUserData!!.panelSwipeOrientation)
                        drawBoard0?.swipeOrientation = s
                        drawBoard1?.swipeOrientation = s
                        saveNoteUserData()
                    }else
                        handleSettingsIntent(intent)
                }
            }
        }
    }

    /**
     * Performs the delayed work posted through mHandle. The no-argument Handler uses the looper of
     * the creating thread, and mHandle is created with the activity on the UI thread. A message
     * whose activity is gone is dropped.
     */
    internal class MessageHandler(activity: PadActivity) : Handler() {
        private var activityRef: WeakReference<PadActivity>? = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            activityRef!!.get()?.let{activity->
            when(msg.what){
                MSG_CHECK_NEW_VERSION-> activity.checkNewVersion()
                MSG_CLEAR_OPERATOR->{
                    if(!activity.enableAutoMode)return
                }
                MSG_SET_BACKGROUND_COLOR->{
                    activity.setPanelBackgroundColor(activity.drawbgcolor)
                }
                MSG_SAVE_USER_DATA->{
                    activity.saveNoteUserDataToFile()
                }
                MSG_SAVE_NOTE->{
                    // Each board still saving re-posts the save for a second later, while the
                    // others are saved on a background thread; several busy boards post several
                    // messages.
                    BaseActivity.getPanelManagers().forEach{ pm->
                        // a note still being saved is retried a second later
                        if(pm.isSavingCurrentNote){
                            this.sendEmptyMessageDelayed(MSG_SAVE_NOTE, DELAY_MSG_SAVE_NOTE.toLong())
                        }else {
                            Utils.runInNewThread(SaveNoteCallback(activity, pm))
                        }
                    }
                }
                MSG_UPDATE_PAGE_PREVIEW->{
                    val pm = BaseActivity.getActivatedPanelManager()?:return
                    val adapter = activity.notePageAdapater
                    // The preview refreshes only while the page list is visible; reading
                    // notePageLayout inflates it on first use.
                    if (adapter != null && activity.notePageLayout?.visibility == View.VISIBLE) {
                        adapter.notifyPageUpdate(pm.currentPageIndex)
                    }
                }
                MSG_UPDATE_PAGE_BUTTONS->{
                    activity.updatePageButtonView()
                }
                MSG_HIDE_PAGE_BUTTONS->{
                    // The page tools fade to 30 % alpha rather than hide, so they stay on screen
                    // and can still be tapped.
                    activity.mPageToolsView?.alpha = 0.3F
                }
                MSG_HIDE_REDO_BUTTON ->{
                    BaseActivity.getActivatedPanelManager()?.apply{
                        // Redo is hidden only when the activated board has nothing to redo.
                        if(!canRedo()){
                            activity.mRedoView?.apply{
                                this.hide()
                            }
                        }
                    }
                }
                MSG_MANUAL_TURN_PAGE->{
                    activity.manualTurnPage = false
                }
            }
            }
        }
    }

/**
 * Request codes, handler message ids and their delays, broadcast actions, and file and preference
 * keys used by this activity.
 */
companion object {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    const val ACTIVITY_RESULT_PICTURE = 1
    const val ACTIVITY_RESULT_NOTE = 2
    const val ACTIVITY_SELECTOR_PATH = 3
    const val ACTIVITY_SELECTOR_PDF_PATH = 4
    const val ACTIVITY_SELECTOR_JPG_PATH = 5

    const val ACTIVITY_RESULT_FILE = 6
    const val ACTIVITY_RESULT_ALL_NCC = 7
    const val ACTIVITY_RESULT_USER_INFO = 8
    const val ACTIVITY_RESULT_USER_LOGIN = 9
    const val ACTIVITY_RESULT_MEETING = 10
    const val ACTIVITY_RESULT_SETTINGS = 11
    const val ACTIVITY_IMPORT_NOTE_PACKAGE = 12
    /**
     * Message ids for mHandle; MessageHandler acts on the ones it names.
     */
    const val MSG_CHECK_ROOM = 0
    const val MSG_CHECK_NEW_VERSION = 2
    const val MSG_CLEAR_OPERATOR = 6
    /**
     * 设置背景颜色
     */
    const val MSG_SET_BACKGROUND_COLOR = 7
    const val MSG_SAVE_USER_DATA = 8
    /**
     * 保存笔记
     */
    const val MSG_SAVE_NOTE = 9
    /**
     * 更新页面预览
     */
    const val MSG_UPDATE_PAGE_PREVIEW = 10
    /**
     * 更新导航
     */
    const val MSG_UPDATE_PAGE_BUTTONS = 11
    /**
     * 隐藏导航
     */
    const val MSG_HIDE_PAGE_BUTTONS = 12
    /**
     * 隐藏重做按钮
     */
    const val MSG_HIDE_REDO_BUTTON = 13
    const val MSG_MANUAL_TURN_PAGE = 14
    /**
     * Delays in milliseconds: a note save one second after the last change, the page preview after
     * 1.5 s, page buttons after 0.1 s, and fading page tools after 5 s.
     */
    const val DELAY_MSG_SAVE_NOTE = 1000
    const val DELAY_MSG_UPDATE_PAGE_PREVIEW = 1500
    const val DELAY_MSG_UPDATE_PAGE_BUTTONS = 100
    const val DELAY_MSG_HIDE_PAGE_BUTTONS = 5 * 1000L
    const val DELAY_MSG_HIDE_REDO_BUTTON = 5 * 1000
    const val DELAY_MSG_MANUAL_TURN_PAGE = 1000L
    const val SETTINGS_LOCK = "lock"
    const val SETTINGS_SCALE_LOCK = "scaleLock"
    val SD_DIR = PanelManager.SD_DIR
    val ESD_DIR = System.getenv("EXTERNAL_STORAGE")
    const val TAG = "paint"

    var EVENT_FILE_TMP = "$SD_DIR/note/event/"
    const val USER_PACKAGE_EVENT = "user.package.event"
    const val USER_PACKAGE_EVENT_KEY = "event"
    /**
     * Local registration files under ROOT_DIR read by isSigned: SIGN_FILE holds the signature, and
     * FLAG_FILE is written by onResume once the device is signed.
     */
    private val SIGN_FILE =
        BaseActivity.ROOT_DIR + "/.32319212"
    private val FLAG_FILE =
        BaseActivity.ROOT_DIR + "/flag.json"
    /**
     * Broadcast actions handled by ConfigReceiver; onCreate registers the same strings as
     * literals.
     */
    const val NOTE_MESSAGE_CAPTURE = "com.britefen.note_capture"
    const val NOTE_CAPTURE_DONE = "com.britefen.capture_done"

    const val NOTE_OPEN_LINKER_IN_WINDOW = "com.britefen.open_linker_in_window"
    const val MESSAGE_NOTE_OPEN_LINKER_START = "start_side"
    const val MESSAGE_NOTE_OPEN_LINKER_INFO = "info"

    const val NOTE_HUAWEI_PEN_DOUBLE_CLICK =
        "com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED"

    const val FILE_INFO = "fileInfo"

    const val NOTE_OPEN_NOTE = "com.britefen.open_note"

    const val NOTE_SETTING_SET = "com.britefen.settings_set"

    const val mBucket = TAG

    const val TOUCH_SIZE_PROP = "persist.sys.touch_size"
    const val TOUCH_SIZE_SET = "persist.sys.touch_size_set"
    const val TOUCH_STD_SIZE_PROP = "persist.sys.std_touch_size"

    /**
     * The preference key that isSigned reads and writes as a literal.
     */
    const val PREFERENCES_NOTE_SINGED = "noteSigned"

    private const val CHECK_SIGN = true

    /**
     * 笔记绘制界面item恢复状态
     */
    private const val SAVE_BUNDLE_STATE = "saveState"
    private const val SAVE_BUNDLE_PEN_COLOR = "save_pen_color"
    private const val SAVE_BUNDLE_PEN_WIDTH = "save_pen_width"
    private const val SAVE_BUNDLE_PEN_TYPE = "save_pen_width"
    private const val SAVE_BUNDLE_PEN_COLOR_INDEX = "save_pen_color_index"

    /**
     * Matches the 100-action interval at which onActionChangedListener saves at once.
     */
    private const val SAVE_NOTE_ACTION_COUNT = 100

    const val VERSION_CODE = "version_code"

    const val SAVE_READ_MODE = "read_mode"

    private const val TEMP_NOTE_FILE_SUFFIX = ".b"

    const val SAVE_TEMPLATE = "template"

    /**
     * 当前背景模板路径
     */
    const val SAVE_TEMPLATE_PATH = "template_path"

    const val PREFERENCES_NOTE_PAGE_SLIDE_DEMO = "notePaegSlideDemo"

    /**
     * 截屏
     */
    const val REQUEST_MEDIA_PROJECTION = 1011

    /**
     * 登陆华为云盘
     */
    const val REQUST_LOGIN_HW_DIRVE = 1013

    /**
     * 悬浮窗权限
     */
    const val REQUEST_REQUST_OVERLAY_PERMISSION = 1012

    /**
     * Matches the factor of 4 that setPenWidth applies to the nite writer.
     */
    const val NITE_WRITER_WIDTH_FACTOR = 4.0f

    /**
     * The separator isSigned splits PaintView.getInfo() on.
     */
    const val SIGN_SPLIT = "~"
    private const val MAC_INTERFACE = "wlan0"

    private const val MAC_DEFAULT_INTERFACE = "wlan0"

    private const val isBackgroundMovale = false
}
    /**
     * Lists the page menu can show; updatePageMenuBar maps each to a tab and an adapter show type.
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
}
