package com.obtenor.draw

import android.animation.ValueAnimator
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import app.cloud.HuaweiDriveStorage
import app.cloud.WebDavStorage

fun initPanelManager(activity: PadActivity, panelManager: PanelManager, board: PadWhiteBoard) {
    panelManager.unregisterReciever()
    panelManager.setContext(activity)
    panelManager.setBoard(board)
    board.setAddPageListener(activity.addFirstLastPageListener)
    board.setPanelManager(panelManager)
    board.init(panelManager)
    // Board size and surface holder are read only after board.init, and initDone runs only after
    // the manager is initialized with them.
    val width = board.width
    val height = board.height
    panelManager.init(board.surfaceHolder, width, height)
    board.initDone()

    if (NoteBaseActivity.mUserData != null) {
        board.setSwipeOrientation(toPanelSwipeOrientation(NoteBaseActivity.mUserData!!.panelSwipeOrientation))
    }

    // Pen width is in dp-like units, scaled by density; e.g. a density of 2 doubles the default
    // width in pixels.
    panelManager.setPenWidth(NoteConstants.DEFAULT_PEN_WIDTH * activity.density)

    if (!activity.enableAutoMode) {
        panelManager.setOnceDrawShape(false)
    }

    panelManager.setNormalPen(false)
    val color = activity.resources.getColor(R.color.app_color)
    Selector.setStrokePaintColor(color)
    Selector.setSelectPaintColor(color)

    panelManager.setPressureEraserThreshold(NoteBaseActivity.mUserData!!.pressureEraseThreshold)
    panelManager.setEnablePressureEraser(NoteBaseActivity.mUserData!!.isPressureErase)
    panelManager.setEraseBack(NoteBaseActivity.mUserData!!.isEraseBack)

    panelManager.setPenPressureMode(PanelManager.SmartMode.valueOf(NoteBaseActivity.mUserData!!.penPressureEraseMode))
    panelManager.setPenButtonMode(PanelManager.SmartMode.valueOf(NoteBaseActivity.mUserData!!.penButtonEraseMode))

    // Pen button and pen pressure both take the same eraseMode for auto mode.
    panelManager.penButtonForAuto = NoteBaseActivity.mUserData!!.eraseMode
    panelManager.penPressureForAuto = NoteBaseActivity.mUserData!!.eraseMode
    panelManager.setLongPressedDistance(8)

    panelManager.setPenCurveLevel(NoteBaseActivity.mUserData!!.penCurveLevel)
    panelManager.setEnableFingerPen(!NoteBaseActivity.mUserData!!.isStylusMode)

    panelManager.setSupportMultiFingerMoveImage(false)
    panelManager.setBeyondPaper(NoteBaseActivity.mUserData!!.isBeyondPaper)

    panelManager.setDoubleClickForUndo(NoteBaseActivity.mUserData!!.isDoubleClickForUndo)

    panelManager.setBadTouch(false)

    panelManager.setEraseRealtime(true)

    panelManager.setOnUpgradeProListener {
        Utils.runInNewThread {
            activity.checkHwModel()
        }
    }

    // init user data
    if (NoteBaseActivity.mUserData != null) {
        // Only the value 1 selects left-hand mode; any other value means right hand.
        val handWriteMode =
            if (NoteBaseActivity.mUserData!!.handWriteMode == 1) PanelManager.HandWriteMode.LEFT_HAND
            else PanelManager.HandWriteMode.RIGHT_HAND
        panelManager.setHandWriteMode(handWriteMode)
    }

    panelManager.addOnPenColorChangedListener(activity.onPenColorChangedListener)
    panelManager.addOnNoteChangedListener(activity.onNoteChangedListener)
    panelManager.addOnModeChangedListener(activity.onModeChangedListener)

    // Cloud login runs on a background thread after 2000 ms, so network sign-in never blocks board
    // setup.
    Utils.runInNewThread(2000) {
        if (NoteBaseActivity.mUserData != null) {
            XLog.dbg("user cloud drive: " + NoteBaseActivity.mUserData!!.cloudServer)
            val hasUser = PanelManager.hasNetSyncUser()
            if (hasUser) {
                XLog.dbg("relogin")
                val manager = PanelManager.getNetSyncManager()
                // Only a HuaweiDriveStorage session is checked again; any other existing sync
                // manager is kept and no new login starts.
                if (manager !is HuaweiDriveStorage) return@runInNewThread
                // If the union id below is empty, execution falls through to the cloudServer check
                // with this value.
                NoteBaseActivity.mUserData!!.cloudServer = "hwDrive"
                val unionId = (PanelManager.getNetSyncManager() as HuaweiDriveStorage).getUnionId()
                // an existing login is kept as it is
                if (!TextUtils.isEmpty(unionId)) {
                    XLog.dbg("not empty")
                    return@runInNewThread
                }
            }
            // An empty cloudServer means no cloud sync is set up, so nothing is started.
            if (NoteBaseActivity.mUserData!!.cloudServer.isNotEmpty()) {
                if (HuaweiDriveStorage.isHuaweiServer(NoteBaseActivity.mUserData!!.cloudServer)) {
                    val hwCloud = HuaweiDriveStorage()
                    PanelManager.setNetSyncManager(hwCloud, activity)
                    hwCloud.setActivity(activity)
                    HuaweiDriveStorage.startSignIn(activity, 1013)
                } else {
                    val webDav = WebDavStorage()
                    webDav.setWebDavInfo(
                        WebDavStorage.WebDavInfo.ServerInfo(
                            NoteBaseActivity.mUserData!!.cloudServer, "/\u4eab\u505a\u7b14\u8bb05"
                        )
                    )
                    // Credentials are stored encrypted and read back decrypted only here, just
                    // before login.
                    val user = NoteBaseActivity.mUserData!!.cloudUserDecrypt
                    val pwd = NoteBaseActivity.mUserData!!.cloudPasswordDecrypt
                    webDav.login(user, pwd)
                    PanelManager.setNetSyncManager(webDav, activity)
                }
            }
        }
    }

    // Undo and redo buttons are refreshed on the UI thread after 500 ms, once initial state has
    // settled.
    Utils.runInUIThread(500) {
        updateUndoRedoButtons(activity)
    }

    panelManager.setLongPressedTime(900)

    panelManager.setOnActionChangedListener(activity.onActionChangedListener)
    panelManager.setOnPageChangedListener(activity.onPageChangeListener)
    panelManager.setOnTouchListener(activity.onTouchListener)

    panelManager.setSupportSizeErase(false)

    // One eraser size entry, with both sizes scaled by density; at density 2 each is 80 px.
    val erase = arrayOf(floatArrayOf(.5f, 40f * activity.density, 40f * activity.density))
    panelManager.setStdEraseSize(erase)
    panelManager.setEraseSize(erase)

    panelManager.setTripleFlash(false)

    panelManager.setOnBusyListener(object : PanelManager.OnBusyListener {
        override fun onBusyListener(busy: Boolean) {
            // Busy changes are ignored until the loading view exists.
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

    // Boards wider than 3000 px need a larger minimum shape distance, 30 instead of 18.
    if (activity.viewWidth > 3000) panelManager.setMinAutoShapeDistance(30)
    else panelManager.setMinAutoShapeDistance(18)

    panelManager.setOnScaleChangedListener { scale -> showScaleHint(activity, scale) }

    board.setOnDragListener(PadDragListener(activity, panelManager))

    NoteBaseActivity.mUserData!!.getPen(activity.penType)
    // Null when no panel manager was active before; otherwise the new board continues with the
    // same pen width, color, mode and pen type.
    val preManager: PanelManager? = BaseActivity.getActivatedPanelManager()
    if (preManager != null) {
        panelManager.penWidth = preManager.penWidth
        panelManager.setPenColor(preManager.penColor)
        panelManager.mode = preManager.mode
        panelManager.setMainPenType(preManager.penType)
        panelManager.subMode = preManager.subMode
    }

    initCloudBoard(activity)
}

fun initScaleHint(activity: PadActivity) {
    // Runs once; later calls return because the view stub is already inflated.
    if (activity.mScaleHint != null) return
    inflateViewStub(activity, R.id.vs_scale_info_layout)
    activity.mScaleHint = activity.findViewById(R.id.scale_info) as ViewGroup
    activity.mScaleText = activity.findViewById(R.id.board_scale_hint) as TextView
    activity.mScaleReset = activity.findViewById(R.id.board_scale_reset) as TextView
    activity.mScaleLock = activity.findViewById(R.id.scale_lock)
    activity.mScaleReset!!.setOnClickListener(ResetBoardClickListener)
    activity.mScaleLock!!.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            // v is the state before the click. The button flips to !v, while scale is enabled with
            // v. The stored "scaleLock" value equals that enable-scale flag.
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

    activity.mScaleHintHideAnimation = ValueAnimator.ofFloat(1f, 0f)
    activity.mScaleHintHideAnimation!!.interpolator = AccelerateInterpolator()
    activity.mScaleHintHideAnimation!!.duration = 3200
    // Alpha fades from 1 to 0 over 3200 ms, accelerating. Below 0.1 the hint is hidden and its
    // buttons stop taking clicks, so an almost invisible hint cannot catch taps.
    activity.mScaleHintHideAnimation!!.addUpdateListener {
        val f = it.animatedValue as Float
        activity.mScaleHint!!.alpha = f
        if (f < .1f) {
            activity.mScaleHint!!.visibility = ViewGroup.GONE
            activity.mScaleHint!!.isClickable = false
            activity.mScaleReset!!.isClickable = false
            activity.mScaleLock!!.isClickable = false
        }
    }
}
