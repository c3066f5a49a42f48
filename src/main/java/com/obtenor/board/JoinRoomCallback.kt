/*
 * Handles the server's reply to a join-room request. It reads the result code and the room name
 * from a JSON reply. On the UI thread it then either dismisses the loading dialog and toasts for
 * that code, or only dismisses the dialog if the fields cannot be read.
 */
package com.obtenor.board

import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import j.b.b.a

import org.json.JSONException
import org.json.JSONObject

class JoinRoomCallback(val task: JoinRoomTask) : a {

    override fun call(vararg objects: Any?) {
        // Any first argument that is not a JSONObject is ignored, and the dialog is left to the
        // timeout dismissal.
        if (objects[0] is JSONObject) {
            try {
                val result = (objects[0] as JSONObject).getInt("result")
                val room = (objects[0] as JSONObject).getString("room")
                Utils.runInUIThread(JoinRoomResultToast(this, result))
                XLog.dbg("join room response: $result[$room]")
            } catch (e: JSONException) {
                Utils.runInUIThread(JoinRoomErrorDismiss(this))
                XLog.error("join room", e)
            }

        }
    }

}
