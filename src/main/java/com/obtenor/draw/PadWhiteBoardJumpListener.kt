/*
 * Hands link-jump events from the panel manager to the UI thread, where a JumpLinkShower built
 * from the tap point and link info runs.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils

class PadWhiteBoardJumpListener(private val board: PadWhiteBoard,
                                private val manager: PanelManager) : PanelManager.JumpLinkerListener {

    override fun onJumpOther(x: Float, y: Float, info: LinkInfo?) {
        Utils.runInUIThread(JumpLinkShower(x, y, info, board, manager)::run)
    }
}
