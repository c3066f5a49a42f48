package com.obtenor.draw

import j.a.p.c

internal class DismissDialogCallback(private val retry: RoomCreateRetry) : c<Any> {
    override fun accept(o: Any?) {
        // Closes the outer dialog reached through retry; the argument is ignored.
        retry.outer.dialog.dismiss()
    }
}
