/*
 * Asks the user manager for the room ability and switches the net manager to high video on true,
 * low video on false.
 */
package com.obtenor.paint

import io.reactivex.functions.Consumer

internal class VideoQualityConsumer(private val manager: PanelManager) : Consumer<Any> {
    override fun accept(obj: Any?) {
        val result = manager.panelUserManager.checkRoomAbility()

        if (result) {
            manager.panelNetManager.setHightVideo()
        } else {
            manager.panelNetManager.setLowVideo()
        }
    }
}
