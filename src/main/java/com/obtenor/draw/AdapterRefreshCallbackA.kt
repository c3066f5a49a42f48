package com.obtenor.draw

import com.obtenor.draw.views.adapter.NotePageAdapater
import j.a.p.c

/**
 * Redraws every item of the adapter; the callback argument is ignored.
 */
internal class AdapterRefreshCallbackA(private val notePageAdapater: NotePageAdapater) : c<Any> {
    override fun accept(o: Any?) {
        notePageAdapater.notifyDataSetChanged()
    }
}
