/*
 * Rx consumer that opens a note file in a second board as a split view. It reads the note info,
 * moves the split line to the middle of the board layout, and creates a panel manager on
 * drawBoard1. It registers that manager with the board manager and aligns the activated border to
 * the active board. The note is restored on a worker thread started through
 * Utils.runInNewThread(100), and the new manager becomes the activated one only after that
 * restore.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.show

import io.reactivex.functions.Consumer

class SplitNoteConsumer(
    private val activity: PadActivity,
    private val notePath: String,
    private val splitLine: View,
    private val boardLayout: ViewGroup,
    private val activatedBorder: View,
    private val swapBoards: Boolean) : Consumer<Any> {
    override fun accept(t: Any?) {
        // If no note info can be read, the layout and panel managers are left unchanged.
        val info = NoteFileUtils.getNoteInfo(notePath) ?: return
        val layoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams
        if (activity.isLandscape()) {
            // Half the layout size: in portrait, a height of 1200 gives a top margin of 600.
            layoutParams.leftMargin = boardLayout.width / 2
        } else {
            layoutParams.topMargin = boardLayout.height / 2
        }
        splitLine.layoutParams = layoutParams

        val manager2 = activity.newPanelManager()
        initPanelManager(activity, manager2, activity.drawBoard1)

        BaseActivity.boardManager.addPanelManager(manager2, activity.drawBoard1)

        val borderParam = activatedBorder.layoutParams as RelativeLayout.LayoutParams
        // All four alignment rules are cleared first, so rules from the other orientation do not
        // stay on the border.
        borderParam.removeRule(RelativeLayout.ALIGN_RIGHT)
        borderParam.removeRule(RelativeLayout.ALIGN_LEFT)
        borderParam.removeRule(RelativeLayout.ALIGN_TOP)
        borderParam.removeRule(RelativeLayout.ALIGN_BOTTOM)
        //update activated status
        val activatedBoard = if (!swapBoards) {
            activatedBorder.show()
            activity.drawBoard1
        } else {
            activatedBorder.show()
            activity.switchBoards()
            activity.drawBoard0
        }

        if (activity.isLandscape()) {
            borderParam.addRule(RelativeLayout.ALIGN_LEFT, activatedBoard.id)
            borderParam.addRule(RelativeLayout.ALIGN_RIGHT, activatedBoard.id)
        } else {
            borderParam.addRule(RelativeLayout.ALIGN_TOP, activatedBoard.id)
            borderParam.addRule(RelativeLayout.ALIGN_BOTTOM, activatedBoard.id)
        }
        activity.setupBoardParams()
        activatedBorder.setBackgroundResource(R.drawable.rect_border)
        activatedBorder.layoutParams = borderParam
        Utils.runInNewThread(100) {
            activity.restoreNote(manager2, notePath)
            BaseActivity.setActivatedPanelManager(manager2, true)
        }
    }
}
