package com.obtenor.draw

import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer as c

internal class RestoreNoteConsumer(private val manager:PanelManager): c<Any> {

    override fun accept(t: Any?) {
        // Restores the note at the path the manager currently holds.
        manager.restoreNote(manager.getNotePath());
    }

}
