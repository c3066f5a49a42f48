/*
 * Holds what one join attempt needs. On run, it starts JoinRoomTask on a new thread so the pauses
 * and retries stay off the caller's thread.
 */
package com.obtenor.board

import com.obtenor.paint.PanelNetManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.views.LoadingDialog

class JoinRoomRunnable(
        val padActivity: PadActivity,
        val manager: PanelNetManager,
        val roomId: String,
        val password: String,
        val dialog: LoadingDialog) : Runnable {

    override fun run() {
        Utils.runInNewThread(JoinRoomTask(this))
    }

}
