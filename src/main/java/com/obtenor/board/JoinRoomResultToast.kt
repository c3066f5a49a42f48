/*
 * Runs on the UI thread with one join result code. It always dismisses the loading dialog first,
 * then turns codes 2, 3 and 4 into their own toasts and any other nonzero code into a generic
 * failure toast.
 */
package com.obtenor.board

import j.a.p.c

class JoinRoomResultToast<T>(private val callback: JoinRoomCallback, private val result: Int) : c<Any> {

    override fun accept(o: Any?) {
        callback.task.runnable.dialog.dismiss()
        // 0 means the room was joined; other codes show a matching error toast
        when (result) {
            0 -> {
            }
            2 -> callback.task.runnable.padActivity.showToast(R.string.join_room_no_room)
            3 -> callback.task.runnable.padActivity.showToast(R.string.join_room_too_much)
            4 -> callback.task.runnable.padActivity.showToast(R.string.join_room_wrong_password)
            else -> callback.task.runnable.padActivity.showToast(R.string.failed_to_join_room)
        }
    }

}
