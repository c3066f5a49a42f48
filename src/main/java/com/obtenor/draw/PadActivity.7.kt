package com.obtenor.draw

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show

class PadActivity : NoteBaseActivity() {

    private var mRoot: ViewGroup? = null

    private var mMoreWindow: PopupWindow? = null
    private var mMoreLayout: View? = null
    private var mMoreFunction: View? = null

    private var mPrevPageView: SvgView? = null
    private var mNextPageView: SvgView? = null
    private var mIndexPageView: EditText? = null
    private var mMaxPageView: TextView? = null
    private var mPageMoveView: View? = null
    private var mPageToolsView: ViewGroup? = null
    private var webSearch: SearchWebView? = null

    private var mReadModeImageView: ImageView? = null

    /**
     * Runs on the main looper, so the view changes made in message handlers happen on the UI
     * thread.
     */
    val mHandle = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                }
                2 -> {
                }
                3 -> {
                }
                4 -> {
                }
                5 -> {
                }
                6 -> {
                }
                10 -> {
                }
                11 -> {
                }
                // Message 12 is the delayed auto-hide of the page tools. sendHidePageTools() arms
                // it, and removeMessages(12) cancels it while the user is touching or typing.
                12 -> {  //hide page tools
                    if (mPageToolsView!!.visibility == View.VISIBLE) {
                        mPageToolsView!!.startAnimation(mHidePageToolsAnim)
                        mPageToolsView!!.visibility = View.GONE
                    }
                }
                else -> {
                }
            }
        }
    }

    private var mPrevPageMoveX: Float = 0.toFloat()
    private var mPrevPageMoveY: Float = 0.toFloat()

    private var mPenWidthSeekBarLayout: View? = null

    private var widthPixels: Int = 0

    /**
     * These are placeholders until initViews() replaces them with the display size. They bound
     * where the page tools can be dragged.
     */
    private var mWidth: Int = 1920
    private var mHeight: Int = 1080

    override val isStudent: Boolean
        get() = true

    override fun pen() {
        super.pen()
    }

    override fun erase() {
        super.erase()
    }

    override fun initViews() {
        super.initViews()
        val displayMetrics = resources.displayMetrics
        mWidth = displayMetrics.widthPixels
        mHeight = displayMetrics.heightPixels
        inflateViewStub(this, R.id.vs_file_browse)
    }

    /**
     * Watches the system auto-rotate setting and re-applies the orientation sensor whenever the
     * user toggles it.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {

        private val resolver: ContentResolver = contentResolver
        fun registerObserver() {
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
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

    private fun initMoreFunctionWindow() {
        // The popup and its views are built only once. The click listeners below are attached
        // again on every call.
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
            mMoreLayout!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val resources = resources
            val xyLocation = IntArray(2)
            mMoreFunction!!.getLocationOnScreen(xyLocation)
            // This is the room left between the screen's right edge and the right side of a
            // more-menu centred under the button. For example, with widthPixels 1080, a button at
            // x 900, a menu width of 96 and a more-menu width of 200, the result is 1080 - (900 +
            // 48 + 100) = 32.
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
            // Showing the popup is posted to the root view, and any failure to show it is
            // swallowed. A failed attempt leaves the menu closed with no error.
            mRoot!!.post {
                try {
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
        // Screen capture is offered only on Android M and later. Below that, its entry is removed
        // from the menu.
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
            // In stylus mode, finger drawing is turned off. Toggling it updates every panel
            // manager and persists the choice in the user data.
            activatedPanelManager.enableFingerPen = !stylus
            stylusLayout.setOnClickListener {
                val activated = !stylusView.isActivated
                for (panel in BaseActivity.getPanelManagers()) {
                    panel.enableFingerPen = !activated
                }
                stylusView.isActivated = activated
                mUserData!!.isStylusMode = activated
                saveNoteUserData()
            }
            val readModeLayout = mMoreLayout!!.findViewById<View>(R.id.read_mode_layout)
            mReadModeImageView = mMoreLayout!!.findViewById<View>(R.id.read_mode) as ImageView
            readModeLayout.setOnClickListener {
                // Read mode switches the panel to mode 4 and hides the tools. Turning it off
                // returns to mode 0 and shows them again.
                val activated = !mReadModeImageView!!.isActivated
                if (activated) {
                    setPanelMode(this@PadActivity, 4)
                    setToolsVisibility(View.GONE)
                } else {
                    setPanelMode(this@PadActivity, 0)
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

    private fun initPageButtons() {
        inflateViewStub(this, R.id.vs_page_index_layout)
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
            // Any interaction restores full opacity and restarts the auto-hide timer.
            mPageToolsView?.setAlpha(1f)
            sendHidePageTools()
            goPrevPage(this@PadActivity)
        }
        mNextPageView!!.setOnClickListener {
            mPageToolsView?.setAlpha(1f)
            sendHidePageTools()
            goNextPage(this@PadActivity)
        }
        mPageMoveView?.setOnClickListener { }
        // The handle drags the page tools. Returning true consumes the whole gesture so the view
        // keeps receiving move events.
        mPageMoveView!!.setOnTouchListener { v, event ->
            mPageToolsView?.setAlpha(1f)
            val action = event.actionMasked
            if (event.isUp) {
                sendHidePageTools()
            } else {
                mHandle.removeMessages(12)
            }
            if (action == MotionEvent.ACTION_DOWN) {
                mPrevPageMoveX = event.rawX
                mPrevPageMoveY = event.rawY
            } else {
                // Raw screen coordinates are used because the view itself moves. View-relative
                // coordinates would shift under the finger with each step.
                val dx = event.rawX - mPrevPageMoveX
                val dy = event.rawY - mPrevPageMoveY
                mPrevPageMoveX = event.rawX
                mPrevPageMoveY = event.rawY

                var x = mPageToolsView!!.x + dx
                var y = mPageToolsView!!.y + dy
                // The right and bottom edges are clamped before the left and top edges. If the
                // tools are larger than the screen, they therefore end up pinned at 0.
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
        // Editor actions are not handled here. The typed page is applied only when the field loses
        // focus.
        mIndexPageView!!.setOnEditorActionListener { _, _, _ -> false }
        mIndexPageView!!.isSelectAllOnFocus = true
        mIndexPageView!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                    val str = mIndexPageView!!.text.toString()
                    try {
                        // The field shows 1-based page numbers, so "3" selects index 2. Empty or
                        // non-numeric text throws, and a rejected index makes setPageIndex return
                        // false. In both cases updatePageButtonState() resets the field to the
                        // real page.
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
                    mHandle.removeMessages(12)
                    mPageToolsView?.setAlpha(1f);
                }
            }

        }

        updatePageButtonView()
    }

}
