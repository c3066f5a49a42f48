/*
 * Finishes startup after the board's first layout: it initializes the activity's views, then
 * either asks for storage permissions or opens what the launching intent points to. Intents that
 * name a file or note defer loading to another global layout callback, while other launches load
 * the note file at once. In both branches, orientation sensing is switched on afterwards through a
 * delayed task.
 */
package com.obtenor.draw

import android.Manifest
import android.content.Intent
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import kr.co.namee.permissiongen.PermissionGen

internal class BoardInitTask(val listener: BoardLayoutListener) : Runnable {

    override fun run() {
        listener.activity.initView();

        if(!listener.activity.mReadFilePermission){
            val builder = PermissionGen.with(listener.activity);
            // Request code 22 identifies this storage request when the permission result comes
            // back.
            builder.addRequestCode(22);
            builder.permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            builder.request();
        }else{
            val intent = listener.activity.intent;
            XLog.dbg("action: ${intent.action}")
            when(intent.action){
                Intent.ACTION_VIEW, Intent.ACTION_SEND, NoteConstants.INTENT_ACTION_OPEN_NOTE, "com.britefen.open_note" -> {
                    // Loading waits for the board's next global layout, where
                    // BoardLayoutOnceListener posts LoadViewTask.
                    listener.board.viewTreeObserver.addOnGlobalLayoutListener(BoardLayoutOnceListener(this));
                }
                else -> {
                    if(listener.activity.mReadFilePermission) {
                        loadNoteFile(listener.activity);
                        listener.activity.updatePdfOcr();
                    }
                }
            }
        }
        // The sensor is enabled whether or not permission was granted, with a 500 delay argument.
        Utils.runInNewThread(500, EnableSensorTask(this))
    }



}
