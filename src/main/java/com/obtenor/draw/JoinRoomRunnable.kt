/*
 * Carries what one join-room attempt needs: the activity, net manager, room number, password and
 * loading dialog. When run, it passes a JoinRoomConsumer built from itself to
 * Utils.runInNewThread, so the join loop stays off the calling thread.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelNetManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.views.LoadingDialog

internal class JoinRoomRunnable(
	val padActivity: PadActivity,
	val netManager: PanelNetManager,
	val roomNumber: String,
	val password: String,
	val dialog: LoadingDialog,
) : Runnable {
	override fun run() {
		Utils.runInNewThread(JoinRoomConsumer(this))
	}
}
