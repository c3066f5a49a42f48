/*
 * Rx consumer that opens a linked material in a second board as a split view. It creates and
 * initialises a new panel manager on drawBoard1 and runs jumpToMaterial on a worker thread. Only
 * if the jump succeeds does it go back to the UI thread, place the split line at the middle of the
 * board layout, and register the manager with the board manager. It then moves the activated
 * border onto the active board and makes the new manager the activated one.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show

import io.reactivex.functions.Consumer

class SplitLinkConsumer(
    private val activity: PadActivity,
    private val info: LinkInfo,
    private val splitLine: View,
    private val boardLayout: ViewGroup,
    private val activatedBorder: View,
    private val swapBoards: Boolean) : Consumer<Any> {
    override fun accept(t: Any?) {
        val manager2 = activity.newPanelManager()

        // The visibility is saved before the board is shown, so the failure path can restore it.
        val board1Visibility = activity.drawBoard1.visibility
        activity.drawBoard1.show()
        initPanelManager(activity, manager2, activity.drawBoard1)
        // The jump runs off the UI thread; each view change after it is posted back with
        // runInUIThread.
        Utils.runInNewThread {
            // On failure, manager2 is freed, drawBoard1 gets back its earlier visibility, and the
            // split line and border are left untouched.
            if (!manager2.jumpToMaterial(info, true)) {
                XLog.error("jump link in split window failed")
                activity.freePanelManager(manager2)
                Utils.runInUIThread { activity.drawBoard1.visibility = board1Visibility }
                return@runInNewThread
            }

            Utils.runInUIThread {
                val layoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams
                if (activity.isLandscape()) {
                    // The line sits at half the layout size: a width of 1920 gives a left margin
                    // of 960. Portrait uses the height and topMargin instead.
                    layoutParams.leftMargin = boardLayout.width / 2
                } else {
                    layoutParams.topMargin = boardLayout.height / 2
                }
                splitLine.layoutParams = layoutParams

                BaseActivity.boardManager.addPanelManager(manager2, activity.drawBoard1)

                val borderParam = activatedBorder.layoutParams as RelativeLayout.LayoutParams
                // All four alignment rules are cleared first, so rules left from the other
                // orientation do not stay on the border.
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
                // Activation comes last, after the layout and border updates.
                BaseActivity.setActivatedPanelManager(manager2, true)
            }
        }
    }
}
