/*
 * Saves the given panel's note through the activity held by the passed ShowSideMenuClickListener.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager

import j.a.p.c

class SaveNoteConsumer<in T>(
        private val panelManager: PanelManager,
        private val listener: ShowSideMenuClickListener
) : c<T> {

    override fun accept(t: T) {
        listener.activity.saveCurrentNote(panelManager)
    }
}
