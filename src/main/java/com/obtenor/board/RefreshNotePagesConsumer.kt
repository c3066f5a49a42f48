/*
 * Refreshes the note page adapter, ignoring the value that accept receives.
 */
package com.obtenor.board

import com.obtenor.board.views.adapter.NotePageAdapater

import j.a.p.c

class RefreshNotePagesConsumer<in T>(
        private val adapter: NotePageAdapater
) : c<T> {

    override fun accept(t: T) {
        adapter.notifyDataSetChanged()
    }
}
