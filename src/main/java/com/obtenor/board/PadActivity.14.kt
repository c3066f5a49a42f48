/*
 * Runs the pad note screen. onCreate restores web search state, measures the screen and
 * orientation to set menu paddings, makes sure an activated panel manager exists, binds the two
 * whiteboards, and registers broadcast and rotation listeners before starting background tasks.
 * The lifecycle callbacks drive the shared panel managers: onResume clears each stop flag and sets
 * up the cloud sync indicator, while onPause and onStop save every current note. Back presses run
 * through a fixed order: side menu, template editing exit, bookshelf, then a double press to exit.
 * onDestroy leaves template editing before freeing each manager and wakes any threads waiting on
 * the sync semaphore.
 */
package com.obtenor.board

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.crop.view.SearchWebView
import com.obtenor.board.views.SvgView
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.p2.StartupTask
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.richpath.RichPath
import com.richpathanimator.AnimationBuilder
import com.richpathanimator.RichPathAnimator
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.Semaphore

class PadActivity : NoteBaseActivity() {

    /**
     * Filled in onCreate from getMetrics, so it can be smaller than mScreenHeight, which comes
     * from getRealMetrics and includes the system bar area.
     */
    private var heightPixels = 0

    var mRoot: ViewGroup? = null

    var activatedCustomPenColorIndex = 0
    var activatedCustomPenColorView: SvgView? = null
    var barHeight = 0
    private var leftPadding = 0

    private var mReadFilePermission = false

    private var mSaveNoteDisposable: Disposable? = null

    /**
     * The 1080 by 1920 defaults hold only until onCreate replaces them with the real display size.
     */
    private var mScreenHeight = 1080

    private var mScreenWidth = 1920
    private val mNoteBroadcastReceiver = NoteBroadcastReceiver()
    /**
     * True from onResume until onStop. onNewIntent reads it to decide whether to move the task to
     * the back.
     */
    private var mShowing = false
    private var noteRestored = false
    var webSearch: SearchWebView? = null
    var webSearchUrl: String? = null
    var webSearchShow = false
    /**
     * Counts back presses at the bottom of the back key chain. 0 shows the exit toast, and 1 or
     * more exits.
     */
    private var mKeyBackCount = 0

    var cloudAnimationBuilder: AnimationBuilder? = null
    var cloudSyncAnimator: RichPathAnimator? = null
    var cloudSyncRichPath: RichPath? = null
    var cloudSyncView: SvgView? = null
    var cloudSyncNormalColor = 0
    lateinit var drawBoard0: PadWhiteBoard
    lateinit var drawBoard1: PadWhiteBoard
    private var mRotationObserver: RotationObserver? = null
    private var penLargeView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penSmallView: SvgView? = null
    private var topPadding = 0
    private var widthPixels = 0
    var isVerticalScreen = true
    var currentDir: String = ""
    /**
     * One permit. onDestroy releases one permit for each queued thread so that no waiter stays
     * blocked after the activity is gone.
     */
    private val syncNoteCheckSem = Semaphore(1)
    var eraseSizeList: List<View> = ArrayList()
    private lateinit var penType: PanelManager.PenType
    /**
     * Carries message 8, the delayed user data save sent by saveNoteUserData. onPause removes
     * message 9.
     */
    private val mHandle: Handler = PadHandler(this)
    private var normalSystemUiFlag = 0

    companion object {
        lateinit var SD_DIR: String
            private set
        lateinit var ESD_DIR: String
            private set

        lateinit var EVENT_FILE_TMP: String

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val time = System.currentTimeMillis()
        XLog.info("start.2022-12-20-05:34:10, pad, debug=false")

        // Reads the same "web_search" and "web_search_show" keys that onSaveInstanceState writes.
        // The URL is taken only if the stored value is a String.
        if (savedInstanceState != null) {
            val oUrl = savedInstanceState.get("web_search")
            if (oUrl is String) {
                webSearchUrl = oUrl
            }
            webSearchShow = savedInstanceState.getBoolean("web_search_show")
        }
        super.onCreate(savedInstanceState)
        noteRestored = false
        PanelManager.setCustomer("pad")

        var resourceId =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        barHeight = resources.getDimensionPixelSize(resourceId)
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        widthPixels = dm.widthPixels
        heightPixels = dm.heightPixels

        // resourceId is reused here for the orientation. Landscape gives one menu height of top
        // and left padding. Portrait gives two menu heights on top and none on the left, so a 48
        // px menu gives topPadding 96. Any other value keeps isVerticalScreen true and both
        // paddings at 0.
        resourceId = resources.configuration.orientation
        when (resourceId) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                isVerticalScreen = false
                topPadding = resources.getDimensionPixelOffset(R.dimen.mobile_menu_height)
                leftPadding = resources.getDimensionPixelOffset(R.dimen.mobile_menu_height)
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                isVerticalScreen = true
                topPadding = 2 * resources.getDimensionPixelOffset(R.dimen.mobile_menu_height)
                leftPadding = 0
            }
        }
        val userData = NoteBaseActivity.mUserData
        if (userData == null) {
            initNoteUserData()
        }
        // Makes sure at least one panel manager exists and is activated before the pen type and
        // boards are set up.
        if (getPanelManagers().isEmpty()) {
            val panelManager = newPanelManager(this)
            boardManager.getPanelManagers().add(panelManager)
            setActivatedPanelManager(panelManager, true)
        }
        val data = NoteBaseActivity.mUserData
        // Throws if mUserData is still null after initNoteUserData. penIndex picks the pen type
        // used later by savePenWidthViewSize.
        penType = PanelManager.PenType.get(data!!.penIndex)

        setContentView(R.layout.activity_main)
        mRoot = findViewById<View>(R.id.activity_main) as ViewGroup
        drawBoard0 = findViewById<View>(R.id.drawboard) as PadWhiteBoard
        drawBoard1 = findViewById<View>(R.id.drawboard2) as PadWhiteBoard
        // "start_panel" is saved false only when drawBoard0 was not the first manager's board, so
        // the swap restores that arrangement. A missing key defaults to true, and then nothing is
        // swapped.
        if (savedInstanceState != null && getPanelManagers().size > 1
            && !savedInstanceState.getBoolean("start_panel", true)
        ) {
            swicthPanelManagerIndex()
        }

        // Get the real screen size of the device including non-displayable area behind
        // status bar and navigation/system bar.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        mScreenWidth = metrics.widthPixels
        mScreenHeight = metrics.heightPixels
        XLog.dbg("screen: %d, %d", mScreenWidth, mScreenHeight)
        PaintView.initDraw(1)
        val drawBoard = drawBoard0
        registerReceiverForSign()
        updateShrinkTools(this)
        mReadFilePermission = NoteBaseActivity.checkReadFilePermission(this)
        // The layout listener is attached only to drawBoard0, which is the local drawBoard.
        val listener = BoardLayoutListener(this, drawBoard)
        drawBoard.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Created here and only registered in onResume. onPause and onResume dereference it with
        // !!, so they rely on onCreate having run first.
        mRotationObserver = RotationObserver(Handler())
        val filter = IntentFilter()
        filter.addAction("com.britefen.note_capture")
        filter.addAction("com.britefen.settings_set")
        filter.addAction("com.britefen.open_note")
        filter.addAction("com.britefen.capture_done")
        filter.addAction("com.britefen.open_linker_in_window")
        filter.addAction("com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED")
        // On API 33 and above the receiver is registered as not exported, so it only gets
        // broadcasts from this app or the system. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) this.registerReceiver(mNoteBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else this.registerReceiver(mNoteBroadcastReceiver, filter)
        XLog.dbg("Main: " + (System.currentTimeMillis() - time))
        Utils.runInNewThread(
            20000,
            Consumer<Any> { StartupTask.run(this) }
        )
        // The hardware model check runs only when the activated panel manager reports a VIP user
        // at the time the task runs.
        Utils.runInNewThread(5000, Consumer<Any> {
            val panelManager = getActivatedPanelManager()
            if (panelManager != null && panelManager.isVipUser) {
                checkHwModel()
            }
        })
    }

    override fun onDestroy() {
        XLog.dbg("main onDestroy")
        super.onDestroy()
        val data = NoteBaseActivity.mUserData
        if (data != null) {
            // When the app was not launched from the bookshelf, killApp is set and KillAppTask is
            // started on a new thread. onResume sets killApp back to false.
            if (!data.isLaunchBookshelf) {
                killApp = true
                Utils.runInNewThread(
                    5000,
                    KillAppTask
                )
            }
        }
        if (mSaveNoteDisposable != null) {
            mSaveNoteDisposable!!.dispose()
        }
        webSearch?.destroyWebView()
        // Any manager still in template editing leaves that mode before it is freed. It uses its
        // own lastNotePath when that is a note path, and otherwise the user data path.
        for (panelManager in getPanelManagers()) {
            if (panelManager.getWorkMode() === PanelManager.WorkMode.templateEditing) {
                val notePath =
                    if (PanelManager.isNotePath(panelManager.lastNotePath)) panelManager.lastNotePath else NoteBaseActivity.mUserData!!.path
                panelManager.exitTemplateEditingMode(notePath, true)
            }
            freePanelManager(this, panelManager)
        }
        dismissPopupWindow()
        unregisterReceiver(mNoteBroadcastReceiver)
        // queueLength is the number of threads currently blocked on acquire. Releasing exactly
        // that many lets all of them proceed.
        val l = syncNoteCheckSem.queueLength
        if (l > 0) {
            syncNoteCheckSem.release(l)
        }

        val adapter = pagePreviewList.getAdapter()
        if (adapter != null && adapter is NotePageAdapater) {
            adapter.releaseResource()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_PAGE_UP -> {
                goPrevPage(this)
                return true
            }
            KeyEvent.KEYCODE_PAGE_DOWN -> {
                goNextPage(this)
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // Each step that handles the key returns true, so an open side menu or template
                // editing session takes priority over exiting.
                if (closeSideMenu()) {
                    return true
                }

                val curPanelindex = getActivatedPanelManager()
                if (curPanelindex != null) {
                    if (curPanelindex.getWorkMode() === PanelManager.WorkMode.templateEditing) {
                        showLoading()
                        // Leaving template editing runs on a new thread while the loading
                        // indicator is shown, and the key is consumed at once.
                        Utils.runInNewThread(TemplateEditingExitTask(curPanelindex, this))
                        return true
                    }
                }

                if (NoteBaseActivity.mUserData != null && NoteBaseActivity.mUserData!!.isLaunchBookshelf) {
                    startNoteManagerActivity()
                    return true
                } else if (mKeyBackCount >= 1) {
                    if (NoteBaseActivity.mUserData != null) {
                        if (NoteBaseActivity.mUserData!!.isLaunchBookshelf) {
                            startNoteManagerActivity()
                        } else {
                            saveNoteUserDataToFile()
                            finish()
                        }
                    }
                } else {
                    showToast(R.string.back_again_for_exit)
                    // The reset to 0 runs on a separate thread with 1000 as its first argument.
                    // After that, the next press starts the toast step again.
                    Utils.runInNewThread(
                        1000,
                        Consumer<Any> {
                            mKeyBackCount = 0
                        }
                    )
                }
                mKeyBackCount++
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // key code that toggles the pen
            718 -> {
                penClick()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        XLog.dbg("mul:$isInMultiWindowMode")
        super.onMultiWindowModeChanged(isInMultiWindowMode)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        XLog.dbg("on new intent: " + intent.action)
        // The "key" extra is cleared before the intent becomes the current one, so a later
        // getIntent does not trigger the move to the back again.
        if (mShowing && intent.getBooleanExtra("key", false)) {
            intent.putExtra("key", false)
            moveTaskToBack(true)
        }
        // Must run before the worker thread starts, because that thread reads the action through
        // getIntent.
        setIntent(intent)
        Utils.runInNewThread(
            0,
            Consumer<Any> {
                insertNote(this, false)
                val temp = getIntent()
                val action = temp.action
                // Only these view, send and open-note actions load a file. Other actions only
                // insert the note.
                if (Intent.ACTION_VIEW == action || Intent.ACTION_SEND == action || NoteConstants.INTENT_ACTION_OPEN_NOTE == action || "com.britefen.open_note" == action) {
                    loadViewFile(this)
                }
            }
        )
    }

    override fun onPause() {
        super.onPause()
        mRotationObserver!!.unregister()
        val window = window
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Setting stop before the save marks each manager as paused while its note is written.
        for (panelManager in getPanelManagers()) {
            panelManager.stop = true
            mHandle.removeMessages(9)
            saveCurrentNote(this, panelManager)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // When finishAll is set, the activity records status 0 and finishes without resuming any
        // manager.
        if (finishAll) {
            NoteBaseActivity.activityStatus = 0
            finish()
            return
        }
        killApp = false
        NoteBaseActivity.activityStatus = 1
        for (panelManager in getPanelManagers()) {
            panelManager.stop = false
        }

        mShowing = true
        // In full screen mode, the immersive sticky, fullscreen and hide-navigation flags are
        // added on top of normalSystemUiFlag on every resume.
        if (isFullScreen) {
            val window = window
            if (window != null) {
                val decorView = window.decorView
                if (decorView != null) {
                    decorView.systemUiVisibility = normalSystemUiFlag or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                }
            }
        }
        mRoot!!.postDelayed(object : Runnable {
            override fun run() {
            }
        }, 500)
        Utils.runInNewThread(
            3000,
            Consumer<Any> {
                checkNewVersion()
            }
        )
        PaintView.isSigned()
        PanelUtils.init()
        mRotationObserver!!.register()
        val window = window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The sync view is looked up only once. It starts hidden, and a tap syncs the current note
        // through it.
        if (cloudSyncView == null) {
            cloudSyncView = findViewById(R.id.cloud_sync)
            if (cloudSyncView != null) {
                cloudSyncView!!.visibility = View.GONE
            }
            if (cloudSyncView != null) {
                cloudSyncView!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        syncCurrentNote(this@PadActivity, cloudSyncView!!)
                    }
                })
            }
            cloudSyncRichPath = cloudSyncView!!.findRichPathByName("circle")
            if (cloudSyncRichPath != null) {
                // Records the circle path's original fill colour.
                cloudSyncNormalColor = cloudSyncRichPath!!.fillColor
            }
        }
        // Visibility follows hasNetSyncUser, and the animation starts only if a cloud sync is
        // already in progress. None of this runs when no panel manager is activated.
        if (getActivatedPanelManager() != null) {
            if (PanelManager.isCloudSynchronizing()) {
                startCloudSyncAnimation(this)
            }
            if (PanelManager.hasNetSyncUser()) {
                if (cloudSyncView != null) {
                    cloudSyncView!!.setVisibility(View.VISIBLE)
                }
            } else {
                if (cloudSyncView != null) {
                    cloudSyncView!!.setVisibility(View.GONE)
                }
            }
        }
        updateUserName()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        XLog.dbg("onSave")
        if (webSearch != null) {
            outState.putBoolean("web_search_show", webSearch!!.isShowing)
            outState.putString("web_search", webSearch!!.url)
        }
        // The panel order is saved only when there are two or more managers. onCreate reads it
        // back to decide whether to swap.
        if (getPanelManagers().size > 1) {
            outState.putBoolean("start_panel", drawBoard0.id == getPanelManagers().first().board.id)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        XLog.dbg("onStop")
        mShowing = false
        for (panelManager in getPanelManagers()) {
            saveCurrentNote(this, panelManager)
        }
    }

    private var mDisplayMetrics: DisplayMetrics? = null

    /**
     * Scales by density, so a width of 3 at density 2.0 gives 6 px. pixelToPenWidth below divides
     * by the same factor, so the two calls undo each other.
     */
    fun penWidthToPixel(penWidth: Float): Float {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = resources.displayMetrics
        }
        return penWidth * density
    }

    fun pixelToPenWidth(pixels: Float): Float {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = resources.displayMetrics
        }
        return pixels / density
    }

    /**
     * Debounces the save: any pending message 8 is dropped and a new one is sent 100 later, so
     * several calls in quick succession lead to one save.
     */
    override fun saveNoteUserData() {
        mHandle.removeMessages(8)
        mHandle.sendEmptyMessageDelayed(8, 100)
    }

    /**
     * The view passed in is matched by identity to the small, medium and large views, which map to
     * slots 0, 1 and 2. A view that matches none still triggers a save. When the current pen type
     * has no pen, nothing is saved.
     */
    fun savePenWidthViewSize(penWidthView: SvgView, size: Float) {
        val pen = NoteBaseActivity.mUserData!!.getPen(penType)
        if (pen != null) {
            if (penWidthView === penSmallView) {
                pen.setWidth(0, size)
            } else if (penWidthView === penMediumView) {
                pen.setWidth(1, size)
            } else if (penWidthView === penLargeView) {
                pen.setWidth(2, size)
            }
            saveNoteUserData()
        }
    }

    /**
     * Watches the system auto-rotate setting (ACCELEROMETER_ROTATION) and re-applies the
     * activity's orientation sensor choice whenever it changes. Descendant URIs are not observed.
     * onResume registers it and onPause unregisters it.
     */
    private inner class RotationObserver internal constructor(handler: Handler) :
        ContentObserver(handler) {

        private val resolver: ContentResolver = contentResolver

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }

        internal fun register() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this
            )
        }
    }
}
