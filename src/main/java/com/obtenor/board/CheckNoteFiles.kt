/*
 * Asks the note page adapter to re-check and update the note files under the given path when run.
 */
package com.obtenor.board

import com.obtenor.board.views.adapter.NotePageAdapater

import j.a.p.c as Consumer

class CheckNoteFiles(val adapter : NotePageAdapater, val path : String) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        adapter.checkAndUpdateNoteFiles(path)
    }

}
