package com.obtenor.draw

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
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
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.action.EraseAction
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.views.LoadingDialog
import java.io.File

class PadActivity : NoteBaseActivity() {
    var mRoot: ViewGroup? = null

    private var mMoreLayout: View? = null
    private var mMoreWindow: PopupWindow? = null

    var mPageButton: View? = null
    private var mEditSuccess: View? = null

    private var modeEraseMaterial: View? = null
    private var modeEraseSize: View? = null
    private var mEraseSizeView: View? = null
    private var mEraseLargeLayout: View? = null
    private var mEraseSmallLayout: View? = null
    private var mEraseMediumLayout: View? = null

    private var exportButton: View? = null
    private var cornellView: SvgView? = null
    private var eraseView: SvgView? = null
    private var viewCapture: View? = null
    private var eraseMode = 1

    private var activatedCustomPenColorIndex = -1
    private var _activatedCustomPenColor = -1
    private val penColorViews: MutableList<SvgView> = ArrayList()

    private var rtcView : ViewGroup? = null
    private var mColorPickerAdapter: MeetColorPickerAdapter? = null
    private var customColorPickerAdapter: MeetColorPickerAdapter? = null

    private var mWifiReceiver: NetworkChangeReceiver? = null

    private var pageMenuMode: PageMenuMode? = null

    private var penType: PanelManager.PenType? = null

    private lateinit var mHandle: Handler

    private inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            XLog.dbg("wifi receiver: $action")
            if (signed()) {
                unregisterReceiverForSign()
                return
            }

            if ("android.net.conn.CONNECTIVITY_CHANGE" == action) {
                if (Utils.isNetworkConnected(this@PadActivity)) {
                    checkSign()
                }
            }
        }
    }

    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private val resolver: ContentResolver = contentResolver

        fun registerObserver() {
            resolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false, this)
        }

        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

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
        inflateViewStub(this, R.id.vs_pen_settings)
        inflateViewStub(this, R.id.vs_scale_info_layout)
    }

    private fun insertOffice() {
        mMoreWindow!!.dismiss()
        try {
            val intent = Intent()
            intent.component = ComponentName(this, MobileFileSelectActivity::class.java)
            intent.putExtra("select_items", 32)
            startActivityForResult(intent, 6)
        } catch (ex: Exception) {
            XLog.error("Cannot get pdf: " + Utils.getStackTrace(ex))
        }

    }

    private fun isPageMenuShowingPages(): Boolean {
        return pageMenuMode == PageMenuMode.pageList || pageMenuMode == PageMenuMode.pageExtend
    }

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
                    var currentMac: String? = getMac(this@PadActivity, "wlan0")
                    if (currentMac == null || currentMac.isEmpty()) {
                        currentMac = restoreMac(this@PadActivity)
                    }
                    XLog.dbg("mac: $currentMac")
                    if (sharedPreferences!!.getBoolean("noteSigned", false)) {
                        PanelUtils.valid()
                        return 1
                    }
                    XLog.dbg("not acc: " + PanelUtils.notacc(signFile, currentMac))
                    val ret = if (PanelUtils.isValid()) 1 else 0
                    if (ret == 1) saveMac(this@PadActivity, currentMac, true)
                    return ret
                } else {
                    if (sharedPreferences!!.getBoolean("noteSigned", false)) {
                        PanelUtils.valid()
                        return 1
                    }

                    if (flagFile.exists()) {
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
            if (getMac(this@PadActivity, "wlan0") == null) {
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

            sign(this@PadActivity, infos[0], customerName)
            return PaintView.isSigned()
        }
    }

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
            var name = customerName
            if (WelcomeActivity.mIsAuthenticated) {
                name = WelcomeActivity.mNickName
            } else {
                name = inviteCode + "_" + name
            }
            netManager.joinRoom(inviteCode, name, passwd) { netManager, resp ->
                runOnUiThread {
                    loadingDialog.dismiss()
                    if (resp === JNICallbackResp.SUCCESS) {
                        netManager.notifyPenColorChange(penColor)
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

    private fun penClick() {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return

        if (panelManager.mode == 2 ||
                panelManager.mode == 3 ||
                panelManager.mode == 1) {
            setPanelMode(this@PadActivity, 0)
            return
        }

        val mode = panelManager.penButtonStatus
        when (mode) {
            2 -> setPanelMode(this@PadActivity, 1)
            6 -> setPanelMode(this@PadActivity, 3)
            7 -> setPanelMode(this@PadActivity, 2)
        }
    }

    private fun refreshSettingsMenu() {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return

        val isPdf = panelManager.isPdfPageMode
        mMoreLayout!!.findViewById<View>(R.id.stylus).isActivated = !panelManager.isEnableFingerPen    // 手写笔模式
        mMoreLayout!!.findViewById<View>(R.id.change_bg_layout).isEnabled = !isPdf                      // 文件更改背景
        mMoreLayout!!.findViewById<View>(R.id.change_bg_tv).isEnabled = !isPdf                          // 文件模式背景说明
    }

    fun refreshWorkMode(panelManager: PanelManager, workMode: PanelManager.WorkMode) {
        Utils.runInUIThread({
            if (workMode == PanelManager.WorkMode.templateEditing) {
                if (BaseActivity.getPanelManagers().size == 2) {
                    if (panelManager.board == drawBoard0) {
                        closeEndWindow(this@PadActivity)
                    } else {
                        closeStartWindow(this@PadActivity)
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

    private fun sendHidePageTools() {
        mHandle.removeMessages(12)
        mHandle.sendEmptyMessageDelayed(12, 5000L)
    }

    private fun setActivatedCustomPenColor(color: Int) {
        this._activatedCustomPenColor = color
    }

    private fun setColorPickerSelect(colorView: SvgView) {
        val colors = resources.getIntArray(R.array.pen_colors)
        val n = colors.size
        var activePosition = -1
        for (i in 0 until n) {
            val color = colors[i]
            if (color == getPenViewColor(this, colorView)) {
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
            setPanelMode(this@PadActivity, eraseMode)
        }

        eraseMode = mode
        setPanelMode(this@PadActivity, mode)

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

    private fun setPenColorViewColor() {
        setPenViewColor(this, penColorViews.get(0),
                getPenColorViewColorForLocal(this, 0, resources.getColor(R.color.color15)))
        setPenViewColor(this@PadActivity, penColorViews.get(1),
                getPenColorViewColorForLocal(this, 1, resources.getColor(R.color.color4)))
        setPenViewColor(this, penColorViews.get(2),
                getPenColorViewColorForLocal(this, 2, resources.getColor(R.color.color9)))

    }

    private fun setPenColorViewSelected() {
        if (penColorViews.isEmpty()) return

        val pen = mUserData!!.getPen(penType)
        if (pen != null) {
            setPenColorViewStroke(pen.getColorIndex())
        }
    }

    private fun setPenColorViewStroke(index: Int) {
        for (view in penColorViews) {
            view.isActivated = false
        }

        if (index >= 0 && index < penColorViews.size) {
            penColorViews[index].isActivated = true
        }
    }

    companion object {
        private val SIGN_FILE = BaseActivity.ROOT_DIR + "/.32319212"
        private val FLAG_FILE = BaseActivity.ROOT_DIR + "/flag.json"
    }
}
