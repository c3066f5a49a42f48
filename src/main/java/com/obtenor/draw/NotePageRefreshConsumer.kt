/*
 * Refreshes the preview of a manager's current page in the page list. It is posted with a delay
 * after a shape moves.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager

import io.reactivex.functions.Consumer

internal class NotePageRefreshConsumer(
    private val listener: NoteChangedListener,
    private val manager: PanelManager
) : Consumer<Any> {
    override fun accept(o: Any?) {
        listener.activity.notePageAdapater?.apply {
            // Skipped while the user is touching, or when this manager is not the activated one.
            if (!manager.isTouching && manager == BaseActivity.getActivatedPanelManager()) {
                notifyPageUpdate(manager.currentPageIndex)

            }
        }
    }
}
