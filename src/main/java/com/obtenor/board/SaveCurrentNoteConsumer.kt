/*
 * On any accepted value, saves the activity's current note through the given panel manager.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager

import j.a.p.c

internal class SaveCurrentNoteConsumer<T> constructor(private val activity: PadActivity, private val manager: PanelManager) : c<Any> {

    override fun accept(t: Any?) {
        saveCurrentNote(activity, manager)
    }
}
