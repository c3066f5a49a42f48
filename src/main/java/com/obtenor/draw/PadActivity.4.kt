package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.cropper.cropwindow.edge.Edge
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.views.LoadingDialog
import java.io.File

class PadActivity : NoteBaseActivity() {
    private var iconBitmap: Bitmap? = null
    private var icon: Drawable? = null
    private var mBackgroundColorWindow: PopupWindow? = null
    private var exportImageButtonWindow: PopupWindow? = null
    private var exportPdfButtonWindow: PopupWindow? = null
    internal var mRoot: ViewGroup? = null

    private var mQrSetPasswordWindow: PopupWindow? = null

    private var mChangeTileWindow: PopupWindow? = null
    private var exportWindow: PopupWindow? = null
    private var rtcView: ViewGroup? = null

    @SuppressLint("InflateParams")
    private fun createFloatingCapture() {
        // Settings.canDrawOverlays exists from API 23, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= 23) {
            // Only one capture overlay exists at a time. A non-null viewCapture means it is
            // already added.
            if (viewCapture == null) {
                if (!Settings.canDrawOverlays(this)) {
                    // mShowing starts true, so this intent is sent only after it has been cleared.
                    if (!mShowing) {
                        val intent = Intent("obtenor.intent.action.DRAW")
                        startActivity(intent)
                    }

                    val dialog = mOverlayPermissionDialog
                    // Stops a second permission dialog from stacking on one that is already
                    // visible.
                    if (dialog != null && dialog.isShowing) return

                    val messageDialog = MessageDialog(this)
                    messageDialog.setMessage(R.string.goto_enable_overlay_permission)
                    messageDialog.setButtonLeftOnClickListener(
                        R.string.cancel,
                        DismissDialogClickListener(messageDialog)
                    )

                    messageDialog.setButtonRightOnClickListener(R.string.go_and_set, object : View.OnClickListener{
                        override fun onClick(v: View) {
                            messageDialog.dismiss()
                            // If nothing handles the overlay-settings intent, the exception is
                            // only printed.
                            try {
                                val intent = Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName")
                                )
                                startActivityForResult(intent, 1012)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })

                    // Clearing the reference on dismiss lets the next call show the dialog again.
                    messageDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(di: DialogInterface?) {
                            mOverlayPermissionDialog = null
                        }
                    })
                    mOverlayPermissionDialog = messageDialog
                    messageDialog.show()
                    return
                }

                val windowLayoutParams = LayoutParams()
                // TYPE_SYSTEM_ALERT cannot be used for overlays from API 26, so newer systems get
                // TYPE_APPLICATION_OVERLAY.
                windowLayoutParams.type = if (Build.VERSION.SDK_INT < 26)
                    LayoutParams.TYPE_SYSTEM_ALERT
                else
                    LayoutParams.TYPE_APPLICATION_OVERLAY

                // LAYOUT_IN_SCREEN lays the window out over the whole screen, and FULLSCREEN hides
                // the status bar while it is shown.
                windowLayoutParams.flags =
                    windowLayoutParams.flags or LayoutParams.FLAG_FULLSCREEN or LayoutParams.FLAG_LAYOUT_IN_SCREEN
                windowLayoutParams.format = PixelFormat.RGBA_8888

                viewCapture = LayoutInflater.from(this).inflate(R.layout.layout_capture, null)
                val imageViewClose: ImageView = viewCapture!!.findViewById(R.id.image_capture_close)
                imageViewClose.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        removeFloatCapture()
                    }
                })
                val imageViewFull: ImageView = viewCapture!!.findViewById(R.id.image_capture_full)
                imageViewFull.setOnClickListener(EmptyClickListenerB.getInstance())
                // Runs on the first layout only, because the listener then removes itself. It
                // records the overlay's full size and copies its on-screen origin into
                // Edge.offsetX and Edge.offsetY.
                viewCapture?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {
                        mCaptureFullWidth = viewCapture!!.width
                        mCaptureFullHeight = viewCapture!!.height
                        val topY = IntArray(2)
                        viewCapture!!.getLocationOnScreen(topY)
                        Edge.offsetX = topY[0]
                        Edge.offsetY = topY[1]
                        imageViewFull.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
                val imageViewSave = viewCapture!!.findViewById<ImageView>(R.id.image_capture_ok)
                imageViewSave.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        val rect = Edge.getRect()
                        // Hides save and close when the selection's bottom plus 1.5 button heights
                        // passes mScreenHeight, otherwise shows them. With the default height of
                        // 1080 and an 80 px button, any rect.bottom above 960 hides them.
                        if (rect.bottom + imageViewSave.height * 1.5 > mScreenHeight) {
                            imageViewSave.visibility = View.GONE
                            imageViewClose.visibility = View.GONE
                        } else {
                            imageViewSave.visibility = View.VISIBLE
                            imageViewClose.visibility = View.VISIBLE
                        }

                        // startCapture runs at once, and the overlay is removed 400 ms later on
                        // the UI thread.
                        Utils.runInUIThread(400, object : io.reactivex.functions.Consumer<Any?>{
                            override fun accept(t: Any?) {
                                removeFloatCapture()
                            }
                        })
                        startCapture(rect)
                    }
                })
                if (windowManager != null) {
                    windowManager.addView(viewCapture, windowLayoutParams)
                }
            }
        }
    }

    /**
     * Shows a toast and stops when offline. Nothing happens when there is no activated panel
     * manager or net manager.
     */
    private fun createMeeting(toMeetingURI: String) {
        val conn = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!Utils.isNetworkAvailed(conn)) {
            showTostOnUi(R.string.network_unavailable)
            return
        }

        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            val nm = panelManager.panelNetManager
            if (nm != null) {
                val dialog = LoadingDialog(this)
                dialog.show()
                // The RTC container is created once, fills mRoot (-1 is MATCH_PARENT) and is
                // passed to nm once. Later calls reuse it.
                if (rtcView == null) {
                    rtcView = RelativeLayout(this)
                    val params = RelativeLayout.LayoutParams(-1, -1)
                    mRoot!!.addView(rtcView, params)
                    nm.setRtcView(rtcView)
                }
                // The room task is queued on the view's UI thread and receives the loading dialog
                // already shown.
                rtcView?.post(CreateRoomTask(this, nm, toMeetingURI, dialog))
            }
        }
    }

    internal fun delayInit() {
        // After 2 s, deletes the direct children of the content cache dir. File.delete fails on
        // non-empty subdirectories, and all errors are swallowed.
        Utils.runInNewThread(2000, object : io.reactivex.functions.Consumer<Any?> {
            override fun accept(t: Any?) {
                val dir = Utils.getContentCachePath(this@PadActivity)
                val dirFile: File? = File(dir)
                try {
                    if (dirFile!!.exists()) {
                        val files: Array<File>? = dirFile.listFiles()
                        if (files != null) {
                            for (file in files) {
                                file.delete()
                            }
                        }
                    }
                } catch (e: Exception) {
                }

            }
        })

        // Loads the app icon off the UI thread after 100 ms and keeps both the drawable and its
        // bitmap.
        Utils.runInNewThread(100, object : io.reactivex.functions.Consumer<Any?> {
            override fun accept(t: Any?) {
                val pm = packageManager
                val info = pm.getApplicationInfo(packageName, 0)
                icon = info.loadIcon(pm)
                iconBitmap = (icon as BitmapDrawable).bitmap
            }
        })
    }

    /**
     * The dialog is dismissed later on the UI thread, but the sign receiver is unregistered at
     * once on the calling thread.
     */
    private fun dismissRegisterDialog() {
        Utils.runInUIThread(object : io.reactivex.functions.Consumer<Any?>{
            override fun accept(t: Any?) {
                try {
                    if (mRegisterDialog != null && mRegisterDialog!!.isShowing) mRegisterDialog!!.dismiss()
                } catch (ignore: Exception) {
                }
            }
        })
        unregisterReceiverForSign()
    }

    private fun getActivatedCustomPenColor(): Int {
        return _activatedCustomPenColor
    }

    /**
     * Each window is dismissed and its reference dropped only if it is showing. Hidden windows
     * keep their reference.
     */
    private fun dismissPopupWindow() {
        if (mMoreWindow != null && mMoreWindow!!.isShowing) {
            mMoreWindow!!.dismiss()
            mMoreWindow = null
        }


        if (mQrSetPasswordWindow != null && mQrSetPasswordWindow!!.isShowing) {
            mQrSetPasswordWindow!!.dismiss()
            mQrSetPasswordWindow = null
        }

        if (mBackgroundColorWindow != null && mBackgroundColorWindow!!.isShowing) {
            mBackgroundColorWindow!!.dismiss()
            mBackgroundColorWindow = null
        }

        if (exportWindow != null && exportWindow!!.isShowing) {
            exportWindow!!.dismiss()
            exportWindow = null
        }

        if (exportPdfButtonWindow != null && exportPdfButtonWindow!!.isShowing) {
            exportPdfButtonWindow!!.dismiss()
            exportPdfButtonWindow = null
        }

        if (exportImageButtonWindow != null && exportImageButtonWindow!!.isShowing) {
            exportImageButtonWindow!!.dismiss()
            exportImageButtonWindow = null
        }

        if (mChangeTileWindow != null && mChangeTileWindow!!.isShowing) {
            mChangeTileWindow!!.dismiss()
            mChangeTileWindow = null
        }
    }

    private var mChangeTitleView: View? = null
    /**
     * Plays the hide animation first and dismisses when it ends. mChangeTileWindow keeps its
     * reference.
     */
    private fun hideChangeTitleWindow(){
        mChangeTileWindow?.let {
            if (it.isShowing){
                val animation = AnimationUtils.loadAnimation(this, R.anim.dialog_hide)
                mChangeTitleView!!.startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationRepeat(animation: Animation) {
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        mChangeTileWindow!!.dismiss()
                    }

                    override fun onAnimationStart(animation: Animation) {

                    }
                })
            }
        }
    }

    /**
     * Re-applies the orientation sensor whenever the system auto-rotate setting changes.
     * notifyForDescendants is false, so only that exact URI triggers it.
     */
    private inner class RotationObserver(handler: Handler) :
        ContentObserver(handler) {
        private val resolver: ContentResolver = contentResolver

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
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
    }

    private var mMoreWindow: PopupWindow? = null
    private var mOverlayPermissionDialog: MessageDialog? = null
    private var viewCapture: View? = null
    private var mCaptureFullWidth = 0
    private var mCaptureFullHeight = 0

    /**
     * Used by the save-button check until a real height is assigned.
     */
    private var mScreenHeight = 1080

    /**
     * -0x1 is 0xFFFFFFFF, opaque white as an ARGB int.
     */
    private var _activatedCustomPenColor = -0x1
    private var mRegisterDialog: Dialog? = null

    private var mShowing = true
}
