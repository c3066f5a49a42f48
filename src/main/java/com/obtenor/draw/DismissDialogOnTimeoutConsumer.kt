/*
 * Dismisses the JoinRoomRunnable's loading dialog; JoinRoomConsumer schedules it with a delay
 * after its join attempts, ignoring the accepted value.
 */
package com.obtenor.draw

import io.reactivex.functions.Consumer

internal class DismissDialogOnTimeoutConsumer(private val owner: JoinRoomConsumer) : Consumer<Any> {
	override fun accept(t: Any?) {
		owner.owner.dialog.dismiss()
	}
}
