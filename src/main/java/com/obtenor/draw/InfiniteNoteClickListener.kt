/*
 * Click listener that closes the dialog, then creates an infinite note with the given title in the
 * note list's current folder. It opens the note in the activated panel manager and refreshes the
 * note list through Utils.runInUIThread(300).
 */
package com.obtenor.draw

import android.app.Dialog
import android.view.View

import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils

import java.io.File

class InfiniteNoteClickListener(
    private val activity: PadActivity,
    private val dialog: Dialog, private val title: String) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        // The dialog is already dismissed, so a missing manager or path ends the click with
        // nothing created.
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        var folderPath: String? = activity.notePageAdapater?.currentPath ?: return
        val f = File(folderPath)
        // A path that is not a directory, including one that does not exist, is replaced by its
        // parent folder.
        if (!f.isDirectory) {
            folderPath = f.parent
        }
        if (folderPath != null) {
            val info = activity.createNote(manager, folderPath, NoteInfo.NoteType.infinite, title)
            if (info != null) {
                activity.restoreNote(manager, info.filePath)
                Utils.runInUIThread(300) {
                    activity.notePageAdapater?.updateNoteFiles()
                }
            }
        }
    }
}
