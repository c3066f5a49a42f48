/*
 * Click listener that calls undo(true) on the active panel manager and does nothing when no
 * manager is active.
 */
package com.obtenor.draw

import android.view.View

internal object UndoClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        val mgr = BaseActivity.getActivatedPanelManager()
        mgr?.undo(true)
    }
}
