/*
 * Extension functions and helpers that drive PadActivity's drawing screen. They cover adding and
 * deleting pages, the one- or two-board split layout, pen and toolbar looks, full-screen handling,
 * QR sharing, cloud sync and uploading page images. Most of them read state held on the activity
 * (drawBoard0 and drawBoard1, notePageAdapater, pagePreviewList, the QR popup fields) and the
 * activated PanelManager kept by BaseActivity. Settings go into NoteBaseActivity.mUserData,
 * followed by a call to saveNoteUserData. Slow work such as saving, syncing, email export and
 * upload runs through Utils.runInNewThread, and view changes return through Utils.runInUIThread or
 * a view's post. Closing a split board first moves activation to the other board's manager, then
 * removes and frees the closed one in the background, and only then lays the boards out again with
 * setupBoardParams.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.RelativeLayout.ALIGN_BOTTOM
import android.widget.RelativeLayout.ALIGN_LEFT
import android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM
import android.widget.RelativeLayout.ALIGN_PARENT_LEFT
import android.widget.RelativeLayout.ALIGN_PARENT_RIGHT
import android.widget.RelativeLayout.ALIGN_PARENT_TOP
import android.widget.RelativeLayout.ALIGN_RIGHT
import android.widget.RelativeLayout.ALIGN_TOP
import android.widget.RelativeLayout.BELOW
import android.widget.RelativeLayout.RIGHT_OF
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.utils.StorageManagerUtils
import com.mylhyl.zxing.scanner.encode.QREncode
import com.obtenor.draw.PadActivity.PageMenuMode
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.LinearLayoutManagerWrap
import com.obtenor.draw.views.CatagoryTreeItem
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.BothSpaceItemDecoration
import com.obtenor.draw.views.adapter.SpaceItemDecoration
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.paint.DocumentInfo
import com.obtenor.paint.NoteCloudSync
import com.obtenor.paint.NotePage
import com.obtenor.paint.PaintView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.PdfOcrIndexer
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.RSA
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands the highlighting to NoteBaseActivity.activedPenView with this activity's resources.
 * unactivedPenView further down repaints a pen view back to the inactive colours.
 */
internal fun PadActivity.activedPenView(view: SvgView, penIndex : Int) {
    NoteBaseActivity.activedPenView(resources, view, penIndex)
}

/**
 * A non-negative index inserts a page at that position through manager.addPage(index, true, flag).
 * A negative index appends a page with the no-argument addPage, then either switches to it or only
 * redraws, depending on isAddPageAndSet.
 */
fun PadActivity.addPage(manager: PanelManager, index : Int) {
    if (index >= 0) {
        if (manager.addPage(index, true, NoteBaseActivity.mUserData!!.isAddPageAndSet())) {
            // On a successful insert the whole page adapter is refreshed, not just one item, and
            // then the page buttons are updated.
            if (notePageAdapater != null) {
                notePageAdapater!!.notifyDataSetChanged()
            }
            updatePageButtonState()
        }
    } else {
        // addPage() returns the new page's index, or a negative value on failure; a failure is
        // reported with the failed_to_add_page toast.
        val pageIndex = manager.addPage()
        if (pageIndex >= 0) {
            var ret = pageIndex
            if (NoteBaseActivity.mUserData!!.isAddPageAndSet()) {
                // setPage's result replaces ret. The early button refresh happens only when ret is
                // 0. Example: appending page 3 without isAddPageAndSet leaves ret at 3, so only
                // the refresh below runs.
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
        // Runs after every append attempt, including a failed one.
        updatePageButtonState()
        if (notePageAdapater != null) {
            if (notePageLayout != null) {
                if (notePageLayout!!.visibility == View.VISIBLE) {
                    // The list is refreshed and scrolled only when the page panel is visible in
                    // pageList mode. The scroll to the manager's current page is delayed by 100
                    // ms.
                    if (pageMenuMode == PageMenuMode.pageList) {
                        notifyPageUpdate()
                        Utils.runInNewThread(100) { o -> pagePreviewList.scrollToPosition(manager.currentPageIndex) }
                        return
                    }
                }
            }
        }
    }
}

/**
 * Attaches a CatagoryTreeItem holder built from binder and context, and returns the same node so
 * tree building can chain calls.
 */
internal fun TreeNode.bindViewHolder(binder: AndroidTreeView, context: Context): TreeNode {
    setViewHolder(CatagoryTreeItem(binder, context))
    return this
}

internal fun PadActivity.cancelCloudSyncAnmation() {
    // Runs after 100 ms on the UI thread. Clearing the field matters because
    // startCloudSyncAnimation returns early while cloudSyncAnimator is non-null.
    Utils.runInUIThread(100) { o -> if (cloudSyncAnimator != null) { cloudSyncAnimator!!.cancel() }; cloudSyncAnimator = null }
}

/**
 * Resizes the board's PanelManager only when the board differs from it along one axis: width in
 * landscape, height in portrait. Example: in landscape a board 1200 px wide holding a manager 1000
 * px wide calls reSize(1200, height), but a change in height alone is ignored.
 */
fun PadActivity.checkBoardPanelManagerSize(board: PadWhiteBoard) {

    val panelManager = board.panelManager
    if (panelManager != null) {
        if (isLandscape()) {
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

/**
 * Uses Utils.isNetworkAvailed on the connectivity service, shows the wifi_is_disconnected toast
 * when offline, and returns the same Boolean.
 */
fun PadActivity.checkNetworkAndWarning() : Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkAvailed = Utils.isNetworkAvailed(manager)
    if (!networkAvailed) {
        showToast(R.string.wifi_is_disconnected)
    }
    return networkAvailed
}

fun PadActivity.checkProFeature(str: Int) : Boolean {
    // With no activated manager the flag is false, so the pro toast for message str is shown and
    // false is returned.
    val flag = BaseActivity.getActivatedPanelManager()?.canUseProFeature() ?: false
    if (!flag) BaseActivity.showProToast(this, str)
    return flag
}

/**
 * Only in auto mode: pending MSG_CLEAR_OPERATOR messages are removed before setTimer runs.
 */
internal fun PadActivity.clearAndResetTimer() {
    if (enableAutoMode) {
        clearTimer()
        setTimer()
    }
}

internal fun PadActivity.clearTimer() {
    // Drops every queued MSG_CLEAR_OPERATOR from mHandle, so the pending clear does not fire.
    mHandle.removeMessages(PadActivity.MSG_CLEAR_OPERATOR)
}

/**
 * Closes the second board. Activation moves to drawBoard0's manager before the closed manager is
 * taken out of boardManager.
 */
internal fun PadActivity.closeEndWindow() {
    val panelManager = drawBoard1.panelManager
    if (panelManager != null) {
        BaseActivity.setActivatedPanelManager(drawBoard0.panelManager, true)
        BaseActivity.boardManager.removePanelManager(panelManager)
        // On a background thread: a dirty note is saved first, then the listeners and board are
        // released through freePanelManager, and last the manager itself is freed. This order
        // means the save still has a live manager.
        Utils.runInNewThread(Consumer<Any> {
            if (panelManager.isDirty) {
                panelManager.saveNote()
            }
            freePanelManager(panelManager)
            panelManager.free()
        })
    }
    // After the board is hidden, setupBoardParams chooses the layout from the number of managers
    // that remain.
    drawBoard1.hide()
    setupBoardParams()
}

/**
 * Closes the first board, mirroring closeEndWindow. Activation goes to drawBoard1's manager before
 * drawBoard0's manager is removed and freed in the background.
 */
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


    // The swap puts the board that stays open into drawBoard0 and the closed one into drawBoard1.
    // That matches the single-board layout that setupBoardParams then applies, where drawBoard0
    // fills the area and drawBoard1 is hidden.
    switchBoards()
    setupBoardParams()
}

/**
 * Creates an infinite note in PanelManager.NOTE_FILE_DIR on the activated manager. When the
 * returned path is a note path, the note is restored into that manager. With no activated manager
 * nothing happens and no loading indicator is shown.
 */
fun PadActivity.createNewNote() {
    val activatedPanelManager = BaseActivity.getActivatedPanelManager() ?: return

    showLoading()
    try {
        val documentInfo = activatedPanelManager.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)
        if (PanelManager.isNotePath(documentInfo.filePath)) {
            // noteRestored stays false while restoreNote and updateNote run, and becomes true only
            // if both finish. An exception leaves it false and is logged, and finally dismisses
            // the loading indicator in every case.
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

/**
 * A limited note gets the A4_Page width and height as floats; an infinite note gets no size. The
 * filled NoteInfo is passed to newNote with false as the last flag, whereas createNewNote passes
 * null info and true.
 */
fun PadActivity.createNote(manager: PanelManager, path: String, noteType: NoteInfo.NoteType, name: String): DocumentInfo {

    val noteInfo = NoteInfo()
    if (noteType == NoteInfo.NoteType.limited) {
        noteInfo.type = NoteInfo.NoteType.limited
        noteInfo.width = NoteInfo.A4_Page.width.toFloat()
        noteInfo.height = NoteInfo.A4_Page.height.toFloat()
    } else {
        noteInfo.type = NoteInfo.NoteType.infinite
    }
    noteInfo.name = name
    return manager.newNote(noteType, path, noteInfo, false)
}

fun PadActivity.createNoteQiniuKey(name: String): String {

    // With did "d1" and name "n" this gives "note/images/<Build.DISPLAY>/d1/n.p". Without did it
    // ends in "n.p".
    val did = NoteBaseActivity.mUserData?.did
    return if (did != null) {
        "note/images/" + Build.DISPLAY + "/" + did + "/" + name + ".p"
    } else "note/images/" + Build.DISPLAY + "/" + name + ".p"
}

/**
 * Joins a fixed base address and key with no encoding, so the key must already be in URL form.
 */
fun PadActivity.createNoteUrl(key: String) : String {
    return "https://note.example/" + key
}

/**
 * Same layout as createNoteQiniuKey but ending in .png. uploadImages calls both with one name, so
 * a page image and its page file differ only in extension. Example: did d1 and name n give
 * note/images/<Build.DISPLAY>/d1/n.png.
 */
fun PadActivity.createQiniuKey(name: String): String {

    val did = NoteBaseActivity.mUserData?.did
    return if (did != null) {
        "note/images/" + Build.DISPLAY + "/" + did + "/" + name + ".png"
    } else "note/images/" + Build.DISPLAY + "/" + name + ".png"
}

/**
 * Only the colour (black) and the contents are set on the builder; every other QR option stays at
 * QREncode's default.
 */
fun PadActivity.createQrBitmap(url: String): Bitmap {
    val builder = QREncode.Builder(this)
    builder.setColor(Color.BLACK)
    builder.setContents(url)

    return QREncode.encodeQR(builder.build())
}

/**
 * Shows a delete confirmation for the 0-based page index on the UI thread; the message shows it as
 * index + 1. No dialog appears when there is no activated manager or no page at that index.
 */
internal fun PadActivity.deletePage(index: Int) {
    Utils.runInUIThread(Consumer<Any> {
        val dialog = MessageDialog(this@deletePage!!)
        val manager = BaseActivity.getActivatedPanelManager() ?: return@Consumer
        val page = manager.getPage(index) ?: return@Consumer
        val name = page.name
        var text = ""
        if (name.isNotEmpty())
            text = ", " + resources.getString(R.string.page_name) + ": " + name

        // Example: index 2 and page name Draft give the confirm_delete_page text formatted with 3,
        // then ", <page_name label>: Draft?". An empty name adds only the question mark.
        dialog.setMessage(String.format(resources.getString(R.string.confirm_delete_page), index + 1) + text + "?")
        dialog.setButtonLeftOnClickListener(R.string.cancel, View.OnClickListener { dialog.dismiss() })
        dialog.setButtonRightOnClickListener(R.string.confirm, View.OnClickListener {
            dialog.dismiss()
            // The activated manager is read again on confirm, so the delete goes to whichever
            // manager is active when the button is pressed.
            val manager1 = BaseActivity.getActivatedPanelManager() ?: return@OnClickListener
            manager1.deletePage(index)
        })
        dialog.show()
    })
}


fun PadActivity.deleteTempNote(path: String) {
    // Ignores the Boolean result of File.delete, so a missing or locked file fails without notice.
    File(path).delete()
}

fun PadActivity.enableOrientationSensor() {
    isScreenLocked
    // Lets the sensor pick between normal and reversed landscape.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
}

/**
 * Switches the shared page adapter to showType 2 in notes mode and to showType 5 for every other
 * mode. It then scrolls to the top after 20 ms on the UI thread. It does nothing when there is no
 * activated manager or no adapter.
 */
internal fun PadActivity.enterNoteList(showMode: PageMenuMode) {

    if (BaseActivity.getActivatedPanelManager() == null || notePageAdapater == null) return
    val adapter = notePageAdapater ?: return

    if (showMode == PageMenuMode.notes) {
        val path = BaseActivity.getActivatedPanelManager()!!.notePath
        adapter.showType = 2
        val parentPath = FileUtils.getParentPath(path)
        // The adapter's folder becomes the parent of the current note only when the note path is a
        // note path. Otherwise the adapter keeps its previous currentPath, and that path is what
        // the navigation bar shows.
        if (path != null && PanelManager.isNotePath(path)) {
            adapter.currentPath = parentPath
        }
        setNavPath(adapter.currentPath)
    } else {
        adapter.showType = 5
    }
    Utils.runInUIThread(20) { o -> adapter.scrollTo(0) }
}

/**
 * Animates the page list panel from its current width to the full width of board_layout over 200
 * ms, speeding up as it goes. It returns at once if the panel is already MATCH_PARENT.
 */
fun PadActivity.extendPageListView() {

    if (pageListViewLayout == null) return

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
    // Clears the list's left margin so the grid starts at the panel edge; shrinkPageListView sets
    // it back to default_padding_x6.
    pagePreviewList.setMarginLeft(0)
    animator.addUpdateListener { valueAnimator ->
        val v = valueAnimator.animatedValue as Int
        val padding = basePadding * 2
        val itemW = itemWidth + padding
        val manager = BaseActivity.getActivatedPanelManager()
        // A grid cell is the preview width plus two base paddings. In landscape, when the manager
        // is not in fixed page mode, four more base paddings are added.
        val w = if (manager != null && isLandscape() && !manager.isFixedPageMode) {
            itemW + basePadding * 4
        } else {
            itemW
        }
        // On the last frame the width is stored as MATCH_PARENT rather than the pixel value, so
        // the panel keeps filling its parent after later size changes. This also makes the early
        // return above apply on the next call.
        if (v == mainW) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            lp.width = v
        }
        layout.layoutParams = lp
        if (v == mainW) {
            // Example: board 1000 px, base padding 8, preview 184, portrait: itemW is 200, so
            // (1000 - 16) / 200 gives 4 columns. A board narrower than one cell still gets 1
            // column.
            var col = (v - padding) / w
            if (col <= 0) {
                col = 1
            }
            // All decorations are removed first so the grid spacing does not pile on top of the
            // linear list's SpaceItemDecoration.
            while (pagePreviewList.getItemDecorationCount() > 0) {
                pagePreviewList.removeItemDecorationAt(0)
            }
            pagePreviewList.layoutManager = WrapContentGridLayoutManager(this@extendPageListView, col)
            pagePreviewList.addItemDecoration(BothSpaceItemDecoration(Utils.dpiTopixel(this@extendPageListView, 4)))
            // Detaches the touch helper and attaches it again once the new layout manager is in
            // place.
            pagePreviewItemTouchHelper?.attachToRecyclerView(null)
            pagePreviewItemTouchHelper?.attachToRecyclerView(pagePreviewList)
        }

    }
    animator.start()
}

/**
 * Removes the activity's pen colour, note and mode listeners from the manager, and destroys its
 * board when that board is a PadWhiteBoard. The close functions call this on a background thread
 * just before panelManager.free().
 */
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

    // Turns the typed text into a directory path; a null pathEdt throws here.
    val path = pathEdt!!.text.toString()
    // A path inside a storage volume is returned as typed, and a bare volume path gets a trailing
    // slash.
    for (volume in StorageManagerUtils.getVolumeList(this)) {
        val volumePath = StorageManagerUtils.getPath(volume)
        if (path.startsWith("$volumePath/")) {
            return path
        } else if (path == volumePath) {
            return path + "/"
        }
    }
    // The inner_storage label is replaced by SD_DIR, and any other text is treated as relative to
    // SD_DIR. Example: with label Internal and SD_DIR /sdcard, "Internal/Notes" becomes
    // /sdcard/Notes with no trailing slash, while "Notes" becomes /sdcard/Notes/.
    return if (path.startsWith(resources.getString(R.string.inner_storage) + "/")) {
        path.replace(resources.getString(R.string.inner_storage), PadActivity.SD_DIR)
    } else if (path == resources.getString(R.string.inner_storage)) {
        path.replace(resources.getString(R.string.inner_storage), PadActivity.SD_DIR) + "/"
    } else {
        "${PadActivity.SD_DIR}/$path/"
    }

}

fun PadActivity.getMac(macIf: String): String {

    // Without acceleration the address comes from getMacAdress for interface macIf, and a
    // SocketException falls through to the empty string. With acceleration PanelUtils.getMac
    // supplies it.
    if (!PaintView.isAccelerate()) {
        try {
            return getMacAdress(this, macIf)
        } catch (e: SocketException) {
            // no address available, fall back to an empty string
        }

    } else {
        return PanelUtils.getMac(macIf)
    }
    return ""
}

/**
 * Lays out drawBoard0, drawBoard1, the split line and the exchange button for the current
 * orientation. With two or more managers the boards sit side by side around split_line in
 * landscape, and above and below it in portrait. Each branch removes every rule it might clash
 * with before adding its own, because the same RelativeLayout.LayoutParams objects keep rules from
 * earlier calls.
 */
fun PadActivity.setupBoardParams() {

    val split_view: View =
        findViewById<View>(R.id.split_line)
    val exchange: View =
        findViewById<View>(R.id.exchange_board)
    if (isLandscape()) {
        if (BaseActivity.getPanelManagers().size >= 2) {
            drawBoard1.show()
            exchange.show()
            drawBoard0.show()
            (drawBoard0.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                removeRule(RIGHT_OF)
                removeRule(ALIGN_RIGHT)
                removeRule(ALIGN_PARENT_LEFT)
                removeRule(ALIGN_PARENT_RIGHT)
                // In landscape drawBoard0 ends at split_line, with a right margin of
                // split_window_line_width so the line stays uncovered, and a left margin of
                // mobile_menu_height.
                addRule(ALIGN_RIGHT, split_view.getId())
                addRule(ALIGN_PARENT_LEFT)
                leftMargin = this@setupBoardParams.resources
                    .getDimensionPixelSize(R.dimen.mobile_menu_height)
                rightMargin = this@setupBoardParams.resources
                    .getDimensionPixelSize(R.dimen.split_window_line_width)
                drawBoard0.setLayoutParams(this)
                drawBoard0.show()
            }
            run {
                (drawBoard1.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                    removeRule(RIGHT_OF)
                    removeRule(ALIGN_RIGHT)
                    removeRule(ALIGN_PARENT_LEFT)
                    removeRule(ALIGN_PARENT_RIGHT)
                    // drawBoard1 runs from just right of split_line to the parent's right edge,
                    // with no margins.
                    addRule(
                        RIGHT_OF,
                        split_view.getId()
                    )
                    addRule(ALIGN_PARENT_RIGHT)
                    leftMargin = 0
                    rightMargin = 0
                    drawBoard1.setLayoutParams(this)
                    drawBoard1.show()
                }
            }
            split_view.show()

        } else {
            // With one manager, drawBoard0 fills the area, and the split line, exchange button and
            // active-board border are hidden.
            val drawBoardLayout: ViewGroup =
                findViewById<ViewGroup>(R.id.board_layout)
            val activatedPanelBorder: View =
                findViewById<View>(R.id.activate_boarder)
            val splitWidth =
                this.resources.getDimensionPixelSize(
                    R.dimen.split_window_line_width
                )
            (split_view.getLayoutParams() as RelativeLayout.LayoutParams).run {
                // Example: board_layout 1200 px wide and a split width of 6 give a left margin of
                // 1206, which puts the hidden line beyond the board area.
                leftMargin = drawBoardLayout.width + splitWidth
                split_view.setLayoutParams(this)
            }
            split_view.hide()
            exchange.hide()
            activatedPanelBorder.hide()

            (drawBoard0.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                removeRule(RIGHT_OF)
                removeRule(ALIGN_RIGHT)
                addRule(ALIGN_PARENT_RIGHT)
                addRule(ALIGN_PARENT_LEFT)
                leftMargin = this@setupBoardParams.resources
                    .getDimensionPixelSize(R.dimen.mobile_menu_height)
                rightMargin = 0
                drawBoard0.setLayoutParams(this)
                drawBoard0.show()
            }
            run {
                (drawBoard1.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                    // drawBoard1 loses all its position rules before it is hidden, so stale split
                    // rules do not linger.
                    removeRule(RIGHT_OF)
                    removeRule(ALIGN_RIGHT)
                    removeRule(ALIGN_PARENT_LEFT)
                    removeRule(ALIGN_PARENT_RIGHT)
                    drawBoard1.setLayoutParams(this)
                }
            }
            drawBoard1.hide()
        }
    } else {
        if (BaseActivity.getPanelManagers().size >= 2) {
            drawBoard1.show()
            drawBoard0.show()
            split_view.show()
            exchange.show()
            (drawBoard0.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                removeRule(BELOW)
                removeRule(ALIGN_BOTTOM)
                removeRule(ALIGN_PARENT_TOP)
                removeRule(ALIGN_PARENT_BOTTOM)
                // In portrait drawBoard0 runs from the parent top down to the bottom of
                // split_line, keeping a bottom margin of split_window_line_width. drawBoard1 runs
                // from below the line to the parent bottom.
                addRule(ALIGN_BOTTOM, split_view.getId())
                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_RIGHT)
                rightMargin = 0
                bottomMargin = this@setupBoardParams.resources
                    .getDimensionPixelSize(R.dimen.split_window_line_width)
                drawBoard0.setLayoutParams(this)
                drawBoard0.show()
            }
            (drawBoard1.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                removeRule(BELOW)
                removeRule(ALIGN_BOTTOM)
                removeRule(ALIGN_PARENT_TOP)
                removeRule(ALIGN_PARENT_BOTTOM)
                addRule(ALIGN_PARENT_RIGHT)
                addRule(BELOW, split_view.getId())
                addRule(ALIGN_PARENT_BOTTOM)
                drawBoard1.setLayoutParams(this)
                rightMargin = 0
                bottomMargin = 0
                drawBoard1.show()
            }

        } else {
            val drawBoardLayout: ViewGroup =
                findViewById<ViewGroup>(R.id.board_layout)
            val activatedPanelBorder: View =
                findViewById<View>(R.id.activate_boarder)
            val splitWidth =
                this.resources.getDimensionPixelSize(
                    R.dimen.split_window_line_width
                )
            (split_view.getLayoutParams() as RelativeLayout.LayoutParams).run {
                leftMargin = drawBoardLayout.width + splitWidth
                split_view.setLayoutParams(this)
            }
            split_view.hide()
            exchange.hide()
            activatedPanelBorder.hide()

            (drawBoard0.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                // Only vertical rules and margins change in the single-board portrait case;
                // horizontal rules and margins from earlier layouts stay as they were.
                removeRule(BELOW)
                removeRule(ALIGN_BOTTOM)
                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_BOTTOM)
                topMargin = 0
                bottomMargin = 0
                drawBoard0.setLayoutParams(this)
                drawBoard0.show()
            }
            run {
                (drawBoard1.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                    removeRule(BELOW)
                    removeRule(ALIGN_BOTTOM)
                    removeRule(ALIGN_PARENT_TOP)
                    removeRule(ALIGN_PARENT_BOTTOM)
                    drawBoard1.setLayoutParams(this)
                }
            }
            drawBoard1.hide()
        }

    }
}

/**
 * Shows the active-board border only when more than one manager exists. It then aligns the border
 * to the activated manager's board: left and right edges in landscape, top and bottom in portrait,
 * with MATCH_PARENT on the other axis.
 */
fun PadActivity.setupActivatedBoader() {
    val activatedPanelBorder: View =
        findViewById<View>(R.id.activate_boarder)
    if (BaseActivity.getPanelManagers().size <= 1) {
        activatedPanelBorder.hide()
        return
    } else {
        activatedPanelBorder.show()
    }
    // With no activated manager or no board, the border stays visible with its previous alignment.
    val activatePanel = BaseActivity.getActivatedPanelManager() ?: return
    val board = activatePanel.getBoard() ?: return
    (activatedPanelBorder.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {

        if (isLandscape()) {
            width = RelativeLayout.LayoutParams.MATCH_PARENT
            height = RelativeLayout.LayoutParams.MATCH_PARENT
            removeRule(ALIGN_LEFT)
            removeRule(ALIGN_RIGHT)
            leftMargin = 0
            rightMargin = 0
            addRule(ALIGN_LEFT, board.getId())
            addRule(ALIGN_RIGHT, board.getId())
        } else {
            height = RelativeLayout.LayoutParams.MATCH_PARENT
            width = RelativeLayout.LayoutParams.MATCH_PARENT
            topMargin = 0
            bottomMargin = 0
            removeRule(ALIGN_TOP)
            removeRule(ALIGN_BOTTOM)
            addRule(ALIGN_TOP, board.getId())
            addRule(ALIGN_BOTTOM, board.getId())
        }
        activatedPanelBorder.setLayoutParams(this)
    }


}

/**
 * Name of the rich path inside pen SvgViews that the setters below recolour or resize; a view with
 * no path of this name is left as it is.
 */
private const val REPLACE_PATH = "path"

fun PadActivity.setPenViewColor(view: SvgView, penColor: Int) {
    val path = view.findRichPathByName(REPLACE_PATH)
    path?.fillColor = penColor
}

/**
 * Unlike setPenViewColor, this sets both fill and stroke and calls invalidate so the change is
 * drawn at once.
 */
fun PadActivity.setPenWidthColor(view: SvgView, penColor: Int) {
    val path = view.findRichPathByName(REPLACE_PATH)
    if (path == null) return
    path.fillColor = penColor
    path.strokeColor = penColor
    view.invalidate()
}

fun PadActivity.setPenWidthStrokeWidth(
    view: SvgView, component: Float
) {
    val path = view.findRichPathByName(REPLACE_PATH)
    if (path == null) return
    // The stroke width is ten times component; for example, 0.5 gives 5.
    path.strokeWidth = 10 * component
    view.invalidate()
}

/**
 * Stores mac, URL-encoded, under the key "mac" only when nothing is stored yet or force is true.
 * commit writes synchronously.
 */
fun PadActivity.saveMac(mac: String?, force: Boolean) {
    val savedMac = sharedPreferences.getString("mac", "")!!
    if (savedMac.length == 0 || force) {
        val edit = sharedPreferences.edit()
        edit.putString("mac", URLEncoder.encode(mac))
        edit.commit()
    }
}

fun PadActivity.saveCurrentNote(manager: PanelManager) {
    // The save runs while holding the manager's monitor, so it does not overlap other code
    // synchronized on the same manager. Exceptions are logged and not rethrown.
    synchronized(manager) {
        try {
            if (manager.isDirty) {
                manager.saveNote()
            }
        } catch (e: Exception) {
            XLog.error("save current note", e)
        }
    }
}

fun PadActivity.savePenColorViewColorToLocal(view: View, color: Int) {
    // Position 1 and up sets that colour slot of the current pen type. Position 0, or a view not
    // in the list (-1), sets customPenColors at activatedCustomPenColorIndex when that index is in
    // range. Example: the third view sets pen colour 2.
    val pos = penColorViews.indexOf(view)
    if (pos > 0) {
        (NoteBaseActivity.mUserData!!.getPen(penType) ?: return).setColor(pos, color)
    } else {
        val mUserData = NoteBaseActivity.mUserData
        if (mUserData != null && activatedCustomPenColorIndex >= 0 && activatedCustomPenColorIndex < mUserData.customPenColors.size
        ) {
            mUserData.customPenColors[activatedCustomPenColorIndex] = color
        }
    }
    saveNoteUserData()
}

/**
 * Applies color to the activated manager's board, stores it as the user's background colour, saves
 * the settings and redraws. With no activated manager nothing changes.
 */
fun PadActivity.setPanelBackgroundColor(color: Int) {
    val activatedPanelManager = BaseActivity.getActivatedPanelManager() ?: return
    activatedPanelManager.setBoardBackgroundColor(color, true, true)
    NoteBaseActivity.mUserData!!.backgroundColor = color
    saveNoteUserData()
    activatedPanelManager.reDraw()
}

/**
 * Sets the width index on the current pen type's pen and saves it; with no pen for penType nothing
 * is saved.
 */
fun PadActivity.setPenWidthIndex(index: Int) {
    val pen = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
    pen.widthIndex = index
    saveNoteUserData()
}

/**
 * Same as setPenWidthIndex, but for the colour index.
 */
fun PadActivity.setPenColorIndex(index: Int) {
    val pen = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
    pen.colorIndex = index
    saveNoteUserData()
}

/**
 * Exports every page of the activated note on a background thread and hands the file URIs, with
 * the note name, to the two-argument sendByEmail.
 */
fun PadActivity.sendByEmail() {
    val activatedPanelManager = BaseActivity.getActivatedPanelManager() ?: return
    showLoading()
    Utils.runInNewThread(object : Consumer<Any> {
        override fun accept(o: Any?) {
            val mailImagePath = PadActivity.SD_DIR + "/" + BaseActivity.MAIL_DIR
            val uriList = ArrayList<Uri>()
            for (i in 0 until activatedPanelManager.pageCount()) {
                try {
                    // Each page is written as <SD_DIR>/<MAIL_DIR>/<index>.jpg at JPEG quality 100,
                    // replacing any file with the same index from an earlier export.
                    val path = "$mailImagePath/$i.jpg"
                    File(path).getParentFile().mkdirs()
                    val io = FileOutputStream(path)
                    // A page with no bitmap closes the stream, dismisses the loading indicator and
                    // ends the export without sending anything.
                    val bitmap = getPageBitmap(i) ?: run { io.close(); dismissLoading(); return }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, io)
                    io.close()
                    bitmap.recycle()
                    var uri = Uri.parse("file://$path")
                    // Allow file:// URIs to be handed to other apps
                    if (Build.VERSION.SDK_INT >= 24) {
                        val builder = StrictMode.VmPolicy.Builder()
                        StrictMode.setVmPolicy(builder.build())
                    }
                    uriList.add(uri)
                } catch (e: FileNotFoundException) {
                    XLog.error("send by email", e)
                    dismissLoading()
                    showToast(R.string.send_mail_fail)
                    return

                }

            }
            sendByEmail(uriList, activatedPanelManager.noteName)
            dismissLoading()

        }
    })
}

/**
 * Wraps the single absolute path in a list for NoteBaseActivity.shareFile and returns its result.
 */
fun PadActivity.shareFile(file: File): Boolean {

    val paths = listOf<String>(file.absolutePath)
    return NoteBaseActivity.shareFile(this, paths)
}

/**
 * Replaces only the left margin and applies the params again. The cast fails if the view's params
 * are not MarginLayoutParams. setMarginRight and setMarginTop below work the same way for their
 * side.
 */
fun View.setMarginLeft(left: Int) {
    (getLayoutParams() as ViewGroup.MarginLayoutParams).run {
        setMargins(left, topMargin, rightMargin, bottomMargin)
        this@setMarginLeft.setLayoutParams(this)
    }

}

fun View.setMarginRight(right: Int) {
    (getLayoutParams() as ViewGroup.MarginLayoutParams).run {
        setMargins(leftMargin, topMargin, right, bottomMargin)
        this@setMarginRight.setLayoutParams(this)
    }

}

fun View.setMarginTop(top: Int) {
    (getLayoutParams() as ViewGroup.MarginLayoutParams).run {
        setMargins(leftMargin, top, rightMargin, bottomMargin)
        this@setMarginTop.setLayoutParams(this)
    }

}

/**
 * Restarts the auto-clear timer before switching every manager to mode.
 */
fun PadActivity.setPanelMode(mode: Int) {
    clearAndResetTimer()
    setPanelMode(mode, false)
}

/**
 * Builds the QR dialog on the activity and clears activity.url, then runs ShowQrTask in the
 * background with the password and page list. A null page list stands for every page.
 */
fun showQr(activity: PadActivity, password: String?, pageIndexs: List<Int>?) {
    activity.showLoading()
    val layout =
        activity.layoutInflater.inflate(R.layout.qr_layout, null) as ViewGroup
    val qrCode = layout.findViewById<View>(R.id.qr) as ImageView
    activity.qrDialog = AlertDialog.Builder(activity, R.style.XDialog)
        .setView(layout).create()

    activity.url = ""
    Utils.runInNewThread(ShowQrTask(activity, password, pageIndexs, qrCode, layout))
}

/**
 * Opens the QR sharing popup. It dismisses the more-functions window, stops with a toast when
 * there is no network, and builds the popup only on the first call, reusing it later.
 */
fun shareQr(activity: PadActivity) {
    val moreWindow = activity.moreWindow!!
    moreWindow.dismiss()
    if (activity.mConnectivityManager == null) {
        activity.mConnectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    if (!Utils.isNetworkAvailed(activity.mConnectivityManager)) {
        activity.showToast(R.string.unaviled_network)
        return
    }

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

    // The popup is shown in a posted runnable on a later UI pass, and any failure to show it is
    // swallowed.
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
    // The listeners and the editor below are wired again on every call, so they replace the ones
    // set by the previous call on the reused layout.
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
        pageGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Only the custom range choice enables the range field and gives it focus.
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
            // The password may be empty or null here; the radio choice decides the pages: all
            // (null), the current page, or the parsed custom range.
            val password = activity.mQrPasswordEditor?.text?.toString()
            val pm = BaseActivity.getActivatedPanelManager()
            if (pm != null) {
                if (pageGroup != null) {
                    when (pageGroup.checkedRadioButtonId) {
                        R.id.all -> {
                            showQr(activity, password, null)
                        }

                        R.id.current_page -> {
                            showQr(activity, password, listOf(pm.getCurrentPageIndex()))
                        }

                        R.id.custom_page -> {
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
                                    // When nothing valid was parsed, no QR is shown, but the popup
                                    // still closes below.
                                    if (pageIndexs.isNotEmpty()) {
                                        showQr(activity, password, pageIndexs)
                                    }
                                }
                            }

                        }
                    }
                }
                // The popup closes whenever a manager is active, even when no radio group was
                // found.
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
    // isActivated holds whether the password is currently shown as plain text; each tap swaps the
    // transformation method and flips it.
    activity.mQrShowPassword!!.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            if (activity.mQrShowPassword!!.isActivated) {
                activity.mQrPasswordEditor!!.setTransformationMethod(PasswordTransformationMethod.getInstance())
                activity.mQrShowPassword?.isActivated = false
            } else {
                activity.mQrPasswordEditor!!.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                activity.mQrShowPassword?.isActivated = true
            }
        }
    })

    activity.mQrPasswordEditor!!.setText("")
}

/**
 * Sets or clears FLAG_FULLSCREEN, updates margins and system UI through updateFullScreenState, and
 * stores the choice in the user data when it exists.
 */
fun showFullScreen(activity: PadActivity, full: Boolean) {
    if (!full) {
        activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        activity.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
    activity.updateFullScreenState()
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
    // With no activated manager no menu is shown. The menu resource depends on orientation, and
    // the note path is read from the adapter at click time using position.
    val pm = BaseActivity.getActivatedPanelManager()
    if (pm != null) {
        //实例化menu
        val popupMenu = PopupMenu(activity, v)
        //获取menuInflater
        val inflater: MenuInflater = popupMenu.menuInflater
        activity.run {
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

                val path: String = notePageAdapater.getItem(position)
                XLog.dbg("Path: $path")
                when (item.itemId) {
                    R.id.open_on_left -> {
                        activity.openNoteInSplitWindow(path, true)
                    }
                    R.id.open_on_right -> {
                        activity.openNoteInSplitWindow(path, false)
                    }
                }
            }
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
    // Inflates the page menu and removes the entries that do not apply. Paste goes when
    // hasPastePage is false, and the link and copy entries are always removed.
    val pm = BaseActivity.getActivatedPanelManager()
    if (pm != null) {
        val popupMenu = PopupMenu(activity, v)
        //获取menuInflater
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.page, popupMenu.menu)
        if (!pm.hasPastePage()) {
            popupMenu.menu.removeItem(R.id.paste_page)
        }
        popupMenu.menu.removeItem(R.id.create_link)
        popupMenu.menu.removeItem(R.id.link_page)
        popupMenu.menu.removeItem(R.id.copy_page)
        popupMenu.menu.removeItem(R.id.copy_pdf_page)
        // The scroll-to-corner entries stay only outside fixed page mode and only for the page
        // that is currently shown. Clicks go to PageMenuClickListener.
        if (pm.isFixedPageMode() || pm.getCurrentPageIndex() != pageIndex) {
            popupMenu.menu.removeItem(R.id.scroll_to_right_bottom)
            popupMenu.menu.removeItem(R.id.scroll_to_left_top)
        }
        popupMenu.setOnMenuItemClickListener(PageMenuClickListener(activity, pageIndex, pm))
        popupMenu.show()
    }
}

/**
 * Shows the zoom overlay with the current scale and restarts its hide animation, so each call
 * keeps the hint visible for a full hide cycle.
 */
fun showScaleHint(activity: PadActivity, scale: Float) {
    initScaleHint(activity)
    Utils.runInUIThread(object : Consumer<Any> {
        override fun accept(t: Any?) {
            activity.mScaleHint!!.setVisibility(View.VISIBLE)
            activity.mScaleHint!!.setClickable(true)
            activity.mScaleReset!!.setClickable(true)
            activity.mScaleLock!!.setClickable(true)
            val scaleLock =
                activity.sharedPreferences.getBoolean("scaleLock", true)
            // scaleLock defaults to true. The lock button is activated when scaling is disabled,
            // and every manager gets the same setEnableScale value.
            activity.mScaleLock!!.isActivated = !scaleLock
            for (pm in BaseActivity.getPanelManagers()) {
                pm.setEnableScale(scaleLock)
            }
            activity.mScaleHint!!.setAlpha(1F)
            // Example: scale 1.5 gives "150%", and 0.5 gives " 50%" because of the three-character
            // width.
            val hintText: String = String.format("%3.0f%%", scale * 100)
            activity.mScaleText!!.setText(hintText)
            activity.mScaleHintHideAnimation!!.cancel()
            activity.mScaleHintHideAnimation!!.start()
        }
    })
}

/**
 * 显示同步笔记选择的菜单
 */
fun showSyncNoteSelection(activity: PadActivity, v: View): Boolean {
    // Opens a bubble dialog below v with upload and download choices. Always returns true.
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
                    bubbleDialog.dismiss()
                    Utils.runInNewThread(object : Consumer<Any> {
                        override fun accept(t: Any?) {
                            // The manager is read when the background task runs. A dirty note is
                            // saved before syncing so the sync sees the latest content.
                            val pm = BaseActivity.getActivatedPanelManager()
                            if (pm != null) {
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
                    Utils.runInNewThread(object : Consumer<Any> {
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
    return true
}

// Shows the update notes once for each new version code
fun PadActivity.showUpdateContent() {
    val preference = sharedPreferences
    val versionCode = 3790
    val lastVersionCode = preference.getInt("version_code", 0)
    // The popup appears only when the stored version_code is below the constant.
    if (versionCode <= lastVersionCode) {
        return
    }
    rootView!!.post(object : Runnable {
        override fun run() {
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val contentView = inflater.inflate(R.layout.update_content_layout, null) as ViewGroup
            val pw = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            pw.setOutsideTouchable(true)
            pw.setFocusable(true)
            pw.setTouchable(true)
            pw.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The new code is stored before the popup is shown, so a failure to show it still
            // counts as shown.
            sharedPreferences.edit().apply {
                putInt("version_code", versionCode)
                apply()
            }
            try {
                pw.showAtLocation(rootView, Gravity.CENTER, 0, 0)
            } catch (e: Exception) {
            }
        }
    })
}

/**
 * Puts the page list back to a single vertical column: decorations are cleared, items get 2 dp
 * spacing, the left margin becomes default_padding_x6 and a linear layout manager is set.
 */
fun PadActivity.shrinkPageListView() {
    if (pageListViewLayout == null) {
        return
    }
    val layout = pageListViewLayout!!
    val lp = layout.getLayoutParams()
    val to = getResources().getDimensionPixelOffset(R.dimen.min_note_nav_width)
    layout.setLayoutParams(lp)
    while (pagePreviewList.getItemDecorationCount() > 0) {
        pagePreviewList.removeItemDecorationAt(0)
    }
    pagePreviewList.setMarginLeft(getResources().getDimensionPixelSize(R.dimen.default_padding_x6))
    pagePreviewList.addItemDecoration(
        SpaceItemDecoration(
            Utils.dpiTopixel(
                this,
                2
            )
        )
    )
    pagePreviewList.setLayoutManager(LinearLayoutManagerWrap(this, RecyclerView.VERTICAL, false))

    // Animates the panel width to min_note_nav_width over 200 ms, slowing as it goes. The start
    // value is pagePreviewList's width, and each frame writes a pixel width into the panel's
    // params.
    val anim = ValueAnimator.ofInt(pagePreviewList.width, to).setDuration(200)
    anim.interpolator = DecelerateInterpolator()
    anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            val value = valueAnimator.getAnimatedValue() as Int
            val toValue = getResources().getDimensionPixelOffset(R.dimen.min_note_nav_width)
            lp.width = value
            layout.setLayoutParams(lp)
        }
    })
    if (pagePreviewItemTouchHelper != null) {
        pagePreviewItemTouchHelper!!.attachToRecyclerView(null)
    }
    if (pagePreviewItemTouchHelper != null) {
        pagePreviewItemTouchHelper!!.attachToRecyclerView(pagePreviewList)
    }
    anim.start()
}

/**
 * Example: info "a" and name "b" send "a" and "a~b" to PaintView.signDev. PanelUtils is then set
 * up again, and noteSigned=true is committed to preferences.
 */
fun PadActivity.sign(info: String, name: String) {
    PaintView.signDev(info, info + "~" + name)
    PaintView.isSigned()
    PanelUtils.init()
    try {
        val pref = sharedPreferences
        val edit = pref.edit()
        edit.putBoolean("noteSigned", true)
        edit.commit()
    } catch (e: IOException) {
        XLog.error("write sign file: " + Utils.getStackTrace(e))
    }
}

fun PadActivity.startCloudSyncAnimation() {
    XLog.dbg("start cloudsyn ani")
    // Starts the rotating sync icon only when the icon path exists and no animator is running.
    if (cloudSyncRichPath == null) return
    if (cloudSyncAnimator != null) return
    val richPath = cloudSyncRichPath
    if (richPath != null) {
        Utils.runInUIThread(object : Consumer<Any> {
            override fun accept(data: Any?) {
                // The builder is created once and reused. Each run turns the icon 360° per second
                // at a steady speed, repeating 100000 times until cancelCloudSyncAnimation stops
                // it.
                if (cloudAnimationBuilder == null) {
                    val builder = com.richpathanimator.RichPathAnimator.animate(richPath)
                    builder.rotation(360F)
                    builder.duration(1000)
                    builder.interpolator(LinearInterpolator())
                    builder.repeatCount(100000)
                    cloudAnimationBuilder = builder
                }
                cloudSyncAnimator = cloudAnimationBuilder?.start()
            }
        })
    }
}

/**
 * Swaps the references only; the views keep their on-screen places until setupBoardParams lays
 * them out again.
 */
fun PadActivity.switchBoards() {
    var tmp = drawBoard1
    drawBoard1 = drawBoard0
    drawBoard0 = tmp
}

fun PadActivity.syncCurrentNote(view: View) {
    val manager = BaseActivity.getActivatedPanelManager()
    if (manager == null) {
        return
    }
    // Skips when there is no sync connection or a cloud sync is already in progress, as well as
    // when there is no manager or no user data.
    if (!PanelManager.isNetSyncConnected(this) || PanelManager.isCloudSynchronizing()) {
        return
    }
    val user = NoteBaseActivity.mUserData
    if (user == null) {
        return
    }
    // With isAutoSyncNoteLatest set, a dirty note is saved and then synced in auto mode in the
    // background. Otherwise the user picks upload or download from the bubble.
    if (user.isAutoSyncNoteLatest) {
        Utils.runInNewThread(object : Consumer<Any> {
            override fun accept(data: Any?) {
                if (manager.isDirty()) {
                    manager.saveNote()
                }
                manager.syncNote(syncNoteConflictHandle, NoteCloudSync.SyncMode.auto)
            }
        })
    } else {
        showSyncNoteSelection(this, view)
    }
}

/**
 * Paths named "active" get text_color and every other path gets dialog_background_color; every
 * path is stroked in text_color. No invalidate is called here.
 */
fun PadActivity.unactivedPenView(view: SvgView) {
    val paths = view.findAllRichPaths()
    val onColor = resources.getColor(R.color.text_color)
    val offColor = resources.getColor(R.color.dialog_background_color)
    if (paths != null) {
        for (path in paths) {
            if ("active" == path.name) {
                path.fillColor = onColor
            } else {
                path.fillColor = offColor
            }
            path.strokeColor = onColor
        }
    }
}

/**
 * Applies the current full-screen state to the window flags, the system UI and the toolbar
 * margins. moreFuncPadding starts as the icon size plus one margin.
 */
fun PadActivity.updateFullScreenState() {
    val isFullScreen = isFullScreen()
    XLog.dbg("updateFullScreen")
    val margin = resources.getDimensionPixelSize(R.dimen.default_padding_x2)
    val fullscreenSize = resources.getDimensionPixelSize(R.dimen.tools_icon_size)
    var moreFuncPadding = fullscreenSize + margin
    var rotation: Int = -1
    var viewId: Int = if (isLandscape()) R.id.left_menu_view else R.id.left_buttons
    val leftView: View? = findViewById(viewId)

    val moreFuncView: View? = findViewById(R.id.more_function)
    if (isFullScreen) {
        fullScreenView?.setVectorDrawable(R.drawable.ic_full_screen_shrink)
        // On models whose name contains "MRX-", the display rotation is used as is. On Android P
        // and up, the first cutout rect decides it when the root view starts at the top of the
        // screen.
        if (android.os.Build.MODEL.contains("MRX-")) {
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            rotation = windowManager.defaultDisplay.rotation;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rotation = -1;
            try {
                var pos = IntArray(2)
                rootView!!.getLocationOnScreen(pos)
                // A display cutout near the top edge takes room from the side toolbar it overlaps
                if (pos[1] < 1) {
                    window?.apply {
                        this.decorView?.apply {
                            this.rootWindowInsets?.apply {
                                this.displayCutout?.apply {
                                    val rp = this.boundingRects?.firstOrNull()
                                    rp?.let {
                                        // Example: icon 48 and margin 16 give moreFuncPadding 64.
                                        // A cutout with top 0, left 20 and bottom 80 gives
                                        // ROTATION_90 and pushes the left toolbar by 96. A cutout
                                        // from 1000 to 1060 on a root 1080 px wide passes 1016, so
                                        // it gives ROTATION_0 and a right margin of 96.
                                        if (it.top < fullscreenSize) {
                                            if (it.left < moreFuncPadding) {
                                                rotation = Surface.ROTATION_90
                                                moreFuncPadding = it.bottom + margin
                                            } else if (it.right > (this@updateFullScreenState.rootView!!.width - moreFuncPadding)) {
                                                rotation = Surface.ROTATION_0
                                                moreFuncPadding = (this@updateFullScreenState.rootView!!.width - it.left) + margin
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                XLog.error("cutout", e)
            }
        }

        // ROTATION_0 moves the more-functions view away from a cutout on the right and clears the
        // left toolbar's offset. ROTATION_90 shifts the left toolbar: its top margin in landscape,
        // its left margin in portrait. Any other value, including -1, leaves the margins alone.
        when (rotation) {
            Surface.ROTATION_0 -> {
                moreFuncView?.setMarginRight(moreFuncPadding)
                if (isLandscape()) {
                    leftView?.setMarginTop(0)
                } else {
                    leftView?.setMarginLeft(0)
                }
            }
            Surface.ROTATION_90 -> {
                moreFuncView?.setMarginRight(margin)
                if (isLandscape()) {
                    leftView?.setMarginTop(moreFuncPadding)
                } else {
                    leftView?.setMarginLeft(moreFuncPadding)
                }
            }
        }
        window?.apply {
            this.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        barHeight = 0
        window?.decorView?.let {
            val uiOptions = it.systemUiVisibility // 获取原有的UI属性
            // The flags in use before entering full screen are kept so that leaving full screen
            // can restore them. A value of -1 means none were saved.
            normalSystemUiFlag = uiOptions
            val newUiOptions = (((uiOptions
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) // 设置新的UI属性,按照自己的需求设置
            it.setSystemUiVisibility(newUiOptions)
        }
    } else {
        // Leaving full screen restores the saved system UI flags and clears FLAG_FULLSCREEN.
        // barHeight is set to the status bar height looked up by name from the platform's
        // resources.
        var statusBarHeightId =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        fullScreenView?.setVectorDrawable(R.drawable.ic_full_screen_expand)
        window?.decorView?.apply {
            if (normalSystemUiFlag != -1)
                this.systemUiVisibility =
                    normalSystemUiFlag // 退出全屏时恢复 activity 之前的全屏状态
        }
        // Only on "MRX-" models are the toolbar margins reset here; on other models the margins
        // from full screen stay.
        if (android.os.Build.MODEL.contains("MRX-")) {
            moreFuncView?.setMarginRight(margin)
            if (isLandscape()) {
                leftView?.setMarginTop(0)
            } else {
                leftView?.setMarginLeft(0)
            }
        }
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        barHeight = resources.getDimensionPixelSize(statusBarHeightId)
    }
}

/**
 * Passes the file path to Utils.updateMediaContents with this activity.
 */
fun PadActivity.updateMediaContents(file: String) {
    Utils.updateMediaContents(this, file)
}

fun PadActivity.updatePdfOcr() {
    // Runs at most once while initPanelManagerOcr stays set, and only with read permission. The
    // flag is set before the work is scheduled, so later calls return at once.
    if (!mReadFilePermission || BaseActivity.initPanelManagerOcr == true) {
        return
    }

    BaseActivity.initPanelManagerOcr = true;

    // The update starts on a low-priority thread after 300000 ms.
    Utils.runInNewThreadLow(300000, object : Consumer<Any> {
        override fun accept(data: Any?) {
            var ptest = false;
            for (mptest in BaseActivity.getPanelManagers()) {
                if (mptest.isBusy()) {
                    ptest = true;
                    break;
                }
            }

            // If any manager is busy at that point, the update waits 4000 ms once more and then
            // runs whether or not the manager is still busy.
            if (ptest) {
                Utils.runInNewThread(4000, object : Consumer<Any> {
                    override fun accept(data: Any?) {
                        PdfOcrIndexer.updateAllPdfOcr(this@updatePdfOcr);
                    }
                })
            } else {
                PdfOcrIndexer.updateAllPdfOcr(this@updatePdfOcr);
            }
        }
    });
}

/**
 * Switches the toolbar between collapsed and expanded forms based on isHideToolBar. It does
 * nothing without user data or without the tool_shrink view.
 */
fun PadActivity.updateShrinkTools() {
    NoteBaseActivity.mUserData?.let { userData ->
        val layout = findViewById<View>(R.id.board_layout)
        val view = findViewById<SvgView>(R.id.tool_shrink)
        view ?: return
        (layout.layoutParams as RelativeLayout.LayoutParams?)?.let {
            // When collapsed, board_layout moves up to the top edge; when expanded, it sits below
            // a margin of mobile_menu_height.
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
            // The collapsed bar wraps its content at half opacity with a transparent background,
            // and the second menu and note name are hidden. Expanding restores full opacity, full
            // width and the background colour.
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
            // Applies the undo and redo stroke style again for the same state and refreshes their
            // enabled state.
            updateUndoRedoButtons()
        }
        findViewById<View?>(R.id.add_page2)?.let {
            if (userData.isHideToolBar) {
                it.show()
            } else {
                it.hide()
            }
        }
        // When collapsed, the duplicate paste and link buttons copy the visibility of the main
        // ones. The icons get a 10 px stroke in base_background_color; expanding sets every stroke
        // width back to 0.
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
                    // In landscape the collapsed panel is raised to 10 dp of elevation, and 1 when
                    // expanded; then the root layout is requested again.
                    notePageLayout.translationZ = if (userData.isHideToolBar) Utils.dpiTopixel(this@updateShrinkTools, 10f) else 1f
                    rootView?.requestLayout()
                }
            }
        }
    }
}
/**
 * Enables undo and redo from the activated manager. A disabled redo stays visible until
 * MSG_HIDE_REDO_BUTTON fires after DELAY_MSG_HIDE_REDO_BUTTON, and the message is removed first so
 * only one stays queued.
 */
fun PadActivity.updateUndoRedoButtons() {
    BaseActivity.getActivatedPanelManager()?.let {
        mUndoView?.isEnabled = it.canUndo()
        mRedoView?.apply {
            isEnabled = it.canRedo()
            if (isEnabled) show() else {
                mHandle.removeMessages(PadActivity.MSG_HIDE_REDO_BUTTON)
                mHandle.sendEmptyMessageDelayed(PadActivity.MSG_HIDE_REDO_BUTTON, PadActivity.DELAY_MSG_HIDE_REDO_BUTTON.toLong())
            }
        }
        // Applies the same stroke styling as updateShrinkTools, so the buttons match the toolbar
        // state. This line throws if mUserData is null.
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

/**
 * Refreshes the Cornell button, note name, page buttons, undo and redo, and page menu bar for the
 * current note.
 */
fun PadActivity.updateViewsInfo() {
    updateCornellButton()
    updateNoteName(false)
    this.updatePageButtonState()
    updateUndoRedoButtons()

    updatePageMenuBar()

}
/**
 * Uploads the chosen pages of the activated note, then posts one JSON record listing them. It
 * returns "" once that request has started, and null when no manager is active or any upload step
 * fails.
 */
fun PadActivity.uploadImages(
    password: String?,
    pageIndexes: List<Int>?,
    subscriber: Observer<ResponseBody>
): String? {
    BaseActivity.getActivatedPanelManager()?.let {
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
        // A null list means every page. Indexes outside 0 until pageCount are skipped, and a
        // repeated index is uploaded twice.
        val indexList = pageIndexes ?: (0 until pageCount).map { i -> i }
        for (pageIndex in indexList) {
            if (pageIndex in 0 until pageCount) {
                val bm = getPageBitmap(pageIndex)
                // A missing bitmap shows no_more_memory on the main thread and returns null.
                // Images already uploaded stay, and no record is posted.
                if (bm == null) {
                    Observable.just(1)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Consumer<Int> {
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
                // Each page image goes up synchronously under a .png key with a fresh upload
                // token, and its bitmap is recycled right after.
                val info = mUploadManager!!.syncPut(NoteHelp.bitmapToBytes(bm), key, mToken, null)
                XLog.dbg("status=" + info.statusCode + "; error=" + info.error)
                bm.recycle()

                when {
                    // Any status other than HTTP 200 shows upload_image_failed on the main thread
                    // and returns null before the record is posted.
                    info.statusCode != HttpURLConnection.HTTP_OK -> {
                        Observable.just(info.statusCode)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Consumer<Int> {
                                    override fun accept(integer: Int?) {
                                        showToast(R.string.upload_image_failed)
                                    }
                                })
                        return null
                    }
                    else -> {
                        // On success the page file is uploaded under the .p key built from the
                        // same name, so both keys differ only in extension.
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
        // Without a password the psw field holds the title encrypted by RSA.encryptByPublic and
        // URL-encoded. With one, it holds Utils.getMD5 of the password.
        if (password == null || password.isEmpty())
            obj.put("psw", URLEncoder.encode(RSA.encryptByPublic(title)))
        else {
            obj.put("psw", Utils.getMD5(password))
        }
        val requestBody = obj.toString().toRequestBody("application/json".toMediaType())

        // The record request runs on the io scheduler, and subscriber receives the server response
        // on the main thread.
        NoteBaseActivity.mService
                .uploadNote(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)

        return ""
    }
    return null

}





fun PadActivity.setPanelMode(mode: Int, syncToAll: Boolean) {
    setPanelMode(mode, syncToAll, true)
}

fun PadActivity.setPanelMode(mode: Int, save: Boolean, syncToAll: Boolean) {
    // Every open manager gets the same mode, so both split boards switch together.
    for (pm in BaseActivity.getPanelManagers()) {
        pm.setMode(mode, save, true)
    }
}

/**
 * Opens linkInfo in the left or right board. It returns false after the pro toast when splitting
 * is not allowed, and otherwise true before the jump has finished.
 */
fun PadActivity.openNoteInSplitWindow(linkInfo: LinkInfo, inLeft: Boolean): Boolean {
    if (!checkProFeature(R.string.note_split)) return false
    val frameLayout = findViewById<View>(R.id.split_line)
    val boarderLayout = findViewById<ViewGroup>(R.id.board_layout)
    val av = findViewById<View>(R.id.activate_boarder)
    // With two managers open, the chosen side's manager jumps to the link and becomes activated in
    // the background. With only one, SplitLinkConsumer builds the split on the UI thread.
    if (BaseActivity.getPanelManagers().size > 1) {
        Utils.runInNewThread(object : Consumer<Any> {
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
        Utils.runInUIThread(SplitLinkConsumer(this, linkInfo, frameLayout, boarderLayout, av, inLeft))
    }
    return true
}

fun PadActivity.addPage(panelManager: PanelManager, sourceIndex: Int, position: Int, notePage: NotePage) {
    // A document page is added as a PDF background page at position when isAddTemplateDefault is
    // set, and the adapter gets a single-item insert notice. Any other page goes through
    // addPage(panelManager, position).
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

/**
 * Consumer, run on the UI thread, that opens a link in a split window. It shows the split line,
 * puts the activated manager in move mode, then continues on a background thread.
 */
class SplitWindowOpenTask : Consumer<Any> {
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
        BaseActivity.getActivatedPanelManager()?.let {
            it.setMode(PanelManager.MODE_MOVE)
        }
        Utils.runInNewThread(object : Consumer<Any> {
            override fun accept(t: Any?) {
                // The palette is shown on the UI thread, board_layout gets weight 0.5, and the
                // chosen side's manager jumps to linkInfo and is activated. The left side passes
                // false to setActivatedPanelManager and the right side passes true.
                Utils.runInUIThread(Consumer<Any> { activity.showPaletteBoard() })
                if (inLeft) {
                    (boarderLayout.layoutParams as LinearLayout.LayoutParams).let { params ->
                        params.weight = 0.5f
                        Utils.runInUIThread(Consumer<Any> { boarderLayout.layoutParams = params })
                    }
                    activity.drawBoard0.panelManager?.let {
                        it.jumpToMaterial(linkInfo, true)
                        BaseActivity.setActivatedPanelManager(it, false)

                    }
                } else {
                    (boarderLayout.layoutParams as LinearLayout.LayoutParams).let {
                        it.weight = 0.5f
                    }
                    activity.drawBoard1.panelManager?.let {
                        it.jumpToMaterial(linkInfo, true)
                        BaseActivity.setActivatedPanelManager(it, true)
                    }
                }

                Utils.runInUIThread(object : Consumer<Any> {
                    override fun accept(t: Any?) {
                        // av is hidden, and if it still has zero width while more than one manager
                        // exists, it is sized from board_layout. Example: a layout measured at
                        // 1200×800 gives 600×800.
                        av.hide()
                        if (BaseActivity.getPanelManagers().size > 1 && av.layoutParams.width == 0) {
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
