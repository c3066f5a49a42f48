/*
 * Extension on PadActivity that opens a saved note. It records the path in the note history, then
 * either restores the note directly or, for a password-protected note, asks for the password in a
 * dialog first.
 */
package com.obtenor.draw.activity

import android.view.View
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.views.EditPasswordDialog
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.qiniu.util.StringUtils

fun PadActivity.doRestoreNote(manager: PanelManager, path: String) {
    try {
        // The history is updated and written to file before the open is attempted, so the path is
        // recorded even when opening fails.
        NoteBaseActivity.historyNote.apply {
            add(path)
            updateToFile()
        }

        // 判断笔记是否有密码保护
        if (NoteFileUtils.hasNotePassword(path)) {
            val dialog = EditPasswordDialog(this)
            dialog.setMessage(R.string.hint_encrypted_note)
            dialog.setButtonLeftOnClickListener(R.string.cancel, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })
            dialog.setButtonRightOnClickListener(R.string.confirm, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // An empty entry shows a hint and leaves the dialog open.
                    if (StringUtils.isNullOrEmpty(dialog.editText)) {
                        showPasswordEmptyHint()
                        return
                    }

                    try {
                        // A wrong password shows a failure message and leaves the dialog open for
                        // another try.
                        if (!NoteFileUtils.verifyNotePassword(path, dialog.editText)) {
                            showOpenNotePasswordFailed()
                            return
                        }
                        // The verified password is handed to the manager before the restore call.
                        manager.setTryPassword(dialog.editText)
                        doRestoreNoteFile(manager, path, null)
                    } catch (e: Exception) {
                        XLog.info("open note with password: ${Utils.getStackTrace(e)}")
                        showOpenNoteFailed()
                    }
                    // The dialog closes after a successful restore or a caught exception, but not
                    // after the early returns above.
                    dialog.dismiss()
                }
            })
            dialog.show()
        } else {
            doRestoreNoteFile(manager, path, null)
        }
    } catch (e: Exception) {
        XLog.error("restore Note: $path @ ", e)
        showOpenNoteFailed()
    }

}
