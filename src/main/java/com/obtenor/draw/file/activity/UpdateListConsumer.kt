package com.obtenor.draw.file.activity

import j.a.p.c

class UpdateListConsumer(private val owner: NoteChangedListener) : c<Any> {

    override fun accept(any: Any?) {
        // Reloads the list; NoteChangedListener posts this to the UI thread.
        owner.activity.update()
    }
}
