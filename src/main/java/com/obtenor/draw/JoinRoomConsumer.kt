/*
 * Handed to Utils.runInNewThread by JoinRoomRunnable. It makes up to three join attempts through
 * PanelNetManager.joinRoom, each after a 100 ms pause, and stops once the panel manager reports
 * isInRoom. Replies arrive through JoinRoomResponseCallback. After the loop, the loading dialog is
 * always scheduled for dismissal and the drawers close on the UI thread.
 */
package com.obtenor.draw

import androidx.drawerlayout.widget.DrawerLayout
import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

internal class JoinRoomConsumer(val owner: JoinRoomRunnable) : Consumer<Any> {
	override fun accept(t: Any?) {
		for (i in 0..2) {
			// With no activated panel manager it stops trying and goes on to the timeout and drawer steps.
			val panelManager = BaseActivity.getActivatedPanelManager() ?: break
			Thread.sleep(100)
			if (panelManager.isInRoom) {
				break
			}
			try {
				// A false return only shows the failure toast; the loop still goes on to the next
				// attempt.
				if (!owner.netManager.joinRoom(owner.roomNumber, owner.password, JoinRoomResponseCallback(this))) {
					owner.padActivity.showTostOnUi(R.string.failed_to_join_room)
				}
			} catch (e: Exception) {
				owner.padActivity.showTostOnUi(R.string.failed_to_join_room)
				Utils.runInUIThread(DismissDialogOnErrorConsumer(this))
			}
		}
		// This runs however the loop ended, so the dialog closes even if no reply ever arrives.
		Utils.runInUIThread(10000, DismissDialogOnTimeoutConsumer(this))
		owner.padActivity.runOnUiThread {
			owner.padActivity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
		}
	}
}
