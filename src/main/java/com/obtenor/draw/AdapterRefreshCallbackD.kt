/*
 * RxJava Consumer that ignores its argument and signals a full data-set change on the held
 * NotePageAdapater.
 */
package com.obtenor.draw

import com.obtenor.draw.views.adapter.NotePageAdapater
import io.reactivex.functions.Consumer

internal class AdapterRefreshCallbackD(private val notePageAdapater: NotePageAdapater) : Consumer<Any> {
    override fun accept(o: Any?) {
        notePageAdapater.notifyDataSetChanged()
    }
}
