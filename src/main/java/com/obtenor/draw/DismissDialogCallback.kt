/*
 * RxJava Consumer that ignores its argument and dismisses the dialog of the retry's
 * createRoomTask.
 */
package com.obtenor.draw

import io.reactivex.functions.Consumer

internal class DismissDialogCallback(private val retry: RoomCreateRetry) : Consumer<Any> {
    override fun accept(o: Any?) {
        retry.createRoomTask.dialog.dismiss()
    }
}
