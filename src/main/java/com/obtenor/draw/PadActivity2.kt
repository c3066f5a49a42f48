package com.obtenor.draw

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.EditText
import com.mylhyl.zxing.scanner.encode.QREncode
import com.obtenor.draw.PadActivity.PageMenuMode
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.CatagoryTreeItem
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.BothSpaceItemDecoration
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.paint.DocumentInfo
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import io.reactivex.functions.Consumer as c
import app.filepicker.scan.StorageManagerUtils
import java.io.File
import java.net.SocketException

internal fun PadActivity.activedPenView(view: SvgView, penIndex : Int) {
    NoteBaseActivity.activedPenView(resources, view, penIndex)
}

fun PadActivity.addPage(manager: PanelManager, index : Int) {
    if (index >= 0) {
        // A non-negative index inserts at that position. A negative index appends through the
        // no-argument addPage, where a negative result means the add failed.
        if (manager.addPage(index, true, NoteBaseActivity.mUserData!!.isAddPageAndSet())) {
            if (notePageAdapater != null) {
                notePageAdapater!!.notifyDataSetChanged()
            }
            updatePageButtonState()
        }
    } else {
        val pageIndex = manager.addPage()
        if (pageIndex >= 0) {
            var ret = pageIndex
            if (NoteBaseActivity.mUserData!!.isAddPageAndSet()) {
                ret = manager.setPage(pageIndex)
            } else {
                manager.reDrawBackground()
                manager.reDraw()
            }
            if (ret == 0) {
                updatePageButtonState()
            }
        } else {
            showTost(R.string.failed_to_add_page)
        }
        updatePageButtonState()
        if (notePageAdapater != null) {
            if (notePageLayout != null) {
                if (notePageLayout!!.visibility == View.VISIBLE) {
                    if (pageMenuMode == PageMenuMode.pageList) {
                        notifyPageUpdate()
                        // Scrolls after a 100 ms delay on another thread, presumably so the list
                        // has rebound after notifyPageUpdate before it moves to the current page.
                        Utils.runInNewThread(100) { o -> pagePreviewList.scrollToPosition(manager.currentPageIndex) }
                        return
                    }
                }
            }
        }
    }
}

internal fun TreeNode.bindViewHolder(binder: AndroidTreeView, context: Context): TreeNode {
    setViewHolder(CatagoryTreeItem(binder, context))
    return this
}

internal fun PadActivity.cancelCloudSyncAnmation() {
    // Runs 100 ms later on the UI thread. Nulling the field means the next sync starts from a
    // fresh animator rather than a cancelled one.
    Utils.runInUIThread(100) { o -> if (cloudSyncAnimator != null) { cloudSyncAnimator!!.cancel() }; cloudSyncAnimator = null }
}

fun PadActivity.checkBoardPanelManagerSize(board: PadWhiteBoard) {

    val panelManager = board.panelManager
    if (panelManager != null) {
        // Landscape checks only the width and portrait only the height. Either mismatch resizes
        // both dimensions to the board's current size.
        if (isLandscape) {
            if (board.width != panelManager.width) {
                panelManager.reSize(board.width, board.height)
            }
        } else {
            if (board.height != panelManager.height) {
                panelManager.reSize(board.width, board.height)
            }
        }
    }

}

fun PadActivity.checkNetworkAndWarning() : Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkAvailed = Utils.isNetworkAvailed(manager)
    if (!networkAvailed) {
        showToast(R.string.wifi_is_disconnected)
    }
    return networkAvailed
}

fun PadActivity.checkProFeature(str: Int) : Boolean {
    // With no active panel manager the feature counts as unavailable, and the pro toast is still
    // shown.
    val flag = BaseActivity.getActivatedPanelManager()?.canUseProFeature() ?: false
    if (!flag) BaseActivity.showProToast(this, str)
    return flag
}

internal fun PadActivity.clearAndResetTimer() {
    // The timer is re-armed only in auto mode. Outside it, a pending timer is left untouched.
    if (enableAutoMode) {
        clearTimer()
        setTimer()
    }
}

internal fun PadActivity.clearTimer() {
    // Removes every queued message with this what-code, so re-arming never leaves two timers
    // pending.
    mHandle.removeMessages(6)
}

internal fun PadActivity.closeEndWindow() {
    val panelManager = drawBoard1.panelManager
    if (panelManager != null) {
        // The other board is activated before this manager is removed, so an active manager stays
        // set. Saving and freeing run off the UI thread. A dirty note is saved before listeners
        // are detached and the manager is freed.
        BaseActivity.setActivatedPanelManager(drawBoard0.panelManager, true)
        BaseActivity.boardManager.removePanelManager(panelManager)
        Utils.runInNewThread(c<Any> {
            if (panelManager.isDirty) {
                panelManager.saveNote()
            }
            freePanelManager(panelManager)
            panelManager.free()
        })
    }
    drawBoard1.hide()
    setupBoardParams()
}

internal fun PadActivity.closeStartWindow() {

    val board = drawBoard0
    val panelManager = board.panelManager
    if (panelManager != null) {
        BaseActivity.setActivatedPanelManager(drawBoard1.panelManager, true)
        BaseActivity.boardManager.removePanelManager(panelManager)
        Utils.runInNewThread({ o ->
            if (panelManager.isDirty) panelManager.saveNote()
            freePanelManager(panelManager)
            panelManager.free()
        })
    }

    board.hide()


    // Boards are switched before setupBoardParams, so the parameters are computed for the new
    // arrangement.
    switchBoards()
    setupBoardParams()
}

fun PadActivity.createNewNote() {
    // With no active manager nothing happens, and no loading indicator is shown.
    val activatedPanelManager = BaseActivity.getActivatedPanelManager() ?: return

    showLoading()
    try {
        val documentInfo = activatedPanelManager.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)
        if (PanelManager.isNotePath(documentInfo.filePath)) {
            // noteRestored stays false if restore or updateNote throws. The loading indicator is
            // dismissed in every case.
            noteRestored = false
            restoreNote(activatedPanelManager, documentInfo.filePath)
            activatedPanelManager.updateNote()
            noteRestored = true
        }
    } catch (e: Exception) {
        XLog.error("restore note", e)
    } finally {
        dismissLoading()
    }

}

fun PadActivity.createNote(manager: PanelManager, path: String, noteType: NoteInfo.NoteType, name: String): DocumentInfo {

    val noteInfo = NoteInfo()
    // Limited notes get the A4 page size. Infinite notes keep NoteInfo's default dimensions.
    if (noteType == NoteInfo.NoteType.limited) {
        noteInfo.type = NoteInfo.NoteType.limited
        noteInfo.width = NoteInfo.A4_Page.width
        noteInfo.height = NoteInfo.A4_Page.height
    } else {
        noteInfo.type = NoteInfo.NoteType.infinite
    }
    noteInfo.name = name
    return manager.newNote(noteType, path, noteInfo, false)
}

fun PadActivity.createNoteQiniuKey(name: String): String {

    // With did "d1" and name "n" this gives "note/images/<Build.DISPLAY>/d1/n.p". Without did it
    // ends in "n.png".
    val did = NoteBaseActivity.mUserData?.did
    return if (did != null) {
        "note/images/" + Build.DISPLAY + "/" + did + "/" + name + ".p"
    } else "note/images/" + Build.DISPLAY + "/" + name + ".png"
}

fun PadActivity.createNoteUrl(key: String) : String {
    return "https://note.example/" + key
}

fun PadActivity.createQiniuKey(name: String): String {

    val did = NoteBaseActivity.mUserData?.did
    return if (did != null) {
        "note/images/" + Build.DISPLAY + "/" + did + "/" + name + ".png"
    } else "note/images/" + Build.DISPLAY + "/" + name + ".png"
}

fun PadActivity.createQrBitmap(url: String): Bitmap {
    val builder = QREncode.Builder(this)
    builder.setColor(Color.BLACK)
    builder.setContents(url)

    return QREncode.encodeQR(builder.build())
}

internal fun PadActivity.deletePage(index: Int) {
    Utils.runInUIThread(c<Any> {
        val dialog = MessageDialog(this@deletePage!!)
        // A missing manager or page ends the task without showing a dialog.
        val manager = BaseActivity.getActivatedPanelManager() ?: return@c
        val page = manager.getPage(index) ?: return@c
        val name = page.name2
        var text = ""
        if (name.isNotEmpty())
            text = ", " + resources.getString(R.string.page_name) + ": " + name

        // The page number in the message is 1-based, so index 0 shows as 1.
        dialog.setMessage(String.format(resources.getString(R.string.confirm_delete_page), index + 1) + text + "?")
        dialog.setButtonLeftOnClickListener(R.string.cancel, View.OnClickListener { dialog.dismiss() })
        dialog.setButtonRightOnClickListener(R.string.confirm, View.OnClickListener {
            dialog.dismiss()
            // The manager is looked up again on confirm, because the active one may have changed
            // while the dialog was open.
            val manager1 = BaseActivity.getActivatedPanelManager() ?: return@OnClickListener
            manager1.deletePage(index)
        })
        dialog.show()
    })
}


fun PadActivity.deleteTempNote(path: String) {
    // File.delete returns false instead of throwing, so a missing file is ignored.
    File(path).delete()
}

fun PadActivity.enableOrientationSensor() {
    isScreenLocked()
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
}

internal fun PadActivity.enterNoteList(showMode: PageMenuMode) {

    if (BaseActivity.getActivatedPanelManager() == null || notePageAdapater == null) return
    val adapter = notePageAdapater ?: return

    if (showMode == PageMenuMode.notes) {
        val path = BaseActivity.getActivatedPanelManager()!!.notePath
        adapter.showType = 2
        val parentPath = FileUtils.getParentPath(path)
        if (path != null && PanelManager.isNotePath(path)) {
            adapter.currentPath = parentPath
        }
        navPath = adapter.currentPath
    } else {
        adapter.showType = 5
    }
    Utils.runInUIThread(20) { o -> adapter.scrollTo(0) }
}

fun PadActivity.extendPageListView() {

    if (pageListViewLayout == null) return

    // Already full width means nothing is left to animate.
    if (pageListViewLayout!!.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT)
        return

    val layout = pageListViewLayout!!
    val lp = layout.layoutParams
    val basePadding = resources.getDimensionPixelSize(R.dimen.default_padding)
    val itemWidth = resources.getDimensionPixelOffset(R.dimen.page_preview_width)

    val boardLayout = findViewById<View>(R.id.board_layout)
    val mainW = boardLayout.width
    val animator = ValueAnimator.ofInt(lp.width, mainW).setDuration(200)
    animator.interpolator = AccelerateInterpolator()
    pagePreviewList.setMarginLeft(0)
    animator.addUpdateListener { valueAnimator ->
        val v = valueAnimator.animatedValue as Int
        val padding = basePadding * 2
        val itemW = itemWidth + padding
        val manager = BaseActivity.getActivatedPanelManager()
        val w = if (manager != null && isLandscape && !manager.isFixedPageMode) {
            itemW + basePadding * 4
        } else {
            itemW
        }
        // At the last frame the width becomes MATCH_PARENT, so the list keeps filling the board
        // after later resizes.
        if (v == mainW) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            lp.width = v
        }
        layout.layoutParams = lp
        if (v == mainW) {
            // Example: basePadding 8 and itemWidth 200 give padding 16 and itemW 216. For v = 1000
            // in portrait, col = 984 / 216 = 4. In landscape free mode w = 248, so col = 3. A list
            // narrower than one item is clamped to 1.
            var col = (v - padding) / w
            if (col <= 0) {
                col = 1
            }
            // All decorations are removed first so that repeated expansions don't stack spacing.
            while (pagePreviewList.getItemDecorationCount() > 0) {
                pagePreviewList.removeItemDecorationAt(0)
            }
            pagePreviewList.layoutManager = WrapContentGridLayoutManager(this@extendPageListView, col)
            pagePreviewList.addItemDecoration(BothSpaceItemDecoration(Utils.dpiTopixel(this@extendPageListView, 4)))
            // Detaching and then reattaching binds the touch helper to the list under its new grid
            // layout manager.
            pagePreviewItemTouchHelper?.attachToRecyclerView(null)
            pagePreviewItemTouchHelper?.attachToRecyclerView(pagePreviewList)
        }

    }
    animator.start()
}

internal fun PadActivity.freePanelManager(panelManager: PanelManager) {
    panelManager.removeOnPenColorChangedListener(onPenColorChangedListener)
    panelManager.removeOnNoteChangedListener(onNoteChangedListener)
    panelManager.removeOnModeChangedListener(onModeChangedListener)
    val board = panelManager.board
    if (board != null && board is PadWhiteBoard) {
        (board as PadWhiteBoard).destroy()
    }
}

internal fun PadActivity.getDir(pathEdt: EditText?): String {

    // pathEdt must be non-null, or this throws.
    val path = pathEdt!!.text.toString()
    for (volume in StorageManagerUtils.getVolumeList(this)) {
        val volumePath = StorageManagerUtils.getPath(volume)
        // The trailing "/" keeps a sibling such as "<volume>x" from matching. A bare volume root
        // gets a trailing slash.
        if (path.startsWith("$volumePath/")) {
            return path
        } else if (path == volumePath) {
            return path + "/"
        }
    }
    // The inner-storage label is mapped to SD_DIR. Any other text is treated as relative to
    // SD_DIR, so "Notes" becomes "<SD_DIR>/Notes/".
    return if (path.startsWith(resources.getString(R.string.inner_storage) + "/")) {
        path.replace(resources.getString(R.string.inner_storage), PadActivity.SD_DIR)
    } else if (path == resources.getString(R.string.inner_storage)) {
        path.replace(resources.getString(R.string.inner_storage), PadActivity.SD_DIR) + "/"
    } else {
        "${PadActivity.SD_DIR}/$path/"
    }

}

fun PadActivity.getMac(macIf: String): String {

    if (!PaintView.isAccelerate()) {
        try {
            // A SocketException here yields an empty string.
            return getMacAdress(this, macIf)
        } catch (e: SocketException) {
            // no address available, fall back to an empty string
        }

    } else {
        return PanelUtils.getMac(macIf)
    }
    return ""
}
