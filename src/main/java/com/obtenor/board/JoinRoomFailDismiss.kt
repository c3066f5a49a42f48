/*
 * Dismisses the join task's loading dialog after joinRoom has thrown.
 */
package com.obtenor.board

import j.a.p.c

class JoinRoomFailDismiss<T>(private val task: JoinRoomTask) : c<Any> {

    override fun accept(o: Any?) {
        task.runnable.dialog.dismiss()
    }

}
