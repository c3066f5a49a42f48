/*
 * Drives the toolbar, pen, eraser and menu controls of a drawing-board screen on top of its base
 * activity. Pen clicks and eraser choices switch the mode of the active panel manager. Colour and
 * eraser choices go to every panel manager and are saved through the shared user data. Work-mode
 * changes show or hide the editing controls on the UI thread. A connectivity receiver re-checks
 * sign-in until the user is signed in. A settings observer reacts to changes in the rotation lock.
 * Many methods dereference view fields with !!, so those views must exist before the methods run.
 */
package com.obtenor.board

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.board.file.activity.MobileFileSelectActivity
import com.obtenor.board.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.action.EraseAction
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.views.LoadingDialog

class PadActivity : NoteBaseActivity() {
    private var pageMenuMode: PageMenuMode? = null
    private var mWifiReceiver: WifiReceiver? = null
    var mRoot: ViewGroup? = null
    var mPageButton: View? = null
    private var mEraseSmallLayout: View? = null
    private var mEraseMediumLayout: View? = null
    private var mEraseLargeLayout: View? = null
    private var mEraseSizeView: View? = null
    private var modeEraseSize: View? = null
    private var modeEraseMaterial: View? = null
    private var eraseView: SvgView? = null
    private var cornellView: SvgView? = null
    private var mMoreLayout: View? = null
    private var mMoreWindow: PopupWindow? = null
    private val penColorViews: MutableList<SvgView> = ArrayList()
    private var penType: PanelManager.PenType? = null
    private var customColorPickerAdapter: MeetColorPickerAdapter? = null
    private var mEditSuccess: View? = null
    private var rtcView: ViewGroup? = null
    /**
     * Handler bound to this activity; sendHidePageTools schedules message 12 on it.
     */
    private val mHandle: Handler = PadHandler(this)

    /**
     * Selects what the page menu shows; only pageList and pageExtend count as showing pages in
     * isPageMenuShowingPages.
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

    private fun initViewStub() {
        inflateViewStub(R.id.vs_pen_settings)
        inflateViewStub(R.id.vs_scale_info_layout)
    }

    /**
     * Dismisses the More popup first, and throws if that popup was never created. It then opens
     * the file selector with select_items 32 under request code 6, so the result comes back tagged
     * 6. Launch failures are logged, not rethrown.
     */
    private fun insertOffice() {
        mMoreWindow!!.dismiss()

        try {
            val intent = Intent()
            intent.component = ComponentName(this,
                    MobileFileSelectActivity::class.java)
            intent.putExtra("select_items", 32)
            startActivityForResult(intent, 6)
        } catch (e: Exception) {
            XLog.error("Cannot get pdf: " + Utils.getStackTrace(e))
        }
    }

    private fun isPageMenuShowingPages(): Boolean {
        return pageMenuMode == PageMenuMode.pageList ||
                pageMenuMode == PageMenuMode.pageExtend
    }

    /**
     * Stops with a toast when there is no network. Does nothing when there is no active panel
     * manager or network manager.
     */
    private fun joinMeeting(meetingId: String, passcode: String?) {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (!Utils.isNetworkAvailed(cm)) {
            showTostOnUi(R.string.network_unavailable)
            return
        }

        val activatedPgMgr = getActivatedPanelManager()
        if (activatedPgMgr != null) {
            val pgNetMgr = activatedPgMgr.panelNetManager
            if (pgNetMgr != null) {
                val dialog = LoadingDialog(this)
                dialog.show()
                // The full-size rtcView is created once, added to mRoot and given to the network
                // manager; later joins reuse it.
                if (rtcView == null) {
                    rtcView = RelativeLayout(this)
                    val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    mRoot!!.addView(rtcView, layoutParams)
                    pgNetMgr.setRtcView(rtcView)
                }
                if (rtcView != null) {
                    // The loading dialog is already showing; the join task is posted to the view's
                    // message queue with that dialog, so it runs after this call returns.
                    rtcView!!.post(JoinMeetingTask(this, pgNetMgr, meetingId, passcode, dialog))
                }
            }
        }
    }

    /**
     * Works as a toggle. From modes 1, 2 or 3 it always returns to mode 0. Otherwise
     * penButtonStatus 2, 6 and 7 select modes 1, 3 and 2, and any other status changes nothing.
     * Example: mode 0 with status 6 goes to mode 3, and the next click goes back to 0.
     */
    private fun penClick() {
        val pgMgr = getActivatedPanelManager() ?: return
        var needBackToPen = false
        // 模式 2、3、1 时回到模式 0，否则按笔按钮状态切换模式
        if ((pgMgr.mode == 2) ||
                (pgMgr.mode == 3) ||
                (pgMgr.mode == 1)) {
            needBackToPen = true
        } else {
            when (pgMgr.penButtonStatus) {
                2 -> {
                    setPanelMode(this, 1)
                }
                6 -> {
                    setPanelMode(this, 3)
                }
                7 -> {
                    setPanelMode(this, 2)
                }
            }
        }
        if (needBackToPen) {
            setPanelMode(this, 0)
        }
    }

    /**
     * The stylus icon is activated when finger drawing is off. Changing the background is disabled
     * on PDF pages. mMoreLayout must already be inflated.
     */
    private fun refreshSettingsMenu() {
        val mgr = getActivatedPanelManager() ?: return
        val isPDFPage = mgr.isPdfPageMode
        val stylusImageView = mMoreLayout!!.findViewById<View>(R.id.stylus)
        stylusImageView.isActivated = !mgr.isEnableFingerPen
        mMoreLayout!!.findViewById<View>(R.id.change_bg_layout).isEnabled = !isPDFPage
        mMoreLayout!!.findViewById<View>(R.id.change_bg_tv).isEnabled = !isPDFPage
    }

    /**
     * Runs on the UI thread, so any thread may call it. Work modes other than templateEditing and
     * normal change nothing.
     */
    fun refreshWorkMode(panelManager: PanelManager, workMode: PanelManager.WorkMode) {
        Utils.runInUIThread {
            if (workMode == PanelManager.WorkMode.templateEditing) {
                // With two panel managers, closes the window of the board that is not being
                // edited: drawBoard0 closes the end window, and any other board closes the start
                // window.
                if (getPanelManagers().size == 2) {
                    if (panelManager.board == drawBoard0) {
                        closeEndWindow(this@PadActivity)
                    } else {
                        closeStartWindow(this@PadActivity)
                    }
                }
                mEditSuccess!!.visibility = View.VISIBLE
                findViewById<View>(R.id.left_menu_view).visibility = View.GONE
                cornellView!!.visibility = View.GONE
                mPageButton!!.visibility = View.GONE
                exportButton!!.visibility = View.GONE
                findViewById<View>(R.id.add_page)?.hide()
                mMoreLayout!!.findViewById<View>(R.id.read_mode_layout).visibility = View.GONE
                // Only the editing branch clears the page button's activation and hides
                // notePageLayout; the normal branch does not restore them.
                mPageButton!!.isActivated = false
                notePageLayout.hide()
            } else if (workMode == PanelManager.WorkMode.normal) {
                mEditSuccess!!.visibility = View.GONE
                findViewById<View>(R.id.left_menu_view).visibility = View.VISIBLE
                val pgMgr = getActivatedPanelManager()
                if (pgMgr != null) {
                    // 康奈尔笔记
                    if (pgMgr.backgroundAssist === BackgroundAssist.cornell) {
                        cornellView?.show()
                    } else {
                        cornellView?.hide()
                    }
                }
                findViewById<View>(R.id.add_page)?.show()
                mPageButton!!.visibility = View.VISIBLE
                exportButton!!.visibility = View.VISIBLE
                mMoreLayout!!.findViewById<View>(R.id.read_mode_layout).visibility = View.VISIBLE
            }
        }
    }

    // 网络变化的接收器，联网后检查登录
    private inner class WifiReceiver : BroadcastReceiver() {
        /**
         * Once signed in, the receiver unregisters itself, so sign-in checks stop. Until then it
         * checks only on connectivity broadcasts that find a connected network.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            XLog.dbg("wifi receiver: $action")
            if (signed()) {
                unregisterReceiverForSign()
            } else {
                if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    if (Utils.isNetworkConnected(this@PadActivity)) {
                        checkSign()
                    }
                }
            }
        }
    }

    /**
     * The lock on mRoot and the null check keep this to a single registration. It throws if mRoot
     * is null.
     */
    private fun registerReceiverForSign() {
        XLog.dbg("register netwrok")
        synchronized(mRoot!!) {
            if (mWifiReceiver == null) {
                mWifiReceiver = WifiReceiver()
                val intentFilter = IntentFilter()
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                registerReceiver(mWifiReceiver, intentFilter)
            }
        }
    }

    private var viewCapture: View? = null

    /**
     * Does nothing below API M. Clearing viewCapture after removal makes a second call a no-op.
     */
    private fun removeFloatCapture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        // 移除悬浮内容
        if (viewCapture != null) {
            windowManager?.removeView(viewCapture)
            viewCapture = null
        }
    }

    /**
     * Cancelling the pending message 12 before sending restarts the 5000 ms countdown, so repeated
     * calls delay it and only one stays queued.
     */
    private fun sendHidePageTools() {
        mHandle.removeMessages(12)
        mHandle.sendEmptyMessageDelayed(12, 5000)
    }

    /**
     * Watches only the accelerometer rotation setting, not its descendants. Callbacks arrive on
     * the given handler, and each register needs a matching unregister.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private val contentResolver = this@PadActivity.contentResolver

        fun register() {
            contentResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false, this)
        }

        fun unregister() {
            contentResolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    private fun setActivatedCustomPenColor(color: Int) {
        _activatedCustomPenColor = color
    }

    /**
     * Looks up the pen view's colour in the preset palette, and the last match wins. With no match
     * the active slot is colors.size, the first slot after the presets. Example: with 8 presets
     * and no match, the position is 8.
     */
    private fun setColorPickerSelect(activatedPenView: SvgView) {
        val colors = resources.getIntArray(R.array.pen_colors)
        var colorIndex = -1
        for(i in colors.indices){
            if (colors[i] == getPenViewColor(activatedPenView)) {
                colorIndex = i
            }
        }
        if (colorIndex != -1) {
            mColorPickerAdapter!!.activePosition = colorIndex
        } else {
            mColorPickerAdapter!!.activePosition = colors.size
        }
        mColorPickerAdapter!!.notifyDataSetChanged()
    }

    // 设置擦除模式
    private fun setEraseMode(eraseMode: Int) {
        when (eraseMode) {
            2 -> {
                if (modeEraseMaterial != null) {
                    modeEraseMaterial!!.visibility = View.GONE
                }
                if (modeEraseSize != null) {
                    modeEraseSize!!.visibility = View.VISIBLE
                }
            mEraseSizeView!!.visibility = View.GONE
                eraseView!!.setImageResource(R.drawable.ic_erase_selection)
            }
            else -> {
                if (modeEraseSize != null) {
                    modeEraseSize!!.visibility = View.GONE
                }
                if (modeEraseMaterial != null) {
                    modeEraseMaterial!!.visibility = View.VISIBLE
                }
            mEraseSizeView!!.visibility = View.VISIBLE
                setPanelMode(this, this.eraseMode)
            }
        }
        // Stored before saving, so the user data receives the new mode.
        this.eraseMode = eraseMode
        setPanelMode(this, eraseMode)
        // User data and the per-manager auto settings are updated only when user data exists. The
        // panel mode above is set in either case.
        if (NoteBaseActivity.mUserData != null) {
            NoteBaseActivity.mUserData!!.eraseMode  = this.eraseMode
            saveNoteUserData()

            for (pgMgr in getPanelManagers()) {
                // Both automatic pen settings receive the erase mode value.
                pgMgr.penButtonForAuto = eraseMode
                pgMgr.penPressureForAuto = eraseMode
            }
        }
    }

    // 设置橡皮擦大小
    private fun setEraserSize(width: Int) {
        // The width is given in dp and the eraser is square, so one conversion sets both sides.
        EraseAction.DEFAULT_WIDTH  = Utils.dpiTopixel(applicationContext, width)
        EraseAction.DEFAULT_HEIGHT = Utils.dpiTopixel(applicationContext, width)
        // All three are cleared first, so exactly one size stays activated.
        mEraseSmallLayout?.setActivated(false)
        mEraseMediumLayout?.setActivated(false)
        mEraseLargeLayout?.setActivated(false)
        // 23 为中号，33 为大号，其余按小号处理
        when (width) {
            23 -> mEraseMediumLayout?.setActivated(true)
            33 -> mEraseLargeLayout?.setActivated(true)
            else -> mEraseSmallLayout?.setActivated(true)
        }
    }

    /**
     * Sets the colour on every panel manager. It records the custom colour only when a custom slot
     * index is set (>= 0), then updates the pen view and saved data, and refreshes both picker
     * adapters.
     */
    private fun setPenColor(color: Int) {
        val pgMgrs = getPanelManagers()
        for (pgMgr in pgMgrs) {
            pgMgr.setPenColor(color)
        }
        if (activatedCustomPenColorIndex >= 0) {
            setActivatedCustomPenColor(color)
        }

        setPenPathColor(color)

        mColorPickerAdapter?.let {
            it.setCurrentColor(color)
            it.notifyDataSetChanged()
        }

        customColorPickerAdapter?.let {
            it.setCurrentColor(color)
            it.notifyDataSetChanged()
        }
    }

    private fun setPenColorViewColor() {
        // Needs at least three pen colour views. Each takes its locally stored colour or the given
        // resource colour as a fallback.
        setPenViewColor(penColorViews[0], getPenColorViewColorForLocal(0, resources.getColor(R.color.color15)))
        setPenViewColor(penColorViews[1], getPenColorViewColorForLocal(1, resources.getColor(R.color.color4)))
        setPenViewColor(penColorViews[2], getPenColorViewColorForLocal(2, resources.getColor(R.color.color9)))
    }

    private fun setPenColorViewSelected() {
        if (penColorViews.isEmpty()) {
            return
        }
        // Throws if user data is null. The list check above returns early only for missing views.
        val pen = NoteBaseActivity.mUserData!!.getPen(penType)
        if (pen != null) {
            setPenColorViewStroke(pen.colorIndex)
        }
    }

    /**
     * Deactivates every view first. An out-of-range index, for example -1, leaves none activated.
     */
    private fun setPenColorViewStroke(activeIndex: Int) {
        for (penColorView in penColorViews) {
            penColorView.isActivated = false
        }
        if (activeIndex < 0 || activeIndex >= penColorViews.size) {
            return
        }
        penColorViews[activeIndex].isActivated = true
    }

    private fun setPenPathColor(color: Int) {
        // The custom path needs both a slot index >= 0 and a view. It writes the colour into
        // customPenColors only when the index is in bounds, and returns without touching
        // pen.color. Example: index 2 with 5 custom colours stores into slot 2.
        if (activatedCustomPenColorIndex >= 0) {
            if (activatedCustomPenColorView != null) {
                activedPenView(activatedCustomPenColorView!!, color)
                setPenViewColor(penType, color, true)
                val userData = NoteBaseActivity.mUserData
                if (userData != null) {
                    val customPenColors = userData.customPenColors
                    if (customPenColors != null &&
                            activatedCustomPenColorIndex < customPenColors.size) {
                        customPenColors[activatedCustomPenColorIndex] = color
                        saveNoteUserData()
                    }
                }
                return
            }
        }

        // Reached when no custom slot or view is active; the colour goes into the pen entry for
        // penType.
        setPenViewColor(penType, color, true)
        val pen = NoteBaseActivity.mUserData!!.getPen(penType)
        if (pen != null) {
            pen.color = color
            saveNoteUserData()
        }
    }

    private var activatedCustomPenColorView: SvgView? = null
    /**
     * Starts at 0, and every check treats any value >= 0 as a selected custom slot.
     */
    private var activatedCustomPenColorIndex: Int = 0
    private var _activatedCustomPenColor: Int = 0
    /**
     * Starts at 1, so the first non-2 setEraseMode call first applies mode 1.
     */
    private var eraseMode: Int = 1
    private var mColorPickerAdapter: MeetColorPickerAdapter? = null
    private var exportButton: View? = null
}
