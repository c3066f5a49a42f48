/*
 * Resets the board of the activated panel manager, if there is one.
 */
package com.obtenor.draw

import android.view.View

internal object ResetBoardClickListener : View.OnClickListener{

    override fun onClick(v: View?) {
        BaseActivity.getActivatedPanelManager()?.resetBoard(true)
    }
}
