/*
 * Bridges PanelManager note and cloud-sync events to the bookshelf activity, queuing most UI work
 * as consumers on the UI thread.
 */
package com.obtenor.draw.file.activity

import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils

class NoteChangedListener(val activity: BookshelfActivity) : PanelManager.OnNoteChangedListener() {

    /**
     * Content edits leave the list alone; only path changes reload it.
     */
    override fun onNoteContentChanged(manager: PanelManager) {

    }

    override fun onNotePathChanged(manager: PanelManager, notePath: String?) {
        Utils.runInUIThread(UpdateListConsumer(this))
    }

    override fun onCloudSyncLogin() {
        Utils.runInUIThread(CloudLoginConsumer(this))
    }

    override fun onCloudSyncLogout() {
        Utils.runInUIThread(CloudLogoutConsumer(this))
    }

    /**
     * Unlike the other callbacks, this calls the activity directly instead of queuing on the UI
     * thread.
     */
    override fun onCloudSyncStart() {
        activity.startCloudSyncAnimation()
    }

    override fun onCloudSyncEnd(success: Boolean, refresh: Boolean) {
        Utils.runInUIThread(CloudSyncEndConsumer(this, success, refresh))
    }
}
