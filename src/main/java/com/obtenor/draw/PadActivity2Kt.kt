package com.obtenor.draw

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.CreateFolderDialog
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelNetManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.webrtc.UserInfo
import com.xujiaji.happybubble.BubbleDialog
import io.reactivex.functions.Consumer as c
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException

/**
 * Throws SocketException when the network interfaces cannot be listed. Returns "" when no
 * interface named macIf has a non-empty hardware address.
 */
@Throws(SocketException::class)
fun PadActivity.getMacAdress(context: Context?, macIf: String): String {
    val enItr = NetworkInterface.getNetworkInterfaces()
    filesDir.mkdirs()
    val addrHashMap = ArrayMap<String, String>()
    while (enItr.hasMoreElements()) {
        val ni = enItr.nextElement()
        val macBytes = ni.hardwareAddress
        if (macBytes != null && macBytes.isNotEmpty()) {
            val res1 = StringBuilder()
            for (b in macBytes) {
                // Each byte becomes two upper-case hex digits and a colon. A negative byte prints
                // as its unsigned value, so -1 gives "FF".
                res1.append(String.format("%02X:", b))
            }

            // Drops the trailing colon, so bytes 0x00, 0x1A give "00:1A", not "00:1A:".
            if (res1.isNotEmpty()) {
                res1.deleteCharAt(res1.length - 1)
            }
            val mac = res1.toString()
            val ifName = ni.name
            if(ifName == macIf) {
                addrHashMap[macIf] = mac
            }
        }
    }
    return if(addrHashMap.size <=0) "" else addrHashMap[macIf]?:""
}

fun PadActivity.getPageBitmap(pageIndex:Int): Bitmap? {
    val panelManager = BaseActivity.getActivatedPanelManager()
    return panelManager?.getSuitBitmap(pageIndex)
}

fun PadActivity.getPdfPath() : String {
    val dir = getDir(pdfPathView)
    // Throws if mPdfName is null. The folder is created, but the PDF file itself is not.
    val pdfPath = "$dir/${mPdfName!!.text}.pdf"
    File(dir).mkdirs()
    return pdfPath
}

fun PadActivity.getPenColorViewColorForLocal(colorIndexInPen: Int, defaultColor: Int): Int{
    return NoteBaseActivity.mUserData!!.getPen(penType)?.getColor(colorIndexInPen) ?: defaultColor
}

fun PadActivity.getPenViewColor(view: SvgView): Int {
    val path = view.findRichPathByName("path")
    return path?.fillColor ?: Color.WHITE
}

fun PadActivity.goNextPage() {
    val panelManager = BaseActivity.getActivatedPanelManager()
    if(panelManager != null) {
        val pageIndex = panelManager.currentPageIndex
        // At the last page, or with no active panel manager, this does nothing.
        if (pageIndex + 1 >= panelManager.pageCount()) {
            return
        }
        panelManager.setPage(pageIndex + 1)
    }
}

fun PadActivity.goPrevPage() {
    val panelManager = BaseActivity.getActivatedPanelManager()
    if(panelManager != null) {
        val pageIndex = panelManager.currentPageIndex
        // At the first page this does nothing, so the index never goes below zero.
        if (pageIndex <= 0) {
            return
        }
        panelManager.setPage(pageIndex - 1)
    }
}

fun PadActivity.hideSearchInputMethod(view: View?) {
    if(view != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open.
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        view.clearFocus()
    }
}

fun PadActivity.inflateViewStub(stubId: Int) {
    val viewStub = findViewById<ViewStub>(stubId)
    // An inflated ViewStub removes itself from the layout, so a second call finds null and does
    // nothing.
    viewStub?.inflate()
}

fun PadActivity.initCloudBoard() {
    // With no active panel manager, no meeting controls are wired. Each call adds another WebRtc
    // listener.
    BaseActivity.getActivatedPanelManager()?.run {
        val netManager = panelNetManager
        val closeMeeting = findViewById<View>(R.id.close_meeting)
        val roomInfoLayout = findViewById<ViewGroup>(R.id.room_info_layout)
        val syncLocation = findViewById<View>(R.id.sync_location)
        closeMeeting?.setOnClickListener {
            val dialog = MessageDialog(this@initCloudBoard)
            dialog.setMessage(R.string.confirm_close_meeting)
            dialog.show()
            dialog.setButtonLeftOnClickListener(
                R.string.cancel,
                CancelCloseListener(
                    dialog
                )
            )
            dialog.setButtonRightOnClickListener(R.string.confirm) {
                dialog.dismiss()
                // Errors from leaving the room are ignored, so the dialog still closes.
                try {
                    netManager.leaveRoom { }
                } catch (e2: Exception) {
                }
            }
        }
        syncLocation?.setOnClickListener {
            val sp = getSharedPreferences()
            val count = sp.getInt("guide_sync_location", 0)
            // The stored counter limits the hint bubble to the first tap. commit() writes it
            // before the sync runs.
            if (count < 1) {
                // Show a one-time hint bubble next to the sync button
                val textView = TextView(this@initCloudBoard)
                textView.setTextColor(Color.BLACK)
                textView.setText(R.string.long_pressed_for_more)
                val dialog = BubbleDialog(this@initCloudBoard)
                dialog.setBubbleContentView(textView)
                dialog.setClickedView(it)
                dialog.autoPosition(com.xujiaji.happybubble.Auto.UP_AND_DOWN)
                dialog.show()
                val editor = sp.edit()
                editor.putInt("guide_sync_location", count + 1)
                editor.commit()
            }
            // The active panel manager is looked up again at click time, not taken from setup.
            val panelManager = BaseActivity.getActivatedPanelManager()
            panelManager?.syncLocationForNet()
        }

        netManager.addOnWebRtcListener(object : PanelNetManager.WebRtcListener {
            override fun onConfereeJoined(userInfo: UserInfo) {
            }

            override fun onConfereeLeft(userInfo: UserInfo) {
            }

            override fun onConnected() {
                // Connection callbacks may arrive off the main thread, so view changes are posted
                // to the UI thread.
                Utils.runInUIThread(object : c<Any> {
                    override fun accept(arg: Any?) {
                        closeMeeting.show()
                        syncLocation.show()
                        roomInfoLayout.show()

                        roomInfoLayout?.let {layout ->
                            var textView = layout.findViewById<TextView>(R.id.room_id)
                            textView?.text = netManager.roomName.toString()
                            var passwordLayout = layout.findViewById<View>(R.id.password_layout)
                            passwordLayout?.let {
                                // An empty password hides its row, so no blank password is shown.
                                if (netManager.roomPassword.isEmpty()) {
                                    it.hide()
                                } else {
                                    it.show()
                                }
                            }
                            textView = layout.findViewById<TextView>(R.id.room_password)
                            textView?.text = netManager.roomPassword.toString()
                        }
                    }
                })
            }

            override fun onDisconnected() {
                Utils.runInUIThread(object : c<Any> {
                    override fun accept(arg: Any?) {
                        syncLocation.hide()
                        roomInfoLayout.hide()
                        closeMeeting.hide()
                    }
                })
            }

        })
    }
}

fun PadActivity.initNewNoteList(dialog: Dialog, view: ViewGroup) {
    view.findViewById<View>(R.id.note_import).setOnClickListener {
        try {
            val intent = Intent()
            intent.component =
                ComponentName(
                    this@initNewNoteList,
                    MobileFileSelectActivity::class.java
                )
            intent.putExtra("select_items", 64)
            // The dialog closes only after the picker starts. If launching fails, the error is
            // logged and the dialog stays open.
            startActivityForResult(intent, 12)
            dialog.dismiss()
        } catch (e2: Exception) {
            XLog.error("Cannot get images: ${Utils.getStackTrace(e2)}")
        }
    }

    val noTitle = resources.getString(R.string.no_title_note)

    view.findViewById<View>(R.id.import_a4).setOnClickListener(ImportA4Listener(this, dialog, noTitle))

    view.findViewById<View>(R.id.new_note_layout).setOnClickListener(NewNoteListener(this, dialog, noTitle))

    view.findViewById<View>(R.id.new_folder_layout).setOnClickListener {
        dialog.dismiss()
        val createFolderDialog = CreateFolderDialog(this@initNewNoteList)
        createFolderDialog.setOnResultListener(object : CreateFolderDialog.OnResultListener {
            override fun onResult(arg: String?) {
                // A null result means nothing changed, so the list is not refreshed.
                arg?.run {
                    Utils.runInUIThread(object : c<Any?> {
                        override fun accept(t: Any?) {
                            notePageAdapater?.updateNoteFiles()
                        }
                    })
                }
            }
        })
        notePageAdapater?.let {
            var path = it.currentPath
            path?.let {
                // A file path is replaced by its parent folder
                var f: File? = File(it)
                // A path that is not a directory, including one that does not exist, is replaced
                // by its parent. With no parent, path becomes null and the dialog keeps its own
                // default folder.
                if (!f.isDirectory) {
                    f = f.parentFile
                }
                path = f?.toString()
            }

            path?.let {
                createFolderDialog.setCurrentDir(it)
            }
        }

        createFolderDialog.show()
    }

    view.findViewById<View>(R.id.import_pdf).setOnClickListener {
        dialog.dismiss()
        showImportPdfSelector()
    }
}
