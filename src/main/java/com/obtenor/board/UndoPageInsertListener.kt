/*
 * Undo action of the page-deleted snackbar: it restores the page on the manager that deleted it.
 * The page list is only updated when that manager is still the active one and restorePage returns
 * 0 or more.
 */
package com.obtenor.board

import android.view.View
import com.obtenor.paint.PanelManager

internal class UndoPageInsertListener(
    private val listener: PadNoteChangedListener,
    private val manager: PanelManager
) : View.OnClickListener {

    override fun onClick(view: View) {
        manager.currentPageIndex
        val restorePage = manager.restorePage(true, false)
        if (listener.activity.notePageAdapater != null &&
            restorePage >= 0 && manager == BaseActivity.getActivatedPanelManager()
        ) {
            // The item is inserted at restorePage + 1, so a result of 2 notifies position 3.
            listener.activity.notePageAdapater!!.notifyItemInserted(restorePage + 1)
            listener.activity.notePageAdapater?.updateIndex()
        }
    }
}
