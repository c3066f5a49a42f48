package com.obtenor.draw

import com.obtenor.draw.views.adapter.NotePageAdapater
import io.reactivex.functions.Consumer as c

internal class AdapterRefreshCallbackB(private val notePageAdapater: NotePageAdapater) : c<Any> {
    override fun accept(o: Any?) {
        notePageAdapater.notifyDataSetChanged()
    }
}
