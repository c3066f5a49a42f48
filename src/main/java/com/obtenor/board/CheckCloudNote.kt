/*
 * Checks the cloud copy of a panel's note, at most once per interval for each path. The activity's
 * cloudCheckNotes map holds the last check time per path and is guarded by locking on itself.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import j.a.p.c as Consumer

class CheckCloudNote(val outer : NoteChangedHandler, val path : String, val manager: PanelManager) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        synchronized(outer.activity.cloudCheckNotes) {
            // Skipped when the panel has moved to another note since this check was queued.
            if (path == manager.notePath) {
                if (outer.activity.cloudCheckNotes.containsKey(path)) {
                    val lastCheckTime = outer.activity.cloudCheckNotes.getOrDefault(path, 0L) as Long
                    val currentTime = Utils.currentTime()
                    // With last check at 100000, now 130000 and an interval of 60000, the gap
                    // 30000 is too short and nothing runs.
                    if (currentTime - lastCheckTime < outer.activity.checkCloudIntervalTime) return
                }

                val result = manager.checkCloudNote(manager.notePath,
                    outer.activity.syncNoteCheckHandle);
                // Stored after the check, whatever its result, so a failed check also waits a full
                // interval.
                outer.activity.cloudCheckNotes.put(path, Utils.currentTime())
                XLog.dbg("check result: " + result)
            }
        }
    }
}
