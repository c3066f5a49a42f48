/*
 * Triggers a cloud check for a note, throttled per path by the time of the last check, which is
 * kept in the activity's cloudCheckNotes map. Holding the map's lock for the whole step serializes
 * checks, so two consumers cannot both pass the interval test for the same path.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer

internal class CloudCheckConsumer(private val listener: NoteChangedListener, private val path: String, private val manager:PanelManager):Consumer<Any> {

    override fun accept(t: Any?) {
        synchronized(listener.activity.cloudCheckNotes) {
            // The check is skipped if the panel has since switched to a different note.
            if (path == manager.getNotePath()) {
                var tt = 0L

                if (listener.activity.cloudCheckNotes.containsKey(path)) {
                    tt = listener.activity.cloudCheckNotes.getOrDefault(path, 0L)
                    val interval: Long = Utils.currentTime() - tt
                    if (interval < listener.activity.checkCloudIntervalTime) {
                        // 间隔时间内不重复检查
                        return;
                    }
                }

                val checkResult: Boolean = (manager.checkCloudNote(
                    manager.getNotePath(),
                    listener.activity.syncNoteCheckHandle
                ))
                // The timestamp is recorded whatever checkResult is, so a failed check still waits
                // a full interval before the next one.
                listener.activity.cloudCheckNotes[path] = Utils.currentTime();
                XLog.dbg("check result: $checkResult")
            }
        }
    }

}
