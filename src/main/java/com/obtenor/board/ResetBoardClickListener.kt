/*
 * Clicking resets the active panel manager's board, and nothing happens when none is active.
 */
package com.obtenor.board

import android.view.View

object ResetBoardClickListener : View.OnClickListener {

    override fun onClick(v: View) {

        BaseActivity.activatedPanelManager?.resetBoard(true)
    }
}
