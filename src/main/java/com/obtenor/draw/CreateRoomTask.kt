/*
 * Runnable that holds the activity, network manager, room name and dialog for room creation, and
 * starts RoomCreateRetry on a new thread with a retry count of 2.
 */
package com.obtenor.draw

import android.app.Dialog
import com.obtenor.paint.PanelNetManager
import com.obtenor.paint.utils.Utils

internal class CreateRoomTask(val activity: PadActivity,
                              val manager: PanelNetManager,
                              val roomName: String,
                              val dialog: Dialog) : Runnable {
    override fun run() {
        Utils.runInNewThread(RoomCreateRetry(this, 2))
    }
}
