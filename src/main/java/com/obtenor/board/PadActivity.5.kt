/*
 * Part of the note-pad activity that wires up its "more" popup menu, a floating page-navigation
 * toolbar and an observer for the system auto-rotate setting. The popup is inflated once and
 * reused, while its listeners are bound again on each call to initMoreFunctionWindow, and showing
 * it is posted to mRoot. Menu actions read and write mUserData and push stylus and pressure-eraser
 * settings to every panel manager. The page toolbar can be dragged within its parent, and each
 * interaction resets its alpha and calls sendHidePageTools, while an ongoing gesture or focused
 * index field removes pending message 12 from mHandle.
 */
package com.obtenor.board

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.crop.view.SearchWebView
import com.obtenor.board.views.SvgView
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show

class PadActivity : NoteBaseActivity() {
    private var mIndexPageView: EditText? = null
    private var mPageToolsView: ViewGroup? = null

    private var mNextPageView: SvgView? = null
    private var mPrevPageView: SvgView? = null
    private var mPageMoveView: View? = null
    private var mMaxPageView: TextView? = null
    private var mMoreWindow: PopupWindow? = null
    private var mMoreLayout: View? = null
    private var mMoreFunction: View? = null
    /**
     * Last raw screen position seen during a toolbar drag; each move event applies only the change
     * since this point.
     */
    private var mPrevPageMoveX: Float = 0f
    private var mPrevPageMoveY: Float = 0f
    private var mPenWidthSeekBarLayout: View? = null
    private var widthPixels = 0
    /**
     * Parent size captured on ACTION_DOWN and used to clamp the toolbar for the rest of that drag.
     */
    private var mWidth = 0
    private var mHeight = 0
    var mRoot: ViewGroup? = null
    var webSearch: SearchWebView? = null
    private var mReadModeImageView: ImageView? = null

    /**
     * Inflation, the PopupWindow and the mMoreFunction lookup happen only on the first call, and
     * later calls reuse them. Click listeners are set again each time, and Android replaces a
     * view's click listener rather than adding another.
     */
    private fun initMoreFunctionWindow() {
        if (mMoreLayout == null) {
            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mMoreLayout = layoutInflater.inflate(R.layout.more_add_layout, null) as ViewGroup
            mMoreWindow = PopupWindow(mMoreLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            mMoreWindow?.isOutsideTouchable = true
            mMoreWindow?.isFocusable = true
            mMoreWindow?.isTouchable = true
            val colorDrawable = ColorDrawable(Color.TRANSPARENT)
            mMoreWindow?.setBackgroundDrawable(colorDrawable)
            // The popup is focusable and outside-touchable with a transparent background drawable,
            // so a tap outside dismisses it.
            setPopupWindowTouchModal(mMoreWindow, false)
            mMoreFunction = findViewById(R.id.more_function)
        }
        val changeBgLayout = mMoreLayout!!.findViewById(R.id.change_bg_layout) as View
        changeBgLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showBackgroundSettingsDialog()
            }
        })
        mMoreFunction!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hides the pen-width slider so it does not stay open next to the menu.
                if (mPenWidthSeekBarLayout != null) {
                    mPenWidthSeekBarLayout!!.visibility = View.GONE
                }
                mMoreLayout!!.measure(0, 0)
                val res = resources
                widthPixels = res.displayMetrics.widthPixels
                val location = IntArray(2)
                mMoreFunction!!.getLocationOnScreen(location)
                // The popup is anchored with Gravity.RIGHT, so this x offset is measured from the
                // screen's right edge and centres the popup at location[0] plus half of
                // mobile_menu_width. Example: width 1080, location 500, menu width 96, more-menu
                // width 400 gives 1080 - (500 + 48 + 200) = 332.
                var menuLeft = (widthPixels.toFloat() - (location[0].toFloat() + res.getDimension(R.dimen.mobile_menu_width) / 2.toFloat() + res.getDimension(R.dimen.mobile_more_menu_width) / 2.toFloat())).toInt()
                if (menuLeft > 0) {
                    val viewById = mMoreLayout!!.findViewById<View>(R.id.triangle)
                    viewById.x = res.getDimension(R.dimen.mobile_more_menu_width) / 2.toFloat() - res.getDimension(R.dimen.mobile_icon_size) / 2.toFloat() + res.getDimension(R.dimen.default_padding)
                } else {
                    val padding = res.getDimension(R.dimen.default_padding_x2).toInt()
                    val viewById = mMoreLayout!!.findViewById<View>(R.id.triangle)
                    viewById.x = res.getDimension(R.dimen.mobile_more_menu_width) / 2.toFloat() - res.getDimension(R.dimen.mobile_icon_size) / 2.toFloat() - menuLeft.toFloat() + padding.toFloat() + res.getDimension(R.dimen.default_padding_x4)
                    menuLeft = padding
                }
                // Copied into a val so the posted Runnable captures the final offset.
                val menuLeft2 = menuLeft
                // Posting defers the show to the root view's message queue. Any exception from
                // refreshing or showing is swallowed, so the menu simply does not appear.
                mRoot!!.post(object : Runnable {
                    override fun run() {
                        try {
                            refreshSettingsMenu()
                            // The vertical offset adds barHeight below the menu bar and pulls back
                            // by one icon size.
                            mMoreWindow!!.showAtLocation(mRoot,
                                    Gravity.TOP or Gravity.RIGHT,
                                    menuLeft2,
                                    (res.getDimension(R.dimen.mobile_menu_height) + barHeight - res.getDimension(R.dimen.mobile_icon_size)).toInt())
                        } catch (ignored: Exception) {
                        }
                    }
                })
            }
        })
        mMoreLayout!!.findViewById<View>(R.id.insert_image_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                insertImage()
            }
        })
        mMoreLayout!!.findViewById<View>(R.id.insert_office_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                insertOffice()
            }
        })
        mMoreLayout!!.findViewById<View>(R.id.wed_search_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                webSearch()
            }
        })
        val captureLayout = mMoreLayout!!.findViewById(R.id.capture_layout) as View
        // Capture is hidden below Android M (API 23), and its listener is attached only from M
        // upward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            captureLayout.visibility = View.GONE
        } else {
            captureLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    mMoreWindow!!.dismiss()
                    createFloatingCapture()
                }
            })
        }
        val stylusLayout = mMoreLayout!!.findViewById<View>(R.id.stylus_layout)
        val stylus = mUserData!!.isStylusMode
        XLog.dbg("stylus: $stylus")
        val stylusView = mMoreLayout!!.findViewById(R.id.stylus) as ImageView
        stylusView.isActivated = stylus
        // Without an activated panel manager, the stylus, read-mode and pressure-eraser wiring
        // below is skipped entirely.
        val panelManager = getActivatedPanelManager()
        if (panelManager != null) {
            panelManager.setEnableFingerPen(!stylus)
            stylusLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // grantFinger is the new stylus-mode state: true turns stylus mode on and
                    // disables finger drawing on every panel manager, then persists the choice
                    // through saveNoteUserData.
                    val grantFinger = !stylusView.isActivated
                    for (pm in getPanelManagers()) {
                        pm.setEnableFingerPen(!grantFinger)
                    }
                    stylusView.isActivated = grantFinger
                    mUserData!!.isStylusMode = grantFinger
                    saveNoteUserData()
                }
            })
            val readModeLayout = mMoreLayout!!.findViewById(R.id.read_mode_layout) as View
            mReadModeImageView = mMoreLayout!!.findViewById(R.id.read_mode) as ImageView
            readModeLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Toggles against the icon's current activated state, which also serves as the
                    // stored read-mode flag.
                    val read = !mReadModeImageView!!.isActivated
                    if (read) {
                        // 4: read mode, 0: edit mode
                        setPanelMode(4)
                        setToolsVisibility(View.GONE)
                    } else {
                        setPanelMode(0)
                        setToolsVisibility(View.VISIBLE)
                    }
                    mReadModeImageView!!.isActivated = read
                }
            })
            // Applies the saved pressure-eraser preference to all panel managers whenever the menu
            // is initialised.
            val pressureErase = mUserData!!.isPressureErase
            for (pm in getPanelManagers()) {
                pm.setEnablePressureEraser(pressureErase)
            }
        }
    }

    /**
     * The page toolbar lives in a ViewStub that must be inflated before any findViewById here can
     * succeed. Visibility follows the user's isShowPageButtons setting only when mUserData is
     * present.
     */
    private fun initPageButtons() {
        inflateViewStub(R.id.vs_page_index_layout)
        mPrevPageView = findViewById(R.id.prev_page)
        mNextPageView = findViewById(R.id.next_page)
        mIndexPageView = findViewById(R.id.page_index)
        mPageMoveView = findViewById(R.id.page_move)
        mMaxPageView = findViewById(R.id.max_page)
        mPageToolsView = findViewById(R.id.page_tools)
        val userData = mUserData
        if (null != userData) {
            if (userData.isShowPageButtons) {
                mPageToolsView!!.show()
                sendHidePageTools()
            } else {
                mPageToolsView!!.hide()
            }
        }

        mPrevPageView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each page action restores full opacity and calls sendHidePageTools again.
                mPageToolsView?.alpha = 1.0f
                sendHidePageTools()
                goPrevPage()
            }
        })
        mNextPageView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mPageToolsView?.alpha = 1.0f
                sendHidePageTools()
                goNextPage()
            }
        })
        mPageMoveView?.setOnClickListener { }
        // Consumes every event by returning true, so dragging on this handle moves the whole page
        // toolbar instead of passing touches through.
        mPageMoveView!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                mPageToolsView?.alpha = 1.0f
                val action = event.actionMasked
                if (event.isUp) {
                    sendHidePageTools()
                } else {
                    // Removes pending message 12 from mHandle while the gesture is still in
                    // progress. sendHidePageTools runs again when the finger lifts.
                    mHandle.removeMessages(12)
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    // The parent size is read once per gesture, so a layout change mid-drag uses
                    // the old bounds.
                    mWidth = (mPageToolsView!!.parent as View).width
                    mHeight = (mPageToolsView!!.parent as View).height
                    mPrevPageMoveX = event.rawX
                    mPrevPageMoveY = event.rawY
                } else {
                    // Raw screen coordinates keep the delta correct even though the toolbar itself
                    // moves under the finger.
                    val x = event.rawX - mPrevPageMoveX
                    val y = event.rawY - mPrevPageMoveY
                    mPrevPageMoveX = event.rawX
                    mPrevPageMoveY = event.rawY
                    var newX: Float = mPageToolsView!!.x + x
                    var newY: Float = mPageToolsView!!.y + y
                    // The toolbar is clamped to the parent. Example: parent width 1000, toolbar
                    // width 200, x 750 plus a 100 move gives 1050 > 1000, so x becomes 800. If the
                    // toolbar is larger than the parent, the later clamp to 0 wins.
                    if (newX + mPageToolsView!!.width > mWidth) {
                        newX = (mWidth - mPageToolsView!!.width).toFloat()
                    }
                    if (newX < 0) {
                        newX = 0f
                    }
                    if (newY + mPageToolsView!!.height > mHeight) {
                        newY = (mHeight - mPageToolsView!!.height).toFloat()
                    }
                    if (newY < 0) {
                        newY = 0f
                    }
                    mPageToolsView!!.x = newX
                    mPageToolsView!!.y = newY
                }
                return true
            }
        })
        mIndexPageView!!.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // losing focus applies the entered page index
                v.clearFocus()
                return@OnEditorActionListener true
            }
            false
        })
        mIndexPageView!!.setSelectAllOnFocus(true)
        // Committing happens on focus loss rather than on every keystroke, so partial input is
        // never applied.
        mIndexPageView!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    // Hides the soft keyboard before the typed index is parsed.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    val str = mIndexPageView!!.text.toString()
                    try {
                        // The field shows 1-based numbers, and setPageIndex takes a 0-based index:
                        // typing 3 requests index 2.
                        val index = Integer.parseInt(str) - 1
                        // When the index is rejected or the text is not a number,
                        // updatePageButtonState runs so the display can be refreshed.
                        if (!setPageIndex(index)) {
                            updatePageButtonState()
                        }
                    } catch (e: Exception) {
                        updatePageButtonState()
                    }

                    sendHidePageTools()
                } else {
                    // While the field is focused, pending message 12 is removed and the toolbar
                    // stays fully opaque.
                    mHandle.removeMessages(12)
                    mPageToolsView?.alpha = 1.0f
                }
            }
        }
        // Sets the initial button state after all listeners are attached.
        updatePageButtonView()
    }

    /**
     * Watches only the ACCELEROMETER_ROTATION system setting, without descendant URIs, and
     * re-applies the orientation sensor state on every change. Each register call should be
     * matched by unregister.
     */
    private inner class RotationObserver constructor(handler: Handler?) :
        ContentObserver(handler) {
        /**
         * Captured from the enclosing activity's contentResolver when the observer is constructed.
         */
        private val resolver: ContentResolver = contentResolver

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor()
        }

        fun register() {
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }
    }

    companion object {
        /**
         * Mutable, so any code can change this name at runtime.
         */
        var EVENT_FILE_TMP = "event_tmp"
        val SD_DIR = "/storage/external_SD"
        val ESD_DIR = "/storage/emulated/0"
    }
}
