/*
 * Dismisses the join task's loading dialog when the room reply cannot be parsed.
 */
package com.obtenor.board

import j.a.p.c

class JoinRoomErrorDismiss<T>(private val callback: JoinRoomCallback) : c<Any> {

    override fun accept(o: Any?) {
        callback.task.runnable.dialog.dismiss()
    }

}
