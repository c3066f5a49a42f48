/*
 * Runs on a background thread: points the net sync manager at the activity if one is set, then
 * syncs every note using the activity's conflict handler.
 */
package com.obtenor.draw.file.activity

import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer

class SyncNotesConsumer(
    private val manager: PanelManager,
    private val parent: SyncClickListener
) : Consumer<Any> {

    override fun accept(any: Any?) {
        val sync = PanelManager.getNetSyncManager()
        if (sync != null) {
            sync.context = parent.activity
        }
        manager.syncAllNotes(parent.activity.syncNoteConflictHandle, true)
    }
}
