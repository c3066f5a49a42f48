/*
 * Receives jump-link events from the panel manager and forwards the surface coordinates and link
 * info to a jump task posted to the UI thread. The listener passes itself to that task.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils

internal class PadWhiteBoardInit5(
    private val board: PadWhiteBoard,
    private val manager: PanelManager
) : PanelManager.JumpLinkerListener {
    override fun onJumpOther(surfaceX: Float, surfaceY: Float, info: LinkInfo?) {
        Utils.runInUIThread(PadWhiteBoardJumpTask(this, surfaceX, surfaceY, info))
    }
}
