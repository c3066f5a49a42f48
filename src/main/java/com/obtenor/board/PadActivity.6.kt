/*
 * Builds and toggles a pen color popup anchored to a pen icon, and holds a rotation observer and
 * model-dependent storage paths. The first call to initPenColorPicker inflates the popup once. It
 * fills a four-column preset grid from R.array.pen_colors and a horizontal custom list from
 * NoteBaseActivity.mUserData.customColors, and wires a hex editor and color panels. Later calls
 * reuse those views but rebind the listeners that capture penView, then show or dismiss the popup
 * and reload the custom list. Custom colors live in two parallel lists, the adapter list and
 * mUserData.customColors, which are added to and removed from at matching indexes and saved
 * through saveNoteUserData.
 */
package com.obtenor.board

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Color
import android.os.Build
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
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.board.colorpicker.model.ColorItem
import com.obtenor.board.views.ColorPanelView
import com.obtenor.board.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.inList
import com.xujiaji.happybubble.BubbleDialog
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class PadActivity : NoteBaseActivity(){

    /**
     * Display copy of mUserData.customColors, kept in the same order so a list position also
     * indexes the stored color on deletion.
     */
    private val customColorItemList: MutableList<ColorItem> = ArrayList()
    private var customColorEditView: View? = null
    private var customColorAddView: View? = null
    private var customColorText: EditText? = null
    private var mColorPicker: RecyclerView? = null
    private var mColorPickerAdapter: MeetColorPickerAdapter? = null
    private var mColorPickerView: ColorPanelView? = null
    private var customColorPickerView: ColorPanelView? = null

    private var customColorPreview: View? = null
    private var customColorBackView: View? = null
    private var customColorConfirmView: View? = null

    private var customColorPickerAdapter: MeetColorPickerAdapter? = null
    /**
     * Preset pen colors, built once from R.array.pen_colors when the popup is first inflated.
     */
    private var colorItemList: MutableList<ColorItem>? = null

    private var mPenWidthSeekBarLayout: View? = null

    /**
     * Null until the first initPenColorPicker call, and used as the flag that the popup and all of
     * its child views and listeners still need to be created.
     */
    private var penColorsWindow: View? = null
    private var penColorsPopupWindow: PopupWindow? = null

    @SuppressLint("WrongViewCast")
    private fun initPenColorPicker(penView: SvgView, pos: Int) {
        // The width slider is hidden whenever the color popup is opened or toggled, so the two pen
        // settings never show together.
        mPenWidthSeekBarLayout?.visibility = View.GONE

        if (penColorsWindow == null) {
            penColorsWindow = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.mobile_pen_settings_layout,
                null
            ) as ViewGroup
            // The popup is built non-focusable, then made focusable with INPUT_METHOD_NEEDED so
            // the hex EditText inside it can bring up the keyboard while the window pans instead
            // of resizing.
            penColorsPopupWindow = PopupWindow(penColorsWindow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,false)
            penColorsPopupWindow!!.isOutsideTouchable = true
            penColorsPopupWindow!!.isFocusable = true
            penColorsPopupWindow!!.isTouchable = true
            penColorsPopupWindow!!.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            penColorsPopupWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            penColorsWindow?.isClickable = true

            mColorPicker = penColorsWindow?.findViewById(R.id.color_picker)
            mColorPicker?.layoutManager = GridLayoutManager(this, 4)
            // 笔默认颜色列表

            val colors = resources.getIntArray(R.array.pen_colors)
            // Every preset gets type 0, the only type the grid click handler acts on.
            colorItemList = java.util.ArrayList<ColorItem>()
            colors.forEach {
                val colorItem = ColorItem()
                colorItem.type = 0
                colorItem.color = it
                colorItemList?.add(colorItem)
            }
            customColorText = penColorsWindow!!.findViewById(R.id.custom_color_text)
            customColorPreview = penColorsWindow!!.findViewById(R.id.custom_color_preview)
            customColorPickerView = penColorsWindow!!.findViewById(R.id.custom_add_color_panel_view)
            customColorEditView = penColorsWindow!!.findViewById(R.id.custom_add_color)
            customColorAddView = penColorsWindow!!.findViewById(R.id.color_add)
            customColorBackView= penColorsWindow!!.findViewById(R.id.back)
            customColorConfirmView= penColorsWindow!!.findViewById(R.id.confirm)

            mColorPickerView = penColorsWindow!!.findViewById<View>(R.id.pen_color_panel_view) as ColorPanelView
            mColorPickerAdapter = MeetColorPickerAdapter(
                this,
                R.layout.circle_color_item, colorItemList
            )
            mColorPicker!!.adapter = mColorPickerAdapter!!
            mColorPickerAdapter!!.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
                override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
                    val adapter = mColorPickerAdapter ?: return
                    // While a custom pen color slot is being edited, a tap only recolors the pen
                    // and leaves the grid selection and pen icons untouched.
                    if (getActivatedCustomPenColorIndex() >= 0 && getActivatedCustomPenColorView() != null) {
                        // 已经在编辑自定义颜色，只修改激活笔的颜色
                        colorItemList?.getOrNull(position)?.let {
                            val color = it.color
                            setPenColor(color)
                        }
                        return
                    }
                    // Tapping the already active item, or a position outside colorItemList, does
                    // nothing, so the pen is not reset to the same color.
                    if (position == adapter.activePosition || position < 0 || position >= colorItemList!!.size) {
                        return
                    }
                    adapter.activePosition = position
                    colorItemList!![position].apply {
                        if (type == 0) {
                            // 笔
                            val color = this.color
                            adapter.currentColor = color
                            // 设置画笔颜色
                            setPenColor(color)

                            // 更新笔颜色菜单项图标
                            val penColorViews = getPenColorViews()
                            // Only the activated pen icon is recolored and saved, and the panel
                            // selection is cleared so the preset and panel do not both appear
                            // selected.
                            for (penView in penColorViews) {
                                if (penView.isActivated) {
                                    setPenViewColor(this@PadActivity, penView, color)
                                    // clear custom color selection
                                    mColorPickerView!!.setEmpty()
                                    savePenColorViewColorToLocal(this@PadActivity, penView, color)
                                }
                            }
                        }
                    }
                    // Redraws the grid so the marker moves to the new activePosition.
                    adapter.notifyDataSetChanged()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ): Boolean {
                    return false
                }
            })
            customColorText!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The field holds hex digits without the hash, so typing "ff8800" parses
                    // "#ff8800"; input that parseColor rejects throws, and the exception is only
                    // logged.
                    val rgb = "#$s"
                    try {
                        val color: Int = Color.parseColor(rgb)
                        customColorPreview!!.setBackgroundColor(color)
                        // This call overrides the previous one with alpha forced to 0xFF, so
                        // "80ff0000" previews as opaque red.
                        customColorPreview!!.setBackgroundColor(0xFF000000.toInt() or color)
                    } catch (e1: Exception) {
                        XLog.error("parse", e1)
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            // First fill of the custom list from the user data; it is rebuilt again at the end of
            // every call.
            customColorItemList.clear()
            var mUserData = NoteBaseActivity.mUserData
            mUserData!!.customColors.forEach {
                val colorItem = ColorItem()
                colorItem.type = 0
                colorItem.color = it
                customColorItemList.add(colorItem)
            }
            customColorPickerAdapter = com.obtenor.board.colorpicker.adapter.MeetColorPickerAdapter(
                    this,
                    R.layout.circle_color_item, customColorItemList
                )
            val customColorList = penColorsWindow!!.findViewById<RecyclerView>(R.id.custom_color_list)
            customColorList?.layoutManager = LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
            // Adds an overscroll bounce to the horizontal custom color strip.
            OverScrollDecoratorHelper.setUpOverScroll(customColorList!!, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL)
            customColorList.adapter = customColorPickerAdapter

            customColorAddView?.setOnClickListener {
                customColorEditView?.visibility = View.VISIBLE
            }
            customColorBackView?.setOnClickListener{
                customColorEditView?.visibility = View.GONE
            }
            // On confirm, the editor closes first, so a value that fails to parse just closes it
            // and adds nothing. A valid value is appended to both parallel lists with its parsed
            // alpha kept, then saved. If mUserData is null, nothing is added.
            customColorConfirmView?.setOnClickListener{
                customColorEditView?.visibility = View.GONE

                customColorText?.let { text ->
                    val color: Int
                    val rgb = "#" + text.text
                    try {
                        color = Color.parseColor(rgb)
                        NoteBaseActivity.mUserData?.let {
                            it.customColors.add(color)
                            val colorItem = ColorItem()
                            colorItem.type = 0
                            colorItem.color = color
                            customColorItemList.add(colorItem)
                            saveNoteUserData()
                            customColorPickerAdapter?.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        XLog.error("parse", e)
                    }
                }
            }
            // Drops alpha and writes six lowercase hex digits, so 0xFF3366CC becomes "3366cc";
            // setting the text fires the watcher above, which refreshes the preview.
            customColorPickerView?.setOnColorChangedListener (object : ColorPanelView.OnColorChangedListener {
                override fun onColorChanged(color: Int) {
                    // 颜色值
                     customColorText!!.setText(
                        String.format("%06x", 0x00FFFFFF and color), TextView.BufferType.EDITABLE
                    )
                }
            })
        }
        // Rebound on every call so the listener acts on the penView of this call, not the one that
        // first built the popup.
        mColorPickerView?.setOnColorChangedListener (object : ColorPanelView.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                // 设置画笔
                setPenColor(color)
                setPenViewColor(this@PadActivity, penView, color)
                savePenColorViewColorToLocal(this@PadActivity, penView, color)
            }
        })
        // Also rebound on each call for the same reason, since it updates the current penView's
        // icon and stored color.
        customColorPickerAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, pos: Int) {
                // set pen
                val pv: PanelManager? = BaseActivity.getActivatedPanelManager()
                if (pv != null) {
                    val color: Int = customColorItemList.getOrNull(pos)?.color ?: return
                    // Colors are compared with alpha forced opaque, so 0x803366CC and 0xFF3366CC
                    // count as the same and the tap is ignored.
                    if ((0xFF000000.toInt() or color) == (0xFF000000.toInt() or pv.penColor)) {
                        // 和笔颜色一样，不需要处理
                        return
                    }
                    if (getActivatedCustomPenColorIndex() >= 0 && getActivatedCustomPenColorView() != null) {
                        // 已经在编辑自定义颜色，只修改激活笔的颜色
                        setActivatedCustomPenColor(color)
                        setPenColor(color)
                        return
                    }
                    if (!pos.inList(customColorItemList)) {
                        return
                    }
                    customColorPickerAdapter!!.activePosition = pos
                    // 设置画笔颜色
                    setPenColor(color)
                    // 更新笔颜色菜单项图标
                    setPenViewColor(this@PadActivity, penView, color)
                    savePenColorViewColorToLocal(this@PadActivity, penView, color)
                }
            }

            override fun onItemLongClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                position: Int
            ): Boolean {
                if (!position.inList(customColorItemList)) {
                    return false
                }
                // Removes the entry at this index from the display list and then at the same index
                // from mUserData.customColors, which is correct only while both lists hold the
                // same colors in the same order.
                customColorItemList.removeAt(position)
                // 删除颜色时删除用户颜色记录
                NoteBaseActivity.mUserData?.let {
                    if (position.inList(it.customColors)) {
                        it.customColors.removeAt(position)
                        saveNoteUserData()
                    }
                }
                customColorPickerAdapter?.notifyDataSetChanged()
                showToast(R.string.delete_custom_pen_color)
                return true
            }
        })
        // The popup opens when the pen is not yet activated or the popup is hidden. Tapping the
        // activated pen while the popup is showing takes the else branch and closes it.
        if (!penView.isActivated || !penColorsPopupWindow!!.isShowing) {
            // open pen color setting window
            // 点击标记一次后才弹出虚化窗口
            val keyEnabled = penView.isActivated || NoteBaseActivity.mUserData?.isShowPenMenu ?: true
            // The hint bubble shows at most once. The stored counter goes from 0 to 1, and
            // isShowPenMenu is set false and saved together with it.
            if (NoteBaseActivity.mUserData!!.isShowPenMenu) {
                val sh = getSharedPreferences()
                val showPenColorNum = sh.getInt("guide_show_pen_color", 0)
                if (showPenColorNum < 1) {
                    val textView = TextView(this)
                    textView.setTextColor(Color.BLACK)
                    textView.setText(R.string.show_color_window_for_click_again)
                    BubbleDialog(this)
                        .setBubbleContentView(textView)
                        .setClickedView(penView)
                        .setPosition(BubbleDialog.Position.RIGHT)
                        .show()
                    val editor = sh.edit()
                    NoteBaseActivity.mUserData!!.isShowPenMenu = false
                    saveNoteUserData()
                    editor.putInt("guide_show_pen_color", showPenColorNum + 1)
                    // commit writes the counter synchronously, so a quick second tap already sees
                    // it as 1.
                    editor.commit()
                }
            }
            if (!keyEnabled) {
                penColorsPopupWindow!!.dismiss()
            } else {
                // In landscape, the popup sits two pen widths to the right and is raised by its
                // own height so it lines up beside the pen instead of below it.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // fall back to the expected size while the window has not been measured yet
                    var height = penColorsWindow!!.measuredHeight
                    // The threshold of 10 pixels catches the 0 that measuredHeight reports before
                    // any layout. The estimate is the add-color panel height plus two color item
                    // heights plus the custom spacing.
                    if (height < 10) {
                        height = resources.getDimensionPixelSize(R.dimen.custom_add_color_panel_height) +
                                resources.getDimensionPixelSize(R.dimen.color_item_size) * 2 +
                                resources.getDimensionPixelSize(R.dimen.custom_color_space)
                    }
                    penColorsPopupWindow!!.showAsDropDown(penView, penView.width * 2, -height)
                } else {
                    // 去掉顶部与状态栏的间距
                    val nv = penColorsWindow!!.findViewById<View>(R.id.background_layout)
                    // In portrait, the background layout's top margin is zeroed and the popup
                    // drops two pen heights below the icon.
                    val layoutParams = nv.layoutParams
                    if (layoutParams is RelativeLayout.LayoutParams) {
                        layoutParams.topMargin = 0
                        nv.layoutParams = layoutParams
                    }
                    penColorsPopupWindow!!.showAsDropDown(penView, 0, penView.height * 2)
                }
            }
        } else {
            if (penColorsPopupWindow!!.isShowing) {
                penColorsPopupWindow!!.dismiss()
            }
        }
        // Rebuilt from mUserData on every call so colors changed elsewhere show up, and the
        // adapter is then notified.
        customColorItemList.clear()
        NoteBaseActivity.mUserData!!.customColors.forEach {
            val colorItem = ColorItem()
            colorItem.type = 0
            colorItem.color = it
            customColorItemList.add(colorItem)
        }
        // 更新自定义颜色列表
        customColorPickerAdapter!!.notifyDataSetChanged()
        // 初始化select
        if (0 <= pos) {
            // A negative pos skips the selection update, so callers can open the popup without
            // changing the selected pen index.
            setPenColorIndex(this, pos)
        }
    }

    // Re-applies the orientation policy when the system auto-rotate setting changes
    private inner class RotationObserver(handler: Handler?) :
        ContentObserver(handler) {
        /**
         * The activity's resolver is captured at construction, and register and unregister must
         * use the same resolver and observer instance.
         */
        private var mResolver: ContentResolver

        init {
            mResolver = contentResolver
        }

        fun register() {
            val uri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)
            // notifyForDescendants is false, so only a change to the auto-rotate setting's own URI
            // triggers onChange. As an inner class, the observer holds the activity until
            // unregister is called.
            mResolver.registerContentObserver(uri, false, this)
        }

        fun unregister() {
            mResolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Runs for every notification, whichever way the setting changed, and leaves it to
            // enableOrientationSensor to read the current value.
            enableOrientationSensor(this@PadActivity)
        }
    }

    companion object {
        val SD_DIR: String
        val ESD_DIR: String
        var EVENT_FILE_TMP: String

        init {
            // Device models whose name starts with "ES" use /mnt/sdcard for both paths. Every
            // other model uses /mnt/sdcard/external_sd for ESD_DIR and a folder under SYSTEM_PATH
            // for SD_DIR.
            if (Build.MODEL.startsWith("ES")) {
                ESD_DIR = "/mnt/sdcard"
                SD_DIR = ESD_DIR
            } else {
                ESD_DIR = "/mnt/sdcard/external_sd"
                SD_DIR = SYSTEM_PATH + "/SD"
            }
            // Set under SYSTEM_PATH for every model. Unlike the two directories, it is a var and
            // can be reassigned after init.
            EVENT_FILE_TMP = SYSTEM_PATH + "/tmp_sd"
        }
    }
}
