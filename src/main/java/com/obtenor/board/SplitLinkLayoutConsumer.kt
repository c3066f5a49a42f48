/*
 * Runs on the UI thread only after SplitLinkJumpConsumer has jumped to the link's material in the
 * new panel manager. It centres the split line, registers that manager with the board manager for
 * drawBoard1, and moves the activated border onto the active board. Unlike SplitBoardSetup, the
 * board manager learns of the new manager only after the jump succeeds, so a failed jump never
 * reaches it.
 */
package com.obtenor.board

import android.widget.RelativeLayout

import com.obtenor.paint.utils.show

import j.a.p.c

class SplitLinkLayoutConsumer(private val jump: SplitLinkJumpConsumer) : c<Any> {

    override fun accept(t: Any?) {
        val setup = jump.setup
        val splitLine = setup.splitLine
        val param = splitLine.layoutParams as RelativeLayout.LayoutParams
        // In landscape the line sits at half the layout width; in portrait it sits at half the
        // height.
        if (setup.activity.isLandscape) {
            param.leftMargin = setup.boardLayout.width / 2
        } else {
            param.topMargin = setup.boardLayout.height / 2
        }

        splitLine.layoutParams = param

        BaseActivity.boardManager.addPanelManager(jump.manager, setup.activity.drawBoard1)

        // Reset borderLayout position and size
        val borderLayoutParams = setup.activatedBorder.layoutParams as RelativeLayout.LayoutParams

        // The old alignment rules are removed so they don't mix with the ones added below.
        borderLayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
        borderLayoutParams.removeRule(RelativeLayout.ALIGN_LEFT)
        borderLayoutParams.removeRule(RelativeLayout.ALIGN_TOP)
        borderLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
        var view = setup.activity.drawBoard0
        // With swap set, the border follows drawBoard0 after switchBoards. Otherwise it follows
        // drawBoard1, the new board.
        if (setup.swap) {
            setup.activatedBorder.show()
            switchBoards(setup.activity)
            view = setup.activity.drawBoard0
        } else {
            setup.activatedBorder.show()
            view = setup.activity.drawBoard1
        }

        if (setup.activity.isLandscape) {
            borderLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, view.id)
            borderLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, view.id)
        } else {
            borderLayoutParams.addRule(RelativeLayout.ALIGN_TOP, view.id)
            borderLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, view.id)
        }

        setupBoardParams(setup.activity)
        setup.activatedBorder.setBackgroundResource(R.drawable.rect_border)
        setup.activatedBorder.layoutParams = borderLayoutParams

        // Activation comes last, once the manager is registered and the layout is set.
        BaseActivity.setActivatedPanelManager(jump.manager, true)
    }
}
