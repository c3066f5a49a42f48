/*
 * On click, starts a new thread that calls j on the net sync manager with the activity, then syncs
 * all notes using the activity's conflict handler.
 */
package com.obtenor.board.file.activity

import android.view.View
import com.obtenor.board.BaseActivity
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import j.a.p.c

internal class SyncClickListener(private val activity: BookshelfActivity)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        // Nothing happens when no PanelManager is activated.
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        Utils.runInNewThread(c<Any?> {
            val netSyncManager = PanelManager.getNetSyncManager()
            netSyncManager?.j(activity)
            panelManager.syncAllNotes(activity.syncNoteConflictHandle, true)
        })
    }

}
