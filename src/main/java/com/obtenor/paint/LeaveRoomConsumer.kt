/*
 * Runs on a new thread when the connection drops. The room owner closes the room, any other user
 * leaves it, and the server reply is logged. Exceptions are swallowed silently, so a failed close
 * or leave leaves no trace.
 */
package com.obtenor.paint

import com.obtenor.paint.utils.XLog

import io.reactivex.functions.Consumer

internal class LeaveRoomConsumer(private val listener: WebRtcListenerImpl, private val manager: PanelManager) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        try {
            if (listener.netManager.isRoomOwner) {
                XLog.dbg("close room: " + PanelUserManager.gsonToString(manager.panelUserManager.closeRoom(listener.netManager.roomName)))
            } else {
                XLog.dbg("leave room: " + PanelUserManager.gsonToString(manager.panelUserManager.leaveRoom(listener.netManager.roomName)))
            }
        } catch (e: Exception) {
        }

    }
}
