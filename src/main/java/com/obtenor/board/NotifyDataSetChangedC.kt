/*
 * Ignores the accepted value and signals the note page adapter that all its data changed.
 */
package com.obtenor.board

import com.obtenor.board.views.adapter.NotePageAdapater

import j.a.p.c

internal class NotifyDataSetChangedC<T> constructor(private val adapter: NotePageAdapater) : c<Any> {
    override fun accept(t: Any?) {
        adapter.notifyDataSetChanged()
    }
}
