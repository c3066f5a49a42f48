/*
 * Socket.IO listener for the join-room reply. When the first argument is a JSONObject, it reads
 * the integer result and the room string, then passes the result code to JoinRoomResultConsumer on
 * the UI thread. A missing or mistyped field dismisses the dialog instead. Any other argument type
 * is ignored, leaving the delayed dismissal to close the dialog.
 */
package com.obtenor.draw

import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.socket.emitter.Emitter
import org.json.JSONException
import org.json.JSONObject

internal class JoinRoomResponseCallback(val owner: JoinRoomConsumer) : Emitter.Listener {
	override fun call(vararg args: Any) {
		val arg = args[0]
		if (arg is JSONObject) {
			try {
				val response = arg.getInt("result")
				val room = arg.getString("room")
				Utils.runInUIThread(JoinRoomResultConsumer(this, response))
				XLog.dbg("join room response: $response[$room]")
			} catch (e: JSONException) {
				Utils.runInUIThread(DismissDialogOnParseErrorConsumer(this@JoinRoomResponseCallback))
				XLog.error("join room", e)
			}
		}
	}
}
