package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.gson.SignInfo
import com.obtenor.paint.utils.RSA
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.net.URLEncoder

class PadActivity : NoteBaseActivity() {
    private var mPageToolsView: ViewGroup? = null
    private var mChangeTitleView: View? = null
    private var mIndexPageView:EditText? = null
    private var mPageButton: View? = null

    private var mScreenHeight = 1080

    private var topPadding = 0
    private var mFirstCheck = true;
    // 竖屏 true；横屏 false
    var isVerticalScreen =  true
    /**
     * button ID of '画笔和橡皮' and '形状'
     */
    private var mSelection: View? = null
    private var mShapeButton: View? = null
    private var widthPixels = 0
    private var mWidth = 1920

    private var mMoreLayout: View? = null
    private var mShapeList: RecyclerView? = null
    private var mShapeListView: ViewGroup? = null
    private var shapeTypes:IntArray? = null
    var notePageAdapater: NotePageAdapater? = null

    private var viewCapture: View? = null

    /* for capture */
    private var mJpgName: EditText? = null
    private var mMoreWindow: PopupWindow? = null
    private var mMoreFunction: View? = null
    var mRoot: ViewGroup? = null

    /**
     * dialog that set pen size
     */
    private var mPenSettingsView: View? = null

    private var markPenView: SvgView? = null
    private var steelPenView: SvgView? = null
    private var pencilView: SvgView? = null
    private var penLargeView: SvgView? = null
    private var penSmallView:SvgView? = null
    private var penMediumView: SvgView? = null
    private var mReadModeImageView: ImageView? = null

    // 设置笔属性的铅笔、实心笔等所有view的布局
    private var mPenWidthSeekBarLayout: View? = null
    private var mTextButton: View? = null

    /**
     * change page title of notes
     */
    private var mChangeTileWindow: PopupWindow? = null
    private var tvNoteName: TextView? = null

    var webSearch: SearchWebView? = null
    private var mRegisterDialog: Dialog? = null

    // Follows the system auto-rotate setting
    private inner class SettingsObserver(handler: Handler?) : ContentObserver(handler) {
        private var resolver: ContentResolver = contentResolver

        fun registerObserver() {
            resolver.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, this)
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
        pageList, pageExtend, notes, search, bookmark, history, catalog
    }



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
                // Posting to mRoot runs the setup later on the UI thread. Any exception while
                // showing the popup is swallowed.
                mRoot!!.post(object : Runnable{
                    override fun run() {
                        try {
                            val pm = activatedPanelManager
                            if (pm != null) {
                                // setText fires afterTextChanged, so the confirm button and the
                                // tip already match the current name when the popup opens.
                                noteNameEdit.setText(pm.noteName)
                            }
                            noteNameEdit.requestFocus()
                            // Puts the caret at the end of the existing name.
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
        activatedPanelManager?.also {
            // String concatenation turns a null name into the text "null".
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
                val valid = noteNameEdit.text.toString().isNotBlank()
                confirmBtn.isEnabled = valid
                tipsText.visibility = if (valid) View.GONE else View.VISIBLE
            }
        }
        noteNameEdit.addTextChangedListener(watch)
        confirmBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val title: String = noteNameEdit.text.toString()
                // The title is stored as typed, without trimming; only an all-blank name is
                // rejected.
                tvNoteName!!.text = title
                hideChangeTitleWindow()
                showLoading()

                activatedPanelManager?.also {
                    it.noteName = title

                }
                // The notes list shows page names, so it is refreshed only when that menu mode is
                // active.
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
     * An already signed device sends no request. When there is no network, nothing happens and no
     * dialog is shown.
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
    private fun checkSign() {
        mFirstCheck = false

        val rsaName: String = customerName;

        var mac: String? = getMac(this, "wlan0")

        // The MAC is looked up in order: getMac on wlan0, then the sysfs address file, then
        // restoreMac. An empty result counts as missing, and a read error leaves it empty.
        if (mac == null || mac.length == 0) {
            mac = ""
            try{
                mac = Utils.readFromFile("/sys/class/net/wlan0/address")
            }catch (e:Exception){

            }
        }
        if (mac == null || mac.length == 0) {
            mac = restoreMac(this)
        }
        XLog.dbg("mac: $mac")

        val encode: String = RSA.encryptByPublic(rsaName);


        // These are the fallback values sent when encoding fails: "-" for the name, "nc" for the
        // MAC and an empty eth0 value.
        var _rsaName = "-"
        var _mac = "nc"
        var _edc = ""

        try{
            _rsaName = URLEncoder.encode(encode, "UTF-8")
        }catch (e: Exception){
            XLog.dbg("encode rsa: " + Utils.getStackTrace(e))
        }

        try {
            // If restoreMac gave null, the !! throws here and is caught, so "nc" is sent.
            _mac = URLEncoder.encode(mac!!, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        }


        val edc: String = getMac(this, "eth0") ?: ""


        try {
            _edc = URLEncoder.encode(edc, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        }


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
                                // The URL-encoded _mac is what gets saved, not the raw reading. A
                                // failure while saving is only logged, and the register dialog is
                                // still dismissed.
                                saveMac(this@PadActivity, _mac, true);
                                sign(this@PadActivity, signInfo.info, name);
                            } catch (e: Exception) {
                                XLog.error("save mac", e)
                            }

                            dismissRegisterDialog()

                        }
                    }

                    override fun onError(e: Throwable) {
                        val localizedMessage = e.localizedMessage
                        XLog.error("sign:$localizedMessage")
                        // A failed request shows the sign dialog only when isSigned() does not
                        // report 1, so an already signed device is not interrupted when offline or
                        // on a server error.
                        if (isSigned() != 1) {
                            showSignDialog()
                        }
                    }

                    override fun onComplete() {
                    }

                })

        // Runs right after the request is set up, without waiting for onNext. An unsigned device
        // gets the network warning and the register dialog at once, and a later status 0 reply
        // dismisses that dialog.
        if (!signed()) {
            checkNetworkAndWarning(this);
            showRegisterDialog()
        }
    }



    companion object {
        private val SIGN_FILE = BaseActivity.ROOT_DIR + "/.32319212"
    }
}
