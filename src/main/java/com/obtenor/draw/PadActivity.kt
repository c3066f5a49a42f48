package com.obtenor.draw

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Handler
import android.provider.Settings
import android.util.ArrayMap
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hitomi.cmlibrary.CircleMenu
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.dialog.MissPdfDialog
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SavePanelDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.richpath.RichPath
import com.unnamed.b.atv.view.AndroidTreeView
import com.warkiz.widget.IndicatorSeekBar
import java.util.ArrayList
import java.util.concurrent.Semaphore
import okhttp3.OkHttpClient

class PadActivity : NoteBaseActivity() {
    private var contentView: FrameLayout? = null
    lateinit var mRoot: ViewGroup
    lateinit var drawBoard0: PadWhiteBoard
    lateinit var drawBoard1: PadWhiteBoard
    lateinit var pageDisplayModeView: SvgView
    private lateinit var eraseSizeList: List<View>
    private lateinit var mEraseSizeView: View
    private lateinit var mEraseLargeLayout: View
    private lateinit var mEraseMediumLayout: View
    private lateinit var mEraseSmallLayout: View
    private lateinit var mScaleHint: ViewGroup
    private var mScaleHintHideAnimation: ValueAnimator? = null
    private lateinit var mScaleText: TextView
    private lateinit var mScaleLock: View
    private lateinit var mScaleReset: TextView
    private var mShowing = true
    private lateinit var mPenWidthSeekBar: IndicatorSeekBar
    private lateinit var mSaveButton: View
    private lateinit var shareQrButton: View


    private lateinit var exportButton: View
    private lateinit var exportPdfButton: View
    private lateinit var exportImageButton: View
    private var exportMenu: View? = null
    private lateinit var mPageToolsView: ViewGroup
    private var barHeight: Int = 0
    private var captureType = 0
    private lateinit var markPenView: SvgView
    private lateinit var penMediumView: SvgView
    private lateinit var penLayout: ViewGroup
    private lateinit var penLargeView: SvgView
    private lateinit var penSmallView: SvgView
    private lateinit var cornellView: SvgView
    private lateinit var penColorViews: List<SvgView>
    private lateinit var mBackgroundColorWindow: PopupWindow
    private var drawbgcolor = 0
    private lateinit var backgroundSettingsDialog: BackgroundSettingsDialog
    private lateinit var circleMenu: CircleMenu
    private lateinit var steelPenView: SvgView
    private lateinit var pencilView: SvgView
    private lateinit var fullScreenView: SvgView
    private var enableAutoMode = false


    private lateinit var mWifiReceiver: NetworkChangeReceiver

    private lateinit var mPdfPath: EditText
    private lateinit var mPdfName: EditText

    private lateinit var mJpgPath: EditText
    private lateinit var mJpgName: EditText

    private lateinit var mNextPageView: SvgView
    private lateinit var mShapeListView: ViewGroup
    private lateinit var shapeTypes: IntArray
    private lateinit var mUndoView: SvgView
    private lateinit var mRedoView: SvgView
    private lateinit var mSelection: View
    private lateinit var mMoreLayout: View
    private lateinit var mRegisterDispose: io.reactivex.disposables.Disposable
    private var mSaveNoteDisposable: io.reactivex.disposables.Disposable? = null
    private lateinit var mMoreFunction: View
    private lateinit var pageMenuSearchLayoutDelegate: Lazy<Any>
    private lateinit var pageMenuPathLayoutDelegate: Lazy<Any>
    private lateinit var eraseView: SvgView
    private lateinit var mMaxPageView: TextView
    private lateinit var mediaProjectionManager: MediaProjectionManager
    private var mPenSettingsView: View? = null
    private var mPenWidthSeekBarLayout: View? = null
    private var mPrevPageView: SvgView? = null
    private var mPrevPageMoveX = 0f
    private var mPrevPageMoveY = 0f
    private var mCaptureFullWidth = 0
    private var mCaptureFullHeight = 0
    private lateinit var mCaptureRect: Rect
    private lateinit var mMoreWindow: PopupWindow
    private var viewCapture: View? = null
    lateinit var mPageButton: View
    private var mShapeList: RecyclerView? = null
    private lateinit var shapeIds: IntArray
    private var mTextButton: View? = null
    private var mShapeButton: View? = null
    private lateinit var mIndexPageView: EditText
    private lateinit var pdfPath: String
    private lateinit var jpgPath: String
    private var mPasteView: View? = null
    private var mChangeTileWindow: PopupWindow? = null
    private var mChangeTitleView: View? = null
    private lateinit var mEditSuccess: View
    private var mLinkView: View? = null
    private var mLink2View: View? = null
    private var mPaste2View: View? = null
    private var eraseMode = 1
    private var mColorPicker: RecyclerView? = null
    private val mNoteBroadcastReceiver = ConfigReceiver()
    /**
     * Initial values until assigned; code reading them earlier sees 1920x1080.
     */
    private var mScreenWidth = 1920
    private var mScreenHeight = 1080
    private var mFirstCheck = true
    var isVerticalScreen = true
    var isOut = false
    var manualTurnPage = false
    private var mReadFilePermission = false
    private var modeEraseSize: View? = null
    private var modeEraseMaterial: View? = null
    private var cloudSyncView: SvgView? = null
    private var cloudSyncRichPath: RichPath? = null
    private var cloudSyncAnimator: com.richpathanimator.RichPathAnimator? = null
    private lateinit var cloudAnimationBuilder: com.richpathanimator.AnimationBuilder
    /**
     * The opaque ARGB literal does not fit in an Int as a Long. toInt wraps it: 0xFF212121 =
     * 4280361249 becomes -14606047, which is the same colour bits.
     */
    private var cloudSyncNormalColor = 0xFF212121.toInt()
    private lateinit var activatedCustomPenColorView: SvgView
    private lateinit var mColorPickerAdapter: MeetColorPickerAdapter
    private lateinit var customColorPickerAdapter: MeetColorPickerAdapter
    private lateinit var mColorPickerView: ColorPanelView
    private lateinit var customColorPickerView: ColorPanelView
    private lateinit var customColorText: EditText
    private lateinit var customColorPreview: View
    private lateinit var customColorAddView: View
    private lateinit var customColorEditView: View
    private lateinit var customColorConfirmView: View
    private lateinit var customColorBackView: View
    private lateinit var penColorsWindow: View
    private var shapePenView: SvgView? = null
    private lateinit var penColorsPopupWindow: PopupWindow
    private var exportWindow: PopupWindow? = null
    private var exportImageButtonWindow: PopupWindow? = null
    private var exportPdfButtonWindow: PopupWindow? = null
    private var widthPixels = 0
    private var heightPixels = 0
    private lateinit var mfileName: EditText
    private lateinit var eraseBox: View
    private lateinit var mfileDir: EditText
    private var noteRestored = false
    private var rtcView: ViewGroup? = null
    private var url = ""
    private var mDisplayMetrics: DisplayMetrics? = null
    private var mSaveConfirmDialog: SavePanelDialog? = null
    private var missPdfDialog: MissPdfDialog? = null
    private var mQrSetPasswordWindow: PopupWindow? = null
    private var mQrBitmap: Bitmap? = null
    private var mQrPasswordEditor: EditText? = null
    private var mQrPasswordLayout: View? = null
    private var mQrPassword = ""
    private var qrDialog: AlertDialog? = null
    private var mQrShowPassword: ImageView? = null
    private var mRegisterInfo: TextView? = null
    private var showOfficePlugHint = false
    var pageNoteCatalog: View? = null
    private lateinit var mReadModeImageView: ImageView
    private lateinit var mConnectivityManager: ConnectivityManager
    private var fileInfo: i.e.a.g.a.b.a? = null
    private var fileName = ""
    private var currentDir = ""
    private lateinit var colorItemList: List<ColorItem>
    private var customColorItemList: List<ColorItem> = ArrayList()
    /**
     * -1 matches no list index, so it must be checked before indexing customColorItemList.
     */
    private var activatedCustomPenColorIndex = -1
    private var _activatedCustomPenColor = -1

    /**
     * Keeps the pen icon's path colour in step with the colour the panel reports.
     */
    private val onPenColorChangedListener: PanelManager.OnPenColorChangedListener =
        object : PanelManager.OnPenColorChangedListener {
            override fun onPenColorChanged(penColor: Int) {
                setPenPathColor(penColor)
            }
        }

    private var mDemoNotePageSlideDownTime = 0L

    private lateinit var iconBitmap: Bitmap
    private lateinit var icon: Drawable
    private var mKeyBackCount = 0


    private lateinit var mPageMoveView: View

    lateinit var pageBookmarks: View
    private var topPadding: Int = 0
    private var leftPadding: Int = 0

    private var penType: PanelManager.PenType? = null

    lateinit var webSearch: SearchWebView
    private var webSearchUrl: String? = null
    private var webSearchShow = false

    lateinit var searchView: EditText
    private var tvNoteName: TextView? = null
    private var pageListViewLayout: View? = null

    lateinit var noteCatalogView: ViewGroup
    lateinit var pageMenuPathView: TextView
    var noteCatalogTree: AndroidTreeView? = null
    lateinit var pageMenuPageExtend: View
    lateinit var pageMenuHistoryNotes: View

    private val changePageListAdapterTime: Int
    lateinit var pageMenuSecondBar: View
    lateinit var pageMenuPageList: View
    lateinit var pageMenuPageNotes: View
    lateinit var pageMenuPageSearch: View
    private lateinit var mRotationObserver: RotationObserver

    private lateinit var notePageAdapater: NotePageAdapater
    private lateinit var pagePreviewItemTouchHelper: ItemTouchHelper
    private lateinit var notePagesItemHelperCallback: ItemHelperCallback

    var showPageDisplayComplex = false

    private var splitLineDown = 0f

    private lateinit var mRegisterDialog: Dialog
    private lateinit var mOverlayPermissionDialog: MessageDialog

    private lateinit var mHandle: Handler

    private lateinit var onNoteChangedListener: PanelManager.OnNoteChangedListener
    private lateinit var onModeChangedListener: PanelManager.OnModeChangedListener
    private lateinit var addFirstLastPageListener: PadWhiteBoard.AddPageListener
    private lateinit var onTouchListener: PanelManager.OnTouchListener
    private lateinit var dragingNotePath: String
    private lateinit var onPageChangeListener: PanelManager.OnPageChangedListener
    private lateinit var onActionChangedListener: PanelManager.OnActionChangedListener
    private lateinit var menuItemList: List<View>

    private var mWidth = 1920
    private var mHeight = 1080
    private var lastUpdateNoteString = ""

    /**
     * Starts with zero permits, so each acquire waits for exactly one release from a dialog
     * dismissal.
     */
    private val syncNoteCheckSem = Semaphore(0)
    /**
     * Blocks the calling thread while the user answers on the UI thread, so hasUpdate must not run
     * on the UI thread. If it did, the acquire would hold the UI thread and the dismiss listener
     * that releases it could never run.
     */
    val syncNoteCheckHandle = object : PanelManager.SyncNoteCheckHandle {
        override fun hasUpdate(path: String): PanelManager.SyncNoteCheckSelection {
            // Stays nothing unless the user presses update. With no manager open on this path, no
            // dialog is shown and nothing is returned at once.
            var selection: PanelManager.SyncNoteCheckSelection =
                PanelManager.SyncNoteCheckSelection.nothing
            for (p: PanelManager in BaseActivity.getPanelManagers()) {
                // One dialog is shown per open manager whose notePath matches, one after another.
                // Each acquire pairs with that dialog's single release on dismiss.
                if (p.notePath == path) {
                    Utils.runInUIThread {
                        val dialog = MessageDialog(this@PadActivity)
                        dialog.setTitle(p.noteName)
                        dialog.setMessage(R.string.confirm_update_note_from_cloud)
                        // Releasing on dismiss covers every way the dialog closes (cancel, update,
                        // back key or outside touch), so the waiting thread is always woken.
                        dialog.setOnDismissListener {
                            syncNoteCheckSem.release()
                        }
                        dialog.setButtonLeftOnClickListener(R.string.cancel,
                            View.OnClickListener { dialog.dismiss() }
                        )
                        dialog.setButtonRightOnClickListener(R.string.update
                         ) {
                            // Once set, update is never reset. If two managers share the path and
                            // the first answer is update and the second is cancel, the result is
                            // still update.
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

        // Intentionally empty: no cleanup runs when a sync check finishes.
        override fun onEnd(path: String) {
        }
    }

    val cloudCheckNotes = ArrayMap<String, Long>()
    val checkCloudIntervalTime: Long

    private lateinit var notePageLayoutDelegate: Lazy<Any>
    private lateinit var pagePreviewListDelegate: Lazy<Any>
    private var normalSystemUiFlag = 0

    private lateinit var pageMenuMode: PageMenuMode

    private lateinit var mClient: OkHttpClient

    /**
     * Watches the system auto-rotate setting and reapplies the sensor orientation whenever the
     * user toggles it.
     */
    private inner class RotationObserver(handler: Handler?) :
        ContentObserver(handler) {
        private var resolver: ContentResolver
        fun registerObserver() {
            // With notifyForDescendants false, only this exact settings URI triggers onChange.
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this
            )
        }

        /**
         * Must be called on the same instance that registered; a new instance would not remove the
         * old registration.
         */
        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor()
        }

        /**
         * The resolver comes from the enclosing activity, so this observer must be created after
         * the activity has a context.
         */
        init {

            resolver = contentResolver
        }
    }

    /**
     * Retries the sign check whenever connectivity returns, until signing succeeds.
     */
    private inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val actionName = intent.action
            XLog.dbg("wifi receiver: $actionName")
            // Once signed, the receiver removes itself and ignores this broadcast, so later
            // network changes cost nothing.
            if (signed()) {
                unregisterReceiverForSign()
                return
            }
            // Only a connectivity change that leaves a network connected triggers checkSign; a
            // disconnect is ignored.
            if (actionName == ConnectivityManager.CONNECTIVITY_ACTION
                && Utils.isNetworkConnected(this@PadActivity)
            ) {
                checkSign()
            }
        }
    }

companion object {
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
     * Message codes for the activity handler. Values 0, 2 and 6–14 must stay distinct from each
     * other; they do not share a namespace with the ACTIVITY_ result codes, which reuse 10.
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
     * Delays pair with the MSG_ code of the same suffix. Types are mixed: the three with L are
     * Long, the rest are Int and need toLong() where a Long is expected.
     */
    const val DELAY_MSG_SAVE_NOTE = 1000
    const val DELAY_MSG_UPDATE_PAGE_PREVIEW = 1500
    const val DELAY_MSG_UPDATE_PAGE_BUTTONS = 100
    /**
     * 5 * 1000L = 5000.
     */
    const val DELAY_MSG_HIDE_PAGE_BUTTONS = 5 * 1000L
    const val DELAY_MSG_HIDE_REDO_BUTTON = 5 * 1000
    const val DELAY_MSG_MANUAL_TURN_PAGE = 1000L
    const val SETTINGS_LOCK = "lock"
    const val SETTINGS_SCALE_LOCK = "scaleLock"
    val SD_DIR = PanelManager.SD_DIR
    /**
     * System.getenv returns null when EXTERNAL_STORAGE is unset, so this may be null despite the
     * inferred platform type.
     */
    val ESD_DIR = System.getenv("EXTERNAL_STORAGE")
    const val TAG = "paint"

    /**
     * Mutable and ends with a slash, so callers append file names directly.
     */
    var EVENT_FILE_TMP = "$SD_DIR/note/event/"
    const val USER_PACKAGE_EVENT = "user.package.event"
    const val USER_PACKAGE_EVENT_KEY = "event"
    /**
     * Both files live under BaseActivity.ROOT_DIR and are resolved once, when the companion is
     * initialised.
     */
    private val SIGN_FILE =
        BaseActivity.ROOT_DIR + "/.32319212"
    private val FLAG_FILE =
        BaseActivity.ROOT_DIR + "/flag.json"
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
     * Count of actions used as a save threshold.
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

    const val NITE_WRITER_WIDTH_FACTOR = 4.0f

    /**
     * Field separator inside sign strings; a field containing "~" would split wrongly.
     */
    const val SIGN_SPLIT = "~"
    private const val MAC_INTERFACE = "wlan0"

    private const val MAC_DEFAULT_INTERFACE = "wlan0"

    private const val isBackgroundMovale = false
}
    /**
     * Constant names are lowercase and used as written; renaming one changes any name() or
     * valueOf() string derived from it.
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
