/*
 * Starts opening a link in a split board. It creates a panel manager bound to drawBoard1 and shows
 * that board, then hands the jump to SplitLinkJumpConsumer on a new thread.
 */
package com.obtenor.board

import android.view.View
import android.view.ViewGroup

import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.show

import j.a.p.c

class SplitLinkSetup(val activity: PadActivity, val info: LinkInfo, val splitLine: View,
                     val boardLayout: ViewGroup, val activatedBorder: View, val swap: Boolean) : c<Any> {
    var board1Visibility = View.VISIBLE

    override fun accept(t: Any?) {
        // 初始化分屏画板
        val panelManager = newPanelManager(activity)

        // Saved so that SplitLinkJumpConsumer can restore drawBoard1's visibility if the jump
        // fails.
        board1Visibility = activity.drawBoard1.visibility
        activity.drawBoard1.show()

        initPanelManager(activity, panelManager, activity.drawBoard1)

        Utils.runInNewThread(SplitLinkJumpConsumer(this, panelManager))
    }
}
