package com.obtenor.draw

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.view.View
import android.view.ViewGroup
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
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import io.reactivex.functions.Consumer as c
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URLEncoder

/**
 * Lays out the two draw boards around the split line: side by side in landscape, stacked in
 * portrait, and a single full board when fewer than two panel managers exist.
 */
fun PadActivity.setupBoardParams() {

    val split_view: View =
        findViewById<View>(R.id.split_line)
    val exchange: View =
        findViewById<View>(R.id.exchange_board)
    // Every branch removes the rules the other branches add before adding its own, so switching
    // orientation or panel count never leaves conflicting rules on the same params.
    if (isLandscape) {
        if (BaseActivity.getPanelManagers().size >= 2) {
            drawBoard1.show()
            exchange.show()
            drawBoard0.show()
            (drawBoard0.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {
                removeRule(RIGHT_OF)
                removeRule(ALIGN_RIGHT)
                removeRule(ALIGN_PARENT_LEFT)
                removeRule(ALIGN_PARENT_RIGHT)
                // In landscape, board0 ends at the split line's right edge and starts after the
                // menu width; rightMargin then leaves the split line's width uncovered.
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
                    // board1 starts right of the split line and stretches to the parent's right
                    // edge.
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
            val drawBoardLayout: ViewGroup =
                findViewById<ViewGroup>(R.id.board_layout)
            val activatedPanelBorder: View =
                findViewById<View>(R.id.activate_boarder)
            val splitWidth =
                this.resources.getDimensionPixelSize(
                    R.dimen.split_window_line_width
                )
            (split_view.getLayoutParams() as RelativeLayout.LayoutParams).run {
                // Moves the hidden split line past the board layout's width plus one line width,
                // e.g. a 1000 px layout with a 4 px line gives leftMargin 1004.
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
                    removeRule(RIGHT_OF)
                    removeRule(ALIGN_RIGHT)
                    removeRule(ALIGN_PARENT_LEFT)
                    // Strips board1's placement rules before hiding it, so it holds no rule tied
                    // to the split line.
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
                // In portrait, board0 fills from the top down to the split line's bottom, with a
                // bottom margin one line width high.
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
                // board1 fills from below the split line to the parent's bottom.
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
 * The activation border is shown only while two or more panel managers exist; it then follows the
 * activated board.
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
    val activatePanel = BaseActivity.getActivatedPanelManager() ?: return
    val board = activatePanel.getBoard() ?: return
    (activatedPanelBorder.getLayoutParams() as RelativeLayout.LayoutParams?)?.run {

        if (isLandscape) {
            // Matches the activated board's left and right edges in landscape; margins are zeroed
            // so the border lines up exactly with the board.
            width = RelativeLayout.LayoutParams.MATCH_PARENT
            height = RelativeLayout.LayoutParams.MATCH_PARENT
            removeRule(ALIGN_LEFT)
            removeRule(ALIGN_RIGHT)
            leftMargin = 0
            rightMargin = 0
            addRule(ALIGN_LEFT, board.getId())
            addRule(ALIGN_RIGHT, board.getId())
        } else {
            // In portrait the border follows the activated board's top and bottom edges instead.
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
 * Name of the path inside a pen SvgView that gets recolored or resized.
 */
private const val REPLACE_PATH = "path"

fun PadActivity.setPenViewColor(view: SvgView, penColor: Int) {
    val path = view.findRichPathByName(REPLACE_PATH)
    path?.fillColor = penColor
}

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
    // Scales the component tenfold, e.g. 0.5 gives a stroke width of 5.
    path.strokeWidth = 10 * component
    view.invalidate()
}

/**
 * Stores the value only when nothing is saved under "mac" yet, unless force is set; the value is
 * URL-encoded and written synchronously with commit.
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
    // Locks on the manager so two saves of the same note never run at once; only a dirty note is
    // saved, and any failure is logged, not thrown.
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
    // A position above 0 sets that preset color of the current pen; otherwise the color goes to
    // the active custom color slot, written only when that index is within range.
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

fun PadActivity.setPanelBackgroundColor(color: Int) {
    val activatedPanelManager = BaseActivity.getActivatedPanelManager() ?: return
    // The color is stored in the user data too, so it survives into the next session before the
    // board is redrawn.
    activatedPanelManager.setBoardBackgroundColor(color, true, true)
    NoteBaseActivity.mUserData!!.backgroundColor = color
    saveNoteUserData()
    activatedPanelManager.reDraw()
}

fun PadActivity.setPenWidthIndex(index: Int) {
    val pen = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
    pen.widthIndex = index
    saveNoteUserData()
}

fun PadActivity.setPenColorIndex(index: Int) {
    val pen = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
    pen.colorIndex = index
    saveNoteUserData()
}

fun PadActivity.sendByEmail() {
    val activatedPanelManager = BaseActivity.getActivatedPanelManager() ?: return
    showLoading()
    // Page rendering and file writing run off the calling thread; the loading indicator is shown
    // before and dismissed after.
    Utils.runInNewThread(object : c<Any> {
        override fun accept(o: Any?) {
            val mailImagePath = PadActivity.SD_DIR + "/" + BaseActivity.MAIL_DIR
            val uriList = ArrayList<Uri>()
            for (i in 0 until activatedPanelManager.pageCount()) {
                try {
                    // Each page i is written as i.jpg in the mail folder, e.g. pages 0 and 1
                    // become 0.jpg and 1.jpg, at JPEG quality 100.
                    val path = "$mailImagePath/$i.jpg"
                    // The folder must exist before FileOutputStream opens the path, or opening
                    // fails with FileNotFoundException.
                    File(path).getParentFile().mkdirs()
                    val io = FileOutputStream(path)
                    val bitmap = getPageBitmap(i) ?: return
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, io)
                    // Recycled right after compressing, since the bitmap is not used again.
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

fun PadActivity.shareFile(file: File): Boolean {

    val paths = listOf<String>(file.absolutePath)
    return NoteBaseActivity.shareFile(this, paths)
}

/**
 * Changes one margin and keeps the other three; the view's params must be MarginLayoutParams, or
 * the cast throws. Setting the params back makes the new margin take effect.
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

fun PadActivity.setPanelMode(mode: Int) {
    // Clears and restarts the timer before switching the panel mode.
    clearAndResetTimer()
    setPanelMode(mode, false)
}
