/*
 * Closes the naming dialog, then creates an infinite note called noteName in the folder shown by
 * the activity's note page adapter. It opens the note in the activated panel manager and queues
 * InfiniteNoteRefreshConsumer on the UI thread with a delay of 300 to reload the file list.
 */
package com.obtenor.board

import android.app.Dialog
import android.view.View

import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils

import java.io.File

class CreateInfiniteNoteListener(val activity: PadActivity, private val dialog: Dialog, private val noteName: String) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()

        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            var path: String? = activity.notePageAdapater?.currentPath
            if (path != null) {
                val file = File(path)
                // A file path is replaced by its parent folder. File.parent is null for a path
                // with no parent, which is why path is checked again.
                if (!file.isDirectory) {
                    path = file.parent
                }
                if (path != null) {
                    val url = createNote(activity, panelManager, path, NoteInfo.NoteType.infinite, noteName)
                    if (url != null) {
                        // restoreNote gets the f field of the returned value, and only when
                        // createNote gave a non-null result.
                        restoreNote(activity, panelManager, url.f)
                        Utils.runInUIThread(300, InfiniteNoteRefreshConsumer(panelManager, this))
                    }
                }
            }
        }
    }
}
