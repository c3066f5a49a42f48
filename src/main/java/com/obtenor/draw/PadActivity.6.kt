package com.obtenor.draw

import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RadioGroup
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.activity.DirectionSelectorActivity
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class PadActivity : NoteBaseActivity() {
    // 导出相关
    private var exportButton: View? = null
    private var exportMenu: View? = null
    private var exportWindow: PopupWindow? = null
    private var shareQrButton: View? = null
    private var exportImageButton: View? = null
    private var exportPdfButton: View? = null
    private var exportPdfButtonWindow: PopupWindow? = null
    private var mPdfPath: EditText? = null
    var mPdfName: EditText? = null
    private var mPenWidthSeekBarLayout: View? = null
    var mRoot: ViewGroup? = null
    private var widthPixels = 0
    private var pdfPath: String? = null

    // 监听系统自动旋转设置的变化
    private inner class RotationObserver(handler: Handler?) : ContentObserver(handler) {
        private var resolver: ContentResolver = contentResolver

        fun register() {
            // Passing false watches only this exact setting URI and not its descendants.
            resolver.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Every change to the auto-rotate setting applies orientation again.
            enableOrientationSensor(this@PadActivity)
        }
    }

    /**
     * Each call inflates a new popup and replaces the window held in the field. Nothing happens
     * when there is no active panel manager.
     */
    private fun initExportPdf() {
        getActivatedPanelManager()?.let {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupContent = inflater.inflate(R.layout.mobile_exprot_pdf_layout, null) as ViewGroup
            exportPdfButtonWindow = PopupWindow(popupContent, WRAP_CONTENT, WRAP_CONTENT, false)
            exportPdfButtonWindow?.run {
                isOutsideTouchable = true
                isFocusable = true
                isTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setPopupWindowTouchModal(this, false)
            }
            // Showing is posted so it runs after the current message. Any exception from
            // showAtLocation is ignored instead of crashing the activity.
            mRoot!!.post(Runnable {
                try {
                    exportPdfButtonWindow!!.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
                } catch (e: Exception) {
                }
            })
            mPdfPath = popupContent.findViewById<View>(R.id.file_path) as EditText
            mPdfName = popupContent.findViewById<View>(R.id.save_file_name) as EditText
            mPdfPath!!.setText(resources.getText(R.string.inner_storage).toString() + "/note/pdf")
            val date = Date(System.currentTimeMillis())
            val sdf = SimpleDateFormat("yyyy-MM-dd_k-mm_s")

            val zipName = it.getNoteName()

            // 初始化输入框
            mPdfName?.filters = fileNameInputFilters
            mPdfName!!.setText(zipName)

            // 文件夹选择
            popupContent.findViewById<View>(R.id.file_path_select).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent()
                    intent.component = ComponentName(this@PadActivity, DirectionSelectorActivity::class.java)
                    // Request code 4 marks this folder pick when the result returns.
                    startActivityForResult(intent, 4)
                }
            })
            // 返回按钮
            popupContent.findViewById<View>(R.id.back).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    exportPdfButtonWindow!!.dismiss()
                }
            })
            val pageGroup = popupContent.findViewById<RadioGroup>(R.id.page_group)
            val pageRangeText = popupContent.findViewById<EditText>(R.id.page_range_tv)
            // 确认按钮
            popupContent.findViewById<View>(R.id.confirm).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val pdfName = mPdfName?.text?.toString()
                    // A null or empty name stops here and leaves the popup open.
                    if (pdfName.isNullOrEmpty()) {
                        showToast(R.string.cannot_be_empty)
                        return
                    }
                    // The existence check uses the path from getPdfPath, not the raw text of the
                    // name field.
                    val path = getPdfPath(this@PadActivity)
                    val sdPdfFile = File(path)

                    val coverImageView = popupContent.findViewById<CheckBox>(R.id.cover)
                    // An existing file blocks the export only while the cover box is unchecked.
                    // When it is checked, the same path is used again.
                    if (!coverImageView.isChecked && sdPdfFile.exists()) {
                        showToast(R.string.name_already_exists)
                        return
                    }

                    pageGroup?.let { group ->
                        when (group.checkedRadioButtonId) {
                            R.id.all -> {
                                // The all-pages option passes no page list, while the other
                                // options pass explicit indices.
                                saveAllAsPdf(this@PadActivity, null, null, null)
                            }
                            R.id.current_page -> {
                                saveAllAsPdf(this@PadActivity, null, listOf(it.getCurrentPageIndex()), null)
                            }
                            R.id.custom_page -> {
                                val pageList = ArrayList<Int>()
                                pageRangeText?.text?.toString()?.let { pr ->
                                    pr.split(",").forEach { onePage ->
                                        try {
                                            if (onePage.contains("-")) {
                                                val rangeList = onePage.split("-")
                                                if (rangeList.size >= 2) {
                                                    // Page numbers typed by the user start at 1 and page
                                                    // indices start at 0. For example, "3-5" adds
                                                    // indices 2, 3 and 4. Only the first and last parts
                                                    // of a range are read, so "2-4-6" becomes 1..5. A
                                                    // reversed range such as "5-3" adds nothing.
                                                    val start = rangeList.first().toInt() - 1 // 页码从1开始，索引从0开始
                                                    val end = rangeList.last().toInt() - 1
                                                    if (start <= end) {
                                                        for (index in start..end) {
                                                            pageList.add(index)
                                                        }
                                                    }
                                                }
                                            } else {
                                                pageList.add(onePage.toInt() - 1) // 页码从1开始，索引从0开始
                                            }
                                        } catch (e: Exception) {
                                            XLog.error("parse page", e)
                                        }
                                    }
                                    // If no page parses, nothing is exported. The popup is still
                                    // dismissed below.
                                    if (pageList.isNotEmpty()) {
                                        saveAllAsPdf(this@PadActivity, null, pageList, null)
                                    }
                                }
                            }
                        }
                    }
                    exportPdfButtonWindow!!.dismiss()
                }
            })

            pageGroup?.setOnCheckedChangeListener(PageRangeRadioListenerB(pageRangeText))
        }
    }
    
    private fun initExportView() {
        exportButton = findViewById(R.id.note_export)

        // The menu and its window are built once. The button listeners below are set again on
        // every call.
        if (exportMenu == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            exportMenu = inflater.inflate(R.layout.export_layout, null) as ViewGroup
            exportWindow = PopupWindow(exportMenu, WRAP_CONTENT, WRAP_CONTENT, false)
            exportWindow?.run {
                isOutsideTouchable = true
                isFocusable = true
                isTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setPopupWindowTouchModal(this, false)
            }
        }
        exportButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mPenWidthSeekBarLayout != null) {
                    mPenWidthSeekBarLayout!!.visibility = View.GONE
                }
                val ressource = resources
                val parentLocation = IntArray(2)
                exportButton!!.getLocationOnScreen(parentLocation)
                val maxWidth = ressource.getDimension(R.dimen.mobile_menu_width) / 2
                // This is the room left to the right of the menu. For example, with widthPixels
                // 1080, button x 900, half menu width 40 and half more-menu width 120, it is 1080
                // - (900 + 40 + 120) = 20. That value becomes the right-edge offset.
                val maxMoreWidth =
                    widthPixels - (parentLocation[0] + maxWidth + ressource.getDimension(R.dimen.mobile_more_menu_width) / 2)
                var paddingX = maxMoreWidth.toInt()
                if (paddingX > 0) {
                    exportMenu!!.findViewById<View>(R.id.triangle).x =
                        ressource.getDimension(R.dimen.mobile_more_menu_width) / 2 - ressource.getDimension(R.dimen.mobile_icon_size) / 2 + ressource.getDimension(
                            R.dimen.default_padding_x4
                        )
                } else {
                    // When there is no room (say -30), the popup falls back to the default
                    // padding. The triangle moves right by 30 plus that padding, so it still
                    // points at the button.
                    val defaultPaddingX = ressource.getDimension(R.dimen.default_padding_x2).toInt()
                    exportMenu!!.findViewById<View>(R.id.triangle).x =
                        ressource.getDimension(R.dimen.mobile_more_menu_width) / 2 - ressource.getDimension(R.dimen.mobile_icon_size) / 2 - paddingX + defaultPaddingX + ressource.getDimension(
                            R.dimen.default_padding_x4
                        )
                    paddingX = defaultPaddingX
                }
                val finalPaddingX = paddingX
                mRoot!!.post(Runnable {
                    try {
                        // With RIGHT gravity, the x offset counts from the right edge of the root.
                        exportWindow!!.showAtLocation(
                            mRoot,
                            Gravity.TOP or Gravity.RIGHT,
                            finalPaddingX,
                            (ressource.getDimension(R.dimen.mobile_menu_height) + barHeight - ressource.getDimension(
                                R.dimen.mobile_icon_size
                            )).toInt()
                        )
                    } catch (e: Exception) {
                    }
                })
            }
        })
        shareQrButton = exportMenu!!.findViewById(R.id.share_qr_layout)
        shareQrButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                shareQr(this@PadActivity)
            }
        })
        exportPdfButton = exportMenu!!.findViewById(R.id.export_pdf_layout)
        exportPdfButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                initExportPdf()
            }
        })
        exportImageButton = exportMenu!!.findViewById(R.id.export_image_layout)
        exportImageButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                initExportJpg()
            }
        })

        exportMenu!!.findViewById<View>(R.id.share_note_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getActivatedPanelManager()?.let { panelManager ->
                    showLoading()
                    // Saving and sharing run off the UI thread. The loading indicator is always
                    // dismissed, even when saving throws, because the catch ends before it.
                    Utils.runInNewThread {
                        try {
                            // A dirty note is saved first so the shared file holds the latest
                            // edits.
                            if (panelManager.isDirty()) {
                                panelManager.saveNote()
                            }
                            val file = File(panelManager.getNotePath())
                            // Sharing happens only when the note path is an existing regular file.
                            // Otherwise the tap does nothing.
                            if (file.exists() && file.isFile) {
                                shareFile(this@PadActivity, file)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Utils.runInUIThread {
                            dismissLoading()
                        }
                    }
                }
            }
        })

        initSendEmail()
    }

}
