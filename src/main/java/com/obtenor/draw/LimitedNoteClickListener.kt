/*
 * Click listener that creates a limited note with the given title in the note list's current
 * folder. It opens the note in the activated panel manager and then refreshes the note list
 * through Utils.runInUIThread(300).
 */
package com.obtenor.draw

import android.app.Dialog
import android.view.View

import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils

import java.io.File

class LimitedNoteClickListener(
    private val activity: PadActivity,
    private val dialog: Dialog, private val title: String) : View.OnClickListener {
    override fun onClick(v: View) {
        // With no activated panel manager this returns before dismissing, so the dialog stays
        // open; a null path dismisses it and stops.
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        var folderPath = activity.notePageAdapater?.currentPath
        dialog.dismiss()
        if (folderPath == null) {
            return
        }
        val f = File(folderPath)
        // A path that is not a directory, including a missing one, is replaced by its parent
        // folder.
        if (!f.isDirectory) {
            folderPath = f.parent
        }
        if (folderPath != null) {
            val info = activity.createNote(manager, folderPath, NoteInfo.NoteType.limited, title)
            if (info != null) {
                activity.restoreNote(manager, info.filePath)
                Utils.runInUIThread(300) {
                    activity.notePageAdapater?.updateNoteFiles()
                }
            }
        }
    }
}
