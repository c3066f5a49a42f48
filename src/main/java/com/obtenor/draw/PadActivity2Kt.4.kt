package com.obtenor.draw

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.activity.doRestoreNote
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.functions.Consumer as c
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URLDecoder

/**
 * 创建面板管理器
 *
 */
fun PadActivity.newPanelManager(): PanelManager {


    val color = NoteBaseActivity.mUserData!!.backgroundColor
    val mode = NoteBaseActivity.mUserData!!.backgroundMode
    val density = NoteBaseActivity.mUserData!!.backgroundDensity

    val manager = PanelManager()
        .setDefaultBackgroundColor(color)
        .setDefaultBackgroundMovable(true)
        .setDefaultBackgroudInterval(Utils.dpiTopixel(this, density))
        .setDefaultBackgroundMode(mode)
        .setPhone(true)
        .setSignelVersion(false)
        .setShowFullOffice(false)
        .setEnableOffice(false)
        .create(this, true)


    return manager
}

fun PadActivity.onAddPage(v: View) {

    val manager = BaseActivity.getActivatedPanelManager() ?: return

    val page = manager.currentPage ?: return

    addPage(manager, manager.currentPageIndex, manager.currentPageIndex + 1, page)


    val sp = getSharedPreferences()
    val guideCount = sp.getInt("guide_add_page2", 0)


    // The hint shows at most twice. The counter goes up each time and is written with commit(), so
    // it is saved before the method returns.
    if (guideCount < 2) {

        val contentView = TextView(this)

        contentView.setTextColor(Color.BLACK)
        contentView.setText(R.string.long_pressed_for_more)
        val bubbleDialog = BubbleDialog(this)

        bubbleDialog.setBubbleContentView(contentView)
        bubbleDialog.setClickedView(v)
        bubbleDialog.autoPosition(com.xujiaji.happybubble.Auto.UP_AND_DOWN)
        bubbleDialog.show()

        val editor = sp.edit()
        editor.putInt("guide_add_page2", guideCount + 1)
        editor.commit()
    }


}


fun PadActivity.onLongAddPage(v: View): Boolean {


    val bubbleLayout = BubbleLayout(this)
    bubbleLayout.setBubbleColor(resources.getColor(R.color.dialog_background_color))
    val contetView = LayoutInflater.from(this)
        .inflate(R.layout.add_page_settings, null)


    val emptyPage = contetView.findViewById<View>(R.id.add_empty_page)
    val templatePage = contetView.findViewById<View>(R.id.add_template)


    val defCheck = contetView.findViewById<CheckBox>(R.id.add_template_default)

    defCheck.isChecked = NoteBaseActivity.mUserData!!.isAddTemplateDefault


    defCheck.setOnCheckedChangeListener { buttonView, isChecked ->
        NoteBaseActivity.mUserData!!.isAddTemplateDefault = isChecked
        saveNoteUserData()
    }


    val manager = BaseActivity.getActivatedPanelManager() ?: return false

    val page = manager.currentPage ?: return false

    // Template insertion is offered only when the current page is a document page.
    if (!page.isDocument) {
        templatePage.isEnabled = false
    }

    val radioGroup = contetView.findViewById<RadioGroup>(R.id.page_location_group)


    // Index and count are captured when the menu opens. "Last" inserts at the count from that
    // moment, so with 5 pages it inserts at index 5.
    val pageIndex = manager.currentPageIndex
    val totalPage = manager.pageCount()

    emptyPage.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            when (radioGroup.checkedRadioButtonId) {
                // "After" inserts at pageIndex + 1. On page index 2 the new page goes to index 3.
                R.id.after -> addPage(manager, pageIndex + 1)
                R.id.before -> addPage(manager, pageIndex)
                R.id.last -> addPage(manager, totalPage)
            }
        }
    })

    templatePage.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {


            when (radioGroup.checkedRadioButtonId) {
                R.id.after -> {

                    if (manager.addPdfBackgroundPage(pageIndex, pageIndex + 1, true)) {
                        val noteAdapter = getNotePageAdapater()
                        // The adapter is told about the insert only when the manager reports
                        // success, and at the same index used for the insert.
                        noteAdapter?.notifyItemInserted(pageIndex + 1)

                    }
                }
                R.id.before -> {
                    if (manager.addPdfBackgroundPage(pageIndex, pageIndex, true)) {
                        val noteAdapter = getNotePageAdapater()
                        noteAdapter?.notifyItemInserted(pageIndex)

                    }
                }
                R.id.last -> {
                    if (manager.addPdfBackgroundPage(pageIndex, totalPage, true)) {
                        val noteAdapter = getNotePageAdapater()
                        noteAdapter?.notifyItemInserted(totalPage)
                    }
                }
            }
        }
    })

    contetView.findViewById<View>(R.id.insert_image_layout)
        .setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                insertImage()
            }
        })

    val bubbleDialog = BubbleDialog(this)

    bubbleDialog.setBubbleContentView(contetView)
    bubbleDialog.setClickedView(v)
    bubbleDialog.setPosition(BubbleDialog.Position.BOTTOM)
    bubbleDialog.setTransParentBackground()
    bubbleDialog.setBubbleLayout(bubbleLayout)
    bubbleDialog.show()



    return true

}

/**
 * 打开文件失败对话框
 */
fun PadActivity.openFileMessageDialog(msgId: Int) {

    val dialog = MessageDialog(this)
    dialog.setTitle(R.string.open_file_failed)
    dialog.setMessage(msgId)
    dialog.setButtonLeftOnClickListener(R.string.cancel, object : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
            val manager = BaseActivity.getActivatedPanelManager()
            if (manager != null) {
                // When no note is loaded, a null or empty notePath, cancelling starts a new note.
                if (manager.notePath == null || manager.notePath.equals(""))
                    createNewNote()
            }
        }
    })
    dialog.show()
    var button = dialog.getRootView().findViewById<View>(R.id.title)
    button.setVisibility(View.VISIBLE)
    // The right button is hidden, so cancel is the only action.
    button = dialog.getRootView().findViewById(R.id.button_right)
    button.setVisibility(View.GONE)


}


/**
 * 在分屏中打开笔记
 * @param path notepath
 * @param left true: left, false: right
 */
fun PadActivity.openNoteInSplitWindow(path: String, left: Boolean): Boolean {

    if (!checkProFeature(R.string.note_split)) return false
    if (!PanelManager.isNotePath(path)) return false

    //是否已经打开这个笔记
    BaseActivity.getPanelManagers().forEach({
        // forEach is inline, so this return leaves openNoteInSplitWindow itself and reports
        // failure. It does not just skip one manager.
        if (it.notePath == path) {
            showToast(R.string.this_note_is_opened)
            return false
        }
    })

    val splitline = findViewById<View>(R.id.split_line)
    val contentLayout = findViewById<View>(R.id.board_layout) as ViewGroup

    val activateBoarder = findViewById<View>(R.id.activate_boarder)


    // With at most one manager, SplitNoteOpener sets up the split. Otherwise the existing board
    // for the chosen side is reused. Its note is restored off the UI thread, then the border is
    // updated on the UI thread.
    if (BaseActivity.getPanelManagers().size <= 1) {
        Utils.runInUIThread(SplitNoteOpener(this, path, splitline, contentLayout, activateBoarder, left))
    } else {

        Utils.runInNewThread(object : c<Any> {
            override fun accept(t: Any?) {
                if (left) {
                    val pm = this@openNoteInSplitWindow.drawBoard0.panelManager
                    if (pm != null) {
                        restoreNote(pm, path)
                        BaseActivity.setActivatedPanelManager(pm, true)
                    }
                } else {
                    val pm = this@openNoteInSplitWindow.drawBoard1.panelManager
                    if (pm != null) {
                        restoreNote(pm, path)
                        BaseActivity.setActivatedPanelManager(pm, true)
                    }
                }

                Utils.runInUIThread(object : c<Any> {
                    override fun accept(t: Any?) {

                        setupActivatedBoader()

                    }
                })
            }
        })
    }
    return true



}

/**
 * 退出查找
 */
fun PadActivity.outSearch() {
    // Search state is cleared on every manager, not just the active one. The adapter is then reset
    // on the UI thread.
    BaseActivity.getPanelManagers().forEach {
        it.isShowSearchHint = false
        it.searchPattern = ""
    }

    Utils.runInUIThread(object : c<Any?> {
        override fun accept(t: Any?) {
            val noteAdapter = getNotePageAdapater()
            if (noteAdapter != null)
                noteAdapter.outSearch()
        }

    })
}

fun PadActivity.paraseCatalog(catalog: PdfCatalog, treeView: AndroidTreeView, parent: TreeNode) {

    // Each call attaches children and grandchildren. It recurses only for grandchildren that have
    // non-empty kids, passing them as the new parent.
    for (child in catalog.kids) {
        val node = TreeNode(child).bindViewHolder(treeView, this)

        val kids = child.kids
        if (kids != null) {
            for (subChild in kids) {
                val treeNodeSubChild = TreeNode(subChild).bindViewHolder(treeView, this)
                node.addChild(treeNodeSubChild)

                if (subChild.kids != null && !subChild.kids.isEmpty()) {
                    paraseCatalog(subChild, treeView, treeNodeSubChild)
                }
            }
        }
        // The node is added to the parent only after its subtree is attached.
        parent.addChild(node)
    }
}

fun SvgView.penWidth(): Float {
    val raphPath = findRichPathByName("path")
    // The default width is used when no path named "path" is found.
    return if (null == raphPath) {
        NoteConstants.DEFAULT_PEN_WIDTH
    } else {
        // The stroke width is scaled down tenfold, so a width of 30 gives 3.
        raphPath.getStrokeWidth() / 10
    }
}

fun PadActivity.restoreMac(): String {
    // A missing key gives "".
    val str = getSharedPreferences().getString("mac", "")
    var mac = ""
    // A decode failure leaves mac as "".
    try {
        mac = URLDecoder.decode(str)
    } catch (e: Exception) {
    }
    // This catches colons that were encoded twice. "%253A" decodes to "%3A", which becomes ":".
    mac = mac.replace("%3A", ":")
    return mac
}

/**
 * @param filename new image
 */
fun PadActivity.restoreNewNote(filename: String?, pageMode: Boolean) {

    val manager = BaseActivity.getActivatedPanelManager()
    // Nothing happens without an active manager or an existing file.
    if (null != manager && filename != null && File(filename).exists()) {
        try {
            if (pageMode) {
                // In page mode a page is appended and made current, at index pageCount() - 1,
                // before the image is inserted there.
                manager.addPage()
                manager.page = manager.pageCount() - 1
                updatePageButtonState()
            }
            manager.insertImage(filename, true, true)

            setPanelMode(3)

        } catch (e: Exception) {
            XLog.error("open bg file: " + Utils.getStackTrace(e))
        }

    }
}

fun PadActivity.restoreNote(
    manager: PanelManager?, path: String,
    pdfPath: String? = null, pageMode: Boolean = false
) {

    if (manager == null)
        return

    val f = File(path)
    val notePath = manager.notePath
    val f1 = File(notePath)

    val path0 = f.absolutePath
    val path1 = f1.absolutePath


    /**
     *
     * 分屏打开的时候为了避免出现两个同样的 panelManager,特殊处理一下
     * 做当前ManagerPath不一样的处理
     * 先去分析其他的manager里面是否包含有这个notepath,如果有,那么就不用打开的。
     */
    if (BaseActivity.getPanelManagers().size > 1) {
        for (managerLoops in BaseActivity.getPanelManagers()) {
            if (managerLoops != manager) {
                val tempPath = managerLoops.notePath
                val f2 = File(tempPath)
                val tempPathLoops = f2.absolutePath
                // Skip opening when another manager already holds this note and its file exists,
                // so split panes never show the same note twice.
                if (f2.exists() && tempPathLoops.equals(path0)) {
                    return
                }
            }
        }
    }

    // A different path reloads the note. The same path only re-fits the current page and redraws,
    // without reloading.
    if (path0 != path1) {
        doRestoreNote(manager, path)
    } else {
        manager.suitFixedPage(manager.currentPageIndex)
        manager.reDrawBackground()
        manager.reDraw()
    }

}

fun PadActivity.saveAllAsPdf(
    pdfPath: String?,
    pageIndexs: List<Int>?,
    emitter: c<String>?
) {

    // The argument is 300 * 1000 = 300000.
    showLoading(300 * 1000)

    val manager = BaseActivity.getActivatedPanelManager()

    manager?.let {

        // Unsaved changes are written before exporting.
        if (it.isDirty)
            saveCurrentNote(it)

        Observable.create<Any> { em ->

            File(BaseActivity.MAIL_DIR).mkdirs()
            File(BaseActivity.PDF_DIR).mkdirs()
            val path = getPdfPath()

            var saved = false

            try {
                saved = it.saveAllPageAsPdf(path, pageIndexs)

            } catch (e: Exception) {
                XLog.error("save all as pdf", e)
                dismissLoading()
                saved = true
            }

            // When pdfPath is given, the note at that path is restored after export, with pageMode
            // true.
            if (pdfPath != null)
                restoreNote(it, pdfPath, null, true)

            if (emitter != null)
                emitter.accept(path)
            // 更新file
            updateMediaContents(path)

            if (saved) {
                em.onNext(path)
            } else {
                // An empty string marks failure for the toast's t != "" check.
                em.onNext("")
            }
            em.onComplete()

        }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : c<Any?> {
                override fun accept(t: Any?) {
                    dismissLoading()

                    val k: String = java.lang.String.format(
                        "%s %s: %s",
                        getString(R.string.save_board),
                        if (t != "") getString(R.string.success) else getString(
                            R.string.failed
                        ),
                        t
                    )
                    showToast(k)

                }
            })

    }
}


/**
 * @param pdfPage 保存后还原的笔记路径, null代表不还原
 * @param actionMessage 保存的页码, null代表全部页面
 * @param emitter callback
 */
@SuppressLint("CheckResult")
fun PadActivity.saveAsPicture(
    pdfPage: String?,
    actionMessage: List<Int>?,
    emitter: c<Any>?
) {

    val manager = BaseActivity.getActivatedPanelManager() ?: return

    showLoading()

    Observable.create(object : ObservableOnSubscribe<Any> {
        override fun subscribe(em: ObservableEmitter<Any>?) {
            //新建目录
            val dir = this@saveAsPicture.getDir(jpgPathView)
            val jpgDir = jpgPathView!!.text.toString()
            val folder = dir + "/" + jpgDir
            File(folder).mkdirs()

            //先拿出来保存的页码
            var pages: MutableList<Int>? = null
            // A null actionMessage means every page, so the full index list 0 until total is built
            // below.
            pages = actionMessage?.toMutableList()
            val total = manager.pageCount()                //总共多少页,
            // True means success. It turns false on the first null bitmap or
            // FileNotFoundException, and saving stops there. Pages already written stay on disk.
            var hasFailedResult = true

            //如果参数没有指定了页码,那么就返回完整的页面
            if (pages == null) {
                pages = ArrayList()
                for (i in 0..total - 1) {
                    pages.add(i)
                }
            }

            for (pn in pages!!) {

                // Indexes outside 0 until total are skipped silently. They do not count as a
                // failure.
                if (pn < 0 || pn >= total) continue

                var bmp: Bitmap? = getPageBitmap(pn)
                if (bmp == null) {
                    hasFailedResult = false
                    break
                }

                try {

                    // Files are numbered from one. Page index 0 becomes "1.png" in the folder.
                    val jpgFilePath = folder + "/" + (pn + 1) + ".png"
                    val fos = FileOutputStream(jpgFilePath)
                    XLog.dbg("path=" + jpgFilePath)
                    bmp.compress(Bitmap.CompressFormat.PNG, 98, fos)
                    bmp.recycle()
                    bmp = null
                    fos.close()

                } catch (e: FileNotFoundException) {
                    if (bmp != null && !bmp.isRecycled)
                        bmp.recycle()
                    XLog.error("save to jpg:" + Utils.getStackTrace(e))
                    hasFailedResult = false
                    break
                }
            }

            //有pdf 那么应该还原回去
            if (pdfPage != null) {
                this@saveAsPicture.restoreNote(manager, pdfPage)
            }

            if (emitter != null)
                emitter.accept(null)
            // 更新file
            updateMediaContents(folder)

            if (em != null) {
                // An empty string signals failure. The toast below tells success from failure only
                // by comparing against "".
                em.onNext(if (hasFailedResult) folder else "")
                em.onComplete()
            }

        }
    }).subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : c<Any?> {
            override fun accept(t: Any?) {

                dismissLoading()

                var k: String = java.lang.String.format("%s %s: %s"
                    , getString(R.string.save_board),
                    if (t != "") getString(R.string.success) else getString(R.string.failed),
                    t)
                showToast(k)
            }

        })
}
