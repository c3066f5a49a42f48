package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Color
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.utils.inList
import com.obtenor.paint.utils.XLog
import com.xujiaji.happybubble.BubbleDialog

class PadActivity : NoteBaseActivity() {
    /**
     * This observer tracks the system auto-rotate setting; notifyForDescendants is false, so only
     * that exact URI is watched. Each change applies the orientation sensor setting to this
     * activity again.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private val resolver: ContentResolver

        fun registerObserver() {
            resolver.registerContentObserver(
                Settings.System.getUriFor("accelerometer_rotation"),
                false,
                this
            )
        }

        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }

        init {
            resolver = this@PadActivity.contentResolver
        }
    }

    private var penColorsPopupWindow: PopupWindow? = null

    private var colorItemList: MutableList<ColorItem>? = null
    private var penColorsWindow: View? = null
    private var mPenWidthSeekBarLayout: View? = null

    private var mColorPicker: RecyclerView? = null
    private var mColorPickerAdapter: MeetColorPickerAdapter? = null
    private var mColorPickerView: ColorPanelView? = null

    private var customColorItemList: MutableList<ColorItem> = ArrayList()
    private var customColorText: EditText? = null
    private var customColorPreview: View? = null
    private var customColorPickerAdapter: MeetColorPickerAdapter? = null
    private var customColorPickerView: ColorPanelView? = null
    private var customColorAddView: View? = null
    private var customColorEditView: View? = null
    private var customColorConfirmView: View? = null
    private var customColorBackView: View? = null

    @SuppressLint("WrongViewCast")
    private fun initPenColorPicker(penView: SvgView, colorIndex: Int) {
        // The pen width slider is hidden whenever the colour popup is opened.
        if (null != mPenWidthSeekBarLayout) {
            mPenWidthSeekBarLayout!!.setVisibility(View.GONE)
        }
        // The popup and its views are built only on the first call and then reused. Listeners that
        // capture penView are bound again below on every call, so they act on the pen passed most
        // recently.
        if (penColorsWindow == null) {
            val inflater =
                (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            penColorsWindow = inflater.inflate(
                R.layout.mobile_pen_settings_layout,
                null
            ) as ViewGroup
            penColorsPopupWindow = PopupWindow(
                penColorsWindow,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
            )
            penColorsPopupWindow!!.isOutsideTouchable = true
            // Focusable plus INPUT_METHOD_NEEDED lets the hex EditText in the popup get the soft
            // keyboard. ADJUST_PAN moves the window instead of resizing it.
            penColorsPopupWindow!!.isFocusable = true
            penColorsPopupWindow!!.isTouchable = true
            penColorsPopupWindow!!.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            penColorsPopupWindow!!.softInputMode =
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            if (penColorsWindow != null) {
                penColorsWindow!!.setClickable(true)
            }

            mColorPicker =
                if (penColorsWindow == null) null else (penColorsWindow!!.findViewById(R.id.color_picker) as RecyclerView?)
            if (mColorPicker != null) {
                mColorPicker!!.setLayoutManager(GridLayoutManager(this, 4))
            }
            val colors: IntArray? = resources.getIntArray(R.array.pen_colors)
            colorItemList = ArrayList()
            for (color in colors!!) {
                val colorItem: ColorItem = ColorItem()
                colorItem.setType(0)
                colorItem.setColor(color)
                colorItemList?.add(colorItem)
            }

            customColorText = penColorsWindow!!.findViewById(R.id.custom_color_text)
            customColorPreview = penColorsWindow!!.findViewById(R.id.custom_color_preview)

            customColorPickerView = penColorsWindow!!.findViewById(R.id.custom_add_color_panel_view)
            customColorEditView = penColorsWindow!!.findViewById(R.id.custom_add_color)
            customColorAddView = penColorsWindow!!.findViewById(R.id.color_add)
            customColorBackView = penColorsWindow!!.findViewById(R.id.back)
            customColorConfirmView = penColorsWindow!!.findViewById(R.id.confirm)

            mColorPickerView =
                penColorsWindow!!.findViewById<View>(R.id.pen_color_panel_view) as ColorPanelView
            mColorPickerAdapter = MeetColorPickerAdapter(
                this,
                R.layout.circle_color_item,
                colorItemList
            )
            mColorPicker!!.setAdapter(mColorPickerAdapter)
            mColorPickerAdapter!!.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
                override fun onItemClick(parent: View, holder: RecyclerView.ViewHolder, position: Int) {
                    mColorPickerAdapter?.let {
                        // While a custom pen colour slot is active, a preset click only changes
                        // the pen colour. The active position and the saved pen view colours stay
                        // as they are.
                        if (activatedCustomPenColorIndex >= 0 && activatedCustomPenColorView != null) {
                            colorItemList?.getOrNull(position)?.let {
                                setPenColor(it.color)
                            }
                            return
                        }
                        // Clicking the already active swatch, or a position outside the preset
                        // list, is ignored.
                        if (position == it.activePosition || position < 0 || position >= colorItemList!!.size) return
                        it.setActivePosition(position)
                        val colorItem = colorItemList!![position]
                        if (colorItem.type == 0) {
                            val color = colorItem.color
                            it.setCurrentColor(color)
                            setPenColor(color)
                            for (penView in penColorViews) {
                                if (penView.isActivated) {
                                    setPenViewColor(this@PadActivity, penView, color)
                                    // Choosing a preset clears the free colour panel, so only one
                                    // of the two shows a selection.
                                    mColorPickerView!!.setEmpty()
                                    savePenColorViewColorToLocal(this@PadActivity, penView, color)
                                }
                            }
                        }
                        it.notifyDataSetChanged()
                    }
                }

                override fun onItemLongClick(
                    parent: View,
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ): Boolean {
                    return false
                }
            })

            customColorItemList.clear()
            for (color in mUserData!!.customColors) {
                val colorItem = ColorItem()
                colorItem.type = 0
                colorItem.color = color
                customColorItemList.add(colorItem)
            }

            customColorPickerAdapter = MeetColorPickerAdapter(
                this,
                R.layout.circle_color_item,
                customColorItemList
            )
            val customColorList = penColorsWindow!!.findViewById<RecyclerView>(R.id.custom_color_list)
            customColorList?.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
            me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(customColorList!!, 1)
            customColorList.setAdapter(customColorPickerAdapter)

            customColorText!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val color = "#$s"
                    try {
                        val customColor = android.graphics.Color.parseColor(color)
                        customColorPreview!!.setBackgroundColor(customColor)
                        // Color.parseColor accepts six- or eight-digit hex, so alpha may be typed;
                        // OR-ing in 0xFF000000 forces full opacity, and this call replaces the
                        // colour set just above. Example: "80FF0000" gives 0x80FF0000, which
                        // becomes 0xFFFF0000.
                        val opaqueColor = customColor or -0x1000000
                        customColorPreview!!.setBackgroundColor(opaqueColor)
                    } catch (e: Exception) {
                        XLog.error("parse", e)
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
            customColorAddView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    customColorEditView?.setVisibility(View.VISIBLE)
                }
            })
            customColorBackView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    customColorEditView?.setVisibility(View.GONE)
                }
            })
            if (customColorConfirmView != null) {
                customColorConfirmView!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (customColorEditView != null) {
                            // The edit panel closes before parsing, so invalid hex closes it too;
                            // the error is only logged and no colour is added.
                            customColorEditView!!.setVisibility(View.GONE)
                        }
                        if (customColorText != null) {
                            val color = "#" + customColorText!!.getText()
                            try {
                                val customColor = android.graphics.Color.parseColor(color)

                                if (mUserData != null) {
                                    // The new colour is stored in the user data and saved, so it
                                    // is part of the list rebuilt on every later call.
                                    mUserData!!.getCustomColors().add(customColor)

                                    val colorItem: ColorItem = ColorItem()
                                    colorItem.setType(0)
                                    colorItem.setColor(customColor)
                                    customColorItemList.add(colorItem)

                                    saveNoteUserData()

                                    if (customColorPickerAdapter != null) {
                                        customColorPickerAdapter!!.notifyDataSetChanged()
                                    }
                                }
                            } catch (e: Exception) {
                                XLog.error("parse", e)
                            }
                        }
                    }
                })
            }
            if (customColorPickerView != null) {
                customColorPickerView!!.setOnColorChangedListener(object :
                    ColorPanelView.OnColorChangedListener {
                    override fun onColorChanged(newColor: Int) {
                        customColorText!!.setText(
                            String.format("%06x", 0xFFFFFF and newColor),
                            TextView.BufferType.EDITABLE
                        )
                    }
                })
            }
        }
        if (mColorPickerView != null) {
            mColorPickerView!!.setOnColorChangedListener(object :
                ColorPanelView.OnColorChangedListener {
                override fun onColorChanged(newColor: Int) {
                    setPenColor(newColor)
                    setPenViewColor(this@PadActivity, penView, newColor)
                    savePenColorViewColorToLocal(this@PadActivity, penView, newColor)
                }
            })
        }
        if (customColorPickerAdapter != null) {
            customColorPickerAdapter!!.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
                override fun onItemClick(parent: View, holder: RecyclerView.ViewHolder, position: Int) {
                    val panelManager = BaseActivity.getActivatedPanelManager() ?: return
                    val selColor = customColorItemList[position].color
                    // Alpha is ignored in this comparison, so a swatch with the same RGB as the
                    // current pen does nothing even if its alpha differs.
                    if ((selColor or 0xFF000000.toInt()) == (panelManager.penColor or 0xFF000000.toInt())) {
                        return
                    }
                    if (activatedCustomPenColorIndex >= 0 && activatedCustomPenColorView != null) {
                        setActivatedCustomPenColor(selColor)
                        setPenColor(selColor)
                        return
                    }

                    if (!inList(position, customColorItemList)) return
                    customColorPickerAdapter!!.setActivePosition(position)
                    setPenColor(selColor)
                    setPenViewColor(this@PadActivity, penView, selColor)
                    savePenColorViewColorToLocal(this@PadActivity, penView, selColor)
                }

                override fun onItemLongClick(
                    parent: View,
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ): Boolean {
                    if (!inList(position, customColorItemList)) return false

                    // Removal by position relies on customColorItemList matching
                    // mUserData.customColors entry for entry. Both lists are filled from
                    // customColors and appended to together on confirm.
                    customColorItemList.removeAt(position)
                    mUserData?.let {
                        // The index is checked again against customColors because this list can
                        // differ in length from the adapter list.
                        if (inList(position, it.customColors)) {
                            it.customColors.removeAt(position)
                            saveNoteUserData()
                        }
                    }
                    customColorPickerAdapter?.notifyDataSetChanged()
                    showToast(R.string.delete_custom_pen_color)
                    return true
                }
            })

        }
        var show = penView.isActivated
        // Tapping the pen that is already selected while the popup is showing closes the popup.
        if (show && penColorsPopupWindow!!.isShowing) {
            penColorsPopupWindow!!.dismiss()
        } else {
            // An already selected pen always opens the popup; another pen opens it only when the pen menu is enabled
            show = show || null == mUserData || mUserData!!.isShowPenMenu

            // The guide bubble is shown at most once, with the count kept in shared preferences.
            // It also turns isShowPenMenu off, so from then on a pen that is not selected no
            // longer opens the popup. show was computed above, so this call still opens it.
            if (mUserData!!.isShowPenMenu) {
                val sp: SharedPreferences = sharedPreferences
                val showCount = sp.getInt("guide_show_pen_color", 0)
                if (showCount < 1) {
                    val textView = TextView(this@PadActivity).apply {
                        setTextColor(Color.BLACK)
                        setText(R.string.show_color_window_for_click_again)
                    }
                    val dialog = BubbleDialog(this@PadActivity)
                    dialog.setBubbleContentView(textView)
                    dialog.setClickedView(penView)
                    dialog.setPosition(BubbleDialog.Position.RIGHT)
                    dialog.show()

                    val editor = sp.edit()
                    mUserData!!.isShowPenMenu = false
                    saveNoteUserData()
                    editor.putInt("guide_show_pen_color", showCount + 1)
                    // commit writes synchronously, so the count is stored before the bubble can be
                    // shown again.
                    editor.commit()
                }
            }

            if (!show) {
                penColorsPopupWindow!!.dismiss()
            } else {
                var showHeight: Int
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showHeight = penColorsWindow!!.measuredHeight
                    // A measured height under 10 means the popup has not been laid out yet, as on
                    // its first showing. The fallback adds the panel height, two colour item sizes
                    // and the custom colour spacing.
                    if (showHeight < 10) {
                        showHeight =
                            resources.getDimensionPixelSize(R.dimen.custom_add_color_panel_height) + resources.getDimensionPixelSize(
                                R.dimen.color_item_size
                            ) * 2 + resources.getDimensionPixelSize(R.dimen.custom_color_space)
                    }
                    // In landscape the popup is shifted right by two pen widths and up by its own
                    // height.
                    penColorsPopupWindow!!.showAsDropDown(
                        penView,
                        penView.width * 2,
                        -showHeight
                    )
                } else {
                    val backView =
                        penColorsWindow!!.findViewById<View>(R.id.background_layout)
                    val layoutParams = backView.layoutParams
                    if (layoutParams is RelativeLayout.LayoutParams) {
                        // In portrait the top margin of the background layout is reset to 0 before
                        // the popup drops below the pen, two pen heights down.
                        layoutParams.topMargin = 0
                        backView.layoutParams = layoutParams
                    }
                    penColorsPopupWindow!!.showAsDropDown(penView, 0, penView.height * 2)
                }
            }
        }
        // The custom colour list is rebuilt from the user data on every call, so deletions and
        // additions from earlier calls are reflected.
        customColorItemList.clear()
        for (color in mUserData!!.customColors) {
            val colorItem = ColorItem()
            colorItem.type = 0
            colorItem.color = color
            customColorItemList.add(colorItem)
        }
        customColorPickerAdapter!!.notifyDataSetChanged()
        // A negative colorIndex leaves the current pen colour index unchanged.
        if (colorIndex >= 0) {
            setPenColorIndex(this, colorIndex)
        }
    }
}
