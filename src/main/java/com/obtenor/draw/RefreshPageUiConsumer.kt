/*
 * Refreshes page-related UI after a note change: it updates the adapter entry for the current
 * page, then the note name and the page button states.
 */
package com.obtenor.draw

import com.obtenor.paint.NotePage
import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer

internal class RefreshPageUiConsumer(private val listener: NoteChangedListener, private val note:NotePage?, private val manager:PanelManager): Consumer<Any> {

    override fun accept(t: Any?) {
        // The page entry is skipped when there is no note or adapter, or when the menu lists notes
        // rather than pages.
        if(note != null && listener.activity.notePageAdapater != null && listener.activity.pageMenuMode != PadActivity.PageMenuMode.notes) {
            listener.activity.notePageAdapater!!.notifyPageUpdate(manager.getCurrentPageIndex());
        }
        listener.activity.updateNoteName(false);
        listener.activity.updatePageButtonState();
    }

}
