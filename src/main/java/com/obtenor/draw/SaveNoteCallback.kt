/*
 * Consumer that ignores its argument and asks the activity to save its current note through the
 * PanelManager given at construction.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer

internal class SaveNoteCallback(private val activity: PadActivity, private val manager: PanelManager) : Consumer<Any> {
    override fun accept(o: Any?) {
        activity.saveCurrentNote(manager)
    }
}
