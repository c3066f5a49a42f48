/*
 * After a note change, refreshes the current page in the page adapter, then the note name and page
 * buttons.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager
import com.obtenor.paint.w1

import j.a.p.c as Consumer

class NotifyPageUpdate(val outer: NoteChangedHandler, val note: w1?, val manager: PanelManager) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        // The page refresh needs a note and an adapter, and is skipped while the page menu is in
        // notes mode.
        if (note != null && outer.activity.notePageAdapater != null
            && PadActivity.PageMenuMode.notes != outer.activity.pageMenuMode
        ) {
            outer.activity.notePageAdapater!!.notifyPageUpdate(manager.currentPageIndex)
        }

        outer.activity.updateNoteName(false)
        outer.activity.updatePageButtonState()
    }

}
