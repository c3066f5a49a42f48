/*
 * Builds and wires this activity's drawing-tool panels: the pen settings view, a preview-page
 * button, an email export entry and a watcher for the system auto-rotate setting.
 * initPenSettingView inflates the pen panel only once, guarded by mPenSettingsView being null, and
 * fills a RecyclerView from NoteBaseActivity.mUserData.customPenColors. The local penData list
 * mirrors that stored list index for index, so every add or delete touches both at the same
 * position, persists with saveNoteUserData and then notifies the adapter. mUserData must be loaded
 * and contentView set before the pen panel is built.
 */
package com.obtenor.board

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.graphics.Color
import android.os.Environment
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
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.adapter.CircleColorAdapter
import com.obtenor.board.colorpicker.model.ColorItem
import com.obtenor.board.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.a2
import com.obtenor.paint.utils.inList
import com.obtenor.paint.utils.Utils
import com.xujiaji.happybubble.BubbleDialog

class PadActivity : NoteBaseActivity() {
    /**
     * Parent that receives the inflated pen settings panel; it must be assigned before
     * initPenSettingView runs, because that method dereferences it with !!.
     */
    private var contentView: FrameLayout? = null
    private var exportMenu: View? = null
    var mPageButton: View? = null
    private var mPenSettingsView: View? = null
    private var steelPenView: SvgView? = null
    private var markPenView: SvgView? = null
    private var pencilView: SvgView? = null
    private var penLargeView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penSmallView: SvgView? = null
    /**
     * Assigned only inside the first-time branch of initPenSettingView from mUserData.penIndex, so
     * reading it before that branch has run throws.
     */
    private lateinit var penType: PanelManager.PenType

    private var activatedCustomPenColorView: SvgView? = null

    /**
     * Looks up the open_preview button and hands each click to initPreviewPageToolbar1 with this
     * activity.
     */
    private fun initPreviewPageToolbar() {
        mPageButton = findViewById(R.id.open_preview)
        mPageButton!!.setOnClickListener(View.OnClickListener {
            initPreviewPageToolbar1(this)
        })
    }

    /**
     * Holds the three preset color views in order pen_color1..3, so the index captured by each
     * click handler below selects the matching view; it is filled only during the first inflation.
     */
    private val penColorViews = mutableListOf<SvgView>()

    private fun initPenSettingView() {
        steelPenView = findViewById(R.id.steel_pen)
        markPenView = findViewById(R.id.mark_pen)
        pencilView = findViewById(R.id.pencil)
        // Everything inside this block runs once per activity; later calls skip it and only rebind
        // the preset-color and width click listeners after the block.
        if (mPenSettingsView == null) {
            // Throws if user data has not been loaded yet, even though a null check follows a few
            // lines later.
            val mUserData = NoteBaseActivity.mUserData!!
            penType = PanelManager.PenType.get(mUserData.penIndex)
            mPenSettingsView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.mobile_pen_settings, null
            ) as ViewGroup
            val penButton = mPenSettingsView!!.findViewById<View>(R.id.custom_color_add)
            val penData = mutableListOf<ColorItem>()
            if (NoteBaseActivity.mUserData != null) {
                for (color in NoteBaseActivity.mUserData!!.customPenColors) {
                    val colorItem = ColorItem()
                    colorItem.type = 0
                    // OR-ing with 0xFF000000 forces the alpha byte to fully opaque, so a stored
                    // 0x00313131 is shown as 0xFF313131 while the stored value keeps its original
                    // bits.
                    colorItem.color = 0xFF000000.toInt() or color
                    penData.add(colorItem)
                }
            }
            val colorAdapter = CircleColorAdapter(
                getApplicationContext(),
                R.layout.custom_pen_color_item,
                penData
            )

            if (penButton != null) {
                penButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // When checkProFeature returns false the click ends here, and no color is
                        // added or saved.
                        if (!checkProFeature(
                                this@PadActivity,
                                R.string.more_pen_color
                            )
                        ) {
                            return
                        }
                        // A new custom slot starts as Color.WHITE when a2.c.b() returns true,
                        // otherwise as 0xFF313131.
                        val color = if (a2.c.b()) {
                            Color.WHITE
                        } else {
                            0xFF313131.toInt()
                        }
                        if (NoteBaseActivity.mUserData != null) {
                            // The stored color list and penData are appended in the same step, so
                            // position n in the adapter always refers to customPenColors[n].
                            NoteBaseActivity.mUserData!!.customPenColors.add(color);

                            val item = ColorItem()
                            item.type = 0
                            item.color = 0xFF000000.toInt() or color
                            penData.add(item)

                            val sharedPreferences = getSharedPreferences()
                            // The long-press hint runs only while this counter is 0; showing it
                            // writes 1, so it appears on the first successful add and never again.
                            val i: Int = sharedPreferences.getInt("guide_long_delete_color", 0)
                            if (i < 1) {
                                val textView = TextView(this@PadActivity)
                                textView.setTextColor(Color.BLACK)
                                textView.setText(R.string.long_pressed_for_delete_color)
                                val bubbleDialog =
                                    BubbleDialog(this@PadActivity).setBubbleContentView<BubbleDialog>(textView)
                                        .setClickedView<BubbleDialog>(penButton!!)
                                // The bubble anchors to the right of the add button in landscape
                                // and below it in portrait.
                                if (isLandscape()) {
                                    bubbleDialog.setPosition<BubbleDialog>(BubbleDialog.Position.RIGHT)
                                } else {
                                    bubbleDialog.setPosition<BubbleDialog>(BubbleDialog.Position.BOTTOM)
                                }
                                bubbleDialog.show()
                                val edit: SharedPreferences.Editor = sharedPreferences.edit()
                                edit.putInt("guide_long_delete_color", i + 1)
                                // commit writes the counter synchronously before the click handler
                                // returns.
                                edit.commit()
                            }
                        }
                        saveNoteUserData()
                        // The new item is last, so with four colors after the add it is inserted
                        // at index 3.
                        colorAdapter?.notifyItemInserted(penData.size - 1)
                    }
                })
            }

            val colorListView: RecyclerView =
                mPenSettingsView!!.findViewById(R.id.custom_color_list)
            // The custom color strip scrolls vertically in landscape and horizontally in portrait.
            if (isLandscape()) {
                colorListView.setLayoutManager(
                    LinearLayoutManager(
                        applicationContext, LinearLayoutManager.VERTICAL, false
                    )
                )
            } else {
                colorListView.setLayoutManager(
                    LinearLayoutManager(
                        applicationContext, LinearLayoutManager.HORIZONTAL, false
                    )
                )
            }
            colorListView.setAdapter(colorAdapter)

            // After a 500 ms delay, both tool bars are scrolled back to their start if inflating
            // the panel left them offset.
            Utils.runInUIThread(500) {
                val scrollView = findViewById<ScrollView>(R.id.vertical_bar)
                if (scrollView != null) {
                    if (scrollView.getScrollY() != 0) {
                        scrollView.scrollTo(0, 0)
                    }
                }
                val horizontalView = findViewById<HorizontalScrollView>(R.id.bar_2)
                if (horizontalView != null) {
                    if (horizontalView.getScrollX() != 0) {
                        horizontalView.scrollTo(0, 0)
                    }
                }
            }

            colorAdapter.setOnItemClickListener(object : i.j.a.b.b.c {
                override fun onItemClick(view: View, vh: RecyclerView.b0, position: Int) {
                    // A position outside customPenColors ends the click with no state change.
                    val color = if (inList(position, NoteBaseActivity.mUserData!!.customPenColors)) {
                        NoteBaseActivity.mUserData!!.customPenColors[position]
                    } else {
                        return
                    }
                    val colorView = view as SvgView
                    // Selects the tapped custom color: it deactivates the previous custom view,
                    // records the new view, index and color, applies the color to the pen, then
                    // clears every preset view's activated state before marking this one.
                    initPenColorPicker(view)
                    setColorPickerSelect(view)
                    getActivatedCustomPenColorView()?.setActivated(false)
                    setActivatedCustomPenColorView(colorView)
                    setActivatedCustomPenColorIndex(position)
                    setActivatedCustomPenColor(color)
                    setPenColor(color)
                    for (pen in getPenColorViews()) {
                        pen.setActivated(false)
                    }
                    colorView.setActivated(true)
                }

                override fun onItemLongClick(view: View, vh: RecyclerView.b0, position: Int): Boolean {

                    // Deletion runs through Utils.runInUIThread and re-checks the position, then
                    // removes the entry from both lists at the same index, saves, and notifies the
                    // adapter.
                    Utils.runInUIThread(object : j.a.p.c<Any?> {
                        override fun accept(o: Any?) {
                            if (NoteBaseActivity.mUserData != null) {
                                if (inList(position, NoteBaseActivity.mUserData!!.customPenColors)) {
                                    NoteBaseActivity.mUserData!!.customPenColors.removeAt(position)
                                    saveNoteUserData()
                                    penData.removeAt(position)
                                    colorAdapter?.notifyItemRemoved(position)
                                }
                            }
                        }
                    })

                    return true
                }
            })

            // Each cast throws if the layout lacks the id or the view is not an SvgView.
            val mPenColor1 = mPenSettingsView!!.findViewById<View>(R.id.pen_color1) as SvgView
            val mPenColor2 = mPenSettingsView!!.findViewById<View>(R.id.pen_color2) as SvgView
            val mPenColor3 = mPenSettingsView!!.findViewById<View>(R.id.pen_color3) as SvgView
            penColorViews.add(mPenColor1)
            penColorViews.add(mPenColor2)
            penColorViews.add(mPenColor3)
            penLargeView = mPenSettingsView!!.findViewById<View>(R.id.pen_large) as SvgView
            penMediumView = mPenSettingsView!!.findViewById<View>(R.id.pen_medium) as SvgView
            penSmallView = mPenSettingsView!!.findViewById<View>(R.id.pen_small) as SvgView

            contentView!!.addView(mPenSettingsView)

            // Colors and sizes are applied to the preset views before their selection states are
            // set.
            setPenColorViewColor()

            setPenWidthViewSize()

            setPenColorViewSelected()

            setPenWidthViewSelected()

            // Restores the saved width and color of the stored pen type before that type is made
            // current.
            var pen = NoteBaseActivity.mUserData!!.getPen(penType)
            setPenWidth(pen.width)
            setPenColor(pen.color)
            setPenType(penType)

            // Any touch event first clears the custom color index and its view's activated state,
            // but only ACTION_DOWN switches to panel mode 0 and sets the pen type; returning true
            // consumes every event on this view.
            steelPenView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    setActivatedCustomPenColorIndex(-1)
                    getActivatedCustomPenColorView()?.setActivated(false)
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        setPanelMode(this@PadActivity, 0)
                        setPenType(PanelManager.PenType.TYPE_STEEL_PEN)
                    }
                    return true
                }
            })

            steelPenView!!.setOnClickListener(View.OnClickListener {
            }
            )

            markPenView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    setActivatedCustomPenColorIndex(-1)
                    getActivatedCustomPenColorView()?.setActivated(false)
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        setPanelMode(this@PadActivity, 0)
                        // The mark pen view maps to TYPE_NITE_WRITER.
                        setPenType(PanelManager.PenType.TYPE_NITE_WRITER)
                    }
                    return true
                }
            })

            markPenView!!.setOnClickListener(View.OnClickListener {
            }
            )

            pencilView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    setActivatedCustomPenColorIndex(-1)
                    getActivatedCustomPenColorView()?.setActivated(false)
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        setPanelMode(this@PadActivity, 0)
                        // The pencil view maps to TYPE_BRUSH.
                        setPenType(PanelManager.PenType.TYPE_BRUSH)
                    }
                    return true
                }
            })

            pencilView!!.setOnClickListener(View.OnClickListener {
            }
            )
        }

        // These listeners are rebound on every call; setOnClickListener replaces the previous one,
        // so they do not stack.
        for ((index, colorView) in penColorViews.withIndex()) {
            colorView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    getActivatedCustomPenColorView()?.setActivated(false)
                    setActivatedCustomPenColorIndex(-1)
                    initPenColorPicker(getPenColorViews()[index], index)
                    setColorPickerSelect(getPenColorViews()[index])
                    // The pen takes the color read from the tapped preset view through
                    // getPenViewColor, after any custom color selection is cleared.
                    setPenColor(getPenViewColor(this@PadActivity, getPenColorViews()[index]))
                    setPenColorViewStroke(index)
                }
            })
        }

        // Width indexes are fixed as large 2, medium 1 and small 0; each tap sets the index, syncs
        // the seek bar to that view and moves the selection stroke to it.
        penLargeView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                setPenWidthIndex(this@PadActivity, 2)
                setPenWidthSeekBar(penLargeView!!)
                setPenWidthViewStroke(penLargeView!!)
            }
        })
        penMediumView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                setPenWidthIndex(this@PadActivity, 1)
                setPenWidthSeekBar(penMediumView!!)
                setPenWidthViewStroke(penMediumView!!)
            }
        })

        penSmallView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                setPenWidthIndex(this@PadActivity, 0)
                setPenWidthSeekBar(penSmallView!!)
                setPenWidthViewStroke(penSmallView!!)
            }
        })
    }

    private fun initSendEmail() {
        // Needs exportMenu to be assigned already; a click on the mail_to_layout row delegates to
        // sendByEmail with this activity.
        exportMenu!!.findViewById<View>(R.id.mail_to_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    sendByEmail(this@PadActivity)
                }
            })
    }

    // 监听系统屏幕旋转开关
    private inner class RotationSettingObserver(handler: Handler?) : ContentObserver(handler) {
        /**
         * Uses the activity's content resolver, so the observer is tied to this activity instance.
         */
        private val resolver: ContentResolver = contentResolver

        /**
         * Watches only the exact ACCELEROMETER_ROTATION URI, because notifyForDescendants is
         * false.
         */
        fun register() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this
            )
        }

        /**
         * Detaches this observer from the same resolver it was registered with.
         */
        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Each change to the auto-rotate setting re-runs enableOrientationSensor so the
            // activity follows the new system value.
            enableOrientationSensor(this@PadActivity)
        }
    }

    companion object {
        /**
         * Both paths are read once at class initialisation from the same external storage
         * directory, so they hold identical strings.
         */
        val SD_DIR: String = Environment.getExternalStorageDirectory().path
        val ESD_DIR: String = Environment.getExternalStorageDirectory().path
        /**
         * Starts empty and is mutable, so any reader must cope with the empty value until
         * something assigns it.
         */
        var EVENT_FILE_TMP: String = ""
    }
}
