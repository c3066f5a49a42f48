package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.activity.DirectionSelectorActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("NonConstantResourceId")
class PadActivity : NoteBaseActivity() {
    var mRoot: ViewGroup? = null
    private var contentView: FrameLayout? = null

    private var eraseBox: View? = null
    private var eraseView: SvgView? = null
    private var mEraseLargeLayout: View? = null
    private var mEraseMediumLayout: View? = null
    private var mEraseSmallLayout: View? = null
    private var mEraseSizeView: View? = null
    var modeEraseMaterial: View? = null
    var modeEraseSize: View? = null
    /**
     * Holds large, medium and small in that order.
     */
    private var eraseSizeList: MutableList<View> = ArrayList()
    private var eraseMode = 1

    private var exportImageButtonWindow: PopupWindow? = null
    private var mJpgPath: EditText? = null
    private var mJpgName: EditText? = null

    private fun initEraseWindow() {
        // The box is inflated and added to contentView only once, so eraseSizeList is filled once.
        // Everything below runs on every call, which replaces the click listeners and resets the
        // size highlight from mUserData.
        if (null == eraseBox) {
            val layoutInflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            eraseBox = layoutInflater.inflate(R.layout.mobile_erase_layout, null) as ViewGroup
            mEraseLargeLayout = eraseBox!!.findViewById(R.id.erase_large_layout)
            mEraseMediumLayout = eraseBox!!.findViewById(R.id.erase_medium_layout)
            mEraseSmallLayout = eraseBox!!.findViewById(R.id.erase_small_layout)

            eraseSizeList.add(mEraseLargeLayout!!)
            eraseSizeList.add(mEraseMediumLayout!!)
            eraseSizeList.add(mEraseSmallLayout!!)

            contentView!!.addView(eraseBox)
            eraseBox!!.visibility = View.GONE

            mEraseSizeView = eraseBox!!.findViewById(R.id.erase_size_view)
        }

        modeEraseSize = eraseBox!!.findViewById(R.id.mode_erase_size)
        modeEraseMaterial = eraseBox!!.findViewById(R.id.mode_erase_material)

        // The group is shown after a 50 ms delay on the UI thread, then the panel is switched to
        // the current eraseMode.
        eraseView!!.setOnClickListener {
            Utils.runInUIThread(50) {
                showEraseGroup()
                eraseBox?.findViewById<ViewGroup>(R.id.buttons)?.hide()

                // The button for the other mode is shown: mode 1 exposes the material button, and
                // any other mode exposes the size button.
                if (eraseMode == 1) {
                    modeEraseMaterial?.visibility = View.VISIBLE
                    modeEraseSize?.visibility = View.GONE
                } else {
                    modeEraseMaterial?.visibility = View.GONE
                    modeEraseSize?.visibility = View.VISIBLE
                }
                setPanelMode(this, eraseMode)
            }
        }

        modeEraseSize?.setOnClickListener {
            Utils.runInUIThread(50) {
                setEraseMode(1)
            }
        }

        modeEraseMaterial?.setOnClickListener {
            Utils.runInUIThread(50) {
                setEraseMode(2)
            }
        }

        // Restores the erase mode saved in user data; this needs mUserData to be loaded before
        // this method runs.
        setEraseMode(mUserData!!.eraseMode)

        mEraseLargeLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each size click applies the size and persists it, so the choice survives the
                // next initEraseWindow call.
                setEraserSize(33)
                mUserData!!.eraseSize = 33
                saveNoteUserData()
            }
        })
        mEraseMediumLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setEraserSize(23)
                mUserData!!.eraseSize = 23
                saveNoteUserData()
            }
        })
        mEraseSmallLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setEraserSize(13)
                mUserData!!.eraseSize = 13
                saveNoteUserData()
            }
        })

        // All three are cleared first so that only the saved size ends up activated.
        mEraseLargeLayout!!.isActivated = false
        mEraseMediumLayout!!.isActivated = false
        mEraseSmallLayout!!.isActivated = false

        // Any saved size other than 33 or 23, including an unset one, falls back to the small size
        // 13.
        when (mUserData!!.eraseSize) {
            33 -> {
                setEraserSize(33)
                mEraseLargeLayout!!.isActivated = true
            }
            23 -> {
                setEraserSize(23)
                mEraseMediumLayout!!.isActivated = true
            }
            else -> {
                setEraserSize(13)
                mEraseSmallLayout!!.isActivated = true
            }
        }

        eraseBox!!.findViewById<TextView>(R.id.clean_page)
            .setOnClickListener(object : View.OnClickListener {
                @SuppressLint("InflateParams")
                override fun onClick(v: View) {
                    val layoutInflater = LayoutInflater.from(this@PadActivity)
                    val bubbleLayout = BubbleLayout(this@PadActivity)
                    bubbleLayout.setBubbleColor(
                        resources.getColor(
                            R.color.dialog_background_color
                        )
                    )

                    val cleanDialog =
                        layoutInflater.inflate(R.layout.clean_dialog, null) as ViewGroup
                    val bubbleDialog = BubbleDialog(this@PadActivity)
                    bubbleDialog.setBubbleContentView(cleanDialog)
                    bubbleDialog.setBubbleLayout(bubbleLayout)
                    bubbleDialog.setTransParentBackground()
                    bubbleDialog.setClickedView(v)
                    if (isLandscape) {
                        bubbleDialog.setPosition(BubbleDialog.Position.RIGHT)
                    } else {
                        bubbleDialog.setPosition(BubbleDialog.Position.BOTTOM)
                    }
                    bubbleDialog.show()

                    val cancel = cleanDialog.findViewById<View>(R.id.cancel)
                    cancel.setOnClickListener { bubbleDialog.dismiss() }
                    val confirm = cleanDialog.findViewById<View>(R.id.confirm)
                    confirm.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            bubbleDialog.dismiss()
                            // Nothing happens without an active panel. The board is reset only
                            // outside fixed-page mode, and the timer and panel mode 0 are applied
                            // after cleaning.
                            val panelManager = getActivatedPanelManager()
                            if (panelManager != null) {
                                panelManager.cleanBoardAction(true)
                                if (!panelManager.isFixedPageMode) {
                                    panelManager.resetBoard()
                                }
                                clearTimer(this@PadActivity)
                                setPanelMode(this@PadActivity, 0)
                            }
                        }
                    })
                }
            })
    }

    private fun initExportJpg() {
        // With no active panel, no export window is built or shown.
        val panelManager: PanelManager = getActivatedPanelManager() ?: return

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.mobile_exprot_jpg_layout, null) as ViewGroup
        exportImageButtonWindow =
            PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        exportImageButtonWindow!!.isOutsideTouchable = true
        exportImageButtonWindow!!.isFocusable = true
        exportImageButtonWindow!!.isTouchable = true
        exportImageButtonWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setPopupWindowTouchModal(exportImageButtonWindow, false)

        // Showing is posted so it runs after mRoot is attached. If it throws, for example because
        // no window token exists yet, the error is swallowed and the popup simply does not appear.
        mRoot!!.post(object : Runnable {
            override fun run() {
                try {
                    exportImageButtonWindow!!.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
                } catch (_: Exception) {
                }
            }
        })

        mJpgPath = view.findViewById<View>(R.id.file_path) as EditText
        mJpgName = view.findViewById<View>(R.id.save_file_name) as EditText

        mJpgPath!!.setText(resources.getText(R.string.inner_storage).toString() + "/note/picture")

        val tempD = Date(System.currentTimeMillis())
        val sf = SimpleDateFormat("k-mm_s")
        sf.format(tempD)
        mJpgName?.filters = fileNameInputFilters
        mJpgName!!.setText(panelManager.noteName)

        view.findViewById<View>(R.id.file_path_select)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val enterMobileSaveFileActivity =
                        Intent()
                    enterMobileSaveFileActivity.component = ComponentName(
                        this@PadActivity,
                        DirectionSelectorActivity::class.java
                    )
                    // Request code 5 is the code the directory selector's result is delivered
                    // with.
                    startActivityForResult(enterMobileSaveFileActivity, 5)
                }
            })
        view.findViewById<View>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                exportImageButtonWindow!!.dismiss()
            }
        })

        val pageGroup = view.findViewById<RadioGroup>(R.id.page_group)
        val pageRangeText = view.findViewById<EditText>(R.id.page_range_tv)

        view.findViewById<View>(R.id.confirm).setOnClickListener { v: View? ->
            val fileName = mJpgName?.text?.toString() ?: return@setOnClickListener
            if (fileName.isEmpty()) {
                showToast(R.string.cannot_be_empty)
                return@setOnClickListener
            }

            if (pageGroup != null) {
                when (pageGroup.checkedRadioButtonId) {
                    R.id.all -> saveAsPicture(this@PadActivity, null, null, null)

                    // Entries are comma-separated pages (1-based) or ranges, turned into 0-based
                    // indices. For example, "1,3-5" gives [0, 2, 3, 4]. A reversed range like
                    // "5-3" adds nothing, "2-3-4" uses only the first and last numbers (indices
                    // 1..3), and duplicates are kept.
                    R.id.custom_page -> {
                        val list = ArrayList<Int>()
                        val pageRange = pageRangeText?.text?.toString()
                        pageRange?.split(",")?.forEach { s ->
                            try {
                                if (s.contains("-")) {
                                    val split = s.split("-")
                                    if (split.size >= 2) {
                                        val firstPage = split.first().toInt()
                                        val endPage = split.last().toInt()
                                        val firstIndex = firstPage - 1
                                        val endIndex = endPage - 1
                                        if (firstIndex <= endIndex) {
                                            for (index in firstIndex..endIndex) {
                                                list.add(index)
                                            }
                                        }
                                    }
                                } else {
                                    list.add(s.toInt() - 1)
                                }
                            } catch (e: Exception) {
                                XLog.error("parse page", e)
                            }
                        }
                        // If no part parsed, nothing is exported, but the window is still
                        // dismissed below.
                        if (list.isNotEmpty()) {
                            saveAsPicture(this@PadActivity, null, list, null)
                        }
                    }

                    R.id.current_page -> saveAsPicture(
                        this@PadActivity, null, listOf(panelManager.currentPageIndex), null
                    )

                    else -> Unit
                }
            }

            // Reached for every choice, even when the custom export was skipped.
            exportImageButtonWindow!!.dismiss()
        }

        // The range field is editable only while the custom-page option is checked. Its state
        // before the first change comes from the layout.
        pageGroup?.setOnCheckedChangeListener { _, checkedId ->
            pageRangeText?.isEnabled = checkedId == R.id.custom_page
        }
    }

    /**
     * 监听系统“自动旋转”开关，开关变化时开启方向传感器。
     */
    private inner class RotationObserver(handler: Handler?) : ContentObserver(handler) {
        private val resolver = contentResolver
        /**
         * Only changes to the exact auto-rotate setting URI are reported, not changes to
         * descendant URIs.
         */
        fun registerObserver() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this
            )
        }

        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * Every change to the setting re-applies the orientation sensor state.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    companion object {
        /**
         * Evaluated once, when the companion object is first used; later changes to storage roots
         * are not picked up.
         */
        val SD_DIR = "${Environment.getExternalStorageDirectory().absolutePath}/note"
        val ESD_DIR = "${XApp.getExternalRootDirectory()}/note"
        /**
         * A path prefix; callers append to it to get the full temporary file name.
         */
        var EVENT_FILE_TMP = "/data/data/${XApp.app.packageName}/tmp_"
    }
}
