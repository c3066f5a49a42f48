/*
 * Reacts to PanelManager note and cloud-sync events for BookshelfActivity. Path changes call
 * update(), login and logout show or hide cloudView, and the end of a sync stops the cloud
 * animation and flashes the icon's color. Most UI work is posted through Utils.runInUIThread, but
 * onCloudSyncStart calls the activity directly.
 */
package com.obtenor.board.file.activity

import android.view.View
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import j.a.p.c

internal class NoteChangedListener(private val activity: BookshelfActivity)
    : PanelManager.OnNoteChangedListener() {
    /**
     * Content edits are ignored; only path changes lead to update().
     */
    override fun onNoteContentChanged(panelManager: PanelManager) {

    }

    override fun onNotePathChanged(panelManager: PanelManager, oldNotePath: String?) {
        Utils.runInUIThread(c<Any?> {
            activity.update()
        })
    }

    override fun onCloudSyncLogin() {
        Utils.runInUIThread(c<Any?> {
            activity.cloudView?.visibility = View.VISIBLE
        })
    }

    override fun onCloudSyncLogout() {
        Utils.runInUIThread(c<Any?> {
            activity.cloudView?.visibility = View.GONE
        })
    }

    override fun onCloudSyncStart() {
        activity.startCloudSyncAnimation()
    }

    override fun onCloudSyncEnd(success: Boolean, refresh: Boolean) {
        Utils.runInUIThread(c<Any?> {
            activity.cancelCloudSyncAnmation()
            // The original fillColor is captured before the flash so that the later callback can
            // restore it. The restore is scheduled inside the first delayed callback, so its delay
            // starts after the first one ends.
            activity.cloudSyncRichPath?.let { richPath ->
                val fillColor: Int = richPath.fillColor
                // Flash the cloud icon green or red, then restore its color.
                Utils.runInUIThread(200, c<Any?> {
                    if (success) {
                        richPath.fillColor = 0xFF00C853u.toInt()
                    } else {
                        richPath.fillColor = 0xFFFF1744u.toInt()
                    }
                    Utils.runInUIThread(1000, c<Any?> {
                        richPath.fillColor = fillColor
                    })
                })
            }

            // Only a successful sync that also asked for a refresh reloads the activity.
            if (success && refresh) {
                activity.update()
            }
        })

    }

}
