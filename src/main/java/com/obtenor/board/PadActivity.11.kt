/*
 * Runs the pen toolbar of a drawing board screen. It turns a chosen pen type, width and colour
 * into saved user data and into the state of the panel managers, then redraws the pen, width and
 * colour buttons to match. It also places a pen-width seek bar next to the tapped width icon,
 * shows or hides the drawing tools, opens a single background settings dialog, watches the system
 * auto-rotate setting and starts screen capture. penType is shared state: the width and selection
 * helpers look up the pen through it, so setPenType stores it before it calls them.
 */
package com.obtenor.board

import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.dialog.BackgroundSettingsDialog
import com.obtenor.board.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.warkiz.widget.IndicatorSeekBar
import com.xujiaji.happybubble.BubbleDialog

/**
 * Keeps the pen UI, the stored pen data and every panel manager in step, and holds the views it
 * inflates or is given for that work.
 */
class PadActivity: NoteBaseActivity() {
    private val mCaptureRect = Rect()

    private var penType: PanelManager.PenType? = null

    private fun setPenType(color: PanelManager.PenType) {
        this.penType = color
        // penType is already stored at this point, so a later setPenWidth still acts on the new
        // pen even when the pen views are not yet bound and this returns early.
        if (this.steelPenView == null || this.pencilView == null || this.markPenView == null) {
            return
        } else {
            val penData = mUserData!!.getPen(this.penType)
            // Stops here, with nothing applied, when no panel manager is active.
            val panelManager = BaseActivity.getActivatedPanelManager() ?: return
                var value = penData.color
                // Any non-negative index overrides the pen's stored colour. This excludes -1, the
                // initial value of activatedCustomPenColorIndex.
                if (this.activatedCustomPenColorIndex >= 0) {
                    value = getActivatedCustomPenColor()
                }
                mUserData!!.getPen(this.penType)
                // Exactly one of the three pen buttons ends up active and drawn in the resolved
                // colour, and the other two are deactivated. Any other pen type leaves all three
                // buttons as they are.
                when (color) {
                    PanelManager.PenType.TYPE_STEEL_PEN -> {
                        unactivedPenView(this.pencilView!!)
                        unactivedPenView(this.markPenView!!)
                        activedPenView(this.steelPenView!!, value)
                    }

                    PanelManager.PenType.TYPE_PENCIL -> {
                        unactivedPenView(this.steelPenView!!)
                        unactivedPenView(this.markPenView!!)
                        activedPenView(this.pencilView!!, value)
                    }

                    PanelManager.PenType.TYPE_MARK_PEN -> {
                        unactivedPenView(this.steelPenView!!)
                        unactivedPenView(this.pencilView!!)
                        activedPenView(this.markPenView!!, value)
                    }

                    else -> {
                    }
                }
                // Choosing a pen closes the shape list and the eraser box, so only one tool panel
                // stays open.
                if (this.mShapeListView != null) {
                    this.mShapeListView!!.visibility = View.GONE
                }
                if (this.eraseBox != null) {
                    this.eraseBox!!.hide()
                }
                // Saves the index, colour and width before the refresh calls below, because those
                // calls read back from mUserData through penType.
                mUserData!!.setPenIndex(color.toValue())
                setPenColor(value)
                setPenWidth(penData.width)
                saveNoteUserData()
                val managers = BaseActivity.getPanelManagers().iterator()

                // Every manager from getPanelManagers gets the new main pen type, not just the
                // active one.
                while(managers.hasNext()) {
                    val pm = managers.next() as PanelManager
                    pm.setMainPenType(color)
                }

                setPenColorViewColor()
                setPenWidthViewSize()
                setPenColorViewSelected()
                setPenWidthViewSelected()
        }
    }

    /**
     * Recolours only the button of the given pen by passing `type` to activedPenView. The other
     * buttons are left alone, and an unbound view is skipped.
     */
    private fun setPenViewColor(color: PanelManager.PenType, type: Int, boolean: Boolean) {
        when (color) {
            PanelManager.PenType.TYPE_STEEL_PEN -> this.steelPenView?.let { activedPenView(it, type) }
            PanelManager.PenType.TYPE_PENCIL -> this.pencilView?.let { activedPenView(it, type) }
            PanelManager.PenType.TYPE_MARK_PEN -> this.markPenView?.let { activedPenView(it, type) }
            else -> {
            }
        }
    }

    private var mDisplayMetrics: DisplayMetrics? = null

    /**
     * Converts the stored width into pixels for each panel manager. For example, a width of 2 at a
     * density of 3 gives 6, and TYPE_NITE_WRITER multiplies by a further 4, giving 24. The
     * unscaled width is then written back to the current pen and saved.
     */
    private fun setPenWidth(width: Float) {
        if (this.mDisplayMetrics == null) {
            this.mDisplayMetrics = resources.displayMetrics
        }
        BaseActivity.boardManager.panelManagers.forEach {
            if (this.penType === PanelManager.PenType.TYPE_NITE_WRITER) {
                    it.penWidth = width * this.density * 4.0f
            } else {
                it.penWidth = width * this.density
            }
        }
        mUserData!!.getPen(this.penType)?.also {
            it.width = width
            saveNoteUserData()
        }
    }

    private var mRoot: ViewGroup? = null
    private var mPenWidthSeekBarLayout: View? = null
    private var mPenWidthSeekBar: IndicatorSeekBar? = null

    /**
     * Toggles and positions the width seek bar for a tapped width icon. The first call inflates
     * the layout into mRoot, and later calls reuse it.
     */
    private fun setPenWidthSeekBar(penWidthView: SvgView) {
        if (this.mPenWidthSeekBarLayout == null) {
            this.mPenWidthSeekBarLayout =
                (this.getSystemService("layout_inflater") as LayoutInflater).inflate(
                    R.layout.mobile_seekbar_layout,
                    null as ViewGroup?
                ) as ViewGroup
            this.mRoot!!.addView(this.mPenWidthSeekBarLayout)
            this.mPenWidthSeekBar =
                this.mPenWidthSeekBarLayout!!.findViewById(R.id.pen_width_seekbar) as IndicatorSeekBar
        }

        // The listener is replaced on every call, so the callbacks always act on the icon that was
        // tapped last.
        this.mPenWidthSeekBar!!.setOnSeekChangeListener(object : IndicatorSeekBar.b {
            override fun onSectionChanged(seekBar: IndicatorSeekBar, thumbPosOnTick: Int, textBelowTick: String, fromUserTouch: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar, thumbPosOnTick: Int) {
            }

            // While the user drags, the icon preview and the pen width follow the thumb, and the
            // timer is restarted. Progress changes made by code are ignored.
            override fun onProgressChanged(seekBar: IndicatorSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
                if (fromUser) {
                    this@PadActivity.setPenWidthStrokeWidth(penWidthView, progressFloat)
                    penWidthView.invalidate()
                    this@PadActivity.setPenWidth(progressFloat)
                    this@PadActivity.clearAndResetTimer()
                }
            }

            // The width is stored on the icon only when the drag ends.
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                this@PadActivity.savePenWidthViewSize(penWidthView, seekBar.getProgressFloat())
            }
        })

        var needAnim = true
        // A second tap on the icon that is already active closes a visible bar.
        if (penWidthView.isActivated && this.mPenWidthSeekBarLayout!!.visibility == View.VISIBLE) {
            this.mPenWidthSeekBarLayout!!.visibility = View.GONE
        } else {
            // When the tapped icon was not yet active, the bar opens only if isShowPenMenu is set.
            if (!penWidthView.isActivated && mUserData != null) {
                needAnim = mUserData!!.isShowPenMenu()
            }
            (this.mPenWidthSeekBar as IndicatorSeekBar).setProgress(penWidthView.penWidth())

            // A one-time hint bubble. The preference counter goes from 0 to 1, and isShowPenMenu
            // is cleared, so after the hint a tap on an inactive icon no longer opens the bar.
            if (mUserData!!.isShowPenMenu()) {
                val preferences = this.getSharedPreferences()
                var guideShowPenColor = preferences.getInt("guide_show_pen_color", 0)
                if (guideShowPenColor < 1) {
                    val textView = TextView(this)
                    textView.setTextColor(Color.BLACK)
                    textView.setText(R.string.show_color_window_for_click_again)
                    val bubbleDialog = BubbleDialog(this)
                    bubbleDialog.setBubbleContentView(textView)
                    bubbleDialog.setClickedView(penWidthView)
                    bubbleDialog.setPosition(BubbleDialog.e_2.RIGHT)
                    bubbleDialog.show()
                    val editor = preferences.edit()
                    mUserData!!.isShowPenMenu = false
                    this.saveNoteUserData()
                    editor.putInt("guide_show_pen_color", ++guideShowPenColor)
                    editor.commit()
                }
            }

            // Tapping an icon also applies its width to the current pen.
            this.setPenWidth(penWidthView.penWidth())
            val res = this.resources
            val location = IntArray(2)
            penWidthView.getLocationOnScreen(location)
            val lp =
                this.mPenWidthSeekBarLayout!!.layoutParams as RelativeLayout.LayoutParams
            if (!needAnim) {
                this.mPenWidthSeekBarLayout!!.visibility = View.GONE
            } else {
                this.mPenWidthSeekBarLayout!!.visibility = View.VISIBLE
            }

            // In portrait the bar is right-aligned under the icon. For example, with widthPixels
            // 1080, an icon x of 1000, an icon size of 48 and a bar width of 400, paddingRight is
            // 1080 − (1000 + 24 + 200) = −144. The else branch then swaps in the default padding
            // and shifts the triangle right by 144 plus that padding, so it still points at the
            // icon.
            if (this.isVerticalScreen) {
                val paddingRight =
                    ((this.widthPixels.toFloat() - (location[0].toFloat() + res.getDimension(R.dimen.right_menu_icon_size) / 2.0f + res.getDimension(
                        R.dimen.pen_width_seek_bar_width
                    ) / 2.0f)).toInt())
                var tmpPadding = paddingRight
                if (paddingRight > 0) {
                    this.mPenWidthSeekBarLayout!!
                        .findViewById<View>(R.id.triangle).x = (res.getDimension(R.dimen.pen_width_seek_bar_width) / 2.0f
                            - res.getDimension(R.dimen.mobile_icon_size) / 2.0f)
                } else {
                    tmpPadding = res.getDimension(R.dimen.default_padding_x2).toInt()
                    this.mPenWidthSeekBarLayout!!.findViewById<View>(R.id.triangle)!!.x = (res.getDimension(R.dimen.pen_width_seek_bar_width) / 2.0f
                            - res.getDimension(R.dimen.mobile_icon_size) / 2.0f
                            - paddingRight
                            + tmpPadding)
                }

                // The margins are set in a posted runnable, so they are applied on a later pass of
                // the root's message queue, not inside this call.
                this.mRoot!!.post(Runnable {
                    lp.addRule(11)
                    lp.rightMargin = (tmpPadding.toFloat() + res.getDimension(R.dimen.default_padding_x2)).toInt()
                    lp.topMargin =
                        (this@PadActivity.topPadding.toFloat() - res.getDimension(R.dimen.mobile_icon_size) / 2.0f).toInt()
                    this.mPenWidthSeekBarLayout!!.layoutParams = lp
                })
            } else {
                // In landscape the bar is aligned by its top margin. For example, an icon y of
                // 500, icon sizes of 48 and 32 and a barHeight of 60 give 500 − 8 − 60 = 432.
                val paddingTop =
                    (location[1].toFloat() - (res.getDimension(R.dimen.right_menu_icon_size).toFloat() - res.getDimension(
                        R.dimen.mobile_icon_size
                    )).toFloat() / 2.0f - this.barHeight.toFloat()).toInt()
                this.mRoot!!.post(Runnable {
                    lp.addRule(10)
                    lp.leftMargin =
                        (this@PadActivity.leftPadding.toFloat() - res.getDimension(R.dimen.mobile_icon_size) / 2.0f).toInt()
                    lp.topMargin = paddingTop
                    this.mPenWidthSeekBarLayout!!.layoutParams = lp
                })
            }

            if (!needAnim) {
                this.mPenWidthSeekBarLayout!!.visibility = View.GONE
            } else {
                this.mPenWidthSeekBarLayout!!.visibility = View.VISIBLE
            }
        }
    }

    private var pencilView: SvgView? = null
    private var steelPenView: SvgView? = null
    private var markPenView: SvgView? = null

    private var activatedCustomPenColorIndex = -1

    private var penSmallView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penLargeView: SvgView? = null

    /**
     * A width index of 1 selects the medium icon and 2 selects the large one. Any other value,
     * including 0, selects the small one.
     */
    private fun setPenWidthViewSelected() {
        if (this.penSmallView == null) {
            return
        }
            val penWidthIndex = mUserData!!.getPenWidthIndex(this.penType)
            when (penWidthIndex) {
                1 -> this.setPenWidthViewStroke(this.penMediumView)
                2 -> this.setPenWidthViewStroke(this.penLargeView)
                else -> this.setPenWidthViewStroke(this.penSmallView)
            }
    }

    /**
     * Each width icon previews the stored width at its own slot (0, 1, 2) of the current pen.
     * Icons that are not bound are skipped.
     */
    private fun setPenWidthViewSize() {
            val penData = mUserData!!.getPen(this.penType)
            if (penData != null) {
                if (this.penSmallView != null) {
                    setPenWidthStrokeWidth(this.penSmallView!!, penData.getWidth(0))
                    this.penSmallView!!.invalidate()
                }
                if (this.penMediumView != null) {
                    setPenWidthStrokeWidth(this.penMediumView!!, penData.getWidth(1))
                    this.penMediumView!!.invalidate()
                }
                if (this.penLargeView != null) {
                    setPenWidthStrokeWidth(this.penLargeView!!, penData.getWidth(2))
                    this.penLargeView!!.invalidate()
                }
            }
    }

    /**
     * Needs all three width icons and the target to be non-null. Exactly one of them is left
     * activated.
     */
    private fun setPenWidthViewStroke(penWidthView: View?) {
        this.penSmallView!!.isActivated = false
        this.penMediumView!!.isActivated = false
        this.penLargeView!!.isActivated = false
        penWidthView!!.isActivated = true
    }

    private var mUndoView: SvgView? = null
    private var mRedoView: SvgView? = null

    /**
     * Applies one visibility to undo, redo and the tool children, except open_preview, which is
     * always kept visible. The loop stops at the first null child, so any children after it keep
     * their old visibility.
     */
    private fun setToolsVisibility(visibility: Int) {
        this.mUndoView!!.visibility = visibility
        this.mRedoView!!.visibility = visibility

        val drawToolsLayout = this.findViewById<ViewGroup>(R.id.draw_tools_layout)
        val count = drawToolsLayout.childCount
        for (i in 0 until count) {
            if (drawToolsLayout.getChildAt(i)  == null) {
                return
            }
            if(drawToolsLayout.getChildAt(i).id == R.id.open_preview){
                drawToolsLayout.getChildAt(i).visibility = View.VISIBLE
            }else{
                drawToolsLayout.getChildAt(i).visibility = visibility
            }
        }
    }

    private var mMoreWindow: PopupWindow? = null

    private var eraseBox: View? = null

    private var mediaProjectionManager: MediaProjectionManager? = null

    private var mShapeListView: ViewGroup? = null

    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    private var isVerticalScreen = true

    private var leftPadding = 0
    private var topPadding = 0
    private var widthPixels = 0

    private var barHeight = 0
    /**
     * Does nothing while a dialog is open. The dismiss listener clears the field, so the next call
     * can create a new dialog, and it refreshes the Cornell button only when the active panel has
     * a current page. mMoreWindow must be set when this runs.
     */
    private fun showBackgroundSettingsDialog() {
        if (this.backgroundSettingsDialog == null) {
            this.backgroundSettingsDialog = BackgroundSettingsDialog(this)
            this.backgroundSettingsDialog!!.show()
            this.backgroundSettingsDialog!!.setOnDismissListener { dialog -> run {
                val panelManager = BaseActivity.getActivatedPanelManager()
                if (panelManager != null && panelManager!!.currentPage != null) {
                    this.updateCornellButton()
                }

                this.backgroundSettingsDialog = null
            }
            }

            mMoreWindow!!.dismiss()
        }
    }


    private fun showEraseGroup() {
        if (eraseBox != null) {
            eraseBox!!.show()
        }
    }

    /**
     * Watches the system auto-rotate setting, without descendant URIs, and re-evaluates the
     * orientation sensor on each change. Calls to register and unregister have to be paired by the
     * caller.
     */
    private inner class SettingsObserver(handler: Handler) : ContentObserver(handler) {
        private var resolver: ContentResolver = contentResolver

        fun register() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor()
        }
    }

    /**
     * Rect.set copies the coordinates, so later changes to the caller's rect do not move the saved
     * capture area. The user's consent arrives in onActivityResult with request code 0x3EB.
     */
    private fun startCapture(captureRect: Rect) {
        mCaptureRect.set(captureRect)

        mediaProjectionManager =
            getSystemService("media_projection") as MediaProjectionManager
        startActivityForResult(mediaProjectionManager!!.createScreenCaptureIntent(), 0x3EB)
    }

}
