/*
 * Delayed callback that refreshes the preview adapter's entry for the manager's current page. It
 * skips the refresh while the panel is being touched, when there is no adapter, or when the
 * manager is no longer the active one.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager
import j.a.p.c

internal class NotePageUpdateConsumer(
    private val listener: PadNoteChangedListener,
    private val manager: PanelManager
) : c<Any> {

    override fun accept(value: Any?) {
        if (listener.activity.notePageAdapater != null
            && !manager.isTouching
            && manager == BaseActivity.getActivatedPanelManager()
        ) {
            listener.activity.notePageAdapater!!.notifyPageUpdate(manager.currentPageIndex)
        }
    }
}
