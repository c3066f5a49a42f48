package com.obtenor.draw

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.graphics.Color
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.warkiz.widget.IndicatorSeekBar
import com.xujiaji.happybubble.BubbleDialog

class PadActivity: NoteBaseActivity() {

    private var markPenView: SvgView? = null
    private var pencilView: SvgView? = null
    private var steelPenView: SvgView? = null

    private var mUndoView: SvgView? = null
    private var mRedoView: SvgView? = null

    private var penSmallView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penLargeView: SvgView? = null

    private var activatedCustomPenColorIndex: Int = -1
    private var activatedCustomPenColorView: SvgView? = null


    private var barHeight: Int = 0
    private var leftPadding: Int = 0
    private var topPadding: Int = 0

    private var mDisplayMetrics: DisplayMetrics? = null

    var isVerticalScreen: Boolean = true
    private var widthPixels: Int = 0

    private var mMoreWindow: PopupWindow? = null
    private var mShapeListView: ViewGroup? = null
    private lateinit var penType: PanelManager.PenType
    private var eraseBox: View? = null

    var mRoot: ViewGroup? = null

    private var mPenWidthSeekBarLayout: View? = null
    private var mPenWidthSeekBar: IndicatorSeekBar? = null

    /**
     * While a custom colour slot is active, the colour is written into that slot. The pen's own
     * saved colour stays unchanged.
     */
    private fun setPenPathColor(color: Int) {
        if (activatedCustomPenColorIndex >= 0 && activatedCustomPenColorView != null) {
            activedPenView(this, activatedCustomPenColorView!!, color)
            setPenViewColor(penType, color, true)
            NoteBaseActivity.MUserData?.customPenColors?.run {
                // An index past the list's end still recolours the views but stores nothing.
                if (activatedCustomPenColorIndex < size) {
                    set(activatedCustomPenColorIndex, color)
                    saveNoteUserData()
                }
            }
        } else {
            setPenViewColor(penType, color, true)
            NoteBaseActivity.MUserData!!.getPen(penType)?.run {
                this.color = color
                saveNoteUserData()
            }
        }

    }

    private fun setPenType(penType: PanelManager.PenType) {
        // The type is stored before the view check, so setPenWidth and the other helpers see it
        // even when the toolbar views are not bound yet.
        this.penType = penType

        if (steelPenView == null || pencilView == null || markPenView == null) {
            return
        }

        val pen = NoteBaseActivity.MUserData!!.getPen(penType)
        getActivatedPanelManager() ?: return
        var color = pen.color
        // An active custom colour slot overrides the pen's saved colour.
        if (activatedCustomPenColorIndex >= 0) {
            color = activatedCustomPenColor
        }

        val oldPen = NoteBaseActivity.MUserData!!.getPen(this.penType)
        when (penType) {
            PanelManager.PenType.TYPE_STEEL_PEN -> {
                unactivedPenView(this, pencilView!!)
                unactivedPenView(this, markPenView!!)
                activedPenView(this, steelPenView!!, color)
            }
            PanelManager.PenType.TYPE_PENCIL -> {
                unactivedPenView(this, steelPenView!!)
                unactivedPenView(this, markPenView!!)
                activedPenView(this, pencilView!!, color)
            }
            PanelManager.PenType.TYPE_MARK_PEN -> {
                unactivedPenView(this, steelPenView!!)
                unactivedPenView(this, pencilView!!)
                activedPenView(this, markPenView!!, color)
            }
            else->{}
        }

        mShapeListView?.visibility = View.GONE
        eraseBox?.hide()
        // The pen choice is persisted through its toValue() index.
        NoteBaseActivity.MUserData!!.penIndex = penType.toValue()

        setPenColor(color)
        setPenWidth(pen.width)
        saveNoteUserData()

        // Every panel gets the new type, not only the activated one.
        getPanelManagers().iterator().forEach { panel-> panel.setMainPenType(penType) }

        setPenColorViewColor()
        setPenWidthViewSize()
        setPenColorViewSelected()
        setPenWidthViewSelected()
    }

    private fun setPenViewColor(type: PanelManager.PenType, color: Int, force: Boolean) {
        when(type) {
            PanelManager.PenType.TYPE_STEEL_PEN -> {
                steelPenView?.run {
                    activedPenView(this@PadActivity, this, color)
                }
            }
            PanelManager.PenType.TYPE_PENCIL -> {
                pencilView?.run {
                    activedPenView(this@PadActivity, this, color)
                }
            }
            PanelManager.PenType.TYPE_MARK_PEN -> {
                markPenView?.run {
                    activedPenView(this@PadActivity, this, color)
                }
            }
            else ->{}
        }
    }

    private fun setPenWidth(width: Float) {
        if (mDisplayMetrics == null) mDisplayMetrics = resources.displayMetrics
        boardManager.panelManagers.forEach {
            // The night-writer pen is drawn four times wider than the others. For example, width 2
            // at density 3 gives 24 px instead of 6 px.
            if (penType == PanelManager.PenType.TYPE_NITE_WRITER) {
                it.setPenWidth(width * density * 4)
            } else {
                it.setPenWidth(width * density)
            }
        }

        NoteBaseActivity.MUserData!!.getPen(penType)?.run {
            this.width = width
            saveNoteUserData()
        }
    }

    private fun setPenWidthSeekBar(penWidthView: SvgView) {
        if (mPenWidthSeekBarLayout == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mPenWidthSeekBarLayout =
                inflater.inflate(R.layout.mobile_seekbar_layout, null) as ViewGroup
            mRoot!!.addView(mPenWidthSeekBarLayout)
            mPenWidthSeekBar =
                mPenWidthSeekBarLayout!!.findViewById<View>(R.id.pen_width_seekbar) as IndicatorSeekBar
        }
        mPenWidthSeekBar!!.setOnSeekChangeListener(object :
            IndicatorSeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: IndicatorSeekBar,
                progress: Int,
                progressFloat: Float,
                fromUserTouch: Boolean
            ) {
                // Only drags by the user change and store the width, so the setProgress call below
                // does not feed back into setPenWidth or the timer.
                if (fromUserTouch) {
                    setPenWidthStrokeWidth(this@PadActivity, penWidthView, progressFloat)
                    penWidthView!!.invalidate()
                    setPenWidth(progressFloat)
                    clearAndResetTimer(this@PadActivity)
                }
            }

            override fun onSectionChanged(
                seekBar: IndicatorSeekBar,
                thumbPostion: Int,
                textBelowTick: String,
                fromUserTouch: Boolean
            ) {
            }

            override fun onStartTrackingTouch(
                seekBar: IndicatorSeekBar,
                thumbPostion: Int
            ) {
            }

            // The width view's size is stored once, when the drag ends, rather than on every step.
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                savePenWidthViewSize(penWidthView, seekBar.progressFloat)
            }
        })
        var show: Boolean
        // A tap on the width view that is already active, while the bar is showing, only hides the
        // bar.
        if (penWidthView!!.isActivated
            && mPenWidthSeekBarLayout!!.visibility == View.VISIBLE
        ) {
            mPenWidthSeekBarLayout!!.visibility = View.GONE
            return
        } else {
            // When isShowPenMenu is set, the bar always opens. Otherwise it opens only when the
            // tapped width view was already active, which makes it a second tap.
            show = if (NoteBaseActivity.MUserData != null && NoteBaseActivity.MUserData!!.isShowPenMenu) {
                true
            }else{
                penWidthView.isActivated
            }

            mPenWidthSeekBar!!.setProgress(penWidth(penWidthView))
            if (NoteBaseActivity.MUserData!!.isShowPenMenu) {
                val sharedPreferences = sharedPreferences
                // The guide bubble appears at most once. The counter is committed synchronously
                // before the bubble shows, and isShowPenMenu is then cleared so later first taps
                // stop opening the bar.
                val guideDisplay = sharedPreferences.getInt("guide_show_pen_color", 0)
                if (guideDisplay < 1) {
                    val editor = sharedPreferences.edit()
                    editor.putInt("guide_show_pen_color", guideDisplay + 1)
                    editor.commit()
                    val textView = TextView(this)
                    textView.setTextColor(Color.BLACK)
                    textView.setText(R.string.show_color_window_for_click_again)
                    val dialog = BubbleDialog(this)
                    dialog.setBubbleContentView(textView)
                    dialog.setClickedView(penWidthView)
                    dialog.setPosition(BubbleDialog.Position.RIGHT)
                    dialog.show()
                    NoteBaseActivity.MUserData!!.isShowPenMenu = false
                    saveNoteUserData()
                }
            }
        }
        setPenWidth(penWidth(penWidthView!!))

        var width = 0
        var height = 0
        val resources = resources

        val location = IntArray(2)
        penWidthView.getLocationOnScreen(location)

        val params = mPenWidthSeekBarLayout!!.layoutParams as RelativeLayout.LayoutParams
        val view: View = mPenWidthSeekBarLayout!!
        if (!show) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }

        // The right margin is chosen so the bar's centre sits under the icon's centre. For
        // example, widthPixels 1080, icon x 900, icon 96, bar 400 gives 1080 - (900 + 48 + 200) =
        // -68.
        if (isVerticalScreen) {
            width = ((widthPixels - (location!![0] + resources.getDimension(R.dimen.right_menu_icon_size)/2 +
                    resources.getDimension(R.dimen.pen_width_seek_bar_width)/2))).toInt()
            if (width > 0) {
                val triangle = view.findViewById<View>(R.id.triangle)
                triangle.x = resources.getDimension(R.dimen.pen_width_seek_bar_width)/2 - resources.getDimension(R.dimen.mobile_icon_size)/2
            } else {
                val padding = resources.getDimension(R.dimen.default_padding_x2).toInt()
                val triangle = view.findViewById<View>(R.id.triangle)
                triangle.x = resources.getDimension(R.dimen.pen_width_seek_bar_width)/2 - resources.getDimension(R.dimen.mobile_icon_size)/2 - width + padding
                width = padding
            }
            // The margins are applied in a posted runnable, so the new layout params land after
            // the pass already in progress.
            mRoot!!.post {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.rightMargin = (width + resources.getDimension(R.dimen.default_padding_x2)).toInt()
                params.topMargin = (topPadding - resources.getDimension(R.dimen.mobile_icon_size)/2).toInt()
                mPenWidthSeekBarLayout!!.layoutParams = params
            }
        } else {
            // The top margin lines the bar up with the icon's vertical centre, less barHeight.
            // getLocationOnScreen counts that height, but the layout offsets do not.
            height = (location!![1] - (resources.getDimension(R.dimen.right_menu_icon_size) -
                    resources.getDimension(R.dimen.mobile_icon_size))/2 - barHeight).toInt()
            mRoot!!.post {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.leftMargin = (leftPadding - resources.getDimension(R.dimen.mobile_icon_size)/2).toInt()
                params.topMargin = height
                mPenWidthSeekBarLayout!!.layoutParams = params
            }
        }
        if (!show) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
    }

    private fun setPenWidthViewSelected() {
        if (penSmallView == null) {
            return
        }
        // Any index other than 0, 1 or 2 falls back to the small width view.
        val penWidthIndex = NoteBaseActivity.MUserData!!.getPenWidthIndex(penType)
        when (penWidthIndex) {
            0 -> setPenWidthViewStroke(penSmallView!!)
            1 -> setPenWidthViewStroke(penMediumView!!)
            2 -> setPenWidthViewStroke(penLargeView!!)
            else->{
                setPenWidthViewStroke(penSmallView!!)
            }
        }
    }

    private fun setPenWidthViewSize() {
        val pen: NoteUserData.Pen? = NoteBaseActivity.MUserData!!.getPen(penType)
        if (pen != null) {
            if (penSmallView != null) {
                setPenWidthStrokeWidth(this, penSmallView!!, pen.getWidth(0))
                penSmallView!!.invalidate()
            }
            if (penMediumView != null) {
                setPenWidthStrokeWidth(this, penMediumView!!, pen.getWidth(1))
                penMediumView!!.invalidate()
            }
            if (penLargeView != null) {
                setPenWidthStrokeWidth(this, penLargeView!!, pen.getWidth(2))
                penLargeView!!.invalidate()
            }
        }
    }

    /**
     * Exactly one of the three width views is left activated.
     */
    private fun setPenWidthViewStroke(view: View) {
        penSmallView!!.isActivated = false
        penMediumView!!.isActivated = false
        penLargeView!!.isActivated = false
        view.isActivated = true
    }

    private fun setToolsVisibility(visibility: Int) {
        mUndoView!!.visibility = visibility
        mRedoView!!.visibility = visibility

        val layout:ViewGroup = findViewById(R.id.draw_tools_layout)
        val num:Int = layout.childCount

        for( i in 0..num-1){
            // A missing child ends the loop instead of throwing.
            val view: View = layout.getChildAt(i) ?: break
            // the preview button stays visible whatever the other tools do
            if (view.id == R.id.open_preview) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = visibility
            }
        }
    }

    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null
    private fun showBackgroundSettingsDialog() {
        // Only one background dialog can be open. The field is cleared when the dialog is
        // dismissed, so it can open again.
        if (backgroundSettingsDialog != null) {
            return
        }
        backgroundSettingsDialog = BackgroundSettingsDialog(this).apply { show() }
        if (backgroundSettingsDialog != null) {
            backgroundSettingsDialog!!.setOnDismissListener {
                // The Cornell button is refreshed only when the activated panel has a current
                // page.
                if (getActivatedPanelManager()?.currentPage != null) {
                    updateCornellButton()
                }
                backgroundSettingsDialog = null
            }
        }
        mMoreWindow!!.dismiss()
    }

    private fun showEraseGroup() {
        eraseBox?.show()
    }

    /**
     * Re-applies the orientation setting whenever the system auto-rotate setting changes. Changes
     * to descendant URIs are not observed.
     */
    private inner class RotationObserver(handler: Handler?) : ContentObserver(handler) {
        private val resolver: ContentResolver = contentResolver

        fun registerObserver() {
            resolver.registerContentObserver(
                Settings.System
                    .getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this
            )
        }

        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    companion object {
        private var EVENT_FILE_TMP: String? = null
        /**
         * The path is read once, when the companion is first initialised.
         */
        private val SD_DIR: String = android.os.Environment.getExternalStorageDirectory().path
        private val ESD_DIR: String = "$SD_DIR/ExampleNotes"

        /**
         * This value is process-wide and shared by every PadActivity instance.
         */
        fun setEVENT_FILE_TMP(EVENT_FILE_TMP: String) {
            Companion.EVENT_FILE_TMP = EVENT_FILE_TMP
        }

        fun getEVENT_FILE_TMP(): String? {
            return EVENT_FILE_TMP
        }

        fun getSD_DIR(): String? {
            return SD_DIR
        }

        fun getESD_DIR(): String? {
            return ESD_DIR
        }
    }
}
