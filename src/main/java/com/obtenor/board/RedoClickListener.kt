/*
 * Redoes the last step on the active panel manager, if there is one.
 */
package com.obtenor.board

import android.view.View

object RedoClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        BaseActivity.getActivatedPanelManager()?.redo(true)
    }
}
