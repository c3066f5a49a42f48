/*
 * Appends a search hit's note path to the bookshelf list and tells the adapter which row appeared.
 */
package com.obtenor.draw.file.activity

import com.obtenor.paint.gson.NoteInfo
import io.reactivex.functions.Consumer

class AddFoundNoteConsumer(private val info: NoteInfo, private val parent: SearchResultListener) : Consumer<Any> {

    override fun accept(any: Any?) {
        parent.activity.notes.add(info.notePath)
        // size - 1 is the new last index: a list grown to 4 notifies row 3.
        parent.activity.noteBookAdapter?.notifyItemInserted(parent.activity.notes.size - 1)
    }
}
