package com.obtenor.draw

import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Color
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.CircleColorAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.PaintSettings
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.inList
import com.xujiaji.happybubble.BubbleDialog

// This excerpt is part of the PadActivity class. It sets up the pen settings panel,
// the pen colour and width controls and their listeners, the preview and mail toolbar
// hooks, and a rotation observer inner class.
// Members used here, declared in other parts:
//   var activatedCustomPenColorIndex: Int
//   val sharedPreferences: SharedPreferences
//   fun initPenColorPicker(view: SvgView, index: Int)
//   fun setActivatedCustomPenColor(color: Int)
//   fun setColorPickerSelect(view: SvgView)
//   fun setPenColor(color: Int)
//   fun setPenColorViewColor()
//   fun setPenColorViewSelected()
//   fun setPenColorViewStroke(index: Int)
//   fun setPenType(penType: PanelManager.PenType)
//   fun setPenWidth(width: Float)
//   fun setPenWidthSeekBar(view: SvgView)
//   fun setPenWidthViewSelected()
//   fun setPenWidthViewSize()
//   fun setPenWidthViewStroke(view: View)
//   fun saveNoteUserData()
class PadActivity : NoteBaseActivity() {
    var mPageButton: View? = null

    private var mPenSettingsView: View? = null
    private var penType = PanelManager.PenType.TYPE_STEEL_PEN

    private var contentView: FrameLayout? = null

    // The pen colors in pen settings panel.
    val penColorViews: MutableList<SvgView> = ArrayList()
    /**
     * This is the custom color list item currently shown as active, or null when none is.
     */
    var activatedCustomPenColorView: SvgView? = null

    // The pen widths in pen settings panel.
    private var penLargeView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penSmallView: SvgView? = null

    private var steelPenView: SvgView? = null
    private var markPenView: SvgView? = null
    private var pencilView: SvgView? = null

    private var exportMenu: View? = null

    private fun initPenSettingView() {
        steelPenView = findViewById(R.id.steel_pen)
        markPenView = findViewById(R.id.mark_pen)
        pencilView = findViewById(R.id.pencil)
        // The panel is inflated and its list and pen-type handlers are wired only on the first
        // call. The color and width click listeners below are set again on every call.
        if (mPenSettingsView == null) { // If the pen settings panel is being create.

            // penType defaults to the steel pen until this reads the stored pen index.
            val penIndex = mUserData!!.penIndex
            penType = PanelManager.PenType.get(penIndex)

            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val penViewGroup = inflater.inflate(R.layout.mobile_pen_settings, null) as ViewGroup
            mPenSettingsView = penViewGroup

            val customColorAddBtn = penViewGroup.findViewById<View?>(R.id.custom_color_add)
            val customPenColorItems: MutableList<ColorItem?> =
                ArrayList<ColorItem?>()

            if (mUserData != null) {
                for (color in mUserData!!.customPenColors) {
                    val item = ColorItem()
                    item.type = 0
                    // Force the alpha byte to 0xff so stored colors always draw opaque, e.g.
                    // 0x00336699 becomes 0xff336699. The value kept in customPenColors is not
                    // changed.
                    item.color = color or 0xff000000L.toInt()
                    customPenColorItems.add(item)
                }
            }

            val customPenColorAdapter = CircleColorAdapter(
                applicationContext,
                R.layout.custom_pen_color_item,
                customPenColorItems
            )
            if (customColorAddBtn != null) {
                customColorAddBtn.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (!checkProFeature(this@PadActivity, R.string.more_pen_color)) {
                            return
                        }

                        // The new color is -0x1 (0xFFFFFFFF, opaque white) when the cached setting
                        // is true, and opaque 0xff313131 otherwise.
                        val color: Int = if (PaintSettings.getCachedSixDp()) -0x1 else 0xff313131L.toInt()

                        if (mUserData != null) {
                            mUserData!!.customPenColors.add(color)
                            val item = ColorItem()
                            item.type = 0
                            item.color = color or 0xff000000L.toInt()
                            customPenColorItems.add(item)

                            val sharedPreferences = this@PadActivity.sharedPreferences
                            val count = sharedPreferences.getInt("guide_long_delete_color", 0)
                            // The count only goes from 0 to 1, so the hint appears just the first
                            // time a custom color is added.
                            if (count < 1) {
                                // Show a one-time hint that a long press deletes a custom color.
                                val label = TextView(this@PadActivity)
                                label.setTextColor(Color.BLACK)
                                label.setText(R.string.long_pressed_for_delete_color)

                                val dialog: BubbleDialog?
                                dialog = BubbleDialog(this@PadActivity)
                                dialog.setBubbleContentView(label)
                                dialog.setClickedView(customColorAddBtn)

                                if (isLandscape()) {
                                    dialog.setPosition(BubbleDialog.Position.RIGHT)
                                } else {
                                    dialog.setPosition(BubbleDialog.Position.BOTTOM)
                                }

                                dialog.show()

                                val editor = sharedPreferences.edit()
                                editor.putInt("guide_long_delete_color", count + 1)
                                // Commit immediately to make sure that it only shows once.
                                editor.commit()
                            }
                        }
                        saveNoteUserData()
                        // The new item was appended, so its position is the last index, size - 1.
                        customPenColorAdapter.notifyItemInserted(customPenColorItems.size - 1)
                    }
                })
            }

            val customColorListView =
                penViewGroup.findViewById<View?>(R.id.custom_color_list) as RecyclerView
            // The custom color list runs vertically in landscape and horizontally in portrait.
            if (isLandscape()) {
                customColorListView.layoutManager = LinearLayoutManager(
                    this.getApplicationContext(),
                    LinearLayoutManager.VERTICAL, false
                )
            } else {
                customColorListView.layoutManager =
                    LinearLayoutManager(
                        this.getApplicationContext(),
                        LinearLayoutManager.HORIZONTAL, false
                    )
            }

            customColorListView.adapter = customPenColorAdapter

            // This runs 500 ms after setup.
            Utils.runInUIThread(500, object : io.reactivex.functions.Consumer<Any?> {
                override fun accept(o: Any?) {
                    // Scroll the toolbars back to their start.
                    val scrollView = findViewById<ScrollView>(R.id.vertical_bar)
                    if (scrollView != null) {
                        if (scrollView.scrollY != 0) {
                            scrollView.scrollTo(0, 0)
                        }
                    }

                    val horizontalScrollView = findViewById<HorizontalScrollView>(R.id.bar_2)
                    if (horizontalScrollView != null) {
                        if (horizontalScrollView.scrollX != 0) {
                            horizontalScrollView.scrollTo(0, 0)
                        }
                    }
                }
            })

            customPenColorAdapter.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
                override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, i: Int) {
                    val customPenColors = mUserData!!.customPenColors
                    // Return unless i is a valid position in customPenColors, so the lookup below
                    // cannot go out of bounds.
                    if (!i.inList(customPenColors)) return

                    val color = mUserData!!.customPenColors[i]

                    // Items in the custom color list must be SvgView instances, or this cast
                    // throws.
                    val svgView = view as SvgView
                    initPenColorPicker(svgView, -1)
                    setColorPickerSelect(svgView)
                    // Deactivate the previous custom color before replacing it, so at most one
                    // item is marked active.
                    activatedCustomPenColorView?.isActivated = false

                    activatedCustomPenColorView = svgView
                    activatedCustomPenColorIndex = i
                    setActivatedCustomPenColor(color)
                    setPenColor(color)

                    // Clear the preset colors so the custom color is the only one shown as active.
                    for (childView in penColorViews) {
                        childView.isActivated = false
                    }
                    svgView.isActivated = true
                }

                override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, i: Int): Boolean {
                    // Removal is posted rather than done inline, so the index is checked again
                    // when it runs because the list may have changed by then.
                    Utils.runInUIThread(object : io.reactivex.functions.Consumer<Any?> {
                        override fun accept(o: Any?) {
                            if (mUserData != null && i.inList(mUserData!!.customPenColors)) {
                                // customPenColors and customPenColorItems must stay index-aligned.
                                // They are built in the same order, appended together and removed
                                // together here, so position i names the same color in both.
                                mUserData!!.customPenColors.removeAt(i)
                                saveNoteUserData()
                                customPenColorItems.removeAt(i)
                                customPenColorAdapter.notifyItemRemoved(i)
                            }
                        }
                    })
                    return true
                }
            })

            // The three preset pen colors.
            val penColor1 = mPenSettingsView!!.findViewById<View?>(R.id.pen_color1) as SvgView
            val penColor2 = mPenSettingsView!!.findViewById<View?>(R.id.pen_color2) as SvgView
            val penColor3 = mPenSettingsView!!.findViewById<View?>(R.id.pen_color3) as SvgView
            penColorViews.add(penColor1)
            penColorViews.add(penColor2)
            penColorViews.add(penColor3)

            penLargeView = mPenSettingsView!!.findViewById<View?>(R.id.pen_large) as SvgView
            penMediumView = mPenSettingsView!!.findViewById<View?>(R.id.pen_medium) as SvgView
            penSmallView = mPenSettingsView!!.findViewById<View?>(R.id.pen_small) as SvgView
            // contentView must already be set, or this throws.
            contentView!!.addView(mPenSettingsView)

            setPenColorViewColor()
            setPenWidthViewSize()
            setPenColorViewSelected()
            setPenWidthViewSelected()

            // The width and color are applied from the stored pen for penType before setPenType,
            // after the preset views have been sized and selected.
            val pen = mUserData!!.getPen(penType)
            setPenWidth(pen.width)
            setPenColor(pen.color)
            setPenType(penType)

            steelPenView!!.setOnTouchListener(object : View.OnTouchListener {
                // Every touch event clears the active custom color. Only ACTION_DOWN switches the
                // pen type. Returning true consumes every event.
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    // -1 means no custom color is active, the same value the preset listeners use.
                    activatedCustomPenColorIndex = -1
                    activatedCustomPenColorView?.isActivated = false

                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            setPanelMode(this@PadActivity, 0)
                            setPenType(PanelManager.PenType.TYPE_STEEL_PEN)
                        }
                    }
                    return true
                }
            })
            steelPenView!!.setOnClickListener { }

            markPenView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    activatedCustomPenColorIndex = -1
                    activatedCustomPenColorView?.isActivated = false

                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            setPanelMode(this@PadActivity, 0)
                            setPenType(PanelManager.PenType.TYPE_NITE_WRITER)
                        }
                    }
                    return true
                }
            })
            markPenView!!.setOnClickListener { }

            pencilView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    activatedCustomPenColorIndex = -1
                    activatedCustomPenColorView?.isActivated = false

                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            setPanelMode(this@PadActivity, 0)
                            setPenType(PanelManager.PenType.TYPE_BRUSH)
                        }
                    }
                    return true
                }
            })
            pencilView!!.setOnClickListener { }
        }

        // Pen color listener.
        for (i in 0 until penColorViews.size) {
            val colorIndex = i
            val penView = penColorViews[i]
            penView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Choosing a preset drops any active custom color and sets the index to -1.
                    activatedCustomPenColorView?.isActivated = false
                    activatedCustomPenColorIndex = -1

                    initPenColorPicker(penColorViews[colorIndex], colorIndex)
                    setColorPickerSelect(penColorViews[colorIndex])
                    setPenColor(getPenViewColor(this@PadActivity, penColorViews[colorIndex]))

                    setPenColorViewStroke(colorIndex)
                }
            })
        }

        if (penLargeView != null) {
            penLargeView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The width indices are 2 for large, 1 for medium and 0 for small.
                    setPenWidthIndex(this@PadActivity, 2)
                    setPenWidthSeekBar(penLargeView!!)
                    setPenWidthViewStroke(penLargeView!!)
                }
            })
        }

        if (penMediumView != null) {
            penMediumView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setPenWidthIndex(this@PadActivity, 1)
                    setPenWidthSeekBar(penMediumView!!)
                    setPenWidthViewStroke(penMediumView!!)
                }
            })
        }

        if (penSmallView != null) {
            penSmallView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setPenWidthIndex(this@PadActivity, 0)
                    setPenWidthSeekBar(penSmallView!!)
                    setPenWidthViewStroke(penSmallView!!)
                }
            })
        }
    }

    private fun initPreviewPageToolbar() {
        mPageButton = findViewById(R.id.open_preview)
        mPageButton!!.setOnClickListener(com.obtenor.draw.PreviewToolbarClickListener(this))
    }

    private fun initSendEmail() {
        exportMenu!!.findViewById<View>(R.id.mail_to_layout)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    sendByEmail(this@PadActivity)
                }
            })
    }

    /**
     * This observes the system ACCELEROMETER_ROTATION setting. Every registerObserver call must be
     * matched by unregisterObserver.
     */
    private inner class RotationObserver : ContentObserver {
        private val resolver: ContentResolver = contentResolver

        internal constructor(handler: Handler?) : super(handler)

        fun registerObserver() {
            // With notifyForDescendants false, only changes to this exact setting URI are
            // reported.
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this
            )
        }

        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * With a null handler, onChange runs on a binder thread instead of the handler's thread.
         */
        public override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }
}
