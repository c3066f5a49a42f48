package com.obtenor.draw

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RadioGroup
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.NoteCloudSync
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import io.reactivex.functions.Consumer as c

fun showQr(activity: PadActivity, password: String?, pageIndexs: List<Int>?) {
    activity.showLoading()
    val layout =
        activity.layoutInflater.inflate(R.layout.qr_layout, null) as ViewGroup
    val qrCode = layout.findViewById<View>(R.id.qr) as ImageView
    activity.qrDialog = AlertDialog.Builder(activity, R.style.XDialog)
        .setView(layout).create()

    // The URL is cleared before the background task starts, so a value from an earlier share is
    // not reused.
    activity.url = ""
    Utils.runInNewThread(ShowQrTask(activity, password, pageIndexs, qrCode, layout))
}

fun shareQr(activity: PadActivity) {
    val moreWindow = activity.moreWindow!!
    moreWindow.dismiss()
    // The connectivity manager is fetched once and cached on the activity.
    if (activity.mConnectivityManager == null) {
        activity.mConnectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    if (!Utils.isNetworkAvailed(activity.mConnectivityManager)) {
        activity.showToast(R.string.unaviled_network)
        return
    }

    // The popup and its layout are built once and reused. The listeners and fields below are
    // rebound on every call and replace the previous ones.
    if (activity.mQrSetPasswordWindow == null) {
        val mQrPasswordLayout = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.mobile_qr_setting_layout, null) as ViewGroup
        activity.mQrSetPasswordWindow = PopupWindow(
            mQrPasswordLayout,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, false
        )
        activity.mQrPasswordLayout = mQrPasswordLayout
        activity.mQrSetPasswordWindow!!.isOutsideTouchable = true
        activity.mQrSetPasswordWindow!!.isFocusable = true
        activity.mQrSetPasswordWindow!!.isTouchable = true
        activity.mQrSetPasswordWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        BaseActivity.setPopupWindowTouchModal(activity.mQrSetPasswordWindow, false)
    }

    // Showing is posted to the root view's queue rather than done inline. Any exception from
    // showAtLocation is swallowed, so a failed show leaves no popup.
    activity.rootView!!.post(object : Runnable {
        override fun run() {
            try {
                activity.mQrSetPasswordWindow!!.showAtLocation(
                    activity.rootView, Gravity.CENTER, 0, 0
                )
            } catch (e: Exception) {
            }
        }
    })
    activity.mQrPasswordLayout!!.findViewById<View>(R.id.qr_password_title_layout)
        .visibility = View.VISIBLE
    activity.mQrPasswordEditor =
        activity.mQrPasswordLayout!!.findViewById<View>(R.id.qr_password_editor) as EditText
    activity.mQrPasswordEditor!!.requestFocus()
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
    val imManager = imm as InputMethodManager
    imManager.showSoftInput(activity.mQrPasswordEditor, InputMethodManager.SHOW_FORCED)

    activity.mQrShowPassword = activity.mQrPasswordLayout!!.findViewById<View>(R.id.qr_show_password) as ImageView
    activity.mQrShowPassword?.isActivated = false
    val qrConfirmButton =
        activity.mQrPasswordLayout!!.findViewById<View>(R.id.qr_confirm_password) as Button
    val pageGroup =
        activity.mQrPasswordLayout!!.findViewById<RadioGroup>(R.id.page_group)
    val pageRangeTv = activity.mQrPasswordLayout!!.findViewById<EditText>(R.id.page_range_tv)
    if (pageGroup != null) {
        // Only the custom choice enables the range field and moves focus to it.
        pageGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.all -> {
                        if (pageRangeTv != null) {
                            pageRangeTv.isEnabled = false
                        }
                    }

                    R.id.current_page -> {
                        if (pageRangeTv != null) {
                            pageRangeTv.isEnabled = false
                        }
                    }

                    R.id.custom_page -> {
                        if (pageRangeTv != null) {
                            pageRangeTv.isEnabled = true
                            pageRangeTv.requestFocus()
                        }
                    }
                }

            }

        })
    }
    qrConfirmButton.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            val password = activity.mQrPasswordEditor?.text?.toString()
            val pm = BaseActivity.getActivatedPanelManager()
            if (pm != null) {
                if (pageGroup != null) {
                    when (pageGroup.checkedRadioButtonId) {
                        R.id.all -> {
                            // A null page list means all pages.
                            showQr(activity, password, null)
                        }

                        R.id.current_page -> {
                            showQr(activity, password, listOf(pm.getCurrentPageIndex()))
                        }

                        R.id.custom_page -> {
                            // Custom ranges are typed 1-based and stored 0-based. For example,
                            // "1,3-5" gives [0, 2, 3, 4]. A reversed range such as "5-3" adds
                            // nothing. For "2-4-6" only the first and last numbers count, giving
                            // 1..5.
                            val pageIndexs = ArrayList<Int>()
                            if (pageRangeTv != null) {
                                pageRangeTv.text?.toString()?.let { str ->
                                    val pageStrs = str.split(",")
                                    pageStrs.forEach { page ->
                                        try {
                                            if (page.contains("-")) {
                                                val startAndEnd = page.split("-")
                                                if (startAndEnd.size >= 2) {
                                                    val start = startAndEnd.first().toInt() - 1
                                                    val end = startAndEnd.last().toInt() - 1
                                                    if (start <= end) {
                                                        for (i in start..end) {
                                                            pageIndexs.add(i)
                                                        }
                                                    }
                                                }
                                            } else {
                                                pageIndexs.add(page.toInt() - 1)
                                            }

                                        } catch (e: Exception) {
                                            XLog.error("parse page", e)
                                        }
                                    }
                                    // If no part parsed, no QR is shown, but the window below is
                                    // still dismissed.
                                    if (pageIndexs.isNotEmpty()) {
                                        showQr(activity, password, pageIndexs)
                                    }
                                }
                            }

                        }
                    }
                }
                // The window closes only when an active panel manager exists. Otherwise the click
                // leaves it open.
                activity.mQrSetPasswordWindow!!.dismiss()
            }
        }
    })
    // 点击返回按钮 关闭 密码设置面板
    activity.mQrPasswordLayout!!.findViewById<View>(R.id.back)
        .setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity.mQrSetPasswordWindow!!.dismiss()
            }
        })

    // 点击其他地方，关闭密码设置面板
    activity.mQrPasswordLayout!!.findViewById<View>(R.id.set_password_back)
        .setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity.mQrSetPasswordWindow!!.dismiss()
            }
        })

    //密码编辑框设置
    activity.mQrPasswordEditor!!.setTransformationMethod(PasswordTransformationMethod.getInstance())
    activity.mQrShowPassword!!.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            // Activated means the password is shown as plain text. Clicking flips the editor's
            // transformation and the flag together.
            if (activity.mQrShowPassword!!.isActivated) {
                activity.mQrPasswordEditor!!.setTransformationMethod(PasswordTransformationMethod.getInstance())
                activity.mQrShowPassword?.isActivated = false
            } else {
                activity.mQrPasswordEditor!!.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                activity.mQrShowPassword?.isActivated = true
            }
        }
    })

    // The password field is emptied on every open, so an earlier password is not carried over.
    activity.mQrPasswordEditor!!.setText("")
}

fun showFullScreen(activity: PadActivity, full: Boolean) {
    if (!full) {
        activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        activity.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
    updateFullScreenState(activity)
    // The window flag is applied even without user data. The choice is saved only when user data
    // exists.
    val mUserData = NoteBaseActivity.mUserData
    if (mUserData != null) {
        mUserData.isFullScreen = full
        activity.saveNoteUserData()
    }
}

/**
 * 显示笔记的弹出菜单，可在左侧或右侧分屏中打开笔记
 */
fun showNotePopMenu(activity: PadActivity, x: Float, y: Float, position: Int, v: View) {
    val pm = BaseActivity.getActivatedPanelManager()
    if (pm != null) {
        //实例化menu
        val popupMenu = PopupMenu(activity, v)
        //获取menuInflater
        val inflater: MenuInflater = popupMenu.menuInflater
        activity.run {
            // Landscape and portrait use different menu resources.
            if (isLandscape()) {
                inflater.inflate(R.menu.note, popupMenu.menu)
            } else {
                inflater.inflate(R.menu.vertical_note, popupMenu.menu)
            }
        }
        //绑定菜单项的点击事件
        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            val notePageAdapater = activity.notePageAdapater
            if (notePageAdapater != null) {

                // The path is looked up by position when the item is clicked, not when the menu is
                // built.
                val path: String = notePageAdapater.getItem(position)
                XLog.dbg("Path: $path")
                when (item.itemId) {
                    R.id.open_on_left -> {
                        openNoteInSplitWindow(activity, path, true)
                    }
                    R.id.open_on_right -> {
                        openNoteInSplitWindow(activity, path, false)
                    }
                }
            }
            // Returning true marks every item click as handled, including ids not matched above.
            true
        }
        popupMenu.show()
    }
}

/**
 * 显示页面的弹出菜单
 */
@Suppress("UNUSED_PARAMETER")
fun showPagePopMenu(activity: PadActivity, x: Float, y: Float, pageIndex: Int, v: View) {
    val pm = BaseActivity.getActivatedPanelManager()
    if (pm != null) {
        val popupMenu = PopupMenu(activity, v)
        //获取menuInflater
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.page, popupMenu.menu)
        // Paste is offered only when a copied page is available.
        if (!pm.hasPastePage()) {
            popupMenu.menu.removeItem(R.id.paste_page)
        }
        popupMenu.menu.removeItem(R.id.create_link)
        popupMenu.menu.removeItem(R.id.link_page)
        popupMenu.menu.removeItem(R.id.copy_page)
        popupMenu.menu.removeItem(R.id.copy_pdf_page)
        // The scroll items stay only for the current page and only outside fixed-page mode.
        if (pm.isFixedPageMode() || pm.getCurrentPageIndex() != pageIndex) {
            popupMenu.menu.removeItem(R.id.scroll_to_right_bottom)
            popupMenu.menu.removeItem(R.id.scroll_to_left_top)
        }
        popupMenu.setOnMenuItemClickListener(PageMenuClickListener(activity, pageIndex, pm))
        popupMenu.show()
    }
}

fun showScaleHint(activity: PadActivity, scale: Float) {
    initScaleHint(activity)
    Utils.runInUIThread(object : c<Any> {
        override fun accept(t: Any?) {
            activity.mScaleHint!!.setVisibility(View.VISIBLE)
            activity.mScaleHint!!.setClickable(true)
            activity.mScaleReset!!.setClickable(true)
            activity.mScaleLock!!.setClickable(true)
            val scaleLock =
                activity.sharedPreferences.getBoolean("scaleLock", true)
            // The lock icon is activated when the stored flag is false. The flag defaults to true,
            // and every panel's scaling follows it.
            activity.mScaleLock!!.isActivated = !scaleLock
            for (pm in BaseActivity.getPanelManagers()) {
                pm.setEnableScale(scaleLock)
            }
            activity.mScaleHint!!.setAlpha(1F)
            // The scale is shown as a percentage with width 3 and no decimals. For example, 1.25
            // gives "125%" and 0.5 gives " 50%".
            val hintText: String = String.format("%3.0f%%", scale * 100)
            activity.mScaleText!!.setText(hintText)
            // Cancelling before starting restarts the hide animation, so each new scale keeps the
            // hint visible for the full duration.
            activity.mScaleHintHideAnimation!!.cancel()
            activity.mScaleHintHideAnimation!!.start()
        }
    })
}

/**
 * 显示同步笔记选择的菜单
 */
fun showSyncNoteSelection(activity: PadActivity, v: View): Boolean {
    val bubbleLayout = BubbleLayout(activity)
    bubbleLayout.setBubbleColor(activity.resources.getColor(R.color.dialog_background_color))
    val bubbleView: View =
        LayoutInflater.from(activity).inflate(R.layout.sync_note_selection, null)
    val bubbleDialog = BubbleDialog(activity)
    bubbleDialog.setBubbleContentView(bubbleView)
    bubbleDialog.setClickedView(v)
    bubbleDialog.setPosition(BubbleDialog.Position.BOTTOM)
    bubbleDialog.setTransParentBackground()
    bubbleDialog.setBubbleLayout(bubbleLayout)

    run {
        val uploadNote = bubbleView.findViewById<View>(R.id.upload_note)
        if (uploadNote != null) {
            uploadNote.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The bubble closes first. Saving and syncing then run on a new thread, off
                    // the UI thread.
                    bubbleDialog.dismiss()
                    Utils.runInNewThread(object : c<Any> {
                        override fun accept(t: Any?) {
                            val pm = BaseActivity.getActivatedPanelManager()
                            if (pm != null) {
                                // Unsaved edits are written before syncing, so the upload or
                                // download works from the latest saved note.
                                if (pm.isDirty()) {
                                    pm.saveNote()
                                }

                                pm.syncNote(
                                    activity.syncNoteConflictHandle,
                                    NoteCloudSync.SyncMode.upload
                                )
                            }
                        }
                    })
                }
            })
        }
    }
    run {
        val downloadNote = bubbleView.findViewById<View>(R.id.download_note)
        if (downloadNote != null) {
            downloadNote.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    bubbleDialog.dismiss()
                    Utils.runInNewThread(object : c<Any> {
                        override fun accept(t: Any?) {
                            val pm = BaseActivity.getActivatedPanelManager()
                            if (pm != null) {
                                if (pm.isDirty()) {
                                    pm.saveNote()
                                }
                                pm.syncNote(
                                    activity.syncNoteConflictHandle,
                                    NoteCloudSync.SyncMode.download
                                )
                            }
                        }
                    })
                }
            })
        }
    }
    bubbleDialog.show()
    // This always reports the event as consumed.
    return true
}
