/*
 * Hosts the note pad screen. The shown code covers three jobs: renaming the current note through a
 * drop-down popup, checking sign-in when the network is up, and adding a floating capture overlay
 * once the overlay permission is granted. The note name is read from and written to the panel
 * manager that BaseActivity.getActivatedPanelManager returns, and the title TextView mirrors it.
 * The capture overlay shares its screen offset and selection rectangle with Edge through static
 * members. changeNoteTile dereferences tvNoteName and mRoot with !!, so both must be set before it
 * runs.
 */
package com.obtenor.board

import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.board.colorpicker.model.ColorItem
import com.obtenor.board.crop.view.SearchWebView
import com.obtenor.board.cropper.cropwindow.edge.Edge
import com.obtenor.board.views.ColorPanelView
import com.obtenor.board.views.MessageDialog
import com.obtenor.board.views.SvgView
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.utils.Utils

/**
 * Most fields start null or zero and are filled when their views or popups are built. The shown
 * methods read or write only some of them.
 */
class PadActivity : NoteBaseActivity() {

    /**
     * Holds the overlay-permission dialog while it is on screen. Its dismiss listener resets this
     * to null, so a later capture request can show a new dialog.
     */
    private var mOverlayPermissionDialog: MessageDialog?=null

    private var mWidth = 0

    private var mHeight = 0

    private var mSelection: View? = null

    var mPageButton: View? = null

    var mRoot: ViewGroup? = null

    private var notePageAdapater: NotePageAdapater? = null

    private var mPageToolsView: ViewGroup? = null

    private var mMoreLayout: View? = null

    private var mShapeButton: View? = null

    private var mTextButton: View? = null

    private var eraseMode = 1

    private var eraseBox: View? = null
    private var eraseView: SvgView? = null

    private var leftPadding = 0
    private var topPadding = 0

    private var mReadModeImageView: ImageView? = null

    private var mPenWidthSeekBarLayout: View? = null

    private var mIndexPageView: EditText? = null

    private var mMoreFunction: View? = null

    private var mMoreWindow: PopupWindow? = null

    private var exportWindow: PopupWindow? = null

    private var exportPdfButtonWindow: PopupWindow? = null

    private var exportImageButtonWindow: PopupWindow? = null

    private var exportButton: View? = null

    private var mChangeTitleView: View? = null

    private var mChangeTileWindow: PopupWindow? = null

    private var tvNoteName: TextView? = null

    private var mPenSettingsView: View? = null

    private var exportMenu: View? = null

    private var mRegisterDialog: Dialog? = null

    private var mEditSuccess: View? = null

    private var mJpgName: EditText? = null


    /**
     * Lower edge that the capture confirm handler compares against. It stays 1080 unless other
     * code updates it.
     */
    private var mScreenHeight = 1080

    /**
     * A non-null value means the overlay has already been created, and createFloatingCapture then
     * does nothing.
     */
    private var viewCapture: View? = null

    /**
     * Filled by the overlay's first global layout pass. Until then it stays 0.
     */
    private var mCaptureFullWidth = 0

    private var mCaptureFullHeight = 0

    /**
     * While false, createFloatingCapture also starts an activity for its custom action when the
     * overlay permission is missing.
     */
    private var mShowing = false

    private var steelPenView: SvgView? = null
    private var penSmallView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penLargeView: SvgView? = null
    private var pencilView: SvgView? = null
    private var markPenView: SvgView? = null

    private var mColorPickerView: ColorPanelView? = null

    private var mColorPickerAdapter: MeetColorPickerAdapter? = null

    private var customColorPickerAdapter: MeetColorPickerAdapter? = null

    private var customColorEditView: View? = null

    private var customColorPreview: View? = null

    private var customColorText: EditText? = null

    private var customColorItemList: List<ColorItem>? = null

    private var drawbgcolor = 0

    private var mShapeList: RecyclerView? = null

    private var mShapeListView: ViewGroup? = null

    private var shapeTypes: IntArray? = null

    private var mFirstCheck = true


    private var isVerticalScreen = true

    var webSearch: SearchWebView? = null

    /**
     * Of these modes, the shown code checks only notes, which decides whether a rename refreshes
     * the note page adapter.
     */
    enum class PageMenuMode {
        pageList, pageExtend, notes, search, bookmark, history, catalog
    }

    private var widthPixels = 0

    // Re-applies the orientation handling when the system auto-rotate setting changes
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        /**
         * Taken from the enclosing activity when the observer is built, so register and unregister
         * act on the same resolver.
         */
        private var resolver: ContentResolver

        init {
            resolver = this@PadActivity.contentResolver
        }

        fun register() {
            // Passing false for notifyForDescendants limits callbacks to this one setting URI.
            // Each register needs a matching unregister, since the resolver keeps a reference to
            // the observer, and through it to the activity.
            resolver.registerContentObserver(
                Settings.System.getUriFor("accelerometer_rotation"),
                false,
                this
            )
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Fires on each change of the setting, whichever way it toggled.
            // enableOrientationSensor decides what to do.
            this@PadActivity.enableOrientationSensor()
        }
    }

    /**
     * Builds the rename popup once and wires three handlers: the title click opens it, the confirm
     * button renames the note, and the cancel button closes it. It also copies the current note
     * name into tvNoteName.
     */
    private fun changeNoteTile() {
        val mLayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val titleView =
            mLayoutInflater.inflate(R.layout.change_note_name, null) as ViewGroup
        mChangeTitleView = titleView
        // Made non-focusable at first and then set focusable, so the EditText inside can take the
        // keyboard. The transparent background lets an outside touch close it.
        mChangeTileWindow = PopupWindow(titleView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false)
        mChangeTileWindow!!.setOutsideTouchable(true)
        mChangeTileWindow!!.setFocusable(true)
        mChangeTileWindow!!.setTouchable(true)
        mChangeTileWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        BaseActivity.setPopupWindowTouchModal(mChangeTileWindow, false)

        val b = mChangeTitleView!!.findViewById<EditText>(R.id.note_title)
        // Tip shown only while the typed name is blank.
        val view = mChangeTitleView!!.findViewById<TextView>(R.id.tips_text)

        tvNoteName!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Posting to mRoot defers filling and showing the popup until the next pass of the
                // UI queue. Any exception while showing is swallowed, so a failed show just leaves
                // the popup closed.
                mRoot!!.post(object : Runnable{
                    override fun run() {
                        try {
                            val panelManager =
                                BaseActivity.getActivatedPanelManager()

                            if (panelManager != null) {
                                // setText triggers the TextWatcher added below, so a non-blank
                                // stored name turns the confirm button on as the popup opens.
                                b.setText(panelManager.getNoteName())
                            }
                            b.requestFocus()
                            // Places the cursor after the last character, so typing appends to the
                            // existing name.
                            b.setSelection(b.getText().toString().length)
                            mChangeTileWindow!!.showAsDropDown(tvNoteName)
                            val animation: Animation = AnimationUtils.loadAnimation(
                                this@PadActivity,
                                R.anim.dialog_show
                            )
                            titleView.startAnimation(animation)
                        } catch (ignored: Exception) {

                        }
                    }
                })
            }

        })

        val britch = BaseActivity.getActivatedPanelManager()
        if (britch != null) {
            // Kotlin string concatenation turns a null name into the text "null".
            val note_name = "" + britch.getNoteName()
            tvNoteName!!.text = note_name
        }

        val buttonConfirm = mChangeTitleView!!.findViewById<Button>(R.id.confirm)
        // Stays off until the watcher first runs, which happens on the first setText or edit.
        buttonConfirm.isEnabled = false
        b.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Blank means empty after trim. For example, "  " trims to "", so confirm is
                // disabled and the tip shows. " a " stays enabled.
                val isEmpty = b.text.toString().trim().isEmpty()
                buttonConfirm.isEnabled = !isEmpty
                view.visibility = if (isEmpty) View.VISIBLE else View.GONE
            }
        })
        buttonConfirm.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The name is saved as typed, untrimmed, so leading or trailing spaces are kept.
                val text = b.text.toString()
                tvNoteName!!.text = text
                hideChangeTitleWindow()
                // Loading is shown before the rename and dismissed in the callback handed to
                // Utils.runInUIThread, which also hides the tip.
                showLoading()
                val panelManager = BaseActivity.getActivatedPanelManager()
                if (panelManager != null) {
                    panelManager.setNoteName(text)
                }
                // The adapter is refreshed only in notes mode. In other modes it is left as it is.
                if (getPageMenuMode() === PageMenuMode.notes) {
                    val adapter = getNotePageAdapater()
                    adapter?.notifyDataSetChanged()
                }
                Utils.runInUIThread(object : j.a.p.c<Any> {
                    @Throws(Exception::class)
                    override fun accept(aboolean: Any) {
                        view.visibility = View.GONE
                        dismissLoading()
                    }
                })
            }

        })

        val backView = mChangeTitleView!!.findViewById<View>(R.id.cancel)
        backView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                hideChangeTitleWindow()
                view.visibility = View.GONE
            }
        })
    }

    /**
     * When already signed, it only closes the register dialog. When unsigned and offline, it does
     * nothing, so no sign check is attempted.
     */
    private fun checkNetworkAndRegister() {
        if (signed()) {
            dismissRegisterDialog()
        } else if (Utils.isNetworkConnected(this)) {
            checkSign()
        }
    }

    /**
     * Runs only on API 23 or later and only when no overlay exists yet. Below API 23 it does
     * nothing. Without the overlay permission, it shows a dialog and returns, and the overlay is
     * built on a later call once permission is granted.
     */
    private fun createFloatingCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && viewCapture == null) {
            if (!Settings.canDrawOverlays(this)) {
                if (!mShowing) {
                    startActivity(Intent("obtenor.intent.action.DRAW"))
                }
                // Returns early so that repeated calls do not stack several permission dialogs.
                if (mOverlayPermissionDialog != null && mOverlayPermissionDialog!!.isShowing) {
                    return
                }
                val dialog = MessageDialog(this)
                dialog.setMessage(R.string.goto_enable_overlay_permission)
                dialog.setButtonLeftOnClickListener(
                    R.string.cancel,
                    View.OnClickListener { dialog.dismiss() }
                )
                dialog.setButtonRightOnClickListener(
                    R.string.go_and_set,
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            try {
                                // Opens the system overlay settings for this package, started for
                                // result with request code 1012. A failure to resolve the screen
                                // is only printed.
                                val overlayIntent = Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName")
                                )
                                startActivityForResult(overlayIntent, 1012)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                dialog.setOnDismissListener {
                    mOverlayPermissionDialog = null
                }
                mOverlayPermissionDialog = dialog
                dialog.show()
                return
            }
            val layoutParams = WindowManager.LayoutParams()
            // From API 26 on, an app overlay window must use TYPE_APPLICATION_OVERLAY. Older
            // releases take TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            layoutParams.flags =
                layoutParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            // A pixel format with alpha lets the overlay be drawn with transparency.
            layoutParams.format = PixelFormat.RGBA_8888
            viewCapture = LayoutInflater.from(this).inflate(R.layout.layout_capture, null)
            val imageViewClose = viewCapture!!.findViewById<ImageView>(R.id.image_capture_close)
            imageViewClose.setOnClickListener { removeFloatCapture() }
            val imageViewFull =
                viewCapture!!.findViewById<ImageView>(R.id.image_capture_full)
            // Consumes clicks on the capture area without further action
            imageViewFull.setOnClickListener { }
            if (viewCapture != null) {
                val vto = viewCapture!!.viewTreeObserver
                if (vto != null) {
                    // Records the overlay's size and its on-screen origin into Edge.offsetX and
                    // Edge.offsetY on the first layout pass, then unregisters itself so later
                    // passes leave these values alone.
                    vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            mCaptureFullWidth = viewCapture!!.width
                            mCaptureFullHeight = viewCapture!!.height
                            val location = IntArray(2)
                            viewCapture!!.getLocationOnScreen(location)
                            Edge.offsetX = location[0]
                            Edge.offsetY = location[1]
                            imageViewFull.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                }
            }

            val imageViewSave = viewCapture!!.findViewById<ImageView>(R.id.image_capture_ok)
            imageViewSave.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val rect = Edge.getRect()
                    // Hides both buttons when they would not fit below the selection. For example,
                    // with mScreenHeight 1080, a rect bottom of 1000 and a button 60 high, 1000 +
                    // 90 = 1090 > 1080, so save and close are hidden.
                    if (rect.bottom + imageViewSave.height * 1.5 > mScreenHeight) {
                        imageViewSave.visibility = View.GONE
                        imageViewClose.visibility = View.GONE
                    } else {
                        imageViewSave.visibility = View.VISIBLE
                        imageViewClose.visibility = View.VISIBLE
                    }
                    // The overlay is removed through the callback handed to Utils.runInUIThread
                    // with 400, while startCapture gets the rect right away.
                    Utils.runInUIThread(
                        400,
                        object : j.a.p.c<Any> {
                            @Throws(Exception::class)
                            override fun accept(aboolean: Any) {
                                removeFloatCapture()
                            }
                        }
                    )
                    startCapture(rect)
                }
            })

            // The overlay is added only when windowManager is non-null. Otherwise viewCapture is
            // still set, so later calls skip building it again.
            if (windowManager != null) {
                windowManager!!.addView(viewCapture, layoutParams)
            }
        }
    }

}
