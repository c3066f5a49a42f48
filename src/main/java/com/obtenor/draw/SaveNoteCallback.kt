package com.obtenor.draw

import com.obtenor.paint.PanelManager
import j.a.p.c

/**
 * Saves the current note; the callback argument is not used.
 */
internal class SaveNoteCallback(private val activity: PadActivity, private val manager: PanelManager) : c<Any> {
    override fun accept(o: Any?) {
        saveCurrentNote(activity, manager)
    }
}
