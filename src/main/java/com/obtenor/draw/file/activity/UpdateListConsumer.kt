/*
 * Reloads the bookshelf list through update(); NoteChangedListener queues it when a note path
 * changes.
 */
package com.obtenor.draw.file.activity

import io.reactivex.functions.Consumer

class UpdateListConsumer(private val owner: NoteChangedListener) : Consumer<Any> {

    override fun accept(any: Any?) {
        owner.activity.update()
    }
}
