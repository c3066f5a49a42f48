/*
 * Opens the note at path in a second, split-screen board. When u.r(path) is non-null, it centres
 * the split line and builds a panel manager bound to drawBoard1, then registers that manager with
 * the board manager. Next it moves the activated border onto the chosen board. Finally it queues
 * SplitBoardRestoreConsumer on a new thread with a delay of 100 to load the note and activate the
 * manager.
 */
package com.obtenor.board

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.obtenor.paint.PanelManager
import com.obtenor.paint.p2.u
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.show

import j.a.p.c

class SplitBoardSetup(val activity: PadActivity, val path: String, private val splitLine: View,
                      private val boardLayout: ViewGroup, private val activatedBorder: View, private val swap: Boolean) : c<Any> {

    override fun accept(t: Any?) {
        // When u.r(path) returns null, nothing happens: no board is created and the layout is
        // untouched.
        if (u.r(path) != null) {
            // 调整分割线位置
            val param = splitLine.layoutParams as RelativeLayout.LayoutParams
            // Landscape splits side by side, so the line sits at half the layout width; for
            // example, a width of 1920 gives a left margin of 960. Portrait uses half the height
            // as the top margin.
            if (activity.isLandscape) {
                param.leftMargin = boardLayout.width / 2
            } else {
                param.topMargin = boardLayout.height / 2
            }
            // Assigning the params back asks for a new layout, so the margin change takes effect.
            splitLine.layoutParams = param

            // 初始化分屏画板
            val panelManager = newPanelManager(activity)
            initPanelManager(activity, panelManager, activity.drawBoard1)

            BaseActivity.boardManager.addPanelManager(panelManager, activity.drawBoard1)

            // Reset borderLayout position and size
            val borderLayoutParams = activatedBorder.layoutParams as RelativeLayout.LayoutParams

            // All four alignment rules are cleared first, so rules left from an earlier placement
            // don't combine with the new ones.
            borderLayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
            borderLayoutParams.removeRule(RelativeLayout.ALIGN_LEFT)
            borderLayoutParams.removeRule(RelativeLayout.ALIGN_TOP)
            borderLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)

            var view = activity.drawBoard0
            // With swap set, switchBoards runs and the border follows whatever drawBoard0 then is.
            // Otherwise the border follows drawBoard1, the board just set up.
            if (swap) {
                activatedBorder.show()
                switchBoards(activity)
                view = activity.drawBoard0
            } else {
                activatedBorder.show()
                view = activity.drawBoard1
            }

            // The border takes the board's left and right edges in landscape, or its top and
            // bottom edges in portrait, matching the split direction.
            if (activity.isLandscape) {
                borderLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, view.id)
                borderLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, view.id)
            } else {
                borderLayoutParams.addRule(RelativeLayout.ALIGN_TOP, view.id)
                borderLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, view.id)
            }

            setupBoardParams(activity)
            activatedBorder.setBackgroundResource(R.drawable.rect_border)
            // The params are assigned back last, so the new alignment rules apply in the next
            // layout.
            activatedBorder.layoutParams = borderLayoutParams

            Utils.runInNewThread(100, SplitBoardRestoreConsumer(this, panelManager))

        }
    }

}
