/*
 * On click, pastes through the currently active panel manager on a new thread; nothing happens if
 * no manager is active.
 */
package com.obtenor.board

import android.view.View

import com.obtenor.paint.utils.Utils

class PasteClickListener internal constructor() : View.OnClickListener {
    override fun onClick(v: View?) {
        Utils.runInNewThread {
            val manager = BaseActivity.getActivatedPanelManager()
            manager?.doPaste(true, true)
        }
    }
}
