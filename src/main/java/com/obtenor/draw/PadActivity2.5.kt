package com.obtenor.draw

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.NotePage
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.RSA
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.functions.Consumer as c
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

fun PadActivity.updateShrinkTools() {
    NoteBaseActivity.mUserData?.let { userData ->
        val layout = findViewById<View>(R.id.board_layout)
        val view = findViewById<SvgView>(R.id.tool_shrink)
        view ?: return
        (layout.layoutParams as RelativeLayout.LayoutParams?)?.let {
            if (userData.isHideToolBar) {
                it.topMargin = 0
            } else {
                it.topMargin = resources.getDimensionPixelSize(R.dimen.mobile_menu_height)
            }
            layout.layoutParams = it
        }
        findViewById<View>(R.id.horizontal_bar)?.apply {
            layoutParams?.let {
                if (userData.isHideToolBar)
                    it.width = ViewGroup.LayoutParams.WRAP_CONTENT
                else
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams = it
            }
            if (userData.isHideToolBar) {
                this@updateShrinkTools.findViewById<View>(R.id.second_menu).hide()
                this@updateShrinkTools.findViewById<View>(R.id.note_name_view).hide()
                alpha = 0.5f
                setBackgroundColor(Color.TRANSPARENT)
            } else {
                this@updateShrinkTools.findViewById<View>(R.id.second_menu).show()
                this@updateShrinkTools.findViewById<View>(R.id.note_name_view).show()
                alpha = 1.0f
                setBackgroundResource(R.color.background_color)

            }
            updateUndoRedoButtons()
        }
        findViewById<View?>(R.id.add_page2)?.let {
            if (userData.isHideToolBar) {
                it.show()
            } else {
                it.hide()
            }
        }
        if (userData.isHideToolBar) {
            mPaste2View?.let { v -> if (mPasteView != null) v.visibility = mPasteView!!.visibility }
            mLink2View?.let { v -> if (mLinkView != null) v.visibility = mLinkView!!.visibility }
            view.setVectorDrawable(R.drawable.ic_tool_expand)
            val color = resources.getColor(R.color.base_background_color)

            view.findRichPathByName("path")?.apply {
                strokeWidth = 10f
                strokeColor = color
            }
            mRedoView?.findRichPathByName("path")?.apply {
                strokeWidth = 10f
                strokeColor = color
            }
            mUndoView?.findRichPathByName("path")?.apply {
                strokeWidth = 10f
                strokeColor = color
            }
            findViewById<SvgView?>(R.id.add_page2)?.findRichPathByName("path")?.apply {
                strokeWidth = 10f
                strokeColor = color
            }

        } else {
            mPaste2View?.hide()
            mLink2View?.hide()
            view.setVectorDrawable(R.drawable.ic_tool_shrink)
            view.findRichPathByName("path")?.apply {
                strokeWidth = 0f
            }
            mRedoView?.findRichPathByName("path")?.apply {
                strokeWidth = 0f
            }
            mUndoView?.findRichPathByName("path")?.apply {
                strokeWidth = 0f
            }
            findViewById<SvgView?>(R.id.add_page2)?.findRichPathByName("path")?.apply {
                strokeWidth = 0f
            }

        }
        notePageLayout?.let {
            val layoutParams = it.layoutParams as RelativeLayout.LayoutParams?
            layoutParams?.apply {
                if (userData.isHideToolBar) this.topMargin = 0 else
                    this.topMargin = resources.getDimensionPixelSize(R.dimen.mobile_menu_height)
                notePageLayout.layoutParams = this
                if (isLandscape()) {
                    notePageLayout.translationZ = if (userData.isHideToolBar) Utils.dpiTopixel(this@updateShrinkTools, 10f) else 1f
                    rootView?.requestLayout()
                }
            }
        }
    }
}
fun PadActivity.updateUndoRedoButtons() {
    BaseActivity.activatedPanelManager?.let {
        mUndoView?.isEnabled = it.canUndo()
        mRedoView?.apply {
            isEnabled = it.canRedo()
            if (isEnabled) show() else {
                mHandle.removeMessages(13)
                mHandle.sendEmptyMessageDelayed(13, 5000)
            }
        }
        if (NoteBaseActivity.mUserData!!.isHideToolBar) {
            val color = resources.getColor(R.color.base_background_color)
            mRedoView?.findRichPathByName("path")?.apply {
                strokeWidth = 10f
                strokeColor = color
            }
            mUndoView?.findRichPathByName("path")?.apply {
                strokeWidth = 10f
                strokeColor = color
            }

        } else {
            mRedoView?.findRichPathByName("path")?.apply {
                strokeWidth = 0f
            }
            mUndoView?.findRichPathByName("path")?.apply {
                strokeWidth = 0f
            }
        }
    }
}

fun PadActivity.updateViewsInfo() {
    updateCornellButton()
    updateNoteName(false)
    this.updatePageButtonState()
    updateUndoRedoButtons()

    updatePageMenuBar()

}
fun PadActivity.uploadImages(
    password: String?,
    pageIndexes: List<Int>?,
    subscriber: Observer<ResponseBody>
): String? {
    BaseActivity.activatedPanelManager?.let {
        val obj = JSONObject()
        URLEncoder.encode("234")
        val time = System.currentTimeMillis()
        val imageArray = JSONArray()
        val date = Date(time)
        //设置要格式化的格式
        val dateFormat = SimpleDateFormat("yyyy/MM/dd-k_mm")
        val title = resources.getString(R.string.note_record) + "-" + Build.MODEL + "-" + dateFormat.format(date)
        obj.put("title", URLEncoder.encode(title))
        val pageCount = it.pageCount()
        val indexList = pageIndexes ?: (0 until pageCount).map { i -> i }
        for (pageIndex in indexList) {
            if (pageIndex in 0 until pageCount) {
                val bm = getPageBitmap(pageIndex)
                if (bm == null) {
                    Observable.just(1)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : c<Int> {
                                override fun accept(integer: Int?) {
                                    showToast(R.string.no_more_memory)
                                }
                            })
                    return null
                }
                // the image key and the note key share this name
                val name = "" + System.currentTimeMillis()
                val key = createQiniuKey(name)
                imageArray.put(key)
                mToken = mAuth!!.uploadToken("paint")
                XLog.dbg("sync put")
                val info = mUploadManager!!.syncPut(NoteHelp.bitmapToBytes(bm), key, mToken, null)
                XLog.dbg("status=" + info.statusCode + "; error=" + info.error)
                bm.recycle()

                when {
                    info.statusCode != HttpURLConnection.HTTP_OK -> {
                        Observable.just(info.statusCode)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : c<Int> {
                                    override fun accept(integer: Int?) {
                                        showToast(R.string.upload_image_failed)
                                    }
                                })
                        return null
                    }
                    else -> {
                        val noteKey = createNoteQiniuKey(name)
                        it.run {
                            this.getPage(pageIndex)?.let { page ->
                                mUploadManager!!.syncPut(page.getFilePath(), noteKey, mToken, null)
                            }
                        }
                        XLog.dbg("key=$key,info=$info" + "res=" + info.totalSize)
                    }
                }

            }
        }

        obj.put("images", imageArray)
        obj.put("name", Build.MODEL)
        obj.put("time", time)
        if (password == null || password.isEmpty())
            obj.put("psw", URLEncoder.encode(RSA.encryptByPublic(title)))
        else {
            obj.put("psw", Utils.getMD5(password))
        }
        val requestBody = obj.toString().toRequestBody("application/json".toMediaType())

        NoteBaseActivity.mService
                .uploadNote(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)

        return ""
    }
    return null

}



fun writeTrial(context: Context) {
    for (s in listOf("${PanelManager.NOTE_DIR}/ut.n", "${PanelManager.SD_DIR}/ut.n", "${PanelManager.SD_DIR}/${Environment.DIRECTORY_DOWNLOADS}/ut.n", "${context.externalCacheDir?.absolutePath}/ut.n")) {
        val f = File(s)
        if (!f.exists()) {
            try {
                f.parentFile?.mkdirs()
                Utils.writeToFile(s, "trial ${Utils.getUUID6()}")
            } catch (e: Exception) {
            }

        }
    }
}


fun PadActivity.setPanelMode(mode: Int, syncToAll: Boolean) {
    setPanelMode(mode, syncToAll, true)
}

fun PadActivity.setPanelMode(mode: Int, save: Boolean, syncToAll: Boolean) {
    for (pm in BaseActivity.panelManagers) {
        pm.setMode(mode, save, true)
    }
}

fun PadActivity.openNoteInSplitWindow(linkInfo: LinkInfo, inLeft: Boolean): Boolean {
    if (!checkProFeature(R.string.note_split)) return false
    val frameLayout = findViewById<View>(R.id.split_line)
    val boarderLayout = findViewById<ViewGroup>(R.id.board_layout)
    val av = findViewById<View>(R.id.activate_boarder)
    if (BaseActivity.panelManagers.size > 1) {
        Utils.runInNewThread(object : c<Any> {
            override fun accept(o: Any?) {
                if (inLeft) {
                    drawBoard0.panelManager?.let {
                        it.jumpToMaterial(linkInfo, true)
                        BaseActivity.setActivatedPanelManager(it, true)
                    }
                } else {
                    drawBoard1.panelManager?.let {
                        it.jumpToMaterial(linkInfo, true)
                        BaseActivity.setActivatedPanelManager(it, true)
                    }
                }
            }
        })

    } else {
        Utils.runInUIThread(SplitWindowOpenTask(this, linkInfo, frameLayout, boarderLayout, av, inLeft))
    }
    return true
}

fun PadActivity.addPage(panelManager: PanelManager, sourceIndex: Int, position: Int, notePage: NotePage) {
    if (notePage.isDocument && NoteBaseActivity.mUserData!!.isAddTemplateDefault) {
        if (panelManager.addPdfBackgroundPage(
                        sourceIndex,
                        position,
                        true
                ) && notePageAdapater != null
        ) {
            notePageAdapater?.notifyItemInserted(position)
        }
    } else {
        addPage(panelManager, position)
    }
}
fun PadActivity.setTimer() {
}

class SplitWindowOpenTask : c<Any> {
    private val activity: PadActivity
    private val linkInfo: LinkInfo
    private val frameLayout: View
    private val boarderLayout: ViewGroup
    private val av: View
    private val inLeft: Boolean

    internal constructor(
        activity: PadActivity,
        linkInfo: LinkInfo,
        frameLayout: View,
        boarderLayout: ViewGroup,
        av: View,
        inLeft: Boolean
    ) {
        this.activity = activity
        this.linkInfo = linkInfo
        this.frameLayout = frameLayout
        this.boarderLayout = boarderLayout
        this.av = av
        this.inLeft = inLeft
    }

    override fun accept(t: Any?) {
        frameLayout.visibility = View.VISIBLE
        BaseActivity.activatedPanelManager?.let {
            it.setMode(PanelManager.MODE_MOVE, false)
        }
        Utils.runInNewThread(object : c<Any> {
            override fun accept(t: Any?) {
                activity.showPaletteBoard()
                if (inLeft) {
                    (boarderLayout.layoutParams as LinearLayout.LayoutParams).let {
                        it.weight = 0.5f
                        boarderLayout.layoutParams = it
                    }
                    activity.drawBoard0.panelManager?.let {
                        it.jumpToMaterial(linkInfo)
                        BaseActivity.setActivatedPanelManager(it, false)

                    }
                } else {
                    (boarderLayout.layoutParams as LinearLayout.LayoutParams).let {
                        it.weight = 0.5f
                    }
                    activity.drawBoard1.panelManager?.let {
                        it.jumpToMaterial(linkInfo)
                        BaseActivity.setActivatedPanelManager(it, true)
                    }
                }

                Utils.runInUIThread(object : c<Any> {
                    override fun accept(t: Any?) {
                        av.hide()
                        if (BaseActivity.panelManagers.size > 1 && av.layoutParams.width == 0) {
                            val layoutParams = av.layoutParams
                            layoutParams.width = boarderLayout.measuredWidth / 2
                            layoutParams.height = boarderLayout.measuredHeight
                            av.layoutParams = layoutParams
                        }
                    }
                })
            }
        })
    }

}
