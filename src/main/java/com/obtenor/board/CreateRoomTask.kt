/*
 * Starts room creation on a new thread through CreateRoomRetry with retry 2, so up to three tries
 * are made.
 */
package com.obtenor.board

import android.app.Dialog

import com.obtenor.paint.PanelNetManager
import com.obtenor.paint.utils.Utils

class CreateRoomTask (val activity : PadActivity, val manager: PanelNetManager, val roomName : String,
                            val dialog: Dialog) : Runnable {
    override fun run() {
        Utils.runInNewThread(CreateRoomRetry(this, 2))
    }

}
