package com.obtenor.draw

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.utils.FileUtil
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.inList
import com.warkiz.widget.IndicatorSeekBar

import app.filepicker.model.FileItem
import io.reactivex.functions.Consumer as c

import java.io.File
import java.util.ArrayList

fun initShapePenColorPicker(activity: PadActivity, currentView: SvgView) {
    val inflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val contentView = inflater.inflate(R.layout.shape_pen_settings, null) as ViewGroup
    var mPopupDrawWidget = PopupWindow(contentView, -2, -2, false).apply {
        setOutsideTouchable(true)
        setFocusable(true)
        setTouchable(true)
        setInputMethodMode(1)
        softInputMode = 36
    }
    contentView.setClickable(true)

    contentView.findViewById<RecyclerView>(R.id.color_picker)?.apply {
        layoutManager = GridLayoutManager(activity, 4)
    }

    val colors: IntArray = activity.resources.getIntArray(R.array.pen_colors)
    val colorItem: MutableList<ColorItem> =
        ArrayList()
    colors.forEach { color ->
        colorItem.add(ColorItem().apply { type = 0; this.color = color })
    }
    val colorPickerAdapter: com.zhy.adapter.recyclerview.MultiItemTypeAdapter<ColorItem> =
        MeetColorPickerAdapter(activity, R.layout.circle_color_item, colorItem)
    val colorPickerList: RecyclerView = contentView.findViewById(R.id.color_picker)
    colorPickerList.layoutManager = GridLayoutManager(activity, 4)
    colorPickerList.adapter = colorPickerAdapter

    val customColorItems: MutableList<ColorItem> =
        ArrayList()
    NoteBaseActivity.mUserData!!.customColors.forEach {
        customColorItems.add(ColorItem().apply {
            type = 0

            color = it
        })
    }

    contentView.findViewById<ColorPanelView>(R.id.pen_color_panel_view)
        .setOnColorChangedListener(object : ColorPanelView.OnColorChangedListener {
            override fun onColorChanged(color: Int) {
                // The color is applied to every panel manager so all panels share one pen color.
                BaseActivity.getPanelManagers().forEach {
                    it.setPenColor(color, false)
                }
                setPenWidthColor(activity, activity.getShapePenView()!!, color)
            }
        })

    colorPickerAdapter.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
        override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Positions outside the list are ignored instead of indexing past its end.
            if (!position.inList(colorItem)) {
                return
            }
            val item = colorItem[position]
            // Only type 0 items change the pen, and every item built above is type 0.
            if (item.type == 0) {
                val color = item.color
                BaseActivity.getPanelManagers().forEach {
                    it.setPenColor(color, false)
                }
                setPenWidthColor(activity, activity.getShapePenView()!!, color)
            }
        }

        override fun onItemLongClick(
            view: View,
            viewHolder: RecyclerView.ViewHolder,
            position: Int
        ): Boolean {
            return false
        }
    })

    var customColorPickerAdapter = MeetColorPickerAdapter(
        activity, R.layout.circle_color_item, customColorItems
    )

    contentView.findViewById<RecyclerView>(R.id.custom_color_list).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(this, 1)
        adapter = customColorPickerAdapter
    }

    customColorPickerAdapter.setOnItemClickListener(object : com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener {
        override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (!position.inList(customColorItems)) {
                return
            }
            // The selection is marked before the color check, so the highlight follows the tap
            // even when the pen color does not change.
            customColorPickerAdapter.setActivePosition(position)
            val color = customColorItems[position].color
            // Same color as the current pen, ignoring alpha
            if ((BaseActivity.getActivatedPanelManager()!!.penColor or 0xFF000000.toInt()) == (color or 0xFF000000.toInt())) {
                return
            }
            BaseActivity.getPanelManagers().forEach {
                it.setPenColor(color, false)
            }
            setPenWidthColor(activity, activity.getShapePenView()!!, color)
        }

        override fun onItemLongClick(
            view: View,
            viewHolder: RecyclerView.ViewHolder,
            position: Int
        ): Boolean {
            return true
        }
    })

    mPopupDrawWidget.contentView.findViewById<IndicatorSeekBar>(R.id.pen_width_seekbar).apply {
        BaseActivity.getActivatedPanelManager()?.let {
            // The seek bar starts at the active panel's width, converted from pixels. The listener
            // is attached afterwards, so this initial value is never written back to the panels.
            setProgress(activity.pixelToPenWidth(it.penWidth))
        }
        setOnSeekChangeListener(object : IndicatorSeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: IndicatorSeekBar,
                progress: Int,
                progressFloat: Float,
                fromUserTouch: Boolean
            ) {
                // Only touch changes alter the width. Every panel manager gets the same converted
                // pixel width.
                if (fromUserTouch) {
                    setPenWidthStrokeWidth(activity, activity.getShapePenView()!!, progressFloat)
                    BaseActivity.getPanelManagers().forEach {
                        it.penWidth = activity.penWidthToPixel(progressFloat)
                    }
                }
            }

            override fun onSectionChanged(
                seekBar: IndicatorSeekBar,
                thumbPosOnTick: Int,
                textBelowTick: String,
                fromUserTouch: Boolean
            ) {
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar, thumbPosOnTick: Int) {
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                // The width is saved once, when the drag ends, not on every progress step.
                activity.savePenWidthViewSize(activity.getShapePenView()!!, seekBar.progressFloat)
            }
        })
    }

    if (activity.getResources().getConfiguration().orientation == 2) {
        // measuredHeight stays 0 until the popup has been measured, so any value under 10 falls
        // back to the summed dimensions: the add-color panel, two rows of color items and the
        // spacing. For example, 40 + 2 × 32 + 8 = 112 px.
        var height = mPopupDrawWidget.contentView.measuredHeight
        if (height < 10) {
            height = (activity.getResources()
                .getDimensionPixelSize(R.dimen.custom_add_color_panel_height)
                    + activity.getResources()
                .getDimensionPixelSize(R.dimen.color_item_size) * 2
                    + activity.getResources()
                .getDimensionPixelSize(R.dimen.custom_color_space))
        }
        // The negative y offset lifts the popup by its own height from the anchor's bottom edge,
        // and the x offset moves it two anchor widths to the right.
        mPopupDrawWidget.showAsDropDown(currentView, currentView.width * 2, -height)
    } else {
        val mask: View = mPopupDrawWidget.contentView.findViewById(R.id.background_layout)
        val lp = mask.layoutParams
        if (lp is RelativeLayout.LayoutParams) {
            lp.topMargin = 0
            mask.layoutParams = lp
        }
        mPopupDrawWidget.showAsDropDown(currentView, 0, currentView.height * 2)
    }
}

fun initShrinkTool(activity: PadActivity) {
    val toolShrink: ImageView? = activity.findViewById<SvgView>(R.id.tool_shrink)
    if (toolShrink != null) {
        toolShrink.setOnClickListener(View.OnClickListener { v ->
            val nUserData = NoteBaseActivity.mUserData
            if (nUserData != null) {
                // The toggle is saved before the toolbar is redrawn, so the stored state matches
                // what is shown.
                nUserData.isHideToolBar = !nUserData.isHideToolBar
                activity.saveNoteUserData()
                updateShrinkTools(activity)
            }
        })
        val cButtonMoreAddPage = activity.findViewById<View>(R.id.add_page2)
        cButtonMoreAddPage.setOnClickListener(View.OnClickListener { v -> onAddPage(activity, v) })
        cButtonMoreAddPage.setOnLongClickListener(View.OnLongClickListener { v ->
            return@OnLongClickListener onLongAddPage(activity, v)
        })
    }
}

fun insertImage(activity: PadActivity) {
    val photoPickerIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // The menu is closed before the picker opens. Request code 1 must match the one this activity
    // checks in its result handler.
    activity.getMoreWindow()!!.dismiss()
    try {
        val intent = Intent()
        intent.component = ComponentName(activity, MobileFileSelectActivity::class.java)
        intent.putExtra("select_type", 1)
        activity.startActivityForResult(intent, 1)
    } catch (e: Exception) {
        XLog.error("Cannot get images: " + Utils.getStackTrace(e))
    }
}

fun insertNote(activity: PadActivity, justOpenFile: Boolean) {
    val intent = activity.getIntent()
    val action = intent.action
    BaseActivity.getActivatedPanelManager()?.let {
        XLog.info("start action :$action")
        // Only the DRAW action restores a note. The action is then cleared so a later call does
        // not restore it again.
        if ("obtenor.intent.action.DRAW" == action) {
            val imgPath = intent.getStringExtra("bg_path")
            val colLightMode = intent.getBooleanExtra("check", false)
            XLog.dbg("image path:$imgPath")
            restoreNewNote(activity, imgPath, justOpenFile)
            it.reDraw()
            intent.action = ""
        }
        // bg_path is cleared whenever a panel is active, even if the action did not match.
        intent.putExtra("bg_path", "")
    }
}

fun loadNoteFile(activity: PadActivity) {
    if (BaseActivity.getPanelManagers().size == 0) {
        return
    }
    val activatedPanelManager = BaseActivity.getActivatedPanelManager()
    // The automatic load applies only with exactly one panel.
    if (BaseActivity.getPanelManagers().size == 1 && activatedPanelManager != null) {
        // A panel that already shows a valid note with a page is left alone.
        if (PanelManager.isNotePath(activatedPanelManager.notePath)
            && activatedPanelManager.currentPage != null
        ) {
            return
        }
        val noteDir = File(PanelManager.NOTE_FILE_DIR)
        // A file sitting at the note folder path blocks every note lookup, so the user is told and
        // nothing loads.
        if (noteDir.isFile) {
            activity.showToast(R.string.note_path_is_file)
            return
        }
        // The last used note path takes priority. After that, the first note file in the folder
        // that restores wins, and a new note is created only if none does.
        val notePath = NoteBaseActivity.mUserData!!.path
        if (File(notePath).exists()) {
            restoreNote(
                activity,
                activatedPanelManager,
                notePath
            )
            return
        }
        if (noteDir.exists() && noteDir.isDirectory) {
            val files = noteDir.listFiles()
            if (files.size != 0) {
                for (file in files) {
                    if (PanelManager.isNoteFile(file)) {
                        val note = file.absolutePath
                        if (activatedPanelManager.restoreNote(note)) {
                            return
                        }
                    }
                }
            }
        }
        createNewNote(activity)
    }
}

fun loadViewFile(activity: PadActivity) {
    var path: String?
    activity.closeSideMenu()
    val intent = activity.intent
    if (intent.action == NoteConstants.INTENT_ACTION_OPEN_NOTE) {
        val split = intent.getStringExtra("noteSplit")
        // Only "start" or "end" opens a split window. Either value returns here even when no path
        // was supplied.
        if (split != null && (split == "start" || split == "end")) {
            val notePath = intent.getStringExtra(NoteConstants.NOTE_PATH)
            if (notePath != null) {
                openNoteInSplitWindow(activity, notePath, split == "start")
            }
            return
        }
    }
    // ACTION_VIEW carries the file in the data URI. Any other action, such as a share, carries it
    // in EXTRA_STREAM.
    val uri: Uri? = if (intent.action == Intent.ACTION_VIEW) {
        intent.data
    } else {
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    }
    var filePath = FileUtil.getFilePath(uri, activity, intent.type)
    XLog.dbg("action #### : " + intent.action)
    // For the explicit open-note actions, the path in the extra replaces whatever the URI resolved
    // to.
    if (intent.action == NoteConstants.INTENT_ACTION_OPEN_NOTE ||
        intent.action == "com.britefen.open_note"
    ) {
        filePath = intent.getStringExtra(NoteConstants.NOTE_PATH)
    }
    XLog.dbg("path: $filePath")
    // The action is cleared once it has been read, so handling the same intent again does not
    // reopen the file.
    intent.action = ""
    if (filePath == null || filePath == "") {
        openFileMessageDialog(activity, R.string.cannot_open_reason)
        return
    }
    val manager = BaseActivity.getActivatedPanelManager()
    if (manager != null) {
        if (Utils.isPdf(filePath)) {
            // The open note is saved before the import replaces it. The import itself runs off the
            // UI thread.
            if (manager.notePath.length > 0) {
                manager.saveNote()
            }
            activity.showLoading()
            Utils.runInNewThread(object : c<Any?> {
                @Throws(Exception::class)
                override fun accept(o: Any?) {
                    var toPath = PanelManager.NOTE_FILE_DIR
                    // The PDF is imported beside the current note when that folder exists or can
                    // be created. Otherwise it goes to the default note folder.
                    if (manager.notePath != null && manager.notePath.length != 0) {
                        val noteDir = FileUtils.getParentPath(manager.notePath)
                        val file = File(noteDir)
                        if (file.exists() || file.mkdirs()) {
                            toPath = noteDir
                        }
                    }
                    val note =
                        manager.importPdf(
                            filePath,
                            toPath, true
                        )
                    if (PanelManager.isNotePath(note)) {
                        restoreNote(
                            activity,
                            BaseActivity.getActivatedPanelManager(),
                            note
                        )
                    }
                    activity.dismissLoading()
                }
            })
        } else if (Utils.isImageFile(filePath)) {
            setPanelMode(activity, 3)
            // An image needs an open note. When there is none, a new note is created first, and
            // the image is inserted only if that succeeds.
            if (manager.notePath == null || manager.notePath == "") {
                if (newNote(activity, filePath)) {
                    manager.insertImage(filePath, true, true)
                }
            } else {
                manager.insertImage(filePath, true, true)
            }
        } else if (PanelManager.isNotePackage(filePath)) {
            var toPath: String = PanelManager.NOTE_FILE_DIR
            // The package is unpacked next to the current note when one is open.
            if (PanelManager.isNotePath(manager.notePath)) {
                toPath = FileUtils.getParentPath(manager.notePath)
            }
            path = activity.importNotePackage(manager, filePath, toPath)
            if (path != null) {
                // The note list is refreshed on the UI thread because the adapter belongs to the
                // views.
                Utils.runInUIThread { activity.notePageAdapater?.updateNoteFiles() }
                restoreNote(activity, manager, path)
            }
        } else if (PanelManager.isNotePath(filePath)) {
            setPanelMode(activity, 0)
            activity.fileName = File(filePath).name
            activity.fileInfo = FileItem()
            activity.fileInfo!!.setPath(filePath)
            activity.fileInfo!!.setName(activity.fileName)
            activity.fileInfo!!.setType(7)
            restoreNote(activity, manager, filePath)
        } else {
            openFileMessageDialog(activity, R.string.format_is_not_supported)
        }
        // The received-file cleanup runs one second later, whichever branch handled the file.
        Utils.runInNewThread(1000, LastReceiveFileDeleter)
    }
}

fun newNote(activity: PadActivity, filePath: String): Boolean {
    val activatedPanelManager = BaseActivity.getActivatedPanelManager()
    if (activatedPanelManager != null) {
        try {
            activity.showLoading()
            // The restored flag is reset so the restore below can set it again for the new note.
            activity.isNoteRestored = false
            val noteInfo = activatedPanelManager.newNote(
                NoteInfo.NoteType.infinite,
                filePath, null, true
            )
            if (PanelManager.isNotePath(noteInfo.notePath)) {
                Thread.sleep(10)
                restoreNote(
                    activity,
                    activatedPanelManager,
                    noteInfo.notePath
                )
                return false
            }
            return false
        } catch (e: Exception) {
            XLog.error("save note", e)
            return false
        } finally {
            // Loading is dismissed on every path, including failures.
            activity.dismissLoading()
        }
    }
    return false
}
