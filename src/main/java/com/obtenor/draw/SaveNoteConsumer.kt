/*
 * Consumer that ignores the value it receives and has the listener's activity save the current
 * note through the given panel manager.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer

class SaveNoteConsumer<T>(private val manager: PanelManager, private val listener: SideMenuClickListener) : Consumer<Any?> {
    override fun accept(data: Any?) {
        listener.activity.saveCurrentNote(manager)
    }
}
