/*
 * Dismisses the join task's loading dialog when the ten-second delay after the join attempts runs
 * out.
 */
package com.obtenor.board

import j.a.p.c

class JoinRoomTimeoutDismiss<T>(private val task: JoinRoomTask) : c<Any> {

    override fun accept(o: Any?) {
        task.runnable.dialog.dismiss()
    }

}
