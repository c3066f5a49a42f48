/*
 * Wires up the drawing screen that PadActivity hosts, as extension and top-level functions around
 * the PanelManager drawing engine. initPanelManager links a manager to its board, applies settings
 * from NoteBaseActivity.mUserData, registers the activity's listeners, starts a delayed cloud
 * sign-in and ends by calling initCloudBoard. loadViewFile, insertNote and loadNoteFile decide
 * from the launch intent and the note folder which note, PDF, image or package to open into the
 * activated manager. Other functions build popups for pen colour and width, adding pages and new
 * notes, and open a note in split view. saveAllAsPdf and saveAsPicture export pages on a new
 * RxJava thread and report back on the main thread. The shared state is BaseActivity's activated
 * manager and list of managers, the global user data, and preference counters that limit how often
 * hint bubbles are shown.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cloud.HuaweiDriveStorage
import app.cloud.WebDavStorage
import app.filepicker.model.FileItem
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.activity.doRestoreNote
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.dialog.CreateFolderDialog
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.utils.FileUtil
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.PanelNetManager
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.inList
import com.obtenor.paint.utils.show
import com.obtenor.paint.webrtc.UserInfo
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import com.warkiz.widget.IndicatorSeekBar
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URLDecoder
import java.util.ArrayList

/**
 * Returns the colon-separated hardware address of the network interface whose name equals macIf,
 * or "" when no such interface has a non-empty address. Every interface is walked, and only a name
 * match is stored, so the map holds at most one entry; if two interfaces share the name, the later
 * one wins.
 */
@Throws(SocketException::class)
fun PadActivity.getMacAdress(context: Context?, macIf: String): String {
    val enItr = NetworkInterface.getNetworkInterfaces()
    filesDir.mkdirs()
    val addrHashMap = ArrayMap<String, String>()
    while (enItr.hasMoreElements()) {
        val ni = enItr.nextElement()
        val macBytes = ni.hardwareAddress
        // Interfaces without a hardware address, such as loopback, give null or an empty array and
        // are skipped.
        if (macBytes != null && macBytes.isNotEmpty()) {
            val res1 = StringBuilder()
            for (b in macBytes) {
                // Each byte becomes two upper-case hex digits and a colon, so bytes 0x02 and 0xAB
                // build "02:AB:".
                res1.append(String.format("%02X:", b))
            }

            if (res1.isNotEmpty()) {
                // Drops the trailing colon, turning "02:AB:" into "02:AB".
                res1.deleteCharAt(res1.length - 1)
            }
            val mac = res1.toString()
            val ifName = ni.name
            if(ifName == macIf) {
                addrHashMap[macIf] = mac
            }
        }
    }
    // Both branches fall back to "", so callers never receive null.
    return if(addrHashMap.size <=0) "" else addrHashMap[macIf]?:""
}

fun PadActivity.getPageBitmap(pageIndex:Int): Bitmap? {
    val panelManager = BaseActivity.getActivatedPanelManager()
    // Null when no manager is activated; otherwise the bitmap comes from the manager for the given
    // zero-based page.
    return panelManager?.getSuitBitmap(pageIndex)
}

/**
 * Builds "<dir>/<text of mPdfName>.pdf" and creates the folder first, so a writer can open the
 * file at once; for example, dir "/x/pdf" and name "a" give "/x/pdf/a.pdf". mPdfName must be
 * non-null.
 */
fun PadActivity.getPdfPath() : String {
    val dir = getDir(pdfPathView)
    val pdfPath = "$dir/${mPdfName!!.text}.pdf"
    File(dir).mkdirs()
    return pdfPath
}

/**
 * Looks up colour slot colorIndexInPen of the current penType in the user data and returns
 * defaultColor when that pen has no entry; the user data must already be loaded.
 */
fun PadActivity.getPenColorViewColorForLocal(colorIndexInPen: Int, defaultColor: Int): Int{
    return NoteBaseActivity.mUserData!!.getPen(penType)?.getColor(colorIndexInPen) ?: defaultColor
}

/**
 * Reads the fill of the element named "path" inside the pen icon and falls back to white when the
 * icon has no such element.
 */
fun PadActivity.getPenViewColor(view: SvgView): Int {
    val path = view.findRichPathByName("path")
    return path?.fillColor ?: Color.WHITE
}

/**
 * Advances one page only if one exists: with 5 pages and index 4, 4 + 1 >= 5, so nothing changes.
 * Without an activated manager it does nothing.
 */
fun PadActivity.goNextPage() {
    val panelManager = BaseActivity.getActivatedPanelManager()
    if(panelManager != null) {
        val pageIndex = panelManager.currentPageIndex
        if (pageIndex + 1 >= panelManager.pageCount()) {
            return
        }
        panelManager.setPage(pageIndex + 1)
    }
}

/**
 * Goes back one page unless already on page 0.
 */
fun PadActivity.goPrevPage() {
    val panelManager = BaseActivity.getActivatedPanelManager()
    if(panelManager != null) {
        val pageIndex = panelManager.currentPageIndex
        if (pageIndex <= 0) {
            return
        }
        panelManager.setPage(pageIndex - 1)
    }
}

/**
 * A null view is ignored; otherwise the keyboard attached to the view's window is hidden and focus
 * is dropped so it does not reopen.
 */
fun PadActivity.hideSearchInputMethod(view: View?) {
    if(view != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        view.clearFocus()
    }
}

/**
 * A ViewStub leaves the hierarchy once it inflates, so a second call normally finds no view and
 * the safe call does nothing, unless the inflated layout reuses the stub's id.
 */
fun PadActivity.inflateViewStub(stubId: Int) {
    val viewStub = findViewById<ViewStub>(stubId)
    viewStub?.inflate()
}

/**
 * Binds the meeting controls of the activated manager's network session: close, sync position and
 * room info. The views are shown and hidden by the WebRTC connection callbacks. Each call
 * registers another listener on the net manager.
 */
fun PadActivity.initCloudBoard() {
    BaseActivity.getActivatedPanelManager()?.run {
        val netManager = panelNetManager
        val closeMeeting = findViewById<View>(R.id.close_meeting)
        val roomInfoLayout = findViewById<ViewGroup>(R.id.room_info_layout)
        val syncLocation = findViewById<View>(R.id.sync_location)
        // Leaving the room takes a confirmation; any exception from leaveRoom is caught and
        // ignored, so the dialog has already closed either way.
        closeMeeting?.setOnClickListener {
            val dialog = MessageDialog(this@initCloudBoard)
            dialog.setMessage(R.string.confirm_close_meeting)
            dialog.show()
            dialog.setButtonLeftOnClickListener(
                R.string.cancel,
                DialogDismissClickListener(
                    dialog
                )
            )
            dialog.setButtonRightOnClickListener(R.string.confirm) {
                dialog.dismiss()
                try {
                    netManager.leaveRoom { }
                } catch (e2: Exception) {
                }
            }
        }
        syncLocation?.setOnClickListener {
            val sp = sharedPreferences
            val count = sp.getInt("guide_sync_location", 0)
            // The counter stored under "guide_sync_location" is 0 on first use, so the bubble
            // appears once and later clicks skip it; the position sync below runs on every click.
            if (count < 1) {
                // Show a one-time hint bubble next to the sync button
                val textView = TextView(this@initCloudBoard)
                textView.setTextColor(Color.BLACK)
                textView.setText(R.string.long_pressed_for_more)
                val dialog = BubbleDialog(this@initCloudBoard)
                dialog.setBubbleContentView(textView)
                dialog.setClickedView(it)
                dialog.autoPosition(com.xujiaji.happybubble.Auto.UP_AND_DOWN)
                dialog.show()
                val editor = sp.edit()
                editor.putInt("guide_sync_location", count + 1)
                // commit writes synchronously, so the raised counter is stored before the next
                // click is handled.
                editor.commit()
            }
            // The manager is looked up again at click time, so the sync reaches whichever manager
            // is activated then, not the one captured when the listener was set.
            val panelManager = BaseActivity.getActivatedPanelManager()
            panelManager?.syncLocationForNet()
        }

        // Joins and departures of other participants change nothing in this UI; only connect and
        // disconnect switch the controls.
        netManager.addOnWebRtcListener(object : PanelNetManager.WebRtcListener {
            override fun onConfereeJoined(userInfo: UserInfo) {
            }

            override fun onConfereeLeft(userInfo: UserInfo) {
            }

            // The view changes are posted through runInUIThread, so this callback does not touch
            // views directly from its own thread.
            override fun onConnected() {
                Utils.runInUIThread(object : Consumer<Any> {
                    override fun accept(arg: Any?) {
                        closeMeeting.show()
                        syncLocation.show()
                        roomInfoLayout.show()

                        roomInfoLayout?.let {layout ->
                            var textView = layout.findViewById<TextView>(R.id.room_id)
                            textView?.text = netManager.roomName.toString()
                            var passwordLayout = layout.findViewById<View>(R.id.password_layout)
                            passwordLayout?.let {
                                // The password row is shown only when the room has a password; the
                                // room id is always filled in.
                                if (netManager.roomPassword.isEmpty()) {
                                    it.hide()
                                } else {
                                    it.show()
                                }
                            }
                            textView = layout.findViewById<TextView>(R.id.room_password)
                            textView?.text = netManager.roomPassword.toString()
                        }
                    }
                })
            }

            override fun onDisconnected() {
                Utils.runInUIThread(object : Consumer<Any> {
                    override fun accept(arg: Any?) {
                        syncLocation.hide()
                        roomInfoLayout.hide()
                        closeMeeting.hide()
                    }
                })
            }

        })
    }
}

/**
 * Wires the entries of the new-item dialog: import a note package, new page-limited note, new
 * infinite note, new folder and PDF import. Each entry dismisses the dialog when it acts.
 */
fun PadActivity.initNewNoteList(dialog: Dialog, view: ViewGroup) {
    // Opens the app's own file selector; its result comes back through onActivityResult with
    // ACTIVITY_IMPORT_NOTE_PACKAGE. The dialog is dismissed only after startActivityForResult
    // succeeds, so a failure leaves it open and only logs.
    view.findViewById<View>(R.id.note_import).setOnClickListener {
        try {
            val intent = Intent()
            intent.component =
                ComponentName(
                    this@initNewNoteList,
                    MobileFileSelectActivity::class.java
                )
            intent.putExtra("select_items", 64)
            startActivityForResult(intent, PadActivity.ACTIVITY_IMPORT_NOTE_PACKAGE)
            dialog.dismiss()
        } catch (e2: Exception) {
            XLog.error("Cannot get images: ${Utils.getStackTrace(e2)}")
        }
    }

    // The default title is read once and shared by both note-creation listeners.
    val noTitle = resources.getString(R.string.no_title_note)

    view.findViewById<View>(R.id.import_a4).setOnClickListener(LimitedNoteClickListener(this, dialog, noTitle))

    view.findViewById<View>(R.id.new_note_layout).setOnClickListener(InfiniteNoteClickListener(this, dialog, noTitle))

    view.findViewById<View>(R.id.new_folder_layout).setOnClickListener {
        dialog.dismiss()
        val createFolderDialog = CreateFolderDialog(this@initNewNoteList)
        createFolderDialog.setOnResultListener(object : CreateFolderDialog.OnResultListener {
            override fun onResult(arg: String?) {
                // A null result means no folder was created, and then the note list is left as it
                // is; otherwise it is refreshed on the UI thread.
                arg?.run {
                    Utils.runInUIThread(object : Consumer<Any?> {
                        override fun accept(t: Any?) {
                            notePageAdapater?.updateNoteFiles()
                        }
                    })
                }
            }
        })
        // The new folder starts in the note list's current location; without an adapter or a
        // current path the dialog keeps its own default folder. For example, "/notes/a.note"
        // becomes "/notes".
        notePageAdapater?.let {
            var path: String? = it.currentPath
            path?.let {
                // A file path is replaced by its parent folder
                var f: File? = File(it)
                if (!f!!.isDirectory) {
                    f = f.parentFile
                }
                path = f?.toString()
            }

            path?.let {
                createFolderDialog.setCurrentDir(it)
            }
        }

        createFolderDialog.show()
    }

    // The menu closes before the PDF chooser opens, so the two do not overlap.
    view.findViewById<View>(R.id.import_pdf).setOnClickListener {
        dialog.dismiss()
        showImportPdfSelector()
    }
}

/**
 * Prepares a manager to draw on a board. The order matters: the board and manager are linked, the
 * board is initialised, the manager is sized from the board's surface and only then is initDone
 * called. NoteBaseActivity.mUserData must be non-null, since most settings below read it with !!.
 */
fun initPanelManager(activity: PadActivity, panelManager: PanelManager, board: PadWhiteBoard) {
    // Unregisters any receiver the manager already has, so a reused manager does not keep a second
    // one.
    panelManager.unregisterReciever()
    panelManager.setContext(activity)
    panelManager.setBoard(board)
    board.setAddPageListener(activity.addFirstLastPageListener)
    board.setPanelManager(panelManager)
    board.init(panelManager)
    val width = board.width
    val height = board.height
    panelManager.init(board.surfaceHolder, width, height)
    board.initDone()

    if (NoteBaseActivity.mUserData != null) {
        // The stored swipe direction from the user data is converted by toPanelSwipeOrientation
        // before it reaches the board.
        board.setSwipeOrientation(toPanelSwipeOrientation(NoteBaseActivity.mUserData!!.panelSwipeOrientation))
    }

    // The default pen width is scaled by screen density, so it keeps the same physical size on
    // denser screens.
    panelManager.setPenWidth(NoteConstants.DEFAULT_PEN_WIDTH * activity.density)

    if (!activity.enableAutoMode) {
        panelManager.setOnceDrawShape(false)
    }

    panelManager.setNormalPen(false)
    val color = activity.resources.getColor(R.color.app_color)
    Selector.setStrokePaintColor(color)
    Selector.setSelectPaintColor(color)

    // Pressure and pen-button erasing take their thresholds, modes and switches from user
    // settings; the mode names must match a PanelManager.SmartMode constant, or valueOf throws.
    panelManager.setPressureEraserThreshold(NoteBaseActivity.mUserData!!.pressureEraseThreshold)
    panelManager.setEnablePressureEraser(NoteBaseActivity.mUserData!!.isPressureErase)
    panelManager.setEraseBack(NoteBaseActivity.mUserData!!.isEraseBack)

    panelManager.setPenPressureMode(PanelManager.SmartMode.valueOf(NoteBaseActivity.mUserData!!.penPressureEraseMode))
    panelManager.setPenButtonMode(PanelManager.SmartMode.valueOf(NoteBaseActivity.mUserData!!.penButtonEraseMode))

    // The same eraseMode value drives both the pen-button and pen-pressure automatic behaviour.
    panelManager.penButtonForAuto = NoteBaseActivity.mUserData!!.eraseMode
    panelManager.penPressureForAuto = NoteBaseActivity.mUserData!!.eraseMode
    panelManager.setLongPressedDistance(8)

    panelManager.setPenCurveLevel(NoteBaseActivity.mUserData!!.penCurveLevel)
    panelManager.setEnableFingerPen(!NoteBaseActivity.mUserData!!.isStylusMode)

    panelManager.setSupportMultiFingerMoveImage(false)
    panelManager.setBeyondPaper(NoteBaseActivity.mUserData!!.isBeyondPaper)

    panelManager.setDoubleClickForUndo(NoteBaseActivity.mUserData!!.isDoubleClickForUndo)
    panelManager.setClickLinkJump(NoteBaseActivity.mUserData!!.isClick4Jump)

    panelManager.setBadTouch(false)

    panelManager.setEraseRealtime(true)

    // The upgrade check runs on a new thread, so the listener does not do it on the thread that
    // fired it.
    panelManager.setOnUpgradeProListener {
        Utils.runInNewThread {
            activity.checkHwModel()
        }
    }

    // init user data
    if (NoteBaseActivity.mUserData != null) {
        // A stored value of 1 selects left-handed writing; any other value, including 0, selects
        // right-handed.
        val handWriteMode =
            if (NoteBaseActivity.mUserData!!.handWriteMode == 1) PanelManager.HandWriteMode.LEFT_HAND
            else PanelManager.HandWriteMode.RIGHT_HAND
        panelManager.setHandWriteMode(handWriteMode)
    }

    panelManager.addOnPenColorChangedListener(activity.onPenColorChangedListener)
    panelManager.addOnNoteChangedListener(activity.onNoteChangedListener)
    panelManager.addOnModeChangedListener(activity.onModeChangedListener)

    // Cloud sign-in runs on a new thread after a 2000 delay. If a sync user exists, a non-Huawei
    // manager ends the task, and a Huawei one with a union id is kept. Otherwise a non-empty
    // cloudServer picks Huawei sign-in or a WebDAV login with the decrypted credentials; an empty
    // one does nothing.
    Utils.runInNewThread(2000) {
        if (NoteBaseActivity.mUserData != null) {
            XLog.dbg("user cloud drive: " + NoteBaseActivity.mUserData!!.cloudServer)
            val hasUser = PanelManager.hasNetSyncUser()
            if (hasUser) {
                XLog.dbg("relogin")
                val manager = PanelManager.getNetSyncManager()
                if (manager !is HuaweiDriveStorage) return@runInNewThread
                // The stored server is reset to the Huawei tag whenever the current sync manager
                // is the Huawei drive.
                NoteBaseActivity.mUserData!!.cloudServer = "hwDrive"
                val unionId = (PanelManager.getNetSyncManager() as HuaweiDriveStorage).unionId
                // an existing login is kept as it is
                if (!TextUtils.isEmpty(unionId)) {
                    XLog.dbg("not empty")
                    return@runInNewThread
                }
            }
            if (NoteBaseActivity.mUserData!!.cloudServer.isNotEmpty()) {
                if (HuaweiDriveStorage.isHuaweiServer(NoteBaseActivity.mUserData!!.cloudServer)) {
                    // The new Huawei storage becomes the sync manager before sign-in starts; the
                    // sign-in result returns to the activity with REQUST_LOGIN_HW_DIRVE.
                    val hwCloud = HuaweiDriveStorage()
                    PanelManager.setNetSyncManager(hwCloud, activity)
                    hwCloud.activity = activity
                    HuaweiDriveStorage.startSignIn(activity, PadActivity.REQUST_LOGIN_HW_DIRVE)
                } else {
                    // For a server that is not Huawei, cloudServer is used as the WebDAV server
                    // address, with a fixed remote folder path.
                    val webDav = WebDavStorage()
                    webDav.webDavInfo = (
                        WebDavStorage.Presets.ServerInfo(
                            NoteBaseActivity.mUserData!!.cloudServer, "/\u4eab\u505a\u7b14\u8bb05"
                        )
                    )
                    val user = NoteBaseActivity.mUserData!!.cloudUserDecrypt
                    val pwd = NoteBaseActivity.mUserData!!.cloudPasswordDecrypt
                    webDav.login(user, pwd)
                    PanelManager.setNetSyncManager(webDav, activity)
                }
            }
        }
    }

    // The undo and redo buttons are refreshed 500 later on the UI thread, once the manager has set
    // up its history.
    Utils.runInUIThread(500) {
        activity.updateUndoRedoButtons()
    }

    panelManager.setLongPressedTime(900)

    panelManager.setOnActionChangedListener(activity.onActionChangedListener)
    panelManager.setOnPageChangedListener(activity.onPageChangeListener)
    panelManager.setOnTouchListener(activity.onTouchListener)

    panelManager.setSupportSizeErase(false)

    // One eraser size entry of {0.5, 40 × density, 40 × density} serves as both the standard and
    // the current size; at density 2 both sides are 80 pixels.
    val erase = arrayOf(floatArrayOf(.5f, 40f * activity.density, 40f * activity.density))
    panelManager.setStdEraseSize(erase)
    panelManager.setEraseSize(erase)

    panelManager.setTripleFlash(false)

    // Busy changes are ignored until the activity has a loading view, so early busy events show no
    // spinner.
    panelManager.setOnBusyListener(object : PanelManager.OnBusyListener {
        override fun onBusyListener(busy: Boolean) {
            if (activity.loading == null) return
            if (busy) {
                activity.showLoading()
            } else {
                activity.dismissLoading()
            }
        }
    })

    panelManager.setSupportMutltiPen(false)
    panelManager.setTransparentBackground(false)
    panelManager.setPageRecycle(false)
    panelManager.setSignelVersion(false)
    panelManager.setSupportEraseDraw(false)
    panelManager.setAutoShape(false)

    panelManager.setEnableDoubleClickZoom(NoteBaseActivity.mUserData!!.isEnableDoubleClickZoom)

    panelManager.setSupportStopShape(NoteBaseActivity.mUserData!!.isAutoShape)

    panelManager.setContinuousPages(NoteBaseActivity.mUserData!!.isContinousPages)
    panelManager.setMoveAnyWhere(NoteBaseActivity.mUserData!!.isMoveAnyWhere)

    val highlightColor = activity.resources.getColor(R.color.colorAccent)
    PanelManager.setSelectorLineColor(highlightColor)
    panelManager.setSelectedEdgeColor(highlightColor)

    PanelManager.setSelectorRectColor(highlightColor)

    // Wide views use a larger minimum for automatic shape detection: a viewWidth of 3200 gives 30,
    // and 1920 gives 18.
    if (activity.viewWidth > 3000) panelManager.setMinAutoShapeDistance(30)
    else panelManager.setMinAutoShapeDistance(18)

    panelManager.setOnScaleChangedListener { scale -> showScaleHint(activity, scale) }

    board.setOnDragListener(PadDragListener(activity, panelManager))

    NoteBaseActivity.mUserData!!.getPen(activity.penType)
    // Pen width, colour, type and modes are copied from the manager that is activated at this
    // moment, if any, so a newly added board keeps the user's current tool.
    val preManager: PanelManager? = BaseActivity.getActivatedPanelManager()
    if (preManager != null) {
        panelManager.penWidth = preManager.penWidth
        panelManager.setPenColor(preManager.penColor)
        panelManager.mode = preManager.mode
        panelManager.setMainPenType(preManager.penType)
        panelManager.subMode = preManager.subMode
    }

    // Must come after the manager is configured, because initCloudBoard works on the activated
    // manager's network session.
    activity.initCloudBoard()
}

/**
 * Runs only once per activity: a non-null mScaleHint means the hint views are already inflated and
 * bound. The later code depends on the stub having inflated these ids.
 */
fun initScaleHint(activity: PadActivity) {
    if (activity.mScaleHint != null) return
    activity.inflateViewStub(R.id.vs_scale_info_layout)
    activity.mScaleHint = activity.findViewById(R.id.scale_info) as ViewGroup
    activity.mScaleText = activity.findViewById(R.id.board_scale_hint) as TextView
    activity.mScaleReset = activity.findViewById(R.id.board_scale_reset) as TextView
    activity.mScaleLock = activity.findViewById(R.id.scale_lock)
    activity.mScaleReset!!.setOnClickListener(ResetBoardClickListener)
    // The lock flips its activated state, and every manager receives the previous state as its
    // enable-scale flag. Locking from an unlocked state passes false, turning scaling off. The
    // same previous value is stored under "scaleLock".
    activity.mScaleLock!!.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            val v = activity.mScaleLock!!.isActivated
            activity.mScaleLock!!.isActivated = !v
            BaseActivity.getPanelManagers().forEach { it.setEnableScale(v) }
            val editor =
                activity.sharedPreferences.edit()
            editor.putBoolean("scaleLock", v)
            editor.apply()
        }
    })

    val alphaAnimation = AnimationUtils.loadAnimation(activity, R.anim.show) as AlphaAnimation
    alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {}
    })

    // Fades the hint from 1 to 0 over 3200 with an accelerating curve; it is created here and
    // started elsewhere.
    activity.mScaleHintHideAnimation = ValueAnimator.ofFloat(1f, 0f)
    activity.mScaleHintHideAnimation!!.interpolator = AccelerateInterpolator()
    activity.mScaleHintHideAnimation!!.duration = 3200
    activity.mScaleHintHideAnimation!!.addUpdateListener {
        val f = it.animatedValue as Float
        activity.mScaleHint!!.alpha = f
        // Once alpha falls below 0.1 the hint is removed from layout and its buttons stop taking
        // clicks, so an invisible hint cannot catch taps.
        if (f < .1f) {
            activity.mScaleHint!!.visibility = ViewGroup.GONE
            activity.mScaleHint!!.isClickable = false
            activity.mScaleReset!!.isClickable = false
            activity.mScaleLock!!.isClickable = false
        }
    }
}

/**
 * Builds and shows a popup for the shape pen: preset colours, user colours, a free colour panel
 * and a width slider. Each choice is applied to every manager and mirrored on shapePenView, which
 * must be non-null while the popup is used.
 */
fun initShapePenColorPicker(activity: PadActivity, currentView: SvgView) {
    val inflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val contentView = inflater.inflate(R.layout.shape_pen_settings, null) as ViewGroup
    var mPopupDrawWidget = PopupWindow(contentView, -2, -2, false).apply {
        setOutsideTouchable(true)
        setFocusable(true)
        setTouchable(true)
        setInputMethodMode(1)
        softInputMode = 36
    }
    contentView.setClickable(true)

    contentView.findViewById<RecyclerView>(R.id.color_picker)?.apply {
        layoutManager = GridLayoutManager(activity, 4)
    }

    // Preset colours come from the pen_colors resource array and are shown as type-0 items in a
    // 4-column grid.
    val colors: IntArray = activity.resources.getIntArray(R.array.pen_colors)
    val colorItem: MutableList<ColorItem> =
        ArrayList()
    colors.forEach { color ->
        colorItem.add(ColorItem().apply { type = 0; this.color = color })
    }
    val colorPickerAdapter: com.zhy.adapter.recyclerview.MultiItemTypeAdapter<ColorItem> =
        MeetColorPickerAdapter(activity, R.layout.circle_color_item, colorItem)
    val colorPickerList: RecyclerView = contentView.findViewById(R.id.color_picker)
    colorPickerList.layoutManager = GridLayoutManager(activity, 4)
    colorPickerList.adapter = colorPickerAdapter

    val customColorItems: MutableList<ColorItem> =
        ArrayList()
    // The user's own colours fill a separate horizontal list in stored order; every item is type
    // 0.
    NoteBaseActivity.mUserData!!.customColors.forEach {
        customColorItems.add(ColorItem().apply {
            type = 0

            color = it
        })
    }

    // A colour from the free panel reaches all managers, so both split boards draw with it.
    contentView.findViewById<ColorPanelView>(R.id.pen_color_panel_view)
        .setOnColorChangedListener(object : ColorPanelView.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                BaseActivity.getPanelManagers().forEach {
                    it.setPenColor(color, false)
                }
                activity.setPenWidthColor(activity.shapePenView!!, color)
            }
        })

    colorPickerAdapter.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
        override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Positions outside the list are ignored, guarding against stale clicks after the data
            // changes.
            if (!inList(position, colorItem)) {
                return
            }
            val item = colorItem[position]
            if (item.type == 0) {
                val color = item.color
                BaseActivity.getPanelManagers().forEach {
                    it.setPenColor(color, false)
                }
                activity.setPenWidthColor(activity.shapePenView!!, color)
            }
        }

        override fun onItemLongClick(
            view: View,
            viewHolder: RecyclerView.ViewHolder,
            position: Int
        ): Boolean {
            // Returning false leaves long presses on preset colours unhandled, while the
            // user-colour list returns true and consumes them.
            return false
        }
    })

    var customColorPickerAdapter = MeetColorPickerAdapter(
        activity, R.layout.circle_color_item, customColorItems
    )

    contentView.findViewById<RecyclerView>(R.id.custom_color_list).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(this, 1)
        adapter = customColorPickerAdapter
    }

    customColorPickerAdapter.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
        override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (!inList(position, customColorItems)) {
                return
            }
            // The item is marked active before the comparison, so tapping the pen's current colour
            // still moves the highlight. The comparison forces alpha to full: pen 0x80FF0000 and
            // item 0xFFFF0000 both become 0xFFFF0000, so nothing changes. It needs an activated
            // manager.
            customColorPickerAdapter.setActivePosition(position)
            val color = customColorItems[position].color
            // Same color as the current pen, ignoring alpha
            if ((BaseActivity.getActivatedPanelManager()!!.penColor or 0xFF000000.toInt()) == (color or 0xFF000000.toInt())) {
                return
            }
            BaseActivity.getPanelManagers().forEach {
                it.setPenColor(color, false)
            }
            activity.setPenWidthColor(activity.shapePenView!!, color)
        }

        override fun onItemLongClick(
            view: View,
            viewHolder: RecyclerView.ViewHolder,
            position: Int
        ): Boolean {
            return true
        }
    })

    // The slider starts from the activated manager's width, turned into slider units by
    // pixelToPenWidth.
    mPopupDrawWidget.contentView.findViewById<IndicatorSeekBar>(R.id.pen_width_seekbar).apply {
        BaseActivity.getActivatedPanelManager()?.let {
            setProgress(activity.pixelToPenWidth(it.penWidth))
        }
        setOnSeekChangeListener(object : IndicatorSeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: IndicatorSeekBar,
                progress: Int,
                progressFloat: Float,
                fromUserTouch: Boolean
            ) {
                // Only drags by the user change the width, so setting the progress from code does
                // not write back to the managers.
                if (fromUserTouch) {
                    activity.setPenWidthStrokeWidth(activity.shapePenView!!, progressFloat)
                    BaseActivity.getPanelManagers().forEach {
                        it.penWidth = activity.penWidthToPixel(progressFloat)
                    }
                }
            }

            override fun onSectionChanged(
                seekBar: IndicatorSeekBar,
                thumbPosOnTick: Int,
                textBelowTick: String,
                fromUserTouch: Boolean
            ) {
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar, thumbPosOnTick: Int) {
            }

            // The width is saved once the drag ends, not on every step.
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                activity.savePenWidthViewSize(activity.shapePenView!!, seekBar.progressFloat)
            }
        })
    }

    // When orientation equals 2, the popup opens to the right of the anchor and is shifted up by
    // its height. An unmeasured view reports about 0, so below 10 the height is estimated as the
    // add-panel height plus two colour rows plus the spacing.
    if (activity.getResources().getConfiguration().orientation == 2) {
        var height = mPopupDrawWidget.contentView.measuredHeight
        if (height < 10) {
            height = (activity.getResources()
                .getDimensionPixelSize(R.dimen.custom_add_color_panel_height)
                    + activity.getResources()
                .getDimensionPixelSize(R.dimen.color_item_size) * 2
                    + activity.getResources()
                .getDimensionPixelSize(R.dimen.custom_color_space))
        }
        mPopupDrawWidget.showAsDropDown(currentView, currentView.width * 2, -height)
    } else {
        // In other orientations the mask's top margin is cleared and the popup drops below the
        // anchor with an offset of twice the anchor's height.
        val mask: View = mPopupDrawWidget.contentView.findViewById(R.id.background_layout)
        val lp = mask.layoutParams
        if (lp is RelativeLayout.LayoutParams) {
            lp.topMargin = 0
            mask.layoutParams = lp
        }
        mPopupDrawWidget.showAsDropDown(currentView, 0, currentView.height * 2)
    }
}

/**
 * Does nothing when the layout has no tool_shrink view; in that case the add_page2 button is not
 * wired here either.
 */
fun initShrinkTool(activity: PadActivity) {
    val toolShrink: ImageView? = activity.findViewById<SvgView>(R.id.tool_shrink)
    if (toolShrink != null) {
        toolShrink.setOnClickListener(View.OnClickListener { v ->
            val nUserData = NoteBaseActivity.mUserData
            if (nUserData != null) {
                // Toggles the toolbar-hidden flag, saves it and redraws the tools; nothing happens
                // while the user data is absent.
                nUserData.isHideToolBar = !nUserData.isHideToolBar
                activity.saveNoteUserData()
                activity.updateShrinkTools()
            }
        })
        val cButtonMoreAddPage = activity.findViewById<View>(R.id.add_page2)
        // A short press adds a page after the current one, and a long press opens the page-options
        // bubble.
        cButtonMoreAddPage.setOnClickListener(View.OnClickListener { v -> activity.onAddPage(v) })
        cButtonMoreAddPage.setOnLongClickListener(View.OnLongClickListener { v ->
            return@OnLongClickListener activity.onLongAddPage(v)
        })
    }
}

/**
 * Closes the more-menu, which must be non-null, and opens the app's file selector for a picture;
 * the choice returns with ACTIVITY_RESULT_PICTURE. A failed launch is only logged.
 */
fun insertImage(activity: PadActivity) {
    val photoPickerIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    activity.moreWindow!!.dismiss()
    try {
        val intent = Intent()
        intent.component = ComponentName(activity, MobileFileSelectActivity::class.java)
        intent.putExtra("select_type", 1)
        activity.startActivityForResult(intent, PadActivity.ACTIVITY_RESULT_PICTURE)
    } catch (e: Exception) {
        XLog.error("Cannot get images: " + Utils.getStackTrace(e))
    }
}

/**
 * Handles the DRAW launch action: the image in "bg_path" is placed into the note, and justOpenFile
 * decides whether it goes on a new last page. Without an activated manager nothing happens.
 */
fun insertNote(activity: PadActivity, justOpenFile: Boolean) {
    val intent = activity.getIntent()
    val action = intent.action
    BaseActivity.getActivatedPanelManager()?.let {
        XLog.info("start action :$action")
        if ("obtenor.intent.action.DRAW" == action) {
            val imgPath = intent.getStringExtra("bg_path")
            val colLightMode = intent.getBooleanExtra("check", false)
            XLog.dbg("image path:$imgPath")
            activity.restoreNewNote(imgPath, justOpenFile)
            it.reDraw()
            // Clearing the action means a later call with the same intent does not insert the
            // image again.
            intent.action = ""
        }
        // The image path is blanked whenever a manager exists, even for other actions.
        intent.putExtra("bg_path", "")
    }
}

/**
 * Chooses what to show when only one board exists; with several managers, or none, it does
 * nothing. Order: keep an open note with a page; refuse if the note folder is a plain file; reopen
 * the last used path; else take the first note file that restores; else create a note.
 */
fun loadNoteFile(activity: PadActivity) {
    if (BaseActivity.getPanelManagers().size == 0) {
        return
    }
    val activatedPanelManager = BaseActivity.getActivatedPanelManager()
    if (BaseActivity.getPanelManagers().size == 1 && activatedPanelManager != null) {
        if (PanelManager.isNotePath(activatedPanelManager.notePath)
            && activatedPanelManager.currentPage != null
        ) {
            return
        }
        val noteDir = File(PanelManager.NOTE_FILE_DIR)
        if (noteDir.isFile) {
            activity.showToast(R.string.note_path_is_file)
            return
        }
        // The stored last path is tried first; a missing file falls through to scanning the
        // folder.
        val notePath = NoteBaseActivity.mUserData!!.path
        if (File(notePath).exists()) {
            activity.restoreNote(
                activatedPanelManager,
                notePath
            )
            return
        }
        if (noteDir.exists() && noteDir.isDirectory) {
            val files = noteDir.listFiles()
            if (files.size != 0) {
                for (file in files) {
                    if (PanelManager.isNoteFile(file)) {
                        val note = file.absolutePath
                        // Stops at the first file the manager restores; files that fail are
                        // skipped, and an empty or missing folder leads to a new note.
                        if (activatedPanelManager.restoreNote(note)) {
                            return
                        }
                    }
                }
            }
        }
        activity.createNewNote()
    }
}

/**
 * Opens whatever the launch intent points to. Split requests are handled first; otherwise a path
 * is derived from the intent and dispatched by type to PDF import, image insert, package import or
 * note restore. Anything else shows an error dialog.
 */
fun loadViewFile(activity: PadActivity) {
    var path: String?
    activity.closeSideMenu()
    val intent = activity.intent
    if (intent.action == NoteConstants.INTENT_ACTION_OPEN_NOTE) {
        val split = intent.getStringExtra("noteSplit")
        // Only the split values "start" (left) and "end" (right) are acted on; any other value
        // falls through to normal opening.
        if (split != null && (split == "start" || split == "end")) {
            val notePath = intent.getStringExtra(NoteConstants.NOTE_PATH)
            if (notePath != null) {
                activity.openNoteInSplitWindow(notePath, split == "start")
            }
            return
        }
    }
    // ACTION_VIEW carries the file as the intent data; other actions, such as a share, carry it in
    // EXTRA_STREAM.
    val uri: Uri? = if (intent.action == Intent.ACTION_VIEW) {
        intent.data
    } else {
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    }
    var filePath = FileUtil.getFilePath(uri, activity, intent.type)
    XLog.dbg("action #### : " + intent.action)
    // For the two open-note actions, the NOTE_PATH extra replaces whatever the URI resolved to.
    if (intent.action == NoteConstants.INTENT_ACTION_OPEN_NOTE ||
        intent.action == "com.britefen.open_note"
    ) {
        filePath = intent.getStringExtra(NoteConstants.NOTE_PATH)
    }
    XLog.dbg("path: $filePath")
    // The action is cleared before any work, so the same intent is not handled twice even when
    // opening fails.
    intent.action = ""
    if (filePath == null || filePath == "") {
        activity.openFileMessageDialog(R.string.cannot_open_reason)
        return
    }
    val manager = BaseActivity.getActivatedPanelManager()
    if (manager != null) {
        // The open note is saved first. Import runs on a new thread into the current note's
        // folder, or the default note folder if that folder cannot be created. The result is
        // restored only if it is a note path, and the loading view is dismissed afterwards.
        if (Utils.isPdf(filePath)) {
            if (manager.notePath.length > 0) {
                manager.saveNote()
            }
            activity.showLoading()
            Utils.runInNewThread(object : Consumer<Any?> {
                @Throws(Exception::class)
                override fun accept(o: Any?) {
                    var toPath = PanelManager.NOTE_FILE_DIR
                    if (manager.notePath != null && manager.notePath.length != 0) {
                        val noteDir = FileUtils.getParentPath(manager.notePath)
                        val file = File(noteDir)
                        if (file.exists() || file.mkdirs()) {
                            toPath = noteDir
                        }
                    }
                    val note =
                        manager.importPdf(
                            filePath,
                            toPath, true
                        )
                    if (PanelManager.isNotePath(note)) {
                        activity.restoreNote(
                            BaseActivity.getActivatedPanelManager(),
                            note
                        )
                    }
                    activity.dismissLoading()
                }
            })
        } else if (Utils.isImageFile(filePath)) {
            // With no open note, a new infinite note is created from the image first, and the
            // image is inserted only if that succeeds.
            activity.setPanelMode(PanelManager.MODE_SELECTION)
            if (manager.notePath == null || manager.notePath == "") {
                if (newNote(activity, filePath)) {
                    manager.insertImage(filePath, true, true)
                }
            } else {
                manager.insertImage(filePath, true, true)
            }
        } else if (PanelManager.isNotePackage(filePath)) {
            // Packages go next to the current note when one is open, otherwise into the default
            // note folder; a null result means the import failed and nothing is opened.
            var toPath: String = PanelManager.NOTE_FILE_DIR
            if (PanelManager.isNotePath(manager.notePath)) {
                toPath = FileUtils.getParentPath(manager.notePath)
            }
            path = activity.importNotePackage(manager, filePath, toPath)
            if (path != null) {
                Utils.runInUIThread { activity.notePageAdapater?.updateNoteFiles() }
                activity.restoreNote(manager, path)
            }
        } else if (PanelManager.isNotePath(filePath)) {
            // Records a FileItem for the opened note with its path, file name and type 7, then
            // restores it in paint mode.
            activity.setPanelMode(PanelManager.MODE_PAINT)
            activity.fileName = File(filePath).name
            activity.fileInfo = FileItem()
            activity.fileInfo!!.setPath(filePath)
            activity.fileInfo!!.setName(activity.fileName)
            activity.fileInfo!!.setType(7)
            activity.restoreNote(manager, filePath)
        } else {
            activity.openFileMessageDialog(R.string.format_is_not_supported)
        }
        // LastReceiveFileDeleter runs on a new thread 1000 later, after every branch, including
        // the unsupported-format one.
        Utils.runInNewThread(1000, LastReceiveFileDeleter)
    }
}

/**
 * Creates an infinite note from filePath in the activated manager and opens it. It returns true
 * only when the new note has a valid note path and restoreNote was called. The loading view is
 * dismissed in finally on every exit, including exceptions.
 */
fun newNote(activity: PadActivity, filePath: String): Boolean {
    val activatedPanelManager = BaseActivity.getActivatedPanelManager()
    if (activatedPanelManager != null) {
        try {
            activity.showLoading()
            activity.noteRestored = false
            val noteInfo = activatedPanelManager.newNote(
                NoteInfo.NoteType.infinite,
                filePath, null, true
            )
            if (PanelManager.isNotePath(noteInfo.filePath)) {
                Thread.sleep(10)
                activity.restoreNote(
                    activatedPanelManager,
                    noteInfo.filePath
                )
                return true
            }
            return false
        } catch (e: Exception) {
            XLog.error("save note", e)
            return false
        } finally {
            activity.dismissLoading()
        }
    }
    return false
}

/**
 * 创建面板管理器
 *
 */
fun PadActivity.newPanelManager(): PanelManager {


    // Background colour, mode and line spacing come from the user data; the spacing is stored in
    // dpi units and converted to pixels for this screen.
    val color = NoteBaseActivity.mUserData!!.backgroundColor
    val mode = NoteBaseActivity.mUserData!!.backgroundMode
    val density = NoteBaseActivity.mUserData!!.backgroundDensity

    val manager = PanelManager()
        .setDefaultBackgroundColor(color)
        .setDefaultBackgroundMovable(true)
        .setDefaultBackgroudInterval(Utils.dpiTopixel(this, density))
        .setDefaultBackgroundMode(mode)
        .setPhone(true)
        .setSignelVersion(false)
        .setShowFullOffice(false)
        .setEnableOffice(false)
        .create(this, true)


    return manager
}

/**
 * Adds a page after the current one, passing the current index, the next index and the current
 * page to addPage. It does nothing without an activated manager and current page.
 */
fun PadActivity.onAddPage(v: View) {

    val manager = BaseActivity.getActivatedPanelManager() ?: return

    val page = manager.currentPage ?: return

    addPage(manager, manager.currentPageIndex, manager.currentPageIndex + 1, page)


    val sp = sharedPreferences
    val guideCount = sp.getInt("guide_add_page2", 0)


    // The hint is shown while the counter is 0 or 1, so at most twice, and commit stores the
    // raised count at once.
    if (guideCount < 2) {

        val contentView = TextView(this)

        contentView.setTextColor(Color.BLACK)
        contentView.setText(R.string.long_pressed_for_more)
        val bubbleDialog = BubbleDialog(this)

        bubbleDialog.setBubbleContentView(contentView)
        bubbleDialog.setClickedView(v)
        bubbleDialog.autoPosition(com.xujiaji.happybubble.Auto.UP_AND_DOWN)
        bubbleDialog.show()

        val editor = sp.edit()
        editor.putInt("guide_add_page2", guideCount + 1)
        editor.commit()
    }


}


/**
 * Builds the long-press bubble for adding a page: an empty or template page placed after, before
 * or last, plus image insertion. It returns false without an activated manager and page, so no
 * bubble appears and the long press is not consumed.
 */
fun PadActivity.onLongAddPage(v: View): Boolean {


    val bubbleLayout = BubbleLayout(this)
    bubbleLayout.setBubbleColor(resources.getColor(R.color.dialog_background_color))
    val contetView = LayoutInflater.from(this)
        .inflate(R.layout.add_page_settings, null)


    val emptyPage = contetView.findViewById<View>(R.id.add_empty_page)
    val templatePage = contetView.findViewById<View>(R.id.add_template)


    val defCheck = contetView.findViewById<CheckBox>(R.id.add_template_default)

    defCheck.isChecked = NoteBaseActivity.mUserData!!.isAddTemplateDefault


    // Toggling the default-template box saves the user data right away, apart from any page being
    // added.
    defCheck.setOnCheckedChangeListener { buttonView, isChecked ->
        NoteBaseActivity.mUserData!!.isAddTemplateDefault = isChecked
        saveNoteUserData()
    }


    val manager = BaseActivity.getActivatedPanelManager() ?: return false

    val page = manager.currentPage ?: return false

    // Template pages are offered only when the current page is a document page; otherwise that
    // entry is disabled.
    if (!page.isDocument) {
        templatePage.isEnabled = false
    }

    val radioGroup = contetView.findViewById<RadioGroup>(R.id.page_location_group)


    // Index and count are captured when the bubble opens. With index 2 of 5 pages, "after" inserts
    // at 3, "before" at 2 and "last" at 5. If no radio button is checked, neither option does
    // anything.
    val pageIndex = manager.currentPageIndex
    val totalPage = manager.pageCount()

    emptyPage.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            when (radioGroup.checkedRadioButtonId) {
                R.id.after -> addPage(manager, pageIndex + 1)
                R.id.before -> addPage(manager, pageIndex)
                R.id.last -> addPage(manager, totalPage)
            }
        }
    })

    templatePage.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {


            when (radioGroup.checkedRadioButtonId) {
                R.id.after -> {

                    // The page list is told about the insertion only when addPdfBackgroundPage
                    // reports success, using the same insertion index as the manager.
                    if (manager.addPdfBackgroundPage(pageIndex, pageIndex + 1, true)) {
                        val noteAdapter = notePageAdapater
                        noteAdapter?.notifyItemInserted(pageIndex + 1)

                    }
                }
                R.id.before -> {
                    if (manager.addPdfBackgroundPage(pageIndex, pageIndex, true)) {
                        val noteAdapter = notePageAdapater
                        noteAdapter?.notifyItemInserted(pageIndex)

                    }
                }
                R.id.last -> {
                    if (manager.addPdfBackgroundPage(pageIndex, totalPage, true)) {
                        val noteAdapter = notePageAdapater
                        noteAdapter?.notifyItemInserted(totalPage)
                    }
                }
            }
        }
    })

    contetView.findViewById<View>(R.id.insert_image_layout)
        .setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                insertImage(this@onLongAddPage)
            }
        })

    // The bubble opens below the pressed view with a transparent window background and the themed
    // bubble colour set above.
    val bubbleDialog = BubbleDialog(this)

    bubbleDialog.setBubbleContentView(contetView)
    bubbleDialog.setClickedView(v)
    bubbleDialog.setPosition(BubbleDialog.Position.BOTTOM)
    bubbleDialog.setTransParentBackground()
    bubbleDialog.setBubbleLayout(bubbleLayout)
    bubbleDialog.show()



    return true

}

/**
 * 打开文件失败对话框
 */
fun PadActivity.openFileMessageDialog(msgId: Int) {

    // Shows an error with only a cancel button. Cancelling creates a new note when no note is
    // open, so the screen is never left without a note.
    val dialog = MessageDialog(this)
    dialog.setTitle(R.string.open_file_failed)
    dialog.setMessage(msgId)
    dialog.setButtonLeftOnClickListener(R.string.cancel, object : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
            val manager = BaseActivity.getActivatedPanelManager()
            if (manager != null) {
                if (manager.notePath == null || manager.notePath.equals(""))
                    createNewNote()
            }
        }
    })
    dialog.show()
    // The title is made visible and the right button hidden after show(), through the dialog's
    // root view.
    var button = dialog.getRootView().findViewById<View>(R.id.title)
    button.setVisibility(View.VISIBLE)
    button = dialog.getRootView().findViewById(R.id.button_right)
    button.setVisibility(View.GONE)


}


/**
 * 在分屏中打开笔记
 * @param path notepath
 * @param left true: left, false: right
 */
fun PadActivity.openNoteInSplitWindow(path: String, left: Boolean): Boolean {

    // Fails without the pro feature or for a path that is not a note.
    if (!checkProFeature(R.string.note_split)) return false
    if (!PanelManager.isNotePath(path)) return false

    //是否已经打开这个笔记
    BaseActivity.getPanelManagers().forEach({
        // forEach is inline, so this return leaves openNoteInSplitWindow with false as soon as any
        // board already shows the note.
        if (it.notePath == path) {
            showToast(R.string.this_note_is_opened)
            return false
        }
    })

    val splitline = findViewById<View>(R.id.split_line)
    val contentLayout = findViewById<View>(R.id.board_layout) as ViewGroup

    val activateBoarder = findViewById<View>(R.id.activate_boarder)


    // With one board or none, SplitNoteConsumer creates the split on the UI thread. With two, the
    // note is restored into the left or right board on a new thread, that board is activated, and
    // the highlight border is refreshed on the UI thread.
    if (BaseActivity.getPanelManagers().size <= 1) {
        Utils.runInUIThread(SplitNoteConsumer(this, path, splitline, contentLayout, activateBoarder, left))
    } else {

        Utils.runInNewThread(object : Consumer<Any> {
            override fun accept(t: Any?) {
                if (left) {
                    val pm = this@openNoteInSplitWindow.drawBoard0.panelManager
                    if (pm != null) {
                        restoreNote(pm, path)
                        BaseActivity.setActivatedPanelManager(pm, true)
                    }
                } else {
                    val pm = this@openNoteInSplitWindow.drawBoard1.panelManager
                    if (pm != null) {
                        restoreNote(pm, path)
                        BaseActivity.setActivatedPanelManager(pm, true)
                    }
                }

                Utils.runInUIThread(object : Consumer<Any> {
                    override fun accept(t: Any?) {

                        setupActivatedBoader()

                    }
                })
            }
        })
    }
    // True means the request was accepted; the loading itself finishes later on another thread.
    return true



}

/**
 * 退出查找
 */
fun PadActivity.outSearch() {
    // Search state is cleared in every manager, so both split boards stop highlighting, and then
    // the page list leaves search mode on the UI thread.
    BaseActivity.getPanelManagers().forEach {
        it.isShowSearchHint = false
        it.searchPattern = ""
    }

    Utils.runInUIThread(object : Consumer<Any?> {
        override fun accept(t: Any?) {
            val noteAdapter = notePageAdapater
            if (noteAdapter != null)
                noteAdapter.outSearch()
        }

    })
}

/**
 * Adds the kids of catalog under parent as tree nodes, two levels per call. Grandchildren are
 * added by recursing with the child as the new catalog. catalog.kids is iterated without a null
 * check, so the top-level catalog must have a list. Each node is attached to parent only after its
 * own children are added.
 */
fun PadActivity.paraseCatalog(catalog: PdfCatalog, treeView: AndroidTreeView, parent: TreeNode) {

    for (child in catalog.kids) {
        val node = TreeNode(child).bindViewHolder(treeView, this)

        val kids = child.kids
        if (kids != null) {
            for (subChild in kids) {
                val treeNodeSubChild = TreeNode(subChild).bindViewHolder(treeView, this)
                node.addChild(treeNodeSubChild)

                if (subChild.kids != null && !subChild.kids.isEmpty()) {
                    paraseCatalog(subChild, treeView, treeNodeSubChild)
                }
            }
        }
        parent.addChild(node)
    }
}

/**
 * Reads the icon's stroke width for the element named "path" and divides it by 10, so a stroke of
 * 30 means a width of 3; without that element the default width is returned.
 */
fun SvgView.penWidth(): Float {
    val raphPath = findRichPathByName("path")
    return if (null == raphPath) {
        NoteConstants.DEFAULT_PEN_WIDTH
    } else {
        raphPath.getStrokeWidth() / 10
    }
}

/**
 * Returns the URL-decoded "mac" preference; a decoding error leaves "". The extra replace handles
 * a double-encoded value: "%253A" decodes to "%3A" and then becomes ":".
 */
fun PadActivity.restoreMac(): String {
    val str = sharedPreferences.getString("mac", "")
    var mac = ""
    try {
        mac = URLDecoder.decode(str)
    } catch (e: Exception) {
    }
    mac = mac.replace("%3A", ":")
    return mac
}

/**
 * @param filename new image
 */
fun PadActivity.restoreNewNote(filename: String?, pageMode: Boolean) {

    // Inserts an existing image into the activated note; a missing file or manager does nothing.
    // With pageMode, a page is appended and shown first, so the image lands on the new last page.
    // Errors are only logged.
    val manager = BaseActivity.getActivatedPanelManager()
    if (null != manager && filename != null && File(filename).exists()) {
        try {
            if (pageMode) {
                manager.addPage()
                manager.setPage(manager.pageCount() - 1)
                updatePageButtonState()
            }
            manager.insertImage(filename, true, true)

            setPanelMode(PanelManager.MODE_SELECTION)

        } catch (e: Exception) {
            XLog.error("open bg file: " + Utils.getStackTrace(e))
        }

    }
}

fun PadActivity.restoreNote(
    manager: PanelManager?, path: String,
    pdfPath: String? = null, pageMode: Boolean = false
) {

    if (manager == null)
        return

    // Paths are compared as absolute path strings, which do not resolve ".." or links.
    val f = File(path)
    val notePath = manager.notePath
    val f1 = File(notePath)

    val path0 = f.absolutePath
    val path1 = f1.absolutePath


    /**
     *
     * 分屏打开的时候为了避免出现两个同样的 panelManager,特殊处理一下
     * 做当前ManagerPath不一样的处理
     * 先去分析其他的manager里面是否包含有这个notepath,如果有,那么就不用打开的。
     */
    if (BaseActivity.getPanelManagers().size > 1) {
        // The other manager's note file must still exist for the request to be skipped.
        for (managerLoops in BaseActivity.getPanelManagers()) {
            if (managerLoops != manager) {
                val tempPath = managerLoops.notePath
                val f2 = File(tempPath)
                val tempPathLoops = f2.absolutePath
                if (f2.exists() && tempPathLoops.equals(path0)) {
                    return
                }
            }
        }
    }

    // A different path triggers a full load; the same path only refits the current page and
    // redraws the background and content.
    if (path0 != path1) {
        doRestoreNote(manager, path)
    } else {
        manager.suitFixedPage(manager.currentPageIndex)
        manager.reDrawBackground()
        manager.reDraw()
    }

}

/**
 * Exports pages to a PDF at getPdfPath(), where null pageIndexs is passed to saveAllPageAsPdf
 * unchanged. Work runs on a new thread and the result is toasted on the main thread. Unsaved
 * changes are saved first. With no activated manager nothing is exported, but the loading view
 * stays up.
 */
fun PadActivity.saveAllAsPdf(
    pdfPath: String?,
    pageIndexs: List<Int>?,
    emitter: Consumer<String>?
) {

    // The loading view is shown with the argument 300 * 1000, i.e. 300000.
    showLoading(300 * 1000)

    val manager = BaseActivity.getActivatedPanelManager()

    manager?.let {

        if (it.isDirty)
            saveCurrentNote(it)

        Observable.create<Any> { em ->

            File(BaseActivity.MAIL_DIR).mkdirs()
            File(BaseActivity.PDF_DIR).mkdirs()
            val path = getPdfPath()

            var saved = false

            try {
                saved = it.saveAllPageAsPdf(path, pageIndexs)

            } catch (e: Exception) {
                XLog.error("save all as pdf", e)
                dismissLoading()
                saved = false
            }

            // When pdfPath is given, that note is restored in page mode after the export.
            if (pdfPath != null)
                restoreNote(it, pdfPath, null, true)

            // The callback receives the target path even when saving failed.
            if (emitter != null)
                emitter.accept(path)
            // 更新file
            updateMediaContents(path)

            // An empty string signals failure; the subscriber turns it into the failed message.
            if (saved) {
                em.onNext(path)
            } else {
                em.onNext("")
            }
            em.onComplete()

        }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Any?> {
                override fun accept(t: Any?) {
                    dismissLoading()

                    // Builds "<save_board> <success|failed>: <path>", with an empty path after
                    // failure.
                    val k: String = java.lang.String.format(
                        "%s %s: %s",
                        getString(R.string.save_board),
                        if (t != "") getString(R.string.success) else getString(
                            R.string.failed
                        ),
                        t
                    )
                    showToast(k)

                }
            })

    }
}


/**
 * @param pdfPage 保存后还原的笔记路径, null代表不还原
 * @param actionMessage 保存的页码, null代表全部页面
 * @param emitter callback
 */
@SuppressLint("CheckResult")
fun PadActivity.saveAsPicture(
    pdfPage: String?,
    actionMessage: List<Int>?,
    emitter: Consumer<Any>?
) {

    // Writes pages as PNG files into <jpg dir>/<jpgNameView text>, numbered from 1. Work runs on a
    // new thread and ends with a toast on the main thread. Without an activated manager it returns
    // before the loading view is shown.
    val manager = BaseActivity.getActivatedPanelManager() ?: return

    showLoading()

    Observable.create(object : ObservableOnSubscribe<Any> {
        override fun subscribe(em: ObservableEmitter<Any>) {
            //新建目录
            val dir = this@saveAsPicture.getDir(jpgPathView)
            val jpgDir = jpgNameView!!.text.toString()
            val folder = dir + "/" + jpgDir
            File(folder).mkdirs()

            //先拿出来保存的页码
            var pages: MutableList<Int>? = null
            pages = actionMessage?.toMutableList()
            val total = manager.pageCount()                //总共多少页,
            // Despite its name, this stays true only while every page succeeds; a missing bitmap
            // or a file that cannot be opened sets it to false and stops the loop.
            var hasFailedResult = true

            //如果参数没有指定了页码,那么就返回完整的页面
            if (pages == null) {
                pages = ArrayList()
                for (i in 0..total - 1) {
                    pages.add(i)
                }
            }

            // Null actionMessage has become every index from 0 to total - 1; listed indexes
            // outside that range are skipped.
            for (pn in pages!!) {

                if (pn < 0 || pn >= total) continue

                var bmp: Bitmap? = getPageBitmap(pn)
                if (bmp == null) {
                    hasFailedResult = false
                    break
                }

                try {

                    // Files use one-based names, so page index 0 becomes "1.png".
                    val jpgFilePath = folder + "/" + (pn + 1) + ".png"
                    val fos = FileOutputStream(jpgFilePath)
                    XLog.dbg("path=" + jpgFilePath)
                    // The bitmap is recycled right after compressing, to free memory before the
                    // next page.
                    bmp.compress(Bitmap.CompressFormat.PNG, 98, fos)
                    bmp.recycle()
                    bmp = null
                    fos.close()

                } catch (e: FileNotFoundException) {
                    if (bmp != null && !bmp.isRecycled)
                        bmp.recycle()
                    XLog.error("save to jpg:" + Utils.getStackTrace(e))
                    hasFailedResult = false
                    break
                }
            }

            //有pdf 那么应该还原回去
            if (pdfPage != null) {
                this@saveAsPicture.restoreNote(manager, pdfPage)
            }

            if (emitter != null)
                emitter.accept(null)
            // 更新file
            updateMediaContents(folder)

            if (em != null) {
                // The subscriber gets the folder path on success and "" on failure; the callback
                // above is called with null whatever the result.
                em.onNext(if (hasFailedResult) folder else "")
                em.onComplete()
            }

        }
    }).subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : Consumer<Any?> {
            override fun accept(t: Any?) {

                dismissLoading()

                // The same "<save_board> <success|failed>: <folder>" message format as the PDF
                // export.
                var k: String = java.lang.String.format("%s %s: %s"
                    , getString(R.string.save_board),
                    if (t != "") getString(R.string.success) else getString(R.string.failed),
                    t)
                showToast(k)
            }

        })
}
