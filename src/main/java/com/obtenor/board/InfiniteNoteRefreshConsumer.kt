/*
 * Delayed step after an infinite note is created. It reloads the note files of the activity's page
 * adapter, if one exists.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager

import j.a.p.c

class InfiniteNoteRefreshConsumer(manager: PanelManager, private val listener: CreateInfiniteNoteListener) : c<Any> {

    override fun accept(t: Any?) {
        listener.activity.notePageAdapater?.updateNoteFiles()
    }
}
