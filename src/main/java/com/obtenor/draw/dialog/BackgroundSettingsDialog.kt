/*
 * Shows a settings dialog for the active drawing panel's page background: preset and custom
 * background colours, a background pattern type with density and line-alpha sliders, the Cornell,
 * top-left lock and orientation toggles, and a row of saved background templates with apply,
 * rename, edit, share and delete actions. onCreate inflates the layout and then calls
 * initBackgroundLayout, which finds every view, builds the adapters from resources, the stored
 * user data and the panel manager's state, and wires all listeners. Most choices go straight to
 * the panel manager and are also written into NoteBaseActivity.mUserData, followed by
 * saveNoteUserData. Colour changes from the colour panel are delayed through a Handler so that a
 * fast drag applies only its last colour.
 */
package com.obtenor.draw.dialog

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.BackgroundModeAdapter
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.file.adapter.TemplateAdapter
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.inList
import com.zhouyou.view.seekbar.SignSeekBar
import app.filepicker.model.FileItem
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Needs an activated panel manager from BaseActivity and a non-null NoteBaseActivity.mUserData
 * when the dialog is created, because initBackgroundLayout dereferences both with !!.
 */
class BackgroundSettingsDialog(activity: PadActivity): AlertDialog(activity, R.style.XDialog) {

    companion object {
        /**
         * Message code for the delayed background-colour update that DialogMessageHandler carries
         * out.
         */
        private const val MSG_SET_BACKGROUND_COLOR = 7
        /**
         * Request code the import button passes to startActivityForResult when it opens the file
         * picker for a template package.
         */
        const val ACTIVITY_IMPORT_TEMPLATE = 88
    }

    private var mainView: View? = null
    /**
     * Shown only when the page is in fixed page mode and not in PDF page mode; disabledSignSeekBar
     * hides it whatever the mode.
     */
    private var cornellLayout: ViewGroup? = null

    private var mAddTemplateLayout: ViewGroup? = null
    private var customBackgroundAddView: View? = null
    private var customBackgroundColorEditLayout: View? = null
    private var backgroundColorPanelView: ColorPanelView? = null
    private var customBackgroundColorListView: RecyclerView? = null
    private var customBackgroundColorBackView: View? = null
    private var customBackgroundColorConfirmView: View? = null
    private var customBackgroundColorText: EditText? = null
    private var customBackgroundColorPreviewView: View? = null
    private var customBackgroundColorPickerAdapter: MeetColorPickerAdapter? = null
    /**
     * Holds one ColorItem per entry of mUserData.customBackgroundColors, in the same order. The
     * long-click delete removes the same index from both lists, so the two must stay aligned.
     */
    private val customBackgroundColorItemList: MutableList<ColorItem> = mutableListOf()

    private var adapterBackground: MeetColorPickerAdapter? = null
    /**
     * Its activePosition is -1 when no pattern is selected, which happens for the empty type and
     * after a template is applied.
     */
    private var backgroundModeAdapter: BackgroundModeAdapter? = null

    /**
     * Owned by this dialog and used only to post MSG_SET_BACKGROUND_COLOR with a delay, so a
     * queued colour can be cancelled before it runs.
     */
    private val mHandle = DialogMessageHandler(this)

    private var mBackgroundColorPicker: RecyclerView? = null
    private var mBgTypeRecyclerView: RecyclerView? = null
    private var mTemplateView: RecyclerView? = null
    private var mTemplateActionView: View? = null

    private var signSeekBar: SignSeekBar? = null
    private var lineAlphaSeekBar: SignSeekBar? = null

    /**
     * Filled by updateTemplates from the panel manager's custom templates; the action buttons read
     * it through templateAdapter.selectIndex.
     */
    val templateList: MutableList<FileItem> = mutableListOf()
    internal var templateAdapter: TemplateAdapter? = null
    /**
     * The template last tapped in the list; the apply button uses it and does nothing while it is
     * null.
     */
    private var currentFileInfo: FileItem? = null
    internal var newTemplate: Boolean = true
    /**
     * Non-null only while the add-template editor is showing; its dismiss listener clears it, and
     * the add button returns early while it is set, so only one such editor opens.
     */
    internal var editorDialog: EditorDialog? = null
    /**
     * Same guard as editorDialog, for the rename editor.
     */
    internal var modifyNameDialog: EditorDialog? = null

    /**
     * Used for saving user data, showing toasts and launching the file picker; each of those calls
     * is skipped while it is null.
     */
    var activity: PadActivity?
    private var panelManager: PanelManager? = null
    /**
     * The panel manager is read once here, so setPanelBackgroundColor always works on the manager
     * that was active when the dialog was built, not on a later one.
     */
    init {
        this.activity = activity
        this.panelManager = BaseActivity.getActivatedPanelManager()
    }

    /**
     * Puts the density and alpha sliders into the state used for the empty pattern and for
     * templates: the Cornell row is hidden and both tracks get the grey line colour. The tracks
     * only change after build() applies the builder.
     */
    private fun disabledSignSeekBar() {
        cornellLayout?.visibility = View.GONE
        signSeekBar!!.isEnabled = false
        val disableColor = ContextCompat.getColor(context, R.color.line_color)
        signSeekBar!!.getConfigBuilder().apply {
            trackColor(disableColor)
            secondTrackColor(disableColor)
        }.build()

        lineAlphaSeekBar?.let {
            it.isEnabled = false
            it.getConfigBuilder().apply {
                trackColor(disableColor)
                secondTrackColor(disableColor)
            }.build()
        }
    }

    /**
     * Undoes disabledSignSeekBar: both sliders are enabled, the second track gets the app colour,
     * the density slider moves to the given progress and the alpha slider and mode adapter take
     * the panel manager's grid-line alpha. If no panel manager is active, nothing changes.
     */
    private fun enabledSignSeekBar(progress: Int) {
        val panelManager: PanelManager? = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            // Same visibility rule as in initBackgroundLayout, because disabledSignSeekBar may
            // have hidden the Cornell row.
            if (panelManager.isFixedPageMode && !panelManager.isPdfPageMode) {
                cornellLayout?.visibility = View.VISIBLE
            } else {
                cornellLayout?.visibility = View.GONE
            }
            signSeekBar!!.isEnabled = true
            val cancelColor = ContextCompat.getColor(context, R.color.line_color)
            val confirmColor = ContextCompat.getColor(context, R.color.app_color)
            signSeekBar!!.apply {
                getConfigBuilder().apply {
                    trackColor(cancelColor)
                    secondTrackColor(confirmColor)
                }.build()
                setProgress(progress.toFloat())
            }

            lineAlphaSeekBar?.let {
                it.isEnabled = true
                it.getConfigBuilder().apply {
                    trackColor(cancelColor)
                    secondTrackColor(confirmColor)
                }.build()
                it.setProgress(panelManager.backgroundGridLineColorAlpha.toFloat())
            }

            backgroundModeAdapter?.alpha = panelManager.backgroundGridLineColorAlpha
        }
    }

    /**
     * Holds the dialog only through a WeakReference, so a message still in the queue does not keep
     * a closed dialog from being collected. Messages that arrive after the dialog is gone are
     * dropped.
     */
    private class DialogMessageHandler(dialog: BackgroundSettingsDialog): Handler() {
        private val dialogRef = WeakReference(dialog)
        override fun handleMessage(msg: Message) {
            val dialog = dialogRef.get()?: return
            when (msg.what) {
                MSG_SET_BACKGROUND_COLOR -> {
                    dialog.setPanelBackgroundColor(msg.arg1)
                }
                else -> {}
            }
        }
    }

    private fun hideSoftInputFromWindow() {
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = mAddTemplateLayout!!.findViewById<View>(R.id.template_name)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Sets the tapped template's file as the page background and redraws it. Then it clears the
     * pattern selection (-1) and disables the sliders, since a template replaces the pattern. It
     * does nothing if no panel manager is active.
     */
    private fun templateAdapterOnclick(fileInfo: FileItem) {
        val pm = BaseActivity.getActivatedPanelManager()
        if (pm != null) {
            pm.setPageBackgroundTemplate(fileInfo.path)
            pm.reDrawBackground()
            pm.drawScreen()

            backgroundModeAdapter!!.activePosition = -1
            backgroundModeAdapter!!.notifyDataSetChanged()

            disabledSignSeekBar()
        }
    }

    /**
     * Must run after setContentView, because every findViewById here expects the inflated layout.
     * It wires the listeners in this order: preset colour grid, custom colour editor and list,
     * Cornell and template visibility, pattern types and sliders, templates and their actions,
     * then the page toggles and the add-template button.
     */
    private fun initBackgroundLayout() {
        val context = context
        val resource = context.resources
        mBackgroundColorPicker = findViewById<View>(R.id.background_color_picker) as RecyclerView
        // Preset colours are laid out five per row.
        mBackgroundColorPicker!!.setLayoutManager(GridLayoutManager(context, 5))

        backgroundColorPanelView = findViewById<View>(R.id.color_panel_view) as ColorPanelView

        mTemplateActionView = findViewById(R.id.action_view)

        val layoutManager = WrapContentLinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        mBgTypeRecyclerView = (findViewById<View>(R.id.bg_type) as RecyclerView).apply {
            this.layoutManager = layoutManager
            // Adds the overscroll bounce to the horizontal list of pattern types.
            OverScrollDecoratorHelper.setUpOverScroll(this, 1)
        }

        mTemplateView = findViewById(R.id.template_list)
        // A grid with one span and horizontal orientation, which lays the templates out in a
        // single scrolling row.
        val templateLayoutManager = WrapContentGridLayoutManager(context, 1)
        templateLayoutManager.orientation = RecyclerView.HORIZONTAL
        mTemplateView!!.setLayoutManager(templateLayoutManager)

        signSeekBar = findViewById(R.id.seek_bar)
        signSeekBar!!.getConfigBuilder().apply {
            // The density slider runs from 20 to 60 in 4 sections, so each step is 10 (20, 30, 40,
            // 50, 60), and it starts at 40. The value is later turned into pixels with
            // Utils.dpiTopixel.
            min(20f)
            max(60f)
            progress(40f)
            sectionCount(4)
            sectionTextPosition(0)
            thumbTextSize(18)
            signTextSize(12)
            sectionTextSize(18)
            sectionTextInterval(2)
            touchToSeek()
        }.build()

        lineAlphaSeekBar = findViewById(R.id.grid_line_alpha)
        lineAlphaSeekBar!!.getConfigBuilder().apply {
            // The grid-line alpha slider runs from 20 to 100 in 4 sections of 20 and starts at
            // 100. On release its value goes to panelManager.backgroundGridLineColorAlpha.
            min(20f)
            max(100f)
            progress(100f)
            sectionCount(4)
            sectionTextPosition(0)
            thumbTextSize(18)
            signTextSize(12)
            sectionTextSize(18)
            sectionTextInterval(2)
            touchToSeek()
        }.build()

        customBackgroundAddView = findViewById(R.id.custom_color_add)
        customBackgroundColorEditLayout = findViewById(R.id.custom_edit_layout)
        customBackgroundColorListView = findViewById(R.id.custom_background_color_list)
        customBackgroundColorBackView = findViewById(R.id.back)
        customBackgroundColorConfirmView = findViewById(R.id.confirm)
        customBackgroundColorText = findViewById(R.id.custom_color_text)
        customBackgroundColorPreviewView = findViewById(R.id.custom_color_preview)

        // Opens the custom colour editor. It hides the add button and the custom list, moves the
        // preset grid off-screen to the left by its own width, and moves the colour panel to x =
        // -1 so the panel takes the grid's place.
        customBackgroundAddView?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                customBackgroundColorEditLayout!!.visibility = View.VISIBLE
                customBackgroundAddView!!.visibility = View.GONE
                customBackgroundColorListView!!.visibility = View.GONE
                // For example, if the grid is 300 px wide, its x becomes -300.
                mBackgroundColorPicker!!.x = -(mBackgroundColorPicker!!.width.toFloat())
                backgroundColorPanelView!!.x = -1f
            }
        })

        // Closes the editor without saving: the views come back, the grid returns to x = 0 and the
        // panel goes back to the right of it, at x equal to the grid's width.
        customBackgroundColorBackView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                customBackgroundColorEditLayout!!.visibility = View.GONE
                customBackgroundAddView!!.visibility = View.VISIBLE
                customBackgroundColorListView!!.visibility = View.VISIBLE
                mBackgroundColorPicker!!.x = 0f
                backgroundColorPanelView!!.x = mBackgroundColorPicker!!.width.toFloat()
            }
        })

        customBackgroundColorText?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The field holds the hex digits without '#'. Color.parseColor accepts 6
                    // digits (RRGGBB) or 8 digits (AARRGGBB). Partial or invalid input throws, and
                    // the exception is only logged, so the preview keeps its last valid colour
                    // while the user is typing.
                    val hexStr = "#${s}"
                    try {
                        val color = Color.parseColor(hexStr)
                        customBackgroundColorPreviewView!!.setBackgroundColor(color)
                        customBackgroundColorPreviewView!!.setBackgroundColor(color or 0xFF000000.toInt())
                    } catch (e: Exception) {
                        XLog.error("parse", e)
                    }
                }
                override fun afterTextChanged(editable: Editable?) {
                }
            })
        }

        // Confirming closes the editor the same way as the back button. Then it saves the typed
        // colour, but only if user data exists and the text parses.
        customBackgroundColorConfirmView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                customBackgroundColorEditLayout!!.visibility = View.GONE
                customBackgroundAddView!!.visibility = View.VISIBLE
                customBackgroundColorListView!!.visibility = View.VISIBLE
                mBackgroundColorPicker!!.x = 0f
                backgroundColorPanelView!!.x = mBackgroundColorPicker!!.width.toFloat()

                if (NoteBaseActivity.mUserData != null && customBackgroundColorText != null) {
                    val hexStr = "#${customBackgroundColorText!!.text}"
                    try {
                        val color = Color.parseColor(hexStr)
                        // The colour is appended both to the stored user data and to the in-memory
                        // item list, which keeps the two lists index-aligned for the long-click
                        // delete.
                        NoteBaseActivity.mUserData?.let { userData ->
                            userData.customBackgroundColors.add(color)
                            customBackgroundColorItemList += ColorItem().apply {
                                type = 0
                                this.color = color
                            }
                            activity?.saveNoteUserData()
                            customBackgroundColorPickerAdapter!!.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        XLog.error("parse", e)
                    }
                }
            }
        })

        // Builds the custom colour items from the stored user data; with no user data the list
        // stays empty.
        customBackgroundColorItemList.clear()
        val userData = NoteBaseActivity.mUserData
        userData?.let { u ->
            u.customBackgroundColors.forEach { color ->
                customBackgroundColorItemList += ColorItem().apply {
                    type = 0
                    this.color = color
                }
            }
        }

        customBackgroundColorListView?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        OverScrollDecoratorHelper.setUpOverScroll(customBackgroundColorListView!!, 1)
        customBackgroundColorPickerAdapter = MeetColorPickerAdapter(context, R.layout.circle_color_item, customBackgroundColorItemList)
        customBackgroundColorListView?.adapter = customBackgroundColorPickerAdapter
        // Tapping a custom colour applies it as the board background. Long-pressing removes it
        // from the list and from the stored user data.
        customBackgroundColorPickerAdapter!!.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
                // Positions outside the list, such as -1 for an unbound holder, are ignored.
                if (!inList(position, customBackgroundColorItemList)) {
                    return
                }

                // The tapped item is marked active before the comparison below, so it is
                // highlighted even when the colour is already applied. For example, 0x80FFFFFF and
                // 0xFFFFFFFF both become 0xFFFFFFFF once OR-ed with 0xFF000000, so they count as
                // equal and the method returns without applying.
                customBackgroundColorPickerAdapter!!.activePosition = position
                val color = customBackgroundColorItemList[position].color
                val pm = BaseActivity.getActivatedPanelManager()!!
                // compare without alpha
                if ((color or 0xFF000000.toInt()) == (pm.backgroundColor or 0xFF000000.toInt())) return

                setPanelBackgroundColor(color)
                backgroundColorPanelView?.setEmpty()
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, position: Int): Boolean {
                if (!inList(position, customBackgroundColorItemList)) {
                    return false
                }

                // The stored colour at the same index is removed only if that index exists there.
                // Saving happens only in that case; the in-memory item is removed either way.
                customBackgroundColorItemList.removeAt(position)
                NoteBaseActivity.mUserData?.let { u ->
                    if (inList(position, u.customBackgroundColors)) {
                        u.customBackgroundColors.removeAt(position)
                        activity?.saveNoteUserData()
                    }
                }

                customBackgroundColorPickerAdapter?.notifyDataSetChanged()
                activity?.showToast(R.string.delete_custom_pen_color)

                return true
            }
        })

        // Rebuilds the same items from user data a second time, after the adapter is attached, and
        // then notifies it so the list shows them.
        customBackgroundColorItemList.clear()
        NoteBaseActivity.mUserData?.let { u ->
            u.customBackgroundColors.forEach { color ->
                customBackgroundColorItemList += ColorItem().apply {
                    type = 0
                    this.color = color
                }
            }
        }
        customBackgroundColorPickerAdapter?.notifyDataSetChanged()

        val panelManager = BaseActivity.getActivatedPanelManager()!!

        val canUseProFeature = panelManager.canUseProFeature()
        val isNoteMode = panelManager.isFixedPageMode

        // Custom templates can be added only with the pro feature, in fixed page mode, outside PDF
        // page mode, and when the panel is not already editing a template.
        if (canUseProFeature && isNoteMode && !panelManager.isPdfPageMode
            && panelManager.workMode != PanelManager.WorkMode.templateEditing) {
            findViewById<View>(R.id.custom_template_layout)?.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.custom_template_layout)?.visibility = View.GONE
        }

        cornellLayout = findViewById(R.id.cornell_layout)
        if (panelManager.isFixedPageMode && !panelManager.isPdfPageMode) {
            cornellLayout?.visibility = View.VISIBLE
        } else {
            cornellLayout?.visibility = View.GONE
        }

        mTemplateActionView!!.visibility = View.GONE
        // Preset colours come from the R.array.background_colors resource; each becomes a
        // ColorItem of type 0, which is the only type the preset click handler applies.
        val colorItemListBackground: MutableList<ColorItem> = mutableListOf()
        val bgColors = resource.getIntArray(R.array.background_colors)
        for (color in bgColors) {
            val colorItem = ColorItem()
            colorItem.type = 0
            colorItem.color = color
            colorItemListBackground += colorItem
        }

        val orientation = panelManager.pageOrientation
        // Pattern types in adapter order. A click uses the position as an index into this array,
        // and the saved value is the chosen type's ordinal.
        val bgType = arrayOf(
            BackgroundType.grid,
            BackgroundType.line,
            BackgroundType.lattice,
            BackgroundType.empty
        )
        val emptyPosition: BackgroundType = BackgroundType.empty
        backgroundModeAdapter = BackgroundModeAdapter(context, bgType)
        mBgTypeRecyclerView!!.adapter = backgroundModeAdapter
        orientation?.let {
            backgroundModeAdapter!!.orientation = it
        }

        val backgroundColor = panelManager.backgroundColor
        // Density stored in user data is the slider value (20 to 60), not pixels.
        val progress = NoteBaseActivity.mUserData!!.backgroundDensity
        val bgMode = panelManager.getBackgroundMode(panelManager.currentPage)
        // The page's stored mode number is compared with the empty type's ordinal. Any other value
        // turns the sliders on at the saved density; the empty type turns them off and clears the
        // selection.
        if (bgMode != emptyPosition.ordinal) {
            enabledSignSeekBar(progress)
        }
        backgroundModeAdapter!!.activePosition = bgMode
        // The stored mode number is used directly as the adapter's active position, unless it is
        // the empty type, which is replaced by -1.
        if (bgMode == emptyPosition.ordinal) {
            backgroundModeAdapter!!.activePosition = -1
            disabledSignSeekBar()
        }

        lineAlphaSeekBar!!.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(seekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
            }

            // Alpha is applied only when the finger is lifted, not on every move. The mode adapter
            // also gets the value so its previews redraw with it.
            override fun getProgressOnActionUp(seekBar: SignSeekBar, progress: Int, progressFloat: Float) {
                panelManager.backgroundGridLineColorAlpha = progress

                backgroundModeAdapter?.let {
                    it.alpha = progress
                    it.notifyDataSetChanged()
                }
            }

            override fun getProgressOnFinally(seekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
            }
        })

        adapterBackground = MeetColorPickerAdapter(context,
            R.layout.circle_color_item, colorItemListBackground)
        mBackgroundColorPicker!!.setAdapter(adapterBackground)
        val pm = panelManager
        // When the panel's colour is not 1, the preset grid is searched for an exact match
        // including alpha. The loop keeps the last matching index, and findPos stays -1 if no
        // preset matches, so no preset is highlighted.
        if (backgroundColor != 1) {
            var findPos = -1
            backgroundModeAdapter!!.bgColor = backgroundColor
            adapterBackground!!.currentColor = backgroundColor
            for (i in colorItemListBackground.indices) {
                val bColor = colorItemListBackground[i].color
                if (backgroundColor == bColor) {
                    findPos = i
                }
            }
            adapterBackground!!.activePosition = findPos
        } else {
            backgroundModeAdapter!!.bgColor = pm.backgroundColor
            adapterBackground!!.currentColor = pm.backgroundColor
        }

        // Applies a preset colour. The exact comparison with boardBackgroundColor makes a tap on
        // the colour already in use do nothing, including keeping its highlight unchanged.
        adapterBackground!!.setOnItemClickListener(object: com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
                if (position < 0) {
                    return
                }
                val colorItem = colorItemListBackground[position]
                val color = colorItem.color
                val backgroundColor = pm.boardBackgroundColor
                if (color == backgroundColor) return
                // Only type 0 items are applied, and all items built above are type 0. The
                // selection still moves for any type.
                if (colorItem.type == 0) {
                    setPanelBackgroundColor(color)
                    backgroundColorPanelView?.setEmpty()
                }
                adapterBackground!!.activePosition = position
                adapterBackground!!.notifyDataSetChanged()
            }
            override fun onItemLongClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                position: Int
            ): Boolean {
                return false
            }

        })

        // While the custom editor is open (add button GONE), panel colours only fill the hex field
        // and are not applied. Otherwise each change cancels the pending message and schedules a
        // new one 100 ms later, so during a drag only the colour held still for 100 ms reaches
        // setPanelBackgroundColor.
        backgroundColorPanelView?.setOnColorChangedListener(object: ColorPanelView.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                if (customBackgroundAddView != null && customBackgroundAddView!!.visibility == View.GONE) {
                    // Alpha is masked off and six lowercase digits are written; for example,
                    // 0xFF1E90FF becomes "1e90ff". This triggers the preview watcher.
                    customBackgroundColorText!!.setText(String.format("%06x", color and 0xffffff), TextView.BufferType.EDITABLE)
                    return
                }
                // debounce color changes from the panel
                mHandle.removeMessages(MSG_SET_BACKGROUND_COLOR)
                val msg = mHandle.obtainMessage(MSG_SET_BACKGROUND_COLOR, color, 0)
                mHandle.sendMessageDelayed(msg, 100)
            }
        })

        // Selecting a pattern type saves it to user data and applies it together with the current
        // preset colour and the density from the slider, converted to pixels. The empty type
        // disables the sliders first.
        backgroundModeAdapter!!.onItemClickListener = (object : BackgroundModeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
                // Positions outside the four-entry array are ignored.
                if (position < 0 || position >= bgType.size) return
                val mode = bgType[position]
                var progress = signSeekBar!!.progress
                if (mode == BackgroundType.empty) {
                    disabledSignSeekBar()
                } else {
                    enabledSignSeekBar(progress)
                }
                NoteBaseActivity.mUserData!!.backgroundMode = mode.ordinal
                NoteBaseActivity.mUserData!!.backgroundItemPosition = position
                activity?.saveNoteUserData()
                pm.setBackgroundColor(
                    adapterBackground!!.currentColor,
                    mode.ordinal,
                    Utils.dpiTopixel(context, progress),
                    true,
                    true,
                    false
                )
                // The tapped position becomes the active one, including for the empty type, which
                // the initial setup shows as -1.
                backgroundModeAdapter!!.activePosition = position;
                backgroundModeAdapter!!.notifyDataSetChanged()
            }

        })

        // The template list must be filled before the adapter is created over it, because the
        // adapter is given the same list instance.
        updateTemplates()
        templateAdapter = TemplateAdapter(context, templateList, pm)
        mTemplateView!!.adapter = templateAdapter
        // Tapping a template only remembers it and shows the action bar; nothing is applied until
        // the apply button is pressed.
        templateAdapter!!.setOnItemClickListener(object: TemplateAdapter.OnItemClickListener {
            override fun onItemClick(fileInfo: FileItem) {
                mTemplateActionView!!.visibility = View.VISIBLE
                currentFileInfo = fileInfo
            }

            override fun onLongItemClick(fileInfo: FileItem) {
            }
        })
        mTemplateActionView!!.findViewById<View>(R.id.apply).setOnClickListener {
            if (currentFileInfo != null) {
                templateAdapterOnclick(currentFileInfo!!)
            }
        }

        // Renames the selected template through an editor dialog. Empty input is ignored, and the
        // name is changed only if the selected index is below the list size and the file still
        // exists.
        mTemplateActionView!!.findViewById<View>(R.id.change_name).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (modifyNameDialog != null) {
                    return
                }
                modifyNameDialog = EditorDialog(context)
                modifyNameDialog?.let { d ->
                    d.editorHint = R.string.template_name
                    d.messageResource = R.string.change_template_name
                    d.onEditorDoneListener = (object : EditorDialog.OnEditorDoneListener {
                        override fun onDone(empty: Boolean, input: String) {
                            if (empty) {
                                return
                            }
                            val index = templateAdapter!!.selectIndex
                            if (templateList.size > index) {
                                val path = templateList[index].path
                                if (File(path).exists()) {
                                    panelManager.setTemplateName(path, input)
                                    templateAdapter!!.notifyItemChanged(index)
                                }
                            }
                        }
                    })
                    d.setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(di: DialogInterface?) {
                            modifyNameDialog = null
                        }
                    })
                    d.show()
                }
            }
        })

        // Opens the selected template for editing. The note path is saved to user data first, the
        // result is reported by a toast, and the dialog always closes afterwards, even when the
        // index is invalid or an exception occurs.
        mTemplateActionView!!.findViewById<View>(R.id.edit).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val index = templateAdapter!!.selectIndex
                // A negative index (no selection) or one past the end of the list counts as a
                // failure to open.
                if (index < 0 || templateList.size <= index) {
                    activity?.showOpenNoteFailed()
                    return
                }
                NoteBaseActivity.mUserData!!.path = pm.notePath
                activity?.saveNoteUserData()
                val path = templateList[index].path
                val name = pm.getTemplateName(path)
                try {
                    val success = pm.enterTemplateEditingMode(false, path, name)
                    if (!success) {
                        activity?.showOpenNoteFailed()
                    } else {
                        activity?.showToast(R.string.enter_edit_template)
                    }
                } catch (e: Exception) {
                    activity?.showOpenNoteFailed()
                    XLog.error("edit templatte: $path", e)
                }
                dismiss()
            }
        })

        // Shares the selected template's file as a one-item list. A missing file does nothing,
        // while an index past the end shows a failure toast.
        mTemplateActionView!!.findViewById<View>(R.id.share).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val index = templateAdapter!!.selectIndex
                if (templateList.size > index) {
                    val path = templateList[index].path
                    if (File(path).exists()) {
                        NoteBaseActivity.shareFile(context, Collections.singletonList(path))
                    }
                } else {
                    activity?.showToast(R.string.failed)
                }
            }

        })

        // Deletes the selected template file and its list entry. It then clears the selection and
        // hides the action bar; a missing file or an index past the end only shows the failure
        // toast.
        mTemplateActionView!!.findViewById<View>(R.id.delete).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val index = templateAdapter!!.selectIndex
                if (templateList.size > index) {
                    val path = templateList[index].path
                    if (File(path).exists()) {
                        PanelManager.deleteNoteOnly(path)
                        templateList.removeAt(templateAdapter!!.selectIndex)
                        templateAdapter!!.selectIndex = -1
                        templateAdapter!!.setShowSelectView(false)
                        templateAdapter!!.notifyDataSetChanged()
                        mTemplateActionView!!.visibility = View.GONE

                    } else {
                        activity?.showToast(R.string.failed_to_delete)
                    }
                } else {
                    activity?.showToast(R.string.failed_to_delete)
                }
            }
        })

        // Leaves template selection without changing anything: hides the action bar and clears the
        // selected index and the selection marks.
        mTemplateActionView!!.findViewById<View>(R.id.cancel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                mTemplateActionView!!.visibility = View.GONE
                templateAdapter!!.setShowSelectView(false)
                templateAdapter!!.selectIndex = -1
                templateAdapter!!.notifyDataSetChanged()
            }
        })

        // The density is applied only when the finger is lifted. The mode comes from the current
        // page's background mode rather than from the adapter, and the update is skipped if there
        // is no current page or the mode is outside 0 to 3.
        signSeekBar!!.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(seekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
            }

            override fun getProgressOnActionUp(seekBar: SignSeekBar, progress: Int, progressFloat: Float) {
                val currentPage = panelManager.currentPage?: return
                val ordinal = currentPage.pageInfoCopy.backgroundMode
                if (ordinal < 0 || ordinal >= bgType.size) return
                // The slider value, for example 40, is converted to pixels for the panel, while
                // the raw 40 is what goes into user data.
                val size = Utils.dpiTopixel(context, progress)
                NoteBaseActivity.mUserData!!.backgroundMode = ordinal
                NoteBaseActivity.mUserData!!.backgroundDensity = progress
                NoteBaseActivity.mUserData!!.backgroundItemPosition = ordinal
                activity?.saveNoteUserData()
                panelManager.setBackgroundColor(
                    adapterBackground!!.currentColor,
                    ordinal,
                    size,
                    true,
                    true,
                    false
                )

                backgroundModeAdapter!!.notifyDataSetChanged()
            }

            override fun getProgressOnFinally(
                seekBar: SignSeekBar,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }

        })

        // The Cornell button shows as activated when the panel's background assist is Cornell; the
        // whole row toggles it.
        val cornell = findViewById<ImageView>(R.id.cornell)!!
        cornell.isActivated = (panelManager.backgroundAssist == BackgroundAssist.cornell)
        if (cornellLayout == null) {
            cornellLayout = findViewById(R.id.cornell_layout)
        }
        if (panelManager.isFixedPageMode) {
            cornellLayout?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val activated = cornell.isActivated
                    cornell.isActivated = !activated

                    // The state before the toggle decides the new assist: activated switches it to
                    // nothing, not activated switches it to Cornell. The background is redrawn
                    // each time.
                    if (activated) {
                        panelManager.backgroundAssist = BackgroundAssist.nothing
                    } else {
                        panelManager.backgroundAssist = BackgroundAssist.cornell
                    }
                    panelManager.reDrawBackground()
                    panelManager.drawScreen()
                }
            })
        } else {
            cornellLayout?.visibility = View.GONE
        }

        val lockLeftTop = findViewById<ImageView>(R.id.lock_page_left_top)!!
        lockLeftTop.isActivated = panelManager.isPageLockedLeftTop
        val lockLeftTopLayout = findViewById<ViewGroup>(R.id.lock_page_top_left_layout)!!

        // Locking to the top-left is offered only when the page is not in fixed page mode;
        // otherwise the row is hidden.
        if (!panelManager.isFixedPageMode) {
            lockLeftTop.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val activated = lockLeftTop.isActivated
                    lockLeftTop.isActivated = !activated
                    panelManager.setPageLockedLeftTop(!activated)
                    // A zero offset is applied right after the lock changes, so the current view
                    // is positioned again under the new setting before redrawing.
                    panelManager.offsetRelative(0f, 0f)
                    panelManager.reDrawBackground()
                    panelManager.reDraw()
                }
            })
        } else {
            lockLeftTopLayout.visibility = View.GONE
        }

        val pageOrientation = findViewById<ImageView>(R.id.page_orientation)!!
        pageOrientation.isActivated =
            (panelManager.pageOrientation == NoteInfo.PageOrientation.landscape)

        val pageOrientationLayout = findViewById<ViewGroup>(R.id.page_orientation_layout)!!
        if (panelManager.isFixedPageMode) {
            // Switches the page between portrait and landscape. The pattern list is then rebuilt,
            // and the page is redrawn on a background thread.
            pageOrientationLayout.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val activated = pageOrientation.isActivated
                    pageOrientation.isActivated = !activated

                    if (panelManager.pageOrientation == NoteInfo.PageOrientation.landscape) {
                        panelManager.pageOrientation = NoteInfo.PageOrientation.portrait
                    } else {
                        panelManager.pageOrientation = NoteInfo.PageOrientation.landscape
                    }

                    // Detaching and reattaching the adapter makes the list bind all its items
                    // again with the new orientation. If the orientation is null, the list stays
                    // without an adapter.
                    mBgTypeRecyclerView!!.adapter = null
                    val orientation = panelManager.pageOrientation
                    if (orientation != null) {
                        backgroundModeAdapter!!.orientation = orientation
                        mBgTypeRecyclerView!!.adapter = backgroundModeAdapter
                        backgroundModeAdapter!!.notifyDataSetChanged()
                    }
                    Utils.runInNewThread {
                        panelManager.reDraw()
                    }
                }
            })
        } else {
            pageOrientationLayout.visibility = View.GONE
        }

        /* add template */
        val addTemplateView = findViewById<View>(R.id.add_template)
        // Adds a template. A non-empty name starts template creation and closes this dialog; the
        // middle button instead closes the editor and opens the file picker with
        // ACTIVITY_IMPORT_TEMPLATE.
        if (addTemplateView != null) {
            addTemplateView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Returns while an add editor is already showing, so a second tap does not
                    // open another.
                    if (editorDialog != null) {
                        return
                    }
                    newTemplate = true
                    editorDialog = EditorDialog(context)
                    editorDialog?.let { d ->
                        d.editorHint = R.string.template_name
                        d.messageResource = R.string.add_template
                        d.onEditorDoneListener = (object : EditorDialog.OnEditorDoneListener {
                            override fun onDone(empty: Boolean, input: String) {
                                if (!empty) {
                                    enterCreateTemplate(input)
                                    dismiss()
                                }
                            }
                        })
                        d.setOnDismissListener(object: DialogInterface.OnDismissListener {
                            override fun onDismiss(dialog: DialogInterface?) {
                                editorDialog = null
                            }
                        })

                        d.show()
                        d.showMidButton(R.string.import_str, object : View.OnClickListener {
                            override fun onClick(p0: View?) {
                                d.dismiss()
                                val intent = Intent()
                                intent.component = ComponentName(activity!!, MobileFileSelectActivity::class.java)
                                intent.putExtra("select_items", 64)
                                activity?.startActivityForResult(intent, ACTIVITY_IMPORT_TEMPLATE)
                            }
                        })
                    }
                }
            })
        }

    }

    /**
     * Enters template editing for a new template with the given name, closing this dialog on
     * success. Failures and exceptions show the open-failed message, and nothing happens if no
     * panel manager is active.
     */
    fun enterCreateTemplate(name: String) {
        try {
            val item = BaseActivity.getActivatedPanelManager()
            if (item == null) {
                return
            }

            // The current note's path is saved to user data before the panel switches to the
            // template.
            NoteBaseActivity.mUserData!!.path = item.notePath
            activity?.saveNoteUserData()
            val success = item.enterTemplateEditingMode(true, null, name)
            if (success) {
                dismiss()
                activity?.showToast(R.string.enter_edit_template)
            } else {
                activity?.showOpenNoteFailed()
            }
        } catch (e: Exception) {
            XLog.error("enter create template", e)
            activity?.showOpenNoteFailed()
        }
    }

    /**
     * Rebuilds templateList from the active panel manager's custom templates; it is left empty if
     * no manager is active. Entries that are null or have no template name are skipped.
     */
    private fun updateTemplates() {
        templateList.clear()
        val pm = BaseActivity.getActivatedPanelManager()
        if (pm != null) {
            val templates = pm.customBackgroundTemplate
            for (template in templates) {
                if (template == null || pm.getTemplateName(template) == null) {
                    continue
                }
                templateList += FileItem().let {
                    it.path = template
                    it.name = pm.getTemplateName(template)
                    it.type = 7
                    // File.lastModified returns 0 for a file that does not exist.
                    it.time = File(template).lastModified()
                    it
                }
            }
        }
    }

    /**
     * Unpacks the given package into the template directory on the calling thread, then reloads
     * and shows the list on the UI thread.
     */
    fun importTemplate(path: String) {
        XLog.dbg("import template: $path")
        FileUtils.unpackageNotes(path, PanelManager.TEMPLATE_DIR)
        Utils.runInUIThread {
            updateTemplates()
            templateAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Sets up the window, inflates the layout and then calls initBackgroundLayout, which needs the
     * views to exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its content has no view that takes text
        // input. Clearing both flags lets the hex colour field show the soft keyboard.
        window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )

        setContentView(R.layout.background_settings_layout)
        setCanceledOnTouchOutside(true)

        mainView = findViewById(R.id.content_view)
        // Touching the root view outside the content closes the dialog.
        findViewById<View>(R.id.root)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        val context = context
        val resource = context.resources
        val config = resource.configuration
        // In landscape the content's LinearLayout weight is set to 3.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val layoutParam = mainView!!.layoutParams as LinearLayout.LayoutParams
            layoutParam.weight = 3f
            mainView?.layoutParams = layoutParam
        }

        initBackgroundLayout()
    }

    /**
     * Applies a colour to the board, stores it in user data and saves it, then gives it to the
     * pattern, preset and custom adapters so their highlights and previews match. It is called
     * both directly by the colour lists and through the delayed handler. It requires
     * NoteBaseActivity.mUserData to be non-null.
     */
    fun setPanelBackgroundColor(color: Int) {
        // Uses the panel manager captured when the dialog was built; if that was null, the board
        // is left unchanged while the user data and adapters are still updated.
        panelManager?.setBoardBackgroundColor(color, true, true)
        NoteBaseActivity.mUserData!!.backgroundColor = color
        activity?.saveNoteUserData()
        panelManager?.reDraw()
        backgroundModeAdapter!!.bgColor = color
        backgroundModeAdapter!!.notifyDataSetChanged()
        adapterBackground?.apply {
            currentColor = color
            notifyDataSetChanged()
        }

        customBackgroundColorPickerAdapter?.apply {
            currentColor = color
            notifyDataSetChanged()
        }
    }
}
