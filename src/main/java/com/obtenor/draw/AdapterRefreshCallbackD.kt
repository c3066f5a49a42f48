package com.obtenor.draw

import com.obtenor.draw.views.adapter.NotePageAdapater
import j.a.p.c

internal class AdapterRefreshCallbackD(private val notePageAdapater: NotePageAdapater) : c<Any> {
    override fun accept(o: Any?) {
        notePageAdapater.notifyDataSetChanged()
    }
}
