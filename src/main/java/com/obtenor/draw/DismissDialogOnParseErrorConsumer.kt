/*
 * Dismisses the join-room loading dialog, reached through JoinRoomResponseCallback,
 * JoinRoomConsumer and JoinRoomRunnable, ignoring the accepted value.
 */
package com.obtenor.draw

import io.reactivex.functions.Consumer

internal class DismissDialogOnParseErrorConsumer(private val owner: JoinRoomResponseCallback) : Consumer<Any> {
	override fun accept(t: Any?) {
		owner.owner.owner.dialog.dismiss()
	}
}
