/*
 * Consumer that reloads the panel manager's note from its current path and ignores the value it
 * receives.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer

internal class RestoreNoteConsumer(private val manager:PanelManager): Consumer<Any> {

    override fun accept(t: Any?) {
        manager.restoreNote(manager.getNotePath());
    }

}
