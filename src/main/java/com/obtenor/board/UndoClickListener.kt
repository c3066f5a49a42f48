/*
 * On click, undoes on the active panel manager, if there is one, on the calling thread.
 */
package com.obtenor.board

import android.view.View

internal object UndoClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        val manager = BaseActivity.getActivatedPanelManager()
        manager?.undo(true)
    }
}
