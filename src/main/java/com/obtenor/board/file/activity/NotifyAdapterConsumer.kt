/*
 * Consumer that tells the NoteBookAdapter its whole data set changed, ignoring the value it
 * receives.
 */
package com.obtenor.board.file.activity

import com.obtenor.board.file.adapter.NoteBookAdapter
import j.a.p.c

internal class NotifyAdapterConsumer(private val adapter: NoteBookAdapter)
    : c<Any?> {
    override fun accept(t: Any?) {
        adapter.notifyDataSetChanged()
    }

}
