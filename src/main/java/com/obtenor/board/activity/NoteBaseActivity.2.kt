/*
 * Records a note path in the shared history and then opens it, either at once or after a password
 * dialog. The path is added to NoteBaseActivity.historyNote and saved before any other check, so
 * it stays in history even when opening fails later. When u.Q(path) is true, the restore waits for
 * the dialog's confirm button, and a password accepted by u.a is stored on the manager as
 * tryPassword before doRestoreNoteFile runs.
 */
package com.obtenor.board.activity

import android.view.View
import com.obtenor.board.PadActivity
import com.obtenor.board.R
import com.obtenor.board.views.EditPasswordDialog
import com.obtenor.paint.PanelManager
import com.obtenor.paint.p2.u
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import i.f.c.e_2

fun PadActivity.doRestoreNote(manager: PanelManager, path: String) {
    try {
        val history = NoteBaseActivity.historyNote
        history.add(path)
        history.updateToFile()
        // Encrypted note: ask for the password before restoring
        if (u.Q(path)) {
            val dialog = EditPasswordDialog(this)
            dialog.setMessage(R.string.hint_encrypted_note)
            dialog.setButtonLeftOnClickListener(R.string.cancel) {
                dialog!!.dismiss()
            }
            dialog.setButtonRightOnClickListener(R.string.confirm) {
                if (e_2.b(dialog.editText)) {
                    showPasswordEmptyHint()
                    // Returning here leaves the dialog open so the user can try again; only a
                    // successful open or an exception reaches dismiss below.
                    return@setButtonRightOnClickListener
                }
                try {
                    if (u.a(path, dialog.editText)) {
                        manager.tryPassword = dialog.editText
                        doRestoreNoteFile(manager, path)
                    } else {
                        showOpenNotePasswordFailed()
                        return@setButtonRightOnClickListener
                    }
                } catch (e: Exception) {
                    XLog.info("open note with password: " + Utils.getStackTrace(e))
                    showOpenNoteFailed()
                }
                dialog.dismiss()
            }
            dialog.show()
        } else {
            doRestoreNoteFile(manager, path)
        }
    } catch (e: Exception) {
        // Only errors thrown before the dialog is shown land here; errors inside the confirm
        // callback are caught by its own try.
        XLog.error("restore Note: $path @ ", e)
        showOpenNoteFailed()
    }
}
