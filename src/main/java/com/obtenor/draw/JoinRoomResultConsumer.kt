/*
 * Runs on the UI thread with the join-room result code and always dismisses the loading dialog
 * first. It then maps 0 to no message; 2, 3 and 4 to the no-room, too-many and wrong-password
 * toasts; and any other code, for example 1, to the generic failure toast.
 */
package com.obtenor.draw

import io.reactivex.functions.Consumer

internal class JoinRoomResultConsumer(private val owner: JoinRoomResponseCallback, private val resultCode: Int) : Consumer<Any> {
	override fun accept(t: Any?) {
		owner.owner.owner.dialog.dismiss()
		when (resultCode) {
			0    -> {
			}
			2    -> {
				owner.owner.owner.padActivity.showToast(R.string.join_room_no_room)
			}
			3    -> {
				owner.owner.owner.padActivity.showToast(R.string.join_room_too_much)
			}
			4    -> {
				owner.owner.owner.padActivity.showToast(R.string.join_room_wrong_password)
			}
			else -> {
				owner.owner.owner.padActivity.showToast(R.string.failed_to_join_room)
			}
		}
	}
}
