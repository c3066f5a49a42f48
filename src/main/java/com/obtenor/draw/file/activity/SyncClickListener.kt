/*
 * On click, starts a full note sync on a new thread, or does nothing if no panel manager is
 * active.
 */
package com.obtenor.draw.file.activity

import android.view.View
import com.obtenor.draw.BaseActivity
import com.obtenor.paint.utils.Utils

class SyncClickListener(val activity: BookshelfActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        Utils.runInNewThread(SyncNotesConsumer(manager, this))
    }
}
