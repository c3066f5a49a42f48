/*
 * Runs after the board layout delay: builds the rest of the activity view, then either asks for
 * file permission or opens the note. When file reading is allowed, intents that open content wait
 * for another layout pass through ReadyLayoutListener; other launches load the note right away.
 * Every path ends by starting the orientation sensor.
 */
package com.obtenor.board

import android.content.Intent

import com.obtenor.board.dialog.DialogUtils
import com.obtenor.board.file.activity.BookshelfActivity
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class BoardPermissionTask(val outer: BoardLayoutListener) : Runnable {
    override fun run() {
        outer.activity.initView()// 再执行
        // The dialog is shown only when the read permission is missing and the bookshelf has
        // recorded a denial; confirming runs GrantPermissionClick.
        if (!outer.activity.mReadFilePermission && BookshelfActivity.denyFilePermission) {
            DialogUtils.showMessageDialog(
                outer.activity, null,
                outer.activity.resources.getString(R.string.need_files_permission_for_app),
                null, false, true, R.string.cancel, null,
                true, R.string.confirm,
                GrantPermissionClick(outer.activity), EmptyDismissListener
            )
        } else if (outer.activity.mReadFilePermission) {
            XLog.dbg("action: " + outer.activity.intent.action)
            // These four actions carry a file or note to open, so loading waits until the next
            // global layout.
            if (Intent.ACTION_VIEW == outer.activity.intent.action
                || Intent.ACTION_SEND == outer.activity.intent.action
                || NoteConstants.INTENT_ACTION_OPEN_NOTE == outer.activity.intent.action
                || "com.britefen.open_note" == outer.activity.intent.action
            ) {
                //wait layout ready
                outer.board.getViewTreeObserver()
                    .addOnGlobalLayoutListener(ReadyLayoutListener(this))
            } else {
                if (outer.activity.mReadFilePermission) {
                    loadNoteFile(outer.activity)
                    updatePdfOcr(outer.activity)
                }
            }
        }

        // Runs whatever branch was taken, 500 ms later on a new thread.
        Utils.runInNewThread(500, OrientationSensorConsumer(this))
    }

}
