/*
 * Refreshes the callback's adapter after a drag reorder: type 2 items reload the note files, and
 * any other type redraws all rows.
 */
package com.obtenor.draw

import com.obtenor.draw.views.adapter.NotePageAdapater

import io.reactivex.functions.Consumer

internal class PostMoveRefresher(private val holder: NotePageAdapater.ViewHolder, private val callback:ItemHelperCallback) : Consumer<Any> {
    override fun accept(o: Any) {
        if (holder.type == 2) {
            val adapter = callback.adapter
            adapter?.updateNoteFiles()
        } else {
            val adapter = callback.adapter
            adapter?.notifyDataSetChanged()
        }
    }
}
