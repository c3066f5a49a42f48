/*
 * Dismisses the join-room loading dialog held by the JoinRoomRunnable behind the given
 * JoinRoomConsumer, ignoring the accepted value.
 */
package com.obtenor.draw

import io.reactivex.functions.Consumer

internal class DismissDialogOnErrorConsumer(private val owner: JoinRoomConsumer) : Consumer<Any> {
	override fun accept(t: Any?) {
		owner.owner.dialog.dismiss()
	}
}
