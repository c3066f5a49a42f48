/*
 * Builds the note screen's export menu and its two export dialogs, for pictures and for PDF, and
 * watches the system auto-rotate setting. The menu popup is inflated once and placed under its
 * toolbar button. Its entries open the picture or PDF dialog, share a QR code, or save and share
 * the note file. Each dialog fills in a default folder and the note's name, reads a page choice of
 * all, current or a typed range, and passes zero-based page indices to the save routines. The
 * shared root view `mRoot` anchors every popup and must be set before any of these run.
 */
package com.obtenor.board

import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RadioGroup
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.file.activity.DirectionSelectorActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Popups are shown through `mRoot.post`, so they appear only after the root view has been attached
 * and laid out.
 */
class PadActivity : NoteBaseActivity() {
    private var exportButton: View? = null
    private var shareQrButton: View? = null
    private var exportImageButton: View? = null
    private var exportPdfButton: View? = null
    private var exportMenu: View? = null
    /**
     * Every popup here is shown against this view, and the `!!` uses throw if it is still null
     * when a dialog or the menu opens.
     */
    var mRoot: ViewGroup? = null
    private var exportWindow: PopupWindow? = null

    /**
     * When set, this is hidden each time the export menu opens, so the pen width control and the
     * menu never show together.
     */
    private var mPenWidthSeekBarLayout: View? = null
    private var mPdfName: EditText? = null
    private var mPdfPath: EditText? = null

    private var mJpgName: EditText? = null
    private var mJpgPath: EditText? = null

    private var pdfPath: String? = null

    private var exportPdfButtonWindow: PopupWindow? = null
    private var exportImageButtonWindow: PopupWindow? = null

    /**
     * This is read again from the display metrics on each tap of the export button, so rotation
     * changes are picked up.
     */
    private var widthPixels: Int = 0

    /**
     * Observes the auto-rotate system setting and re-applies the activity's orientation handling
     * whenever the user toggles it.
     */
    private inner class SettingsObserver internal constructor(handler: Handler?) :
        ContentObserver(handler) {
        private var resolver: ContentResolver = this@PadActivity.contentResolver

        fun register() {
            // Passing false for descendants limits notifications to this exact setting URI. The
            // resolver holds the observer until `unregister` is called.
            resolver.registerContentObserver(
                Settings.System.getUriFor("accelerometer_rotation"),
                false,
                this
            )
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // This runs on the handler given to the constructor, or on a binder thread if that
            // handler is null.
            enableOrientationSensor(this@PadActivity)
        }
    }

    /**
     * Opens the picture export dialog for the active panel and does nothing when no panel is
     * active. A new popup and a new set of listeners are created on every call.
     */
    private fun initExportJpg() {
        val panelManager = getActivatedPanelManager() ?: return
        val inflate: LayoutInflater = this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val menu: ViewGroup = inflate.inflate(R.layout.mobile_exprot_jpg_layout, null) as ViewGroup
        exportImageButtonWindow = PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        // 设置window可触
        exportImageButtonWindow?.isOutsideTouchable = true
        exportImageButtonWindow?.isFocusable = true
        exportImageButtonWindow?.isTouchable = true
        // 需要设置一下此参数，点击外边可消失
        exportImageButtonWindow?.setBackgroundDrawable(ColorDrawable(0))
        //设置非模态
        setPopupWindowTouchModal(exportImageButtonWindow, false)
        // The show is deferred to the next UI pass, and any failure to attach the window is
        // swallowed, so the dialog simply does not appear.
        mRoot!!.post {
            try {
                exportImageButtonWindow!!.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
            } catch (ignore: Exception) {
            }
        }

        mJpgPath = menu.findViewById(R.id.file_path)
        mJpgName = menu.findViewById(R.id.save_file_name)
        // The default folder is shown as the localized inner storage label followed by
        // `/note/picture`.
        mJpgPath!!.setText(
            "${resources.getText(R.string.inner_storage)}/note/picture"
        )
        val time = System.currentTimeMillis()
        val d = Date(time)
        val t = SimpleDateFormat("k-mm_s").format(d)

        // These shared filters limit which characters can be typed into the file name.
        mJpgName?.filters = NoteBaseActivity.fileNameInputFilters
        mJpgName!!.setText(panelManager.noteName)
        menu.findViewById<View>(R.id.file_path_select).setOnClickListener {
            val intent = Intent()
            intent.component = ComponentName(
                this@PadActivity,
                DirectionSelectorActivity::class.java
            )
            // Request code 5 marks a folder picked for picture export, which keeps it apart from
            // the PDF dialog's code 4 when the result returns.
            startActivityForResult(intent, 5)
        }

        menu.findViewById<View>(R.id.back).setOnClickListener {
            exportImageButtonWindow!!.dismiss()
        }
        val pageGroup = menu.findViewById<RadioGroup>(R.id.page_group)
        val pageRangeTv = menu.findViewById<EditText>(R.id.page_range_tv)

        menu.findViewById<View>(R.id.confirm).setOnClickListener {
            // A blank name stops the export with a toast and leaves the dialog open.
            val fileName = mJpgName?.text?.toString() ?: return@setOnClickListener
            if (fileName.isEmpty()) {
                showToast(R.string.cannot_be_empty)
                return@setOnClickListener
            }

            pageGroup?.let { pageGroup ->
                when (pageGroup.checkedRadioButtonId) {
                    R.id.all -> {
                        saveAsPicture(this, null, null, null)
                    }
                    R.id.current_page -> {
                        // Only the current page index is passed, and it is already zero-based.
                        saveAsPicture(this, null, listOf(panelManager.currentPageIndex), null)
                    }
                    R.id.custom_page -> {
                        val indexList = ArrayList<Int>()
                        val pageRange = pageRangeTv?.text?.toString()
                        pageRange?.let { page ->
                            page.split(",").forEach {
                                try {
                                    if (it.contains("-")) {
                                        val pair = it.split("-")
                                        // For an entry such as "2-4-9" only the first and last
                                        // parts count, giving pages 2 to 9.
                                        if (pair.size >= 2) {
                                            val begin =  pair.first().toInt() - 1
                                            val end =   pair.last().toInt() - 1
                                            for (index in begin..end) {
                                                indexList.add(index)
                                            }
                                        }
                                    } else {
                                        val index = it.toInt() -1
                                        indexList.add(index)
                                    }
                                } catch (e: Exception) {
                                    XLog.error("parse page", e)
                                }

                            }
                            // If every entry failed or the field was empty, nothing is exported,
                            // but the dialog still closes below.
                            if (indexList.isNotEmpty()) {
                                saveAsPicture(this, null, indexList, null)
                            }

                        }

                    }
                }
            }

            exportImageButtonWindow!!.dismiss()
        }
        // The range field is editable only while the custom option is selected.
        pageGroup?.setOnCheckedChangeListener { _, checkedId ->
            pageRangeTv.isEnabled = checkedId == R.id.custom_page
        }

    }

    /**
     * Opens the PDF export dialog for the active panel and does nothing when no panel is active.
     * It mirrors the picture dialog but adds a check against an existing output file.
     */
    private fun initExportPdf() {
        val panelManager = getActivatedPanelManager() ?: return
        val inflate: LayoutInflater = this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        //生成一个 Window 添加到 WindowManager 窗口中，用户显示菜单
        val menu: ViewGroup = inflate.inflate(R.layout.mobile_exprot_pdf_layout, null) as ViewGroup
        exportPdfButtonWindow = PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)

        // 设置window可触
        exportPdfButtonWindow?.isOutsideTouchable = true
        exportPdfButtonWindow?.isFocusable = true
        exportPdfButtonWindow?.isTouchable = true

        // 需要设置一下此参数，点击外边可消失
        exportPdfButtonWindow?.setBackgroundDrawable(ColorDrawable(0))
        //设置非模态
        setPopupWindowTouchModal(exportPdfButtonWindow, false)
        mRoot!!.post {
            try {
                exportPdfButtonWindow!!.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
            } catch (ignore: Exception) {
            }
        }

        mPdfPath = menu.findViewById(R.id.file_path)
        mPdfName = menu.findViewById(R.id.save_file_name)
        // The default folder is shown as the localized inner storage label followed by
        // `/note/pdf`.
        mPdfPath!!.setText(
            "${resources.getText(R.string.inner_storage)}/note/pdf"
        )
        val time = System.currentTimeMillis()
        val d = Date(time)
        val t = SimpleDateFormat("yyyy-MM-dd_k-mm_s")
        // 设置配置对话框中文件名
        val fileName = panelManager.noteName

        mPdfName?.filters = NoteBaseActivity.fileNameInputFilters
        mPdfName!!.setText(fileName)

        menu.findViewById<View>(R.id.file_path_select).setOnClickListener {
            val intent = Intent()
            intent.component = ComponentName(
                this@PadActivity,
                DirectionSelectorActivity::class.java
            )
            // Request code 4 marks a folder picked for PDF export.
            startActivityForResult(intent, 4)
        }

        menu.findViewById<View>(R.id.back).setOnClickListener {
            exportPdfButtonWindow!!.dismiss()
        }
        val pageGroup = menu.findViewById<RadioGroup>(R.id.page_group)
        val pageRangeTv = menu.findViewById<EditText>(R.id.page_range_tv)

        menu.findViewById<View>(R.id.confirm).setOnClickListener {
            // The name is read through the getter rather than the local `menu` lookup, so this
            // check reflects whatever field the activity currently holds.
            val mPdfName = getMPdfName()
            val fileName = mPdfName?.text?.toString()
            if (fileName.isNullOrEmpty()) {
                showToast(R.string.cannot_be_empty)
                return@setOnClickListener
            }
            val pdfPath = getPdfPath(this)
            val pdfFile = File(pdfPath)
            val cover = menu.findViewById<CheckBox>(R.id.cover)
            // The export runs only if the overwrite box is ticked or no file exists yet at the
            // computed path. Otherwise a name-exists toast is shown and the dialog stays open for
            // a new name.
            if (cover.isChecked || !pdfFile.exists()) {
                pageGroup?.let { pageGroup ->
                    when (pageGroup.checkedRadioButtonId) {
                        R.id.all -> {
                            saveAllAsPdf(this, null, null, null)
                        }
                        R.id.current_page -> {
                            saveAllAsPdf(this, null, listOf(panelManager.currentPageIndex), null)
                        }
                        R.id.custom_page -> {
                            val indexList = ArrayList<Int>()
                            val pageRange = pageRangeTv?.text?.toString()
                            pageRange?.let { page ->
                                page.split(",").forEach {
                                    try {
                                        if (it.contains("-")) {
                                            val pair = it.split("-")
                                            if (pair.size >= 2) {
                                                val begin =  pair.first().toInt() - 1
                                                val end =   pair.last().toInt() - 1
                                                for (index in begin..end) {
                                                    indexList.add(index)
                                                }
                                            }
                                        } else {
                                            val index = it.toInt() -1
                                            indexList.add(index)
                                        }
                                    } catch (e: Exception) {
                                        XLog.error("parse page", e)
                                    }

                                }
                                if (indexList.isNotEmpty()) {
                                    saveAllAsPdf(this, null, indexList, null)
                                }

                            }
                        }
                    }
                }
                // The dialog closes on this path even when no page indices were collected.
                exportPdfButtonWindow!!.dismiss()
            } else {
                showToast(R.string.name_already_exists)
            }

        }
        pageGroup?.setOnCheckedChangeListener { _, checkedId ->
            pageRangeTv.isEnabled = checkedId == R.id.custom_page
        }

    }

    /**
     * Wires the toolbar export button to a lazily created menu popup and attaches handlers to each
     * menu entry. The popup and its view are built once, while the click listeners are reattached
     * on every call.
     */
    private fun initExportView() {
        exportButton = findViewById(R.id.note_export)
        if (null == exportMenu) {
            val inflate: LayoutInflater = this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            exportMenu = inflate.inflate(R.layout.export_layout, null) as ViewGroup
            exportWindow = PopupWindow(exportMenu as ViewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            exportWindow?.isOutsideTouchable = true
            exportWindow?.isFocusable = true
            exportWindow?.isTouchable = true
            exportWindow?.setBackgroundDrawable(ColorDrawable(0))
            setPopupWindowTouchModal(exportWindow, false)
        }
        exportButton!!.setOnClickListener {
            if (mPenWidthSeekBarLayout != null) {
                mPenWidthSeekBarLayout!!.visibility = View.GONE
            }
            val resources: Resources = resources
            val location =  IntArray(2)
            exportButton!!.getLocationOnScreen(location)
            widthPixels = resources.displayMetrics.widthPixels
            // This measures the space from the screen's right edge to the point where the menu's
            // centre would sit under the button. For example, with a width of 1080, a button x of
            // 500, a half menu width of 48 and a half popup width of 160, the value is 1080 - 708
            // = 372.
            val triangleDistance = (widthPixels - (location[0] + resources.getDimension(R.dimen.mobile_menu_width) / 2 + resources.getDimension(R.dimen.mobile_more_menu_width) / 2)).toInt()
            var xOffset = 0
            // With space to spare, the popup is offset from the right by that distance and the
            // arrow stays at a fixed position. With no space, for example -28 for a button at x
            // 900, the popup keeps a small right margin and the arrow moves right by 28 plus that
            // margin so it still points at the button.
            if (triangleDistance > 0) {
                xOffset = triangleDistance
                val triangleImg = exportMenu!!.findViewById<View>(R.id.triangle)
                triangleImg.x = resources.getDimension(R.dimen.mobile_more_menu_width) / 2 - resources.getDimension(R.dimen.mobile_icon_size) / 2 + resources.getDimension(R.dimen.default_padding_x4) //小三角
            } else {
                xOffset = resources.getDimension(R.dimen.default_padding_x2).toInt()
                val triangleImg = exportMenu!!.findViewById<View>(R.id.triangle)
                triangleImg.x = resources.getDimension(R.dimen.mobile_more_menu_width) / 2 - resources.getDimension(R.dimen.mobile_icon_size) / 2 - triangleDistance + xOffset + resources.getDimension(R.dimen.default_padding_x4) //小三角
            }
            mRoot!!.post {
                try {
                    // The vertical offset places the popup below the status bar and the menu bar,
                    // raised by one icon height so the arrow overlaps the bar.
                    exportWindow!!.showAtLocation(mRoot, Gravity.TOP or Gravity.RIGHT, xOffset, (
                            resources.getDimension(
                                    R.dimen.mobile_menu_height
                            ) +
                                    barHeight -
                                    resources.getDimension(
                                            R.dimen.mobile_icon_size
                                    )).toInt())
                } catch (ignore: Exception) {
                }
            }
        }
        shareQrButton = exportMenu!!.findViewById(R.id.share_qr_layout)
        shareQrButton!!.setOnClickListener {
            // Passes the activity to the QR sharing routine.
            shareQr(this)
        }
        exportPdfButton = exportMenu!!.findViewById(R.id.export_pdf_layout)
        exportPdfButton!!.setOnClickListener {
            initExportPdf()
        }
        exportImageButton = exportMenu!!.findViewById(R.id.export_image_layout)
        exportImageButton!!.setOnClickListener {
            initExportJpg()
        }
        exportMenu!!.findViewById<View>(R.id.share_note_layout).setOnClickListener {
            // Saving and sharing run off the UI thread while a loading indicator is shown. The
            // note is written first only if it has unsaved changes, so the shared file matches the
            // screen.
            val manager = getActivatedPanelManager() ?: return@setOnClickListener
            showLoading()
            Utils.runInNewThread {
                try {
                    if (manager.isDirty) {
                        manager.saveNote()
                    }
                    val file = File(manager.notePath)
                    // Nothing is shared if the note path is missing or points to a directory.
                    if (file.exists() && file.isFile) {
                        shareFile(this, file)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The indicator is dismissed on the UI thread whether or not sharing succeeded.
                Utils.runInUIThread {
                    dismissLoading()
                }
            }

        }
        initSendEmail()
    }
}
