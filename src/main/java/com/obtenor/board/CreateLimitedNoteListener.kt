/*
 * Creates a limited note called noteName in the folder shown by the note page adapter, opens it in
 * the activated panel manager, and queues LimitedNoteRefreshConsumer on the UI thread with a delay
 * of 300.
 */
package com.obtenor.board

import android.app.Dialog
import android.view.View

import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils

import java.io.File

class CreateLimitedNoteListener(val activity: PadActivity, private val dialog: Dialog, private val noteName: String) : View.OnClickListener {

    override fun onClick(v: View) {
        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            var path: String? = activity.notePageAdapater?.currentPath
            // The dialog closes only when an activated panel manager exists. Without one, the
            // click leaves it open and does nothing.
            dialog.dismiss()
            if (path != null) {
                var file = File(path)
                // A file path is swapped for its parent folder, which can be null, so path is
                // checked again.
                if (!file.isDirectory) {
                    path = file.parent
                }
                if (path != null) {
                    val url = createNote(activity, panelManager, path, NoteInfo.NoteType.limited, noteName)
                    if (url != null) {
                        restoreNote(activity, panelManager, url.f)
                        Utils.runInUIThread(300, LimitedNoteRefreshConsumer(panelManager, this))
                    }
                }
            }
        }
    }
}
