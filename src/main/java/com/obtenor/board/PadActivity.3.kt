/*
 * Hosts the note pad screen's erase panel, its pop-up and dialog teardown, meeting start-up and
 * background start-up work. initEraseWindow inflates the erase panel once, then binds its mode,
 * size and clean-page controls, seeding each from mUserData and writing size changes back through
 * saveNoteUserData. createMeeting checks the network and an active panel manager, shows a loading
 * dialog, lazily adds a full-size RTC container to mRoot and posts the meeting work onto it. The
 * dismissal helpers close whichever pop-ups are showing. RotationObserver re-applies the
 * orientation sensor setting whenever the system auto-rotate setting changes.
 */
package com.obtenor.board

import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.views.SvgView
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.views.LoadingDialog
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import java.io.File

// This file shows part 4 of the PadActivity class. It holds the pop-up window
// dismissal, the erase panel setup, the title window hiding, and the companion
// object with its directory accessors. Members used here but declared in other
// parts of the class are listed below, one signature per line.
//
//   private val SD_DIR: String
//   private val ESD_DIR: String
//   private var EVENT_FILE_TMP: String
//   private fun setEraseMode(eraseMode: Int)
//   private fun setEraserSize(size: Int)
//   private fun showEraseGroup()
//   private fun unregisterReceiverForSign()
//   fun getModeEraseMaterial(): View?
//   fun getModeEraseSize(): View?
//   open fun saveNoteUserData()
class PadActivity : NoteBaseActivity() {
    /**
     * Must be set before createMeeting first runs, because the RTC container is added to it with a
     * non-null assertion.
     */
    var mRoot: ViewGroup? = null
    /**
     * Parent of the erase panel; initEraseWindow asserts it is non-null when the panel is first
     * inflated.
     */
    private var contentView: FrameLayout? = null
    private var mRegisterDialog: Dialog? = null

    /**
     * Filled in on a background thread by delayInit, so it stays null until that task has run.
     */
    private var iconBitmap: Bitmap? = null
    private var icon: Drawable? = null

    private var mChangeTileWindow: PopupWindow? = null
    private var mMoreWindow: PopupWindow? = null
    private var mQrSetPasswordWindow: PopupWindow? = null
    private var mBackgroundColorWindow: PopupWindow? = null
    private var exportWindow: PopupWindow? = null
    private var exportPdfButtonWindow: PopupWindow? = null
    private var exportImageButtonWindow: PopupWindow? = null

    /**
     * Inflated once by initEraseWindow and kept for the activity's lifetime; null means the panel
     * has not been built yet.
     */
    private var eraseBox: View? = null
    private var eraseView: SvgView? = null
    private var modeEraseSize: View? = null
    private var modeEraseMaterial: View? = null
    private var mEraseLargeLayout: View? = null
    private var mEraseMediumLayout: View? = null
    private var mEraseSmallLayout: View? = null

    private var mChangeTitleView: View? = null

    private var rtcView: ViewGroup? = null

    /**
     * Starts at 1 and decides which erase sub-panel the eraser button reveals: 1 shows the
     * material view, any other value shows the size view.
     */
    private var eraseMode = 1
    private var mEraseSizeView: View? = null

    companion object {
        fun getEVENT_FILE_TMP(): String {
            return EVENT_FILE_TMP
        }

        fun setEVENT_FILE_TMP(eventFileTmp: String) {
            EVENT_FILE_TMP = eventFileTmp
        }

        fun getSD_DIR(): String {
            return SD_DIR
        }

        fun getESD_DIR(): String {
            return ESD_DIR
        }
    }

    /**
     * Listens to the system auto-rotate setting; register and unregister must be called in pairs,
     * or the observer stays attached to the activity's content resolver.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private var resolver: ContentResolver

        init {
            // Captured once from the enclosing activity when the observer is constructed, so
            // register and unregister use the same resolver.
            resolver = contentResolver
        }

        fun register() {
            // The false argument limits notifications to this exact setting URI, not URIs beneath
            // it.
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false, this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Re-applies the orientation sensor policy to this activity each time the user toggles
            // auto-rotate.
            enableOrientationSensor(this@PadActivity)
        }
    }

    private fun createMeeting(name: String) {
        val connectManager: ConnectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Gives up early with a toast when there is no network, before any dialog or view is
        // created.
        if (!Utils.isNetworkAvailed(connectManager)) {
            this@PadActivity.showTostOnUi(R.string.network_unavailable)
            return
        }

        // Returns silently when no panel is active; a null panelNetManager below also makes the
        // call a no-op.
        val panelMgr = getActivatedPanelManager() ?: return
        val panelNetMgr = panelMgr.panelNetManager
        panelNetMgr?.run {
            val loadingDialog = LoadingDialog(this@PadActivity)
            loadingDialog.show()

            // The RTC container is created and attached only on the first meeting; later calls
            // reuse it, so mRoot never gets a second copy.
            if (null == this@PadActivity.rtcView) {
                this@PadActivity.rtcView = RelativeLayout(this@PadActivity)
                this@PadActivity.mRoot!!.addView(this@PadActivity.rtcView, RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT)
                )
                setRtcView(this@PadActivity.rtcView)
            }

            // The runnable is posted to the container's queue so it runs on the UI thread after
            // the container is attached, and it receives the loading dialog that is already on
            // screen.
            this@PadActivity.rtcView?.post(CreateMeetingRunnable(this@PadActivity, this, name, loadingDialog))
        }
    }

    internal fun delayInit() {
        // Runs after the given delay on a new thread so cache cleanup does not compete with screen
        // start-up.
        Utils.runInNewThread(2000) {
            val path: String = Utils.getContentCachePath(this@PadActivity)
            val file = File(path)
            try {
                if (!file.exists()) {
                    return@runInNewThread
                }
                val files = file.listFiles() ?: return@runInNewThread
                // Deletes only the cache directory's direct children; File.delete fails on a
                // non-empty subdirectory, so nested contents survive, and any exception is
                // swallowed.
                for (f in files) {
                    f.delete()
                }
            } catch (_: Exception) {
            }
        }

        // Loads the app icon in the background and converts it to a bitmap; icon and iconBitmap
        // stay null until this finishes.
        Utils.runInNewThread(100) {
            val packageManager = this@PadActivity.packageManager
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(this@PadActivity.packageName,0)
            icon = applicationInfo.loadIcon(packageManager)
            iconBitmap = icon!!.toBitmap()
        }
    }


    /**
     * Closes every listed pop-up that is showing and clears its reference. A window that exists
     * but is hidden keeps its reference and is reused later, so order does not matter and repeated
     * calls are harmless.
     */
    private fun dismissPopupWindow() {
        mMoreWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                mMoreWindow = null
            }
        }

        mQrSetPasswordWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                mQrSetPasswordWindow = null
            }
        }

        mBackgroundColorWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                mBackgroundColorWindow = null
            }
        }

        exportWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                exportWindow = null
            }
        }

        exportPdfButtonWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                exportPdfButtonWindow = null
            }
        }

        exportImageButtonWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                exportImageButtonWindow = null
            }
        }

        mChangeTileWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                mChangeTileWindow = null
            }
        }
    }

    internal fun dismissRegisterDialog() {
        // Only the dismissal is posted to the UI thread; any exception from it is swallowed.
        Utils.runInUIThread {
            try {
                mRegisterDialog?.let {
                    if (it.isShowing) {
                        it.dismiss()
                    }
                }
            } catch (_: Exception) {
            }
        }
        // Runs on the calling thread straight away, so the receiver may be unregistered before the
        // posted dismissal has run.
        unregisterReceiverForSign()
    }

    private var _activatedCustomPenColor = 0
    private fun getActivatedCustomPenColor(): Int {
        return _activatedCustomPenColor
    }

    /**
     * Plays the hide animation on the title view before closing the window, so the window stays on
     * screen until the animation ends. Unlike dismissPopupWindow, it keeps mChangeTileWindow set
     * after dismissal.
     */
    private fun hideChangeTitleWindow() {
        mChangeTileWindow?.let {
            // Nothing to animate when the window is hidden; mChangeTitleView must be non-null
            // whenever the window is showing.
            if (!it.isShowing) return
            val anim = AnimationUtils.loadAnimation(this, R.anim.dialog_hide)
            mChangeTitleView!!.startAnimation(anim)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    mChangeTileWindow!!.dismiss()
                }
            })
        }
    }

    /**
     * Holds the large, medium and small size options in that order; they are added only when the
     * panel is first inflated, so the list never holds duplicates.
     */
    private var eraseSizeList: MutableList<View> = ArrayList()
    /**
     * 设置橡皮擦
     */
    private fun initEraseWindow() {
        // The inflation branch runs only once, so repeated calls do not add a second panel to
        // contentView or grow eraseSizeList.
        if (null == eraseBox) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            eraseBox = inflater.inflate(R.layout.mobile_erase_layout, null) as ViewGroup

            mEraseLargeLayout = eraseBox?.findViewById(R.id.erase_large_layout)
            mEraseMediumLayout = eraseBox?.findViewById(R.id.erase_medium_layout)
            mEraseSmallLayout = eraseBox?.findViewById(R.id.erase_small_layout)
            eraseSizeList.add(mEraseLargeLayout!!)
            eraseSizeList.add(mEraseMediumLayout!!)
            eraseSizeList.add(mEraseSmallLayout!!)
            contentView!!.addView(eraseBox)
            // Added hidden; showEraseGroup, called from the eraser button, is what brings the
            // group into view.
            eraseBox?.visibility = View.GONE

            mEraseSizeView = eraseBox?.findViewById(R.id.erase_size_view)
        }

        // These lookups and every listener below run on each call, replacing the previous
        // listeners instead of adding to them.
        modeEraseSize = eraseBox?.findViewById(R.id.mode_erase_size)
        modeEraseMaterial = eraseBox?.findViewById(R.id.mode_erase_material)

        // eraseView must be non-null here. Each tap schedules the panel update with the delay
        // argument 50 on the UI thread, hides the button row and shows the sub-panel that matches
        // eraseMode.
        eraseView!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                Utils.runInUIThread(50) {
                    this@PadActivity.showEraseGroup()
                    eraseBox?.findViewById<ViewGroup>(R.id.buttons)?.run {
                        hide()
                    }

                    if (eraseMode == 1) {
                        getModeEraseMaterial()?.visibility = View.VISIBLE
                        getModeEraseSize()?.visibility = View.GONE
                    } else {
                        getModeEraseMaterial()?.visibility = View.GONE
                        getModeEraseSize()?.visibility = View.VISIBLE
                    }
                    // Puts the board into the panel mode whose number equals the current erase
                    // mode.
                    setPanelMode(eraseMode)
                }
            }
        })

        modeEraseSize?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                Utils.runInUIThread(50) {
                    setEraseMode(1)
                }
            }
        })

        modeEraseMaterial?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                Utils.runInUIThread(50) {
                    setEraseMode(2)
                }
            }
        })

        // Restores the saved erase mode before the size controls are configured; mUserData must be
        // non-null from here on.
        setEraseMode(mUserData!!.getEraseMode())
        mEraseLargeLayout!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // Each size option applies its value to the eraser, stores it in the user data and
                // saves at once, so the choice survives a restart.
                setEraserSize(33)
                mUserData!!.setEraseSize(33)
                saveNoteUserData()
            }
        })
        mEraseMediumLayout!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                setEraserSize(23)
                mUserData!!.setEraseSize(23)
                saveNoteUserData()
            }
        })
        mEraseSmallLayout!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                setEraserSize(13)
                mUserData!!.setEraseSize(13)
                saveNoteUserData()
            }
        })
        // All three options are cleared first so exactly one ends up activated. Any stored size
        // other than 33 or 23 falls back to 13; for example a stored 20 selects the small option
        // and applies 13.
        mEraseLargeLayout!!.setActivated(false)
        mEraseMediumLayout!!.setActivated(false)
        mEraseSmallLayout!!.setActivated(false)
        when (mUserData!!.getEraseSize()) {
            33 -> {
                setEraserSize(33)
                mEraseLargeLayout!!.setActivated(true)
            }
            23 -> {
                setEraserSize(23)
                mEraseMediumLayout!!.setActivated(true)
            }
            else -> {
                setEraserSize(13)
                mEraseSmallLayout!!.setActivated(true)
            }
        }

        // Asks for confirmation in a bubble anchored to the tapped button before the page is
        // cleared.
        eraseBox!!.findViewById<TextView>(R.id.clean_page).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                val inflater = LayoutInflater.from(this@PadActivity)
                val view = BubbleLayout(this@PadActivity)
                view.setBubbleColor(resources.getColor(R.color.dialog_background_color))
                val dialogView = inflater.inflate(R.layout.clean_dialog, null) as ViewGroup
                val bubbleDialog: BubbleDialog = BubbleDialog(this@PadActivity).setBubbleContentView(dialogView)
                    .setBubbleLayout(view)
                    .setTransParentBackground()
                    .setClickedView(v)
                // The bubble opens to the right in landscape and below the button in portrait.
                if (isLandscape()) {
                    bubbleDialog.setPosition(BubbleDialog.Position.RIGHT)
                } else {
                    bubbleDialog.setPosition(BubbleDialog.Position.BOTTOM)
                }
                bubbleDialog.show()
                dialogView.findViewById<View>(R.id.cancel)
                    .setOnClickListener(CleanDialogCancelListener(bubbleDialog))
                dialogView.findViewById<View>(R.id.confirm).setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View?) {
                        // The bubble closes before the null check, so the dialog goes away even
                        // when no panel is active.
                        bubbleDialog.dismiss()
                        val panelMgr = getActivatedPanelManager() ?: return
                        panelMgr.cleanBoardAction(true)
                        // Outside fixed page mode the board is also reset after its contents are
                        // cleared.
                        if (!panelMgr.isFixedPageMode) {
                            panelMgr.resetBoard()
                        }
                        clearTimer()
                        // After clearing, the timer is stopped and the panel returns to mode 0.
                        setPanelMode(0)
                    }
                })
            }
        })
    }

}
