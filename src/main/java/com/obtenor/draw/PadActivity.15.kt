package com.obtenor.draw

import android.app.Dialog
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.HandwritingRecognizer
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.richpath.RichPath
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.util.concurrent.Semaphore

class PadActivity : NoteBaseActivity() {

    private val mNoteBroadcastReceiver = ConfigReceiver()
    private var mScreenWidth = 1920
    private var mScreenHeight = 1080
    private var mFirstCheck = true
    private var heightPixels: Int = 0
    private var widthPixels: Int = 0
    var barHeight: Int = 0
    var topPadding = 0
    var leftPadding = 0
    var webSearchUrl: String? = null
    var webSearchShow: Boolean = false
    var webSearch: SearchWebView? = null

    var isVerticalScreen: Boolean = true

    companion object {
        var EVENT_FILE_TMP = "$ROOT_DIR/event.vp2"
        val SD_DIR = "/sdcard"
        val ESD_DIR = "/storage/emulated/0"

        private val FLAG_FILE = "$ROOT_DIR/flag.json"
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            val orientation = resources.configuration.orientation
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val st = System.currentTimeMillis()
        XLog.info("start.2021-08-04-09:09:56, pad, debug=false")
        // This restores what onSaveInstanceState stored under "web_search" and "web_search_show".
        // A missing or non-String URL leaves webSearchUrl null.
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
        // The status bar height is looked up by name from the framework's dimen resources.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        barHeight = resources.getDimensionPixelSize(resourceId)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        widthPixels = dm.widthPixels
        heightPixels = dm.heightPixels


        // Landscape puts the menu height on top and left; portrait doubles it on top and uses no
        // left padding. Any other orientation keeps padding 0 and isVerticalScreen true.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isVerticalScreen = false
            topPadding = resources.getDimensionPixelOffset(R.dimen.mobile_menu_height)
            leftPadding = resources.getDimensionPixelOffset(R.dimen.mobile_menu_height)
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isVerticalScreen = true
            topPadding = resources.getDimensionPixelOffset(R.dimen.mobile_menu_height) * 2
            leftPadding = 0
        }

        // User data and at least one panel manager must exist before penType dereferences
        // mUserData.
        if (mUserData == null) {
            initNoteUserData()

        }

        if (panelManagers.isEmpty()) {
            val panelManager = newPanelManager(this@PadActivity)
            boardManager.panelManagers.add(panelManager)
            setActivatedPanelManager(panelManager, true)
        }
        penType = PanelManager.PenType.get(mUserData!!.penIndex)

        setContentView(R.layout.activity_main)
        mRoot = findViewById(R.id.activity_main)

        drawBoard0 = findViewById(R.id.drawboard)
        drawBoard1 = findViewById(R.id.drawboard2)
        // "start_panel" defaults to true, so the boards are swapped only when the saved state says
        // the first panel manager was not on drawBoard0 and there are at least two managers.
        if (savedInstanceState != null && panelManagers.size > 1 && !savedInstanceState.getBoolean("start_panel", true)) {
            swicthPanelManagerIndex()
        }

        val displayMetrics = DisplayMetrics()
        // Real metrics include system bars, unlike the getMetrics values read above.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        mScreenWidth = displayMetrics.widthPixels
        mScreenHeight = displayMetrics.heightPixels
        XLog.dbg("screen: %d, %d", mScreenWidth, mScreenHeight)

        PaintView.initDraw(1)

        registerReceiverForSign()

        updateShrinkTools(this)

        mReadFilePermission = checkReadFilePermission(this)

        drawBoard0.viewTreeObserver.addOnGlobalLayoutListener(OnCreateLayoutListener(this, drawBoard0))

        mRotationObserver = RotationObserver(Handler())
        val filter = IntentFilter()
        filter.addAction("com.britefen.note_capture")
        filter.addAction("com.britefen.settings_set")
        filter.addAction("com.britefen.open_note")
        filter.addAction("com.britefen.capture_done")
        filter.addAction("com.britefen.open_linker_in_window")
        filter.addAction("com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED")
        registerReceiver(mNoteBroadcastReceiver, filter)

        XLog.dbg("Main: ${System.currentTimeMillis() - st}")

        // 延时初始化手写识别
        Utils.runInNewThread(20000) { HandwritingRecognizer.init(this@PadActivity) }
        Utils.runInNewThread(5_000) {
            if (activatedPanelManager?.isVipUser == true) {
                checkHwModel()
            }
        }
    }

    override fun onDestroy() {
        XLog.dbg("main onDestroy")
        super.onDestroy()
        // The delayed kill is armed only when not launched from the bookshelf. onResume sets
        // killApp back to false if the activity returns within that time.
        if (mUserData!=null && !mUserData!!.isLaunchBookshelf) {
            killApp = true
            Utils.runInNewThread(5_000, KillAppCallback.getInstance())
        }
        mSaveNoteDisposable?.dispose()
        webSearch?.destroyWebView()
        for (mgr in panelManagers) {
            // Template editing is exited before the manager is freed. If the last path is not a
            // note path, the user data path is used instead.
            if (mgr.workMode == PanelManager.WorkMode.templateEditing) {
                val path = if (PanelManager.isNotePath(mgr.lastNotePath)) mgr.lastNotePath else mUserData!!.path
                mgr.exitTemplateEditingMode(path, true)
            }
            freePanelManager(this, mgr)
        }

        dismissPopupWindow()

        unregisterReceiver(mNoteBroadcastReceiver)

        // syncNoteCheckSem starts with zero permits, so waiting threads only proceed on release;
        // releasing one permit per queued thread keeps none blocked after the activity is gone.
        val queueLength = syncNoteCheckSem.queueLength
        if (queueLength > 0) {
            syncNoteCheckSem.release(queueLength)
        }

        val adapter = pagePreviewList.adapter
        if (adapter is NotePageAdapater) {
            adapter.releaseResource()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // 如果侧边栏显示，直接返回
                if (closeSideMenu()) {
                    return true
                }

                // Back during template editing exits template mode on a background thread behind a
                // loading indicator, and consumes the key.
                if (activatedPanelManager?.workMode == PanelManager.WorkMode.templateEditing) {
                    showLoading()
                    Utils.runInNewThread(ExitTemplateTask(activatedPanelManager!!, this))
                    return true
                }

                if (mUserData != null && mUserData!!.isLaunchBookshelf) {
                    startNoteManagerActivity()
                    return true
                }

                // Double-back exit: the first press shows a toast and resets the count to 0 after
                // 1000 ms. A second press inside that window saves user data and finishes. The
                // count is incremented on both paths.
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
                goNextPage(this)
                return true
            }
            KeyEvent.KEYCODE_PAGE_UP -> {
                goPrevPage(this)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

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

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        XLog.dbg("on new intent: ${intent.action}")
        // The "key" extra is cleared on the intent before it becomes the current intent, so it
        // will not send the task to the back again.
        if (mShowing && intent.getBooleanExtra("key", false)) {
            intent.putExtra("key", false)
            moveTaskToBack(true)
        }
        // onNewIntent不会自动调用，手动设置下现在Intent，避免getIntent上一次的Intent
        setIntent(intent)

        // This runs off the main thread and reads the activity's intent after setIntent, so it
        // sees the new intent, not the launch one.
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

    override fun onPause() {
        super.onPause()
        mRotationObserver!!.unregisterObserver()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Each manager is stopped and its note saved; onResume clears stop again.
        for (mgr in panelManagers) {
            mgr.stop = true
            mHandle.removeMessages(9)
            saveCurrentNote(this, mgr)
        }

    }

    // activity 是否在屏幕内显示。
    private var mShowing = true

    private val syncNoteCheckSem = Semaphore(0)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        kr.co.namee.permissiongen.PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // When finishAll is set, status 0 is recorded and the rest of resume is skipped. Otherwise
        // killApp is cleared, undoing the flag onDestroy may have set.
        if (finishAll) {
            setActivityStatus(0)
            finish()
            return
        } else {
            killApp = false
            setActivityStatus(1)
        }
        for (mgr in panelManagers) {
            mgr.stop = false
        }
        mShowing = true
        if (isFullScreen()){
            val decorView = window?.decorView
            decorView?.systemUiVisibility = normalSystemUiFlag or 0x1006 // View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        // The sign state is read once on the main thread after 500 ms. The check itself runs on a
        // background thread. The flag file is written only once signed and only if it is absent.
        mRoot.postDelayed({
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
                syncCurrentNote(this@PadActivity, cloudSyncView!!)
            }
            cloudSyncRichPath = cloudSyncView!!.findRichPathByName("circle")
            if (cloudSyncRichPath != null)
                cloudSyncNormalColor = cloudSyncRichPath!!.fillColor
        }

        if (activatedPanelManager != null) {
            if (PanelManager.isCloudSynchronizing()) {
                startCloudSyncAnimation(this)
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
     * This debounces saves: calls within 100 ms of each other collapse into a single message 8.
     */
    override fun saveNoteUserData() {
        mHandle.removeMessages(8)
        mHandle.sendEmptyMessageDelayed(8, 100)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        XLog.dbg("onSave")
        if (webSearch != null) {
            outState.putBoolean("web_search_show", webSearch!!.isShowing)
            outState.putString("web_search", webSearch!!.url)
        }

        // The flag is written only with two or more managers; with one, onCreate reads the default
        // true and does no swap.
        if (panelManagers.size > 1) {
            val start_with_panel0 =
                drawBoard0.id == panelManagers.first().board.id
            outState.putBoolean("start_panel", start_with_panel0)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        XLog.dbg("onStop")
        mShowing = false
        for (mgr in panelManagers) {
            saveCurrentNote(this, mgr)
        }
    }

    private var mRotationObserver: RotationObserver? = null


    /**
     * Watches the auto-rotate system setting and reapplies the orientation sensor on each change.
     * It is registered in onResume and unregistered in onPause, so changes made while paused are
     * not seen.
     */
    private inner class RotationObserver(h: Handler) : ContentObserver(h) {
        private val resolver: ContentResolver

        init {
            resolver = contentResolver
        }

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
            enableOrientationSensor(this@PadActivity)
        }
    }

    private var mSaveNoteDisposable: Disposable? = null
    lateinit var drawBoard0: PadWhiteBoard
    lateinit var drawBoard1: PadWhiteBoard
    lateinit var mRoot: ViewGroup
    /**
     * 记录连续点击Back按钮计数, 如果在一定时间内连续两次点击, 退出应用.
     */
    private var mKeyBackCount = 0
    private var mReadFilePermission = false
    var activatedCustomPenColorIndex = -1
    private var penLargeView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penSmallView: SvgView? = null
    var activatedCustomPenColorView: SvgView? = null
    private var mRegisterDialog: Dialog? = null
    private var cloudSyncView: SvgView? = null
    private var cloudSyncRichPath: RichPath? = null
    private var cloudSyncNormalColor = 0xFF212121.toInt()
    var cloudAnimationBuilder: com.richpathanimator.AnimationBuilder? = null

    /**
     * Width scales by screen density. At density 2.0, a pen width of 3 becomes 6 px;
     * pixelToPenWidth turns 6 px back into 3.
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
     * Slots are chosen by view identity: 0 small, 1 medium, 2 large. A view that matches none
     * changes no slot but still triggers a save. A null pen saves nothing.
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

    private val mHandle: Handler
    private var noteRestored = false
    private var mDisplayMetrics: DisplayMetrics? = null
    private lateinit var penType: PanelManager.PenType
    private var normalSystemUiFlag = 0


}
